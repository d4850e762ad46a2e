package framework.core.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import framework.core.app.GameState;

/**
 * The app's display: a view that fills the activity's window, shows the engine's screen and, while
 * focused, hands key events to the OnKeyListener that the engine sets.
 */
public final class Platform extends View
{
    private Bitmap screen;

    private Platform(Context context)
    {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public static Platform from(GameState app)
    {
        Platform platform = new Platform(app.activity);
        app.activity.setContentView(platform);
        platform.requestFocus();
        return platform;
    }

    /** Shows screen from now on; call again after each frame drawn into it. */
    public void show(Bitmap screen)
    {
        this.screen = screen;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (screen != null)
            synchronized (screen)
            {
                canvas.drawBitmap(screen, null, new Rect(0, 0, getWidth(), getHeight()), null);
            }
    }
}
