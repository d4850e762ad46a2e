/*
 * Runs a pooled particle system over fixed static arrays. parseEmitterData loads per-template
 * settings, resetEmitters builds the sprite cache and clears every slot, allocateEmitter claims
 * one of 30 emitters, updateEmitters moves particles and spawns bursts each frame, and
 * renderEmitter draws one emitter's live particles. Each emitter slot k is tied to
 * GameWorld.emitterActors[k], whose stats[0] holds k while the emitter is active and -1 once it is
 * freed. parseEmitterData must run before allocation or updates, and particleSprites must be built
 * before particles are spawned or drawn.
 */
package com.solsatra.android.GAND.GloftAVEN.S800x480;

import a.a.b.Graphics;

final class ParticleSystem implements ScreenLayout {
    /**
     * One row per type-22 record, selected by emitters[k][5]: [0] base angle, [1] angle spread,
     * [2] pull on vertical velocity, [3] damping of horizontal velocity, [4] speed, [6] burst
     * size, [7] spawn interval, [8] slot cap, [9] emission time.
     */
    private static short[][] emitterTemplates;
    /**
     * Row per template: [0] sprite set, [1] sequence, [2] base life, [3] random extra life, [4]
     * base acceleration percent, [5] random extra percent; parsing turns [3] and [5] into absolute
     * amounts.
     */
    private static short[][] emitterStats;
    /**
     * Indexed [sprite set][sequence]; null until resetEmitters finds GameWorld.sprites[8] loaded.
     */
    private static Sprite[][] particleSprites;
    /**
     * Per particle: [0],[1] position, [2],[3] velocity, [4],[5] amounts added to velocity each
     * update, [6] remaining life (drawn above 0, moved at 0 or more, -1 when idle), [7] sequence,
     * [9] life per animation frame.
     */
    private static int[][] particles;
    /**
     * Per emitter: [0],[1] origin, [2] spawn timer, [3] remaining emission time, [4] active flag,
     * [5] template row, [6]-[8] curve inputs, [9] spread width, [10] base angle, [13] palette.
     */
    private static int[][] emitters;
    /**
     * The actor given to allocateEmitter for each slot, cleared when that emitter is freed.
     */
    private static Actor[] emitterOwners;
    /**
     * updateEmitters leaves this at 0, and renderEmitter then adds one for each particle it draws.
     */
    private static int activeParticles;
    /**
     * Number of slots per emitter that updates and draws visit; it stays 0 until the first
     * updateEmitters, so nothing is drawn before that.
     */
    private static int particlesPerEmitter;

    static {
        particleSprites = null;
        // each emitter owns a block of 150 consecutive particle slots
        particles = new int[4500][10];
        emitters = new int[30][14];
        emitterOwners = new Actor[30];
        ParticleSystem.activeParticles = 0;
        ParticleSystem.particlesPerEmitter = 0;
    }

    /**
     * Claims the first slot whose flag 4 is 0 and returns its index, or -1 when all 30 are in use.
     * It always uses template 2, and originX and originY become the origin.
     */
    static int allocateEmitter(final int originX, final int originY, final int unused, final Actor actor) {
        // slot is reset to -1 on every pass, so it stays -1 only when the scan finds no inactive
        // slot.
        int i = 0;
        int slot;
        while (true) {
            slot = -1;
            if (i >= ParticleSystem.emitters.length) {
                break;
            }
            if (ParticleSystem.emitters[i][4] == 0) {
                slot = i;
                break;
            }
            ++i;
        }
        if (slot < 0) {
            return -1;
        }
        // The spawn timer starts at template[7], the interval itself, so the first update that
        // still has emission time left fires a burst at once.
        ParticleSystem.emitters[slot][3] = ParticleSystem.emitterTemplates[2][9];
        ParticleSystem.emitters[slot][0] = originX;
        ParticleSystem.emitters[slot][1] = originY;
        ParticleSystem.emitters[slot][2] = ParticleSystem.emitterTemplates[2][7];
        ParticleSystem.emitters[slot][5] = 2;
        ParticleSystem.emitters[slot][4] = 1;
        // Spread width [9] starts at 0, so bursts spawn at the origin point until another caller
        // sets a width.
        ParticleSystem.emitters[slot][10] = ParticleSystem.emitterTemplates[2][0];
        ParticleSystem.emitters[slot][6] = 0;
        ParticleSystem.emitters[slot][7] = 0;
        ParticleSystem.emitters[slot][8] = 0;
        ParticleSystem.emitters[slot][9] = 0;
        ParticleSystem.emitters[slot][11] = 0;
        ParticleSystem.emitters[slot][12] = 0;
        ParticleSystem.emitters[slot][13] = 0;
        ParticleSystem.emitterOwners[slot] = actor;
        GameWorld.emitterActors[slot].stats[0] = slot;
        // The actor's x is the origin plus a random amount from GLLib.randomBetween(0,
        // GLLib.scale(100)).
        GameWorld.emitterActors[slot].posX = ParticleSystem.emitters[slot][0] + GLLib.randomBetween(0, GLLib.scale(100));
        GameWorld.emitterActors[slot].posY = ParticleSystem.emitters[slot][1];
        return slot;
    }

    /**
     * Draws the first min(particlesPerEmitter, template[8]) slots of the emitter's block with the
     * emitter's palette; only particles whose life is above 0 are drawn.
     */
    static void renderEmitter(final Graphics renderTarget, final int[] stats) {
        // stats[0] is the emitter slot, and a negative value means the actor has none.
        if (stats[0] < 0) {
            return;
        }
        final int slot = stats[0];
        final int palette = ParticleSystem.emitters[slot][13];
        final short[] emitterStat = ParticleSystem.emitterStats[ParticleSystem.emitters[slot][5]];
        final short[] template = ParticleSystem.emitterTemplates[ParticleSystem.emitters[slot][5]];
        if (slot < 0 || slot >= ParticleSystem.emitters.length) {
            return;
        }
        for (int i = slot * 150; i < slot * 150 + ((ParticleSystem.particlesPerEmitter > template[8]) ? template[8] : ParticleSystem.particlesPerEmitter); ++i) {
            final int[] particle = ParticleSystem.particles[i];
            if (particle[6] > 0) {
                final short spriteSet = emitterStat[0];
                final Sprite player = ParticleSystem.particleSprites[spriteSet][particle[7]];
                // The stored position is converted back with GLLib.fromFixed, then
                // Sprite.getOffsetX(0) and getOffsetY(0) are subtracted.
                final int x = GLLib.fromFixed(particle[0]) - Sprite.getOffsetX(0);
                final int y = GLLib.fromFixed(particle[1]) - Sprite.getOffsetY(0);
                player.getAnimSet().setPalette(palette);
                player.setPosition(x, y);
                // particle[9] is life per frame, so the frame index falls as life runs down: with
                // [9] = 150, a life of 300 shows frame 2.
                player.setFrame(particle[6] / particle[9]);
                player.render();
                ++ParticleSystem.activeParticles;
            }
        }
    }

    /**
     * Builds the sprite cache at most once, then deactivates all 30 emitters and sets every
     * particle's life to -1, so updates skip those slots and bursts may reuse them.
     */
    static void resetEmitters() {
        if (GameWorld.sprites[8] != null && ParticleSystem.particleSprites == null) {
            ParticleSystem.particleSprites = new Sprite[2][];
            for (int i = 0; i < ParticleSystem.particleSprites.length; ++i) {
                // Sets 0 and 1 come from GameWorld.sprites[8] and [9], with one Sprite for each
                // entry of that sprite's animFirstFrame, each selecting sequence j.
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
                    ParticleSystem.particles[l][6] = -1;
                }
            }
        }
    }

    /**
     * Called each frame: a counting pass sets the per-emitter cap, then each active emitter ticks
     * its emission time, moves its particles and spawns a burst when its timer reaches the
     * interval. An emitter is freed once it has stopped emitting and none of its particles moved.
     */
    static void updateEmitters() {
        ParticleSystem.activeParticles = 0;
        ParticleSystem.particlesPerEmitter = 150;
        int activeEmitters = 0;
        for (int i = 0; i < ParticleSystem.emitters.length; ++i) {
            if (ParticleSystem.emitters[i][4] == 1) {
                if (i >= 0 && i < ParticleSystem.emitters.length) {
                    final short[] template = ParticleSystem.emitterTemplates[ParticleSystem.emitters[i][5]];
                    for (int j = i * 150; j < i * 150 + ((150 > template[8]) ? template[8] : 150); ++j) {
                        if (ParticleSystem.particles[j][6] > 0) {
                            ++ParticleSystem.activeParticles;
                        }
                    }
                }
                ++activeEmitters;
            }
        }
        // keep the total number of live particles around 1000 by sharing it among active emitters
        if (ParticleSystem.activeParticles > 1000 && activeEmitters > 0) {
            // For example, 8 active emitters split 1000 into 125 slots each; at 1000 or fewer live
            // particles every emitter keeps 150.
            ParticleSystem.particlesPerEmitter = 1000 / activeEmitters;
        }
        ParticleSystem.activeParticles = 0;
        for (int k = 0; k < ParticleSystem.emitters.length; ++k) {
            if (ParticleSystem.emitters[k][4] == 1) {
                final int frameTime = GLLib.frameTime;
                if (k >= 0 && k < ParticleSystem.emitters.length) {
                    final short[] template = ParticleSystem.emitterTemplates[ParticleSystem.emitters[k][5]];
                    int l = k * 150;
                    // Emission time counts down and clamps at 0, which ends new bursts.
                    if (ParticleSystem.emitters[k][3] > 0) {
                        ParticleSystem.emitters[k][3] -= frameTime;
                        if (ParticleSystem.emitters[k][3] < 0) {
                            ParticleSystem.emitters[k][3] = 0;
                        }
                    }
                    // This move loop covers particlesPerEmitter slots and is not limited by
                    // template[8].
                    final int end = ParticleSystem.particlesPerEmitter + l;
                    boolean moved = false;
                    while (l < end) {
                        final int[] particle = ParticleSystem.particles[l];
                        // Any life of 0 or more is advanced; once life drops below 0, the particle
                        // stops moving.
                        if (particle[6] >= 0) {
                            particle[6] -= frameTime;
                            particle[0] += particle[2] * frameTime;
                            particle[1] += particle[3] * frameTime;
                            particle[3] += template[2] * frameTime / 1000;
                            // Horizontal velocity decays toward 0 without crossing it: vx 50,
                            // template[3] 200 and frameTime 100 give 50 - 20 = 30, while vx 10
                            // clamps to 0.
                            if (particle[2] > 0) {
                                particle[2] -= template[3] * frameTime / 1000;
                                if (particle[2] < 0) {
                                    particle[2] = 0;
                                }
                            }
                            else if (particle[2] < 0) {
                                particle[2] += template[3] * frameTime / 1000;
                                if (particle[2] > 0) {
                                    particle[2] = 0;
                                }
                            }
                            // The per-update amounts are added after the clamp, so they can push
                            // velocity past 0 again.
                            particle[3] += particle[5];
                            particle[2] += particle[4];
                            ++ParticleSystem.activeParticles;
                            moved = true;
                        }
                        ++l;
                    }
                    if (ParticleSystem.emitters[k][3] != 0) {
                        ParticleSystem.emitters[k][2] += frameTime;
                        if (ParticleSystem.emitters[k][2] >= template[7]) {
                            ParticleSystem.emitters[k][2] = 0;
                            if (k >= 0 && k < ParticleSystem.emitters.length) {
                                final short[] burstTemplate = ParticleSystem.emitterTemplates[ParticleSystem.emitters[k][5]];
                                final short[] burstStats = ParticleSystem.emitterStats[ParticleSystem.emitters[k][5]];
                                int burstSlot = k * 150;
                                int burstLeft = burstTemplate[6];
                                final int burstEnd = burstSlot + ((ParticleSystem.particlesPerEmitter > burstTemplate[8]) ? burstTemplate[8] : ParticleSystem.particlesPerEmitter);
                                while (burstSlot < burstEnd) {
                                    final int[] particle = ParticleSystem.particles[burstSlot];
                                    // The sequence is written to every slot visited, live or not,
                                    // before the life check.
                                    particle[7] = burstStats[1];
                                    if (particle[6] <= 0) {
                                        int spawnX = ParticleSystem.emitters[k][0];
                                        int spawnY = ParticleSystem.emitters[k][1];
                                        // With a spread width, x moves by a random offset shifted
                                        // left by 8, and y adds GameWorld.curveOffset at the
                                        // negated offset, also shifted left by 8.
                                        if (ParticleSystem.emitters[k][9] > 0) {
                                            final int offset = GLLib.random() % ParticleSystem.emitters[k][9];
                                            spawnY += GameWorld.curveOffset(ParticleSystem.emitters[k][6], ParticleSystem.emitters[k][7], ParticleSystem.emitters[k][8], -offset) << 8;
                                            spawnX = (offset << 8) + ParticleSystem.emitters[k][0];
                                        }
                                        final int baseAngle = ParticleSystem.emitters[k][10];
                                        final int angle = GLLib.random() % burstTemplate[1] + baseAngle;
                                        int accelPercent = burstStats[4];
                                        if (burstStats[5] > 0) {
                                            accelPercent += GLLib.random() % burstStats[5];
                                        }
                                        particle[0] = spawnX;
                                        particle[1] = spawnY;
                                        // Velocity is speed template[4] times the cos and sin of
                                        // the normalized angle, converted with GLLib.fromFixed.
                                        particle[2] = GLLib.fromFixed(burstTemplate[4] * GLLib.cos(GLLib.normalizeAngle(angle)));
                                        particle[3] = GLLib.fromFixed(burstTemplate[4] * GLLib.sin(GLLib.normalizeAngle(angle)));
                                        // For example, vx 40 with 5 percent adds 2 to vx on each
                                        // update.
                                        particle[4] = particle[2] * accelPercent / 100;
                                        particle[5] = particle[3] * accelPercent / 100;
                                        // stats[3] was scaled at parse time, so a base of 1000
                                        // with 20 percent adds GLLib.random() % 200.
                                        particle[6] = burstStats[2] + GLLib.random() % burstStats[3];
                                        particle[8] = 0;
                                        // Dividing life by the sequence's frame count stretches
                                        // the animation over the particle's whole life.
                                        particle[9] = particle[6] / ParticleSystem.particleSprites[burstStats[0]][particle[7]].getFrameCount();
                                        // Only spawns count down, so a burst stops after
                                        // template[6] particles or places fewer when dead slots
                                        // run out.
                                        --burstLeft;
                                        if (burstLeft <= 0) {
                                            break;
                                        }
                                    }
                                    ++burstSlot;
                                }
                            }
                        }
                    }
                    else if (!moved) {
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
     * Builds 30 actors, one per emitter slot, each from Actor.createEnemy with a fresh copy of the
     * same five-value array.
     */
    static Actor[] createEmitterOwners() {
        final Actor[] owners = new Actor[30];
        for (int i = 0; i < 30; ++i) {
            owners[i] = Actor.createEnemy(new int[] { -6, -6, 0, 0, 0 });
        }
        return owners;
    }

    // Record 22 holds template values, record 23 the stats of the preceding template;
    // each starts with a count byte followed by little-endian shorts.
    static void parseEmitterData(final byte[] data) {
        // The first pass only counts type-22 records and notes the last count seen for each record
        // type, which sizes every row; any other type byte advances by one byte.
        int templateCount = 0;
        int templateSize = 0;
        int statsSize = 0;
        int i = 0;
        while (i < data.length) {
            final byte type = data[i++];
            switch (type & 0xFF) {
                case 22: {
                    templateSize = (data[i++] & 0xFF);
                    i += (templateSize << 1);
                    ++templateCount;
                    break;
                }
                case 23: {
                    statsSize = (data[i++] & 0xFF);
                    i += (statsSize << 1);
                    break;
                }
            }
        }
        ParticleSystem.emitterTemplates = new short[templateCount][templateSize];
        ParticleSystem.emitterStats = new short[templateCount][statsSize];
        int template = 0;
        int lastTemplate = 0;
        int j = 0;
        while (j < data.length) {
            final byte type = data[j++];
            switch (type & 0xFF) {
                case 22: {
                    final int count = (data[j++] & 0xFF);
                    for (int k = 0; k < count; ++k) {
                        // Little-endian: the bytes 0x2C, 0x01 give 0x012C = 300.
                        ParticleSystem.emitterTemplates[template][k] = (short)((data[j + 1] & 0xFF) << 8 | (data[j] & 0xFF));
                        j += 2;
                    }
                    // lastTemplate remembers the template just read, so a 23 record fills the stats
                    // of the preceding 22 record, or row 0 if none came before.
                    lastTemplate = template++;
                    break;
                }
                case 23: {
                    final short[] stats = ParticleSystem.emitterStats[lastTemplate];
                    final int count = (data[j++] & 0xFF);
                    for (int l = 0; l < count; ++l) {
                        stats[l] = (short)((data[j + 1] & 0xFF) << 8 | (data[j] & 0xFF));
                        j += 2;
                    }
                    // Turns the random ranges into percentages of their bases: [2] 1000 with [3]
                    // 20 becomes 200. A stats record therefore needs at least six values.
                    stats[3] = (short)(stats[3] * stats[2] / 100);
                    stats[5] = (short)(stats[5] * stats[4] / 100);
                    break;
                }
            }
        }
    }
}
