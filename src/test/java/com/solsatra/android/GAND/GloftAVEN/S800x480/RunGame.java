package com.solsatra.android.GAND.GloftAVEN.S800x480;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;

import com.solsatra.android.wrapper.Renderable;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The run command (see README): starts the launcher activity and performs the steps of the system
 * property steps in real time, writing the screen to target/run/NN-step.png after each.
 */
@RunWith(RobolectricTestRunner.class)
public class RunGame
{
    @Test
    public void run() throws Exception
    {
        registerMedia();
        Intent intent = new Intent();
        if (System.getProperty("EnableOnline") != null)
            intent.putExtra("EnableOnline", System.getProperty("EnableOnline"));
        ActivityController<Renderable> controller = Robolectric.buildActivity(Renderable.class, intent).setup();
        String steps = System.getProperty("steps", "");
        List<String> all = new ArrayList<String>();
        all.add("start");
        for (String step : steps.trim().split("[\\s,]+"))
            if (!step.isEmpty())
                all.add(step);
        File dir = new File("target/run");
        dir.mkdirs();
        for (int n = 0; n < all.size(); n++)
        {
            String step = all.get(n);
            perform(controller, step);
            runFor(step.equals("wait") ? 2000 : 1000);
            try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", n, step))))
            {
                synchronized (GLLib.screen)
                {
                    GLLib.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
            StringBuilder playing = new StringBuilder();
            for (int channel = 0; channel < 6; channel++)
                if (Sprite.isPlaying(channel))
                    playing.append(playing.length() == 0 ? "" : ",").append(channel);
            System.out.println(step + " gameState=" + GameEngine.gameState + " screen=" + GameEngine.menuScreen
                    + " selectedIndex=" + LevelRenderer.selectedIndex + " playing=[" + playing + "]"
                    + (GLLib.error != null ? " error=" + GLLib.error : ""));
        }
        if (GLLib.error != null)
            GLLib.error.printStackTrace();
        controller.pause().stop().destroy();
        GloftAVEN.engine = null;
    }

    /**
     * The host's part: media info for every sound, so MediaPlayer accepts it. Robolectric's
     * MediaPlayer posts the next playback event twice when a player restarts at its end (looping,
     * or started again from onCompletion), so the events double each loop until the main queue
     * holds millions; an event after the completion drops the copy.
     */
    public static void registerMedia()
    {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(300, 0);
            info.scheduleEventAtOffset(info.duration, (player, shadow) -> shadow.getHandler().removeMessages(ShadowMediaPlayer.MEDIA_EVENT));
            return info;
        });
    }

    static void perform(ActivityController<Renderable> controller, String step)
    {
        int code = 0;
        switch (step)
        {
            case "start":
            case "wait":
                return;
            case "pause":
                controller.pause();
                return;
            case "resume":
                controller.resume();
                return;
            case "up":
                code = KeyEvent.KEYCODE_DPAD_UP;
                break;
            case "down":
                code = KeyEvent.KEYCODE_DPAD_DOWN;
                break;
            case "left":
                code = KeyEvent.KEYCODE_DPAD_LEFT;
                break;
            case "right":
                code = KeyEvent.KEYCODE_DPAD_RIGHT;
                break;
            case "select":
                code = KeyEvent.KEYCODE_DPAD_CENTER;
                break;
            default:
                if (step.length() == 1 && Character.isDigit(step.charAt(0)))
                    code = KeyEvent.KEYCODE_0 + step.charAt(0) - '0';
                else
                    throw new IllegalArgumentException("unknown step " + step);
        }
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** Lets the game run for ms of real time, with the main looper and its clock keeping up. */
    static void runFor(long ms)
    {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }
}
