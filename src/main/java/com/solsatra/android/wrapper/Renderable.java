package com.solsatra.android.wrapper;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.solsatra.android.GAND.GloftAVEN.S800x480.GloftAVEN;

/**
 * The launcher activity: it creates the game, forwards onResume and onPause to it, and loads the
 * browser's user agent on the UI thread at start.
 */
public class Renderable extends Activity
{
    public static String userAgent;

    private static Context context;

    private GloftAVEN game;

    public static Context getContext()
    {
        return context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = this;
        game = new GloftAVEN();
        game.attach(this);
        new Handler(Looper.getMainLooper()).post(new UserAgentLoader());
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        game.onResume();
    }

    @Override
    protected void onPause()
    {
        game.onPause();
        super.onPause();
    }
}
