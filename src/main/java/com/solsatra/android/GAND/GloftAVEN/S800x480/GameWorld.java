package com.solsatra.android.GAND.GloftAVEN.S800x480;

/**
 * The play world: the loaded sprites (8 and 9 are the particle sprites) and one actor per
 * particle emitter slot.
 */
final class GameWorld
{
    static Layer[] sprites;

    static Actor[] emitterActors;

    /** The y offset at x along the curve a * x * x + b * x + c. */
    static int curveOffset(int a, int b, int c, int x)
    {
        return a * x * x + b * x + c;
    }
}
