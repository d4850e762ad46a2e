package com.solsatra.android.GAND.GloftAVEN.S800x480;

import a.a.b.Graphics;

/**
 * A fixed pool of 30 emitters with 150 particle slots each. A particle row holds position in 0-1
 * as pixels shifted left by 8, velocity in 2-3, per-update acceleration in 4-5, remaining life in
 * 6, animation in 7 and life per frame in 9. An emitter row holds origin in 0-1, spawn timer in 2,
 * emission time left in 3, active flag in 4, template in 5, base angle in 10 and palette in 13.
 */
final class ParticleSystem implements ScreenLayout {
    private static short[][] emitterTemplates;
    private static short[][] emitterStats;
    private static Sprite[][] particleSprites;
    private static int[][] particles;
    private static int[][] emitters;
    private static Actor[] emitterOwners;
    private static int activeParticles;
    private static int particlesPerEmitter;

    static {
        particleSprites = null;
        // each emitter owns a block of 150 consecutive particle slots
        particles = new int[4500][10];
        // The slot index here matches emitterOwners and the GameWorld.emitterActors entry with the
        // same index.
        emitters = new int[30][14];
        emitterOwners = new Actor[30];
        ParticleSystem.activeParticles = 0;
        ParticleSystem.particlesPerEmitter = 0;
    }

    /**
     * Claims the first slot whose flag 4 is 0 and returns its index, or -1 when all 30 are in use.
     * It always uses template 2, and n and n2 become the origin.
     */
    static int allocateEmitter(final int n, final int n2, final int n3, final Actor actor) {
        int i = 0;
        int n4;
        while (true) {
            n4 = -1;
            if (i >= ParticleSystem.emitters.length) {
                break;
            }
            if (ParticleSystem.emitters[i][4] == 0) {
                n4 = i;
                break;
            }
            ++i;
        }
        if (n4 < 0) {
            return -1;
        }
        ParticleSystem.emitters[n4][3] = ParticleSystem.emitterTemplates[2][9];
        ParticleSystem.emitters[n4][0] = n;
        ParticleSystem.emitters[n4][1] = n2;
        ParticleSystem.emitters[n4][2] = ParticleSystem.emitterTemplates[2][7];
        ParticleSystem.emitters[n4][5] = 2;
        ParticleSystem.emitters[n4][4] = 1;
        ParticleSystem.emitters[n4][10] = ParticleSystem.emitterTemplates[2][0];
        ParticleSystem.emitters[n4][6] = 0;
        ParticleSystem.emitters[n4][7] = 0;
        ParticleSystem.emitters[n4][8] = 0;
        ParticleSystem.emitters[n4][9] = 0;
        ParticleSystem.emitters[n4][11] = 0;
        ParticleSystem.emitters[n4][12] = 0;
        ParticleSystem.emitters[n4][13] = 0;
        ParticleSystem.emitterOwners[n4] = actor;
        // Stores the slot in the actor so renderEmitter can find it. updateEmitters sets it back
        // to -1 on release.
        GameWorld.emitterActors[n4].stats[0] = n4;
        GameWorld.emitterActors[n4].posX = ParticleSystem.emitters[n4][0] + GLLib.randomBetween(0, GLLib.scale(100));
        GameWorld.emitterActors[n4].posY = ParticleSystem.emitters[n4][1];
        return n4;
    }

    static void renderEmitter(final Graphics renderTarget, final int[] array) {
        // array[0] is the emitter slot, and a negative value means the actor has none.
        if (array[0] < 0) {
            return;
        }
        final int n = array[0];
        final int n2 = ParticleSystem.emitters[n][13];
        final short[] array2 = ParticleSystem.emitterStats[ParticleSystem.emitters[n][5]];
        final short[] array3 = ParticleSystem.emitterTemplates[ParticleSystem.emitters[n][5]];
        if (n < 0 || n >= ParticleSystem.emitters.length) {
            return;
        }
        // Draws only the first min(particlesPerEmitter, template 8) slots of this emitter's block.
        for (int i = n * 150; i < n * 150 + ((ParticleSystem.particlesPerEmitter > array3[8]) ? array3[8] : ParticleSystem.particlesPerEmitter); ++i) {
            final int[] array4 = ParticleSystem.particles[i];
            if (array4[6] > 0) {
                final short n3 = array2[0];
                final Sprite player = ParticleSystem.particleSprites[n3][array4[7]];
                final int n4 = GLLib.fromFixed(array4[0]) - Sprite.getOffsetX(0);
                final int n5 = GLLib.fromFixed(array4[1]) - Sprite.getOffsetY(0);
                player.getAnimSet().setPalette(n2);
                player.setPosition(n4, n5);
                // The frame is life left divided by life per frame, so the animation counts down.
                // With 100 per frame, 350 left shows frame 3.
                player.setFrame(array4[6] / array4[9]);
                player.render();
                ++ParticleSystem.activeParticles;
            }
        }
    }

    static void resetEmitters() {
        // The players are built only once, after sprite 8 is loaded, with one player per animation
        // of sprites 8 and 9.
        if (GameWorld.sprites[8] != null && ParticleSystem.particleSprites == null) {
            ParticleSystem.particleSprites = new Sprite[2][];
            for (int i = 0; i < ParticleSystem.particleSprites.length; ++i) {
                ParticleSystem.particleSprites[i] = new Sprite[GameWorld.sprites[i + 8].animFirstFrame.length];
                for (int j = 0; j < ParticleSystem.particleSprites[i].length; ++j) {
                    ParticleSystem.particleSprites[i][j] = new Sprite(GameWorld.sprites[i + 8], 0, 0);
                    ParticleSystem.particleSprites[i][j].selectSequence(j, -1);
                }
            }
        }
        for (int k = 0; k < ParticleSystem.emitters.length; ++k) {
            ParticleSystem.emitters[k][4] = 0;
            if (k >= 0 && k < ParticleSystem.emitters.length) {
                for (int l = k * 150; l < k * 150 + 150; ++l) {
                    // -1 rather than 0, because updateEmitters moves only particles with life >= 0
                    // while spawning treats any life <= 0 as free.
                    ParticleSystem.particles[l][6] = -1;
                }
            }
        }
    }

    /**
     * Runs in two passes. The first counts live particles to pick a per-emitter cap. The second
     * moves particles, spawns bursts and frees finished emitters.
     */
    static void updateEmitters() {
        ParticleSystem.activeParticles = 0;
        ParticleSystem.particlesPerEmitter = 150;
        int n = 0;
        for (int i = 0; i < ParticleSystem.emitters.length; ++i) {
            if (ParticleSystem.emitters[i][4] == 1) {
                if (i >= 0 && i < ParticleSystem.emitters.length) {
                    final short[] array = ParticleSystem.emitterTemplates[ParticleSystem.emitters[i][5]];
                    for (int j = i * 150; j < i * 150 + ((150 > array[8]) ? array[8] : 150); ++j) {
                        if (ParticleSystem.particles[j][6] > 0) {
                            ++ParticleSystem.activeParticles;
                        }
                    }
                }
                ++n;
            }
        }
        // keep the total number of live particles around 1000 by sharing it among active emitters
        if (ParticleSystem.activeParticles > 1000 && n > 0) {
            // For example, 8 active emitters get 1000 / 8 = 125 slots each. Otherwise the cap
            // stays at 150.
            ParticleSystem.particlesPerEmitter = 1000 / n;
        }
        ParticleSystem.activeParticles = 0;
        for (int k = 0; k < ParticleSystem.emitters.length; ++k) {
            if (ParticleSystem.emitters[k][4] == 1) {
                final int frameTime = GLLib.frameTime;
                if (k >= 0 && k < ParticleSystem.emitters.length) {
                    final short[] array2 = ParticleSystem.emitterTemplates[ParticleSystem.emitters[k][5]];
                    final short[][] array3 = ParticleSystem.emitterStats;
                    final int[][] array4 = ParticleSystem.emitters;
                    int l = k * 150;
                    // Emission time counts down to 0 and never below it, and at 0 the emitter
                    // stops spawning.
                    if (ParticleSystem.emitters[k][3] > 0) {
                        ParticleSystem.emitters[k][3] -= frameTime;
                        if (ParticleSystem.emitters[k][3] < 0) {
                            ParticleSystem.emitters[k][3] = 0;
                        }
                    }
                    // Advances the first particlesPerEmitter slots regardless of template 8.
                    final int n2 = ParticleSystem.particlesPerEmitter + l;
                    boolean b = false;
                    while (l < n2) {
                        final int[] array5 = ParticleSystem.particles[l];
                        // Life 0 still counts as alive here, but once life goes negative the
                        // particle is no longer moved.
                        if (array5[6] >= 0) {
                            array5[6] -= frameTime;
                            array5[0] += array5[2] * frameTime;
                            array5[1] += array5[3] * frameTime;
                            // Template values 2 and 3 apply per 1000 units of frame time. For
                            // example, 500 over a 40-unit frame adds 20.
                            array5[3] += array2[2] * frameTime / 1000;
                            // Drag pulls horizontal velocity toward 0 and clamps there, so it
                            // never changes sign.
                            if (array5[2] > 0) {
                                array5[2] -= array2[3] * frameTime / 1000;
                                if (array5[2] < 0) {
                                    array5[2] = 0;
                                }
                            }
                            else if (array5[2] < 0) {
                                array5[2] += array2[3] * frameTime / 1000;
                                if (array5[2] > 0) {
                                    array5[2] = 0;
                                }
                            }
                            final int[] array6 = array5;
                            // Per-particle acceleration is added once per update, whatever the
                            // frame time.
                            array6[3] += array6[5];
                            final int[] array7 = array5;
                            array7[2] += array7[4];
                            ++ParticleSystem.activeParticles;
                            b = true;
                        }
                        ++l;
                    }
                    // Spawning continues while emission time remains. After that, the slot is
                    // freed on the first update in which no particle moved.
                    if (ParticleSystem.emitters[k][3] != 0) {
                        final int[] array8 = ParticleSystem.emitters[k];
                        final int n4 = 2;
                        array8[n4] += frameTime;
                        if (ParticleSystem.emitters[k][2] >= array2[7]) {
                            ParticleSystem.emitters[k][2] = 0;
                            if (k >= 0 && k < ParticleSystem.emitters.length) {
                                final short[] array9 = ParticleSystem.emitterTemplates[ParticleSystem.emitters[k][5]];
                                final short[] array10 = ParticleSystem.emitterStats[ParticleSystem.emitters[k][5]];
                                int n5 = k * 150;
                                // Template 6 is the burst size. Because the check follows the
                                // decrement, a value of 0 or less still spawns one particle.
                                int n6 = array9[6];
                                final int n7 = n5 + ((ParticleSystem.particlesPerEmitter > array9[8]) ? array9[8] : ParticleSystem.particlesPerEmitter);
                                while (n5 < n7) {
                                    final int[] array11 = ParticleSystem.particles[n5];
                                    // The animation index is rewritten on every slot in range,
                                    // live or not.
                                    array11[7] = array10[1];
                                    if (array11[6] <= 0) {
                                        int n8 = ParticleSystem.emitters[k][0];
                                        int n9 = ParticleSystem.emitters[k][1];
                                        // A positive width in 9 spreads spawn x over 0 to width-1
                                        // pixels from the origin, with y offset by
                                        // GameWorld.curveOffset for that position.
                                        if (ParticleSystem.emitters[k][9] > 0) {
                                            final int n10 = GLLib.random() % ParticleSystem.emitters[k][9];
                                            n9 += GameWorld.curveOffset(ParticleSystem.emitters[k][6], ParticleSystem.emitters[k][7], ParticleSystem.emitters[k][8], -n10) << 8;
                                            n8 = (n10 << 8) + ParticleSystem.emitters[k][0];
                                        }
                                        final int pos = ParticleSystem.emitters[k][10];
                                        // Template 1 must be non-zero, and so must stats 3 in the
                                        // life roll below, or % throws ArithmeticException.
                                        final int n11 = GLLib.random() % array9[1] + pos;
                                        int n12 = array10[4];
                                        if (array10[5] > 0) {
                                            n12 += GLLib.random() % array10[5];
                                        }
                                        array11[0] = n8;
                                        array11[1] = n9;
                                        array11[2] = GLLib.fromFixed(array9[4] * GLLib.cos(GLLib.normalizeAngle(n11)));
                                        array11[3] = GLLib.fromFixed(array9[4] * GLLib.sin(GLLib.normalizeAngle(n11)));
                                        // Acceleration is a percentage of the starting velocity,
                                        // so vx 200 at 10 percent adds 20 per update.
                                        array11[4] = array11[2] * n12 / 100;
                                        array11[5] = array11[3] * n12 / 100;
                                        array11[6] = array10[2] + GLLib.random() % array10[3];
                                        array11[8] = 0;
                                        // Gives life per animation frame, so 600 of life over 6
                                        // frames gives 100.
                                        array11[9] = array11[6] / ParticleSystem.particleSprites[array10[0]][array11[7]].getFrameCount();
                                        --n6;
                                        if (n6 <= 0) {
                                            break;
                                        }
                                    }
                                    ++n5;
                                }
                            }
                        }
                    }
                    else if (!b) {
                        // Releasing clears the owner and the actor's slot link, so renderEmitter
                        // then draws nothing for it.
                        ParticleSystem.emitters[k][4] = 0;
                        ParticleSystem.emitterOwners[k] = null;
                        GameWorld.emitterActors[k].stats[0] = -1;
                    }
                }
            }
        }
        ParticleSystem.activeParticles = 0;
    }

    /**
     * Creates one actor per emitter slot, 30 in all.
     */
    static Actor[] createEmitterOwners() {
        final Actor[] array = new Actor[30];
        for (int i = 0; i < 30; ++i) {
            array[i] = Actor.createEnemy(new int[] { -6, -6, 0, 0, 0 });
        }
        return array;
    }

    // Record 22 holds template values, record 23 the stats of the preceding template;
    // each starts with a count byte followed by little-endian shorts.
    static void parseEmitterData(final byte[] array) {
        // The first pass only counts records to size the tables. Each table's width comes from the
        // last record of its type, so no record may hold more values than the last one of that
        // type.
        int n = 0;
        int n2 = 0;
        int n4 = 0;
        int i = 0;
        while (i < array.length) {
            final byte b = array[i++];
            // Any other byte is skipped on its own.
            switch (b & 0xFF) {
                case 22: {
                    n2 = (array[i++] & 0xFF);
                    i += (n2 << 1);
                    ++n;
                    break;
                }
                case 23: {
                    n4 = (array[i++] & 0xFF);
                    i += (n4 << 1);
                    break;
                }
            }
        }
        ParticleSystem.emitterTemplates = new short[n][n2];
        ParticleSystem.emitterStats = new short[n][n4];
        int n3 = 0;
        int n5 = 0;
        int j = 0;
        while (j < array.length) {
            final byte b2 = array[j++];
            switch (b2 & 0xFF) {
                case 22: {
                    final int n6 = (array[j++] & 0xFF);
                    for (int k = 0; k < n6; ++k) {
                        // Little-endian, so bytes 0x2C, 0x01 give 0x012C = 300.
                        ParticleSystem.emitterTemplates[n3][k] = (short)((array[j + 1] & 0xFF) << 8 | (array[j] & 0xFF));
                        j += 2;
                    }
                    // n5 remembers the template just read, so a 23 record fills the stats of the
                    // preceding 22 record, or row 0 if none came before.
                    n5 = n3++;
                    break;
                }
                case 23: {
                    final short[] array3 = ParticleSystem.emitterStats[n5];
                    final int n6 = (array[j++] & 0xFF);
                    for (int l = 0; l < n6; ++l) {
                        array3[l] = (short)((array[j + 1] & 0xFF) << 8 | (array[j] & 0xFF));
                        j += 2;
                    }
                    // Stats 3 and 5 arrive as percentages of stats 2 and 4 and become absolute
                    // values, so 500 with 20 percent gives 100.
                    array3[3] = (short)(array3[3] * array3[2] / 100);
                    array3[5] = (short)(array3[5] * array3[4] / 100);
                    break;
                }
            }
        }
    }
}
