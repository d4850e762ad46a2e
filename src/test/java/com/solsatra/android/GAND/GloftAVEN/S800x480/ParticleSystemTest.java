/*
 * Drives the particle emitters through their static API, using binary records built in memory or
 * read from the shipped packs. It then checks the particle rows, read by reflection, and the
 * pixels drawn into an off-screen image. setUp installs a small two-frame layer at sprite indices
 * 8 and 9 and fresh emitter owners. Each test parses records, resets the emitters, allocates slots
 * and calls updateEmitters with a chosen GLLib.frameTime. tearDown releases the emitters and puts
 * back every static the tests change.
 */
package com.solsatra.android.GAND.GloftAVEN.S800x480;

import static org.junit.Assert.*;

import com.solsatra.android.wrapper.Renderable;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platform.ui.graphics.FeatureFlags;

@RunWith(RobolectricTestRunner.class)
public class ParticleSystemTest
{
    /**
     * Captured when JUnit creates the instance, before any test points GLLib.graphics at its own
     * image, so tearDown can restore it.
     */
    private final a.a.b.Graphics savedGraphics = GLLib.graphics;

    /**
     * Reads a private static of ParticleSystem, first writing value when set is true; the field is
     * static, so null is the target, and the result is cast to whatever type the caller assigns it
     * to.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(String name, Object value, boolean set) throws Exception
    {
        Field f = ParticleSystem.class.getDeclaredField(name);
        f.setAccessible(true);
        if (set)
            f.set(null, value);
        return (T)f.get(null);
    }

    /** Records 22/23 for three templates; template 2 (the one allocateEmitter uses) and its stats are given. */
    private static byte[] records(int[] template, int[] stats)
    {
        // Six records: index r becomes type 22 when even and 23 when odd, so templates and stats
        // each get three entries, and the last pair is the one under test.
        int[][] recs = {{0, 1, 0, 0, 0, 0, 1, 1000, 10, 100}, {0, 0, 500, 20, 400, 50}, {0, 1, 0, 0, 0, 0, 1, 1000, 10, 100},
                {0, 0, 100, 10, 0, 0}, template, stats};
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int r = 0; r < recs.length; r++)
        {
            b.write(22 + r % 2);
            // The count is of values, not bytes; each value follows as two bytes, low first, and
            // write keeps only the low eight bits, so -5 becomes 0xFB 0xFF and reads back signed.
            b.write(recs[r].length);
            for (int v : recs[r])
            {
                b.write(v);
                b.write(v >> 8);
            }
        }
        return b.toByteArray();
    }

    /**
     * Each emitter owns a block of 150 rows starting at emitter * 150; a row counts as live while
     * its life field, index 6, is above zero.
     */
    private static int live(int[][] particles, int emitter)
    {
        int n = 0;
        for (int j = emitter * 150; j < emitter * 150 + 150; j++)
            n += particles[j][6] > 0 ? 1 : 0;
        return n;
    }

    @Before
    public void setUp() throws Exception
    {
        // Reset here and in tearDown so no value set by another test is carried in.
        field("particleSprites", null, true);
        GameWorld.sprites = new Layer[10];
        // Two 4x4 modules, red and green, each frame placing its module at -2,-2, and one sequence
        // alternating the two frames with time 1.
        GameWorld.sprites[8] = SpriteTest.layer(new int[][] {{4, 4, 0xFFFF0000}, {4, 4, 0xFF00FF00}},
                new int[][][] {{{0, -2, -2}}, {{1, -2, -2}}}, new int[][][] {{{0, 1}, {1, 1}}}, null);
        // Both indices share one layer, so either index gives the same red and green frames.
        GameWorld.sprites[9] = GameWorld.sprites[8];
        Sprite.initArrays(800, 480, 0, 0);
        GameWorld.emitterActors = ParticleSystem.createEmitterOwners();
    }

    @After
    public void tearDown() throws Exception
    {
        // Releasing every emitter keeps this test's slots out of the next, whose allocation checks
        // expect slot 0 onward.
        ParticleSystem.resetEmitters();
        field("particleSprites", null, true);
        GameWorld.sprites = null;
        GameWorld.emitterActors = null;
        GLLib.frameTime = 0;
        GLLib.graphics = savedGraphics;
    }

    /** Job 9 as the engine joins it: shipped records and sprites, a fountain updated and drawn. */
    @Test
    public void shippedFountainSpawnsAndDraws()
    {
        // The activity is created before any pack is opened.
        Robolectric.buildActivity(Renderable.class).create();
        GLLib.openPack("sprites");
        for (int i = 8; i < 10; i++)
        {
            GameWorld.sprites[i] = new Layer();
            GameWorld.sprites[i].load(GLLib.readPackData(i), 0);
        }
        GLLib.openPack("particles");
        ParticleSystem.parseEmitterData(GLLib.readPackData(0));
        ParticleSystem.resetEmitters();
        // Positions are in 8.8 fixed point, here 600 and 336 pixels; after a reset the first slot
        // handed out is 0.
        assertEquals(0, ParticleSystem.allocateEmitter(600 << 8, 336 << 8, 0, null));
        FeatureFlags image = FeatureFlags.create(800, 480);
        GLLib.graphics = image.getGraphics();
        GLLib.frameTime = 100;
        // Five steps of 100 ms give the fountain time to spawn before each owner's emitter is
        // drawn.
        for (int frame = 0; frame < 5; frame++)
            ParticleSystem.updateEmitters();
        for (Actor actor : GameWorld.emitterActors)
            ParticleSystem.renderEmitter(GLLib.graphics, actor.stats);
        int drawn = 0;
        for (int y = 0; y < 480; y++)
            for (int x = 0; x < 800; x++)
                drawn += image.bitmap.getPixel(x, y) != 0 ? 1 : 0;
        assertTrue(drawn > 0);
    }

    /** Job 9: records (signed, stats 3 and 5 from percent), bursts at the interval, motion by frame time, drawing, release. */
    @Test
    public void recordsParticlesMoveSpawnDrawAndRelease() throws Exception
    {
        int[] template = {0, 1, 1000, 500, 100, -5, 3, 100, 10, 250};
        ParticleSystem.parseEmitterData(records(template, new int[] {0, 0, 1000, 1, 10, 0}));
        short[][] templates = field("emitterTemplates", null, false), stats = field("emitterStats", null, false);
        assertEquals(3, templates.length);
        for (int k = 0; k < 10; k++)
            assertEquals(template[k], templates[2][k]);
        // Stats 3 and 5 are stored as percentages of stats 2 and 4: the record {0,0,500,20,400,50}
        // gives 20% of 500 = 100 and 50% of 400 = 200.
        assertArrayEquals(new short[] {0, 0, 500, 100, 400, 200}, stats[0]);
        // Likewise 1% of 1000 gives 10, and 0% of 10 gives 0.
        assertArrayEquals(new short[] {0, 0, 1000, 10, 10, 0}, stats[2]);
        ParticleSystem.resetEmitters();
        int slot = ParticleSystem.allocateEmitter(100 << 8, 50 << 8, 0, null);
        Actor actor = GameWorld.emitterActors[slot];
        int[][] particles = field("particles", null, false);
        int[] q = particles[slot * 150];
        FeatureFlags image = FeatureFlags.create(200, 100);
        GLLib.graphics = image.getGraphics();
        // With offset 20,10, a particle at 100,50 lands at 80,40 on the image.
        Sprite.setOffset(0, 20, 10);
        GLLib.frameTime = 50;

        ParticleSystem.updateEmitters();
        // The first update spawns a burst of three, all at the emitter's position.
        assertEquals(3, live(particles, slot));
        assertArrayEquals(new int[] {100 << 8, 50 << 8, 100, 0, 10, 0}, Arrays.copyOf(q, 6));
        // Life starts somewhere in 1000..1009, so only the range is checked.
        assertTrue(q[6] >= 1000 && q[6] < 1010);
        assertEquals(q[6] / 2, q[9]);
        // Kept to check that the next update takes exactly frameTime off it.
        int life = q[6];
        ParticleSystem.renderEmitter(GLLib.graphics, actor.stats);
        assertEquals(0xFFFF0000, SpriteTest.px(image, 80, 40));

        ParticleSystem.updateEmitters();
        assertEquals(3, live(particles, slot));
        // One 50 ms step: x gains velocity 100 times 50 = 5000, about 19.5 pixels, and life drops
        // by 50.
        assertArrayEquals(new int[] {(100 << 8) + 100 * 50, 50 << 8, 100 - 25 + 10, 50, 10, 0, life - 50}, Arrays.copyOf(q, 7));
        ParticleSystem.renderEmitter(GLLib.graphics, actor.stats);
        // (25600 + 5000) >> 8 = 119, and minus the offset 20 that gives column 99, now showing the
        // green frame.
        assertEquals(0xFF00FF00, SpriteTest.px(image, 99, 40));

        // A third step adds a second burst of three, six in all.
        ParticleSystem.updateEmitters();
        assertEquals(6, live(particles, slot));
        // Steps until the owner's stats[0] stops naming this slot; n caps the loop at 100 steps so
        // an emitter that never ends fails the test.
        for (int n = 0; actor.stats[0] == slot; n++)
        {
            assertTrue(n < 100);
            ParticleSystem.updateEmitters();
            assertTrue(live(particles, slot) <= 6);
            for (int j = slot * 150; j < slot * 150 + 6; j++)
                assertTrue(particles[j][2] >= 0);
        }
        // Afterwards every row in the block has negative life, and the slot is the first one free
        // again.
        for (int j = slot * 150; j < slot * 150 + 150; j++)
            assertTrue(particles[j][6] < 0);
        assertEquals(slot, ParticleSystem.allocateEmitter(0, 0, 0, null));
    }

    /** Job 9: 30 slots then -1; over 1000 live particles active emitters share the cap (8 emitters: 125 each move, none spawns past them). */
    @Test
    public void slotsRunOutAndActiveEmittersShareTheCap() throws Exception
    {
        // Bursts of 140 per emitter: eight emitters spawn 1120, over the cap of 1000.
        ParticleSystem.parseEmitterData(records(new int[] {0, 1, 0, 0, 10, 0, 140, 10, 150, 10000}, new int[] {0, 0, 5000, 1, 0, 0}));
        ParticleSystem.resetEmitters();
        // Slots are given out in order, with the owner's stats[0] recording each; the thirty-first
        // request gets -1.
        for (int slot = 0; slot < 30; slot++)
        {
            assertEquals(slot, ParticleSystem.allocateEmitter(0, 0, 0, null));
            assertEquals(slot, GameWorld.emitterActors[slot].stats[0]);
        }
        assertEquals(-1, ParticleSystem.allocateEmitter(0, 0, 0, null));
        ParticleSystem.resetEmitters();
        for (int k = 0; k < 8; k++)
            ParticleSystem.allocateEmitter(k << 8, 0, 0, null);
        int[][] particles = field("particles", null, false);
        GLLib.frameTime = 20;
        ParticleSystem.updateEmitters();
        // 8 emitters × 150 rows = 1200 rows, holding the lives after the first step.
        int[] before = new int[1200];
        for (int j = 0; j < 1200; j++)
            before[j] = particles[j][6];
        for (int k = 0; k < 8; k++)
            assertEquals(140, live(particles, k));
        // Past the cap, each emitter moves only its first 1000 / 8 = 125 rows: row 160 (index 10
        // of emitter 1) loses 20, row 130 keeps its life, and rows 140..149 stay unspawned.
        ParticleSystem.updateEmitters();
        for (int j = 0; j < 1200; j++)
            assertEquals(j % 150 < 125 ? before[j] - 20 : before[j], particles[j][6]);
    }
}
