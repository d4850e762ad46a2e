package a.a.c;

import android.media.MediaPlayer;

import com.solsatra.android.wrapper.Renderable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** Creates sound players. type is the media type of the next stream, as GLLib.setMediaType sets it. */
public final class PlayerFactory
{
    public static String type = "audio/x-wav";

    /** The stream is copied to a cache file named for its media type, which MediaPlayer then plays. */
    public static Player createPlayer(InputStream stream)
    {
        try
        {
            String suffix = type.endsWith("midi") ? ".mid" : type.endsWith("mpeg") ? ".mp3" : ".wav";
            File file = File.createTempFile("sound", suffix, Renderable.getContext().getCacheDir());
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[4096];
                for (int n; (n = stream.read(buffer)) > 0;)
                    out.write(buffer, 0, n);
            }
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(file.getPath());
            return new Player(player);
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
