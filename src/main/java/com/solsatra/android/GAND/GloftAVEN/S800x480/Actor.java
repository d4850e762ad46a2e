package com.solsatra.android.GAND.GloftAVEN.S800x480;

/** An actor of the world; an emitter actor's stats[0] is its emitter slot, negative for none. */
final class Actor
{
    int[] stats;
    int posX;
    int posY;

    static Actor createEnemy(int[] stats)
    {
        Actor actor = new Actor();
        actor.stats = stats;
        return actor;
    }
}
