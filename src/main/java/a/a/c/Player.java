/*
 * Wraps one MediaPlayer in a state field: prefetch prepares it once, start plays, stop pauses back
 * to prefetched, close releases it. The completion callback restarts playback until the loop count
 * runs out.
 */
package a.a.c;

import android.media.MediaPlayer;

/**
 * A sound player over android.media.MediaPlayer. States: 0 closed, 200 realized, 300 prefetched,
 * 400 started.
 */
public final class Player implements MediaPlayer.OnCompletionListener
{
    private final MediaPlayer player;
    private int state = 200;
    private int loops = 1;
    private int loopsLeft;

    Player(MediaPlayer player)
    {
        this.player = player;
        player.setOnCompletionListener(this);
    }

    /** Loop count; -1 plays for ever. */
    public void setLoopCount(int count)
    {
        loops = count;
        // A negative count leaves looping to MediaPlayer; others are counted down in onCompletion.
        player.setLooping(count < 0);
    }

    /** Media time in microseconds. */
    public void setMediaTime(long time)
    {
        prefetch();
        // Microseconds to milliseconds; preparing first lets the player seek.
        player.seekTo((int)(time / 1000));
    }

    /** Prefetch. */
    public void prefetch()
    {
        if (state == 200)
        {
            try
            {
                player.prepare();
                state = 300;
            }
            catch (Exception e)
            {
                // A failed prepare leaves the state at 200.
                throw new IllegalStateException(e);
            }
        }
    }

    public void start()
    {
        prefetch();
        if (state == 300)
        {
            // With loops of 3, completions leave 2 then 1 and restart; the third returns to 300.
            loopsLeft = loops;
            player.start();
            state = 400;
        }
    }

    public void stop()
    {
        if (state == 400)
        {
            player.pause();
            state = 300;
        }
    }

    public void close()
    {
        player.release();
        state = 0;
    }

    public int getState()
    {
        return state;
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (state == 400 && --loopsLeft > 0)
        {
            mp.seekTo(0);
            mp.start();
        }
        else if (state == 400)
            state = 300;
    }
}
