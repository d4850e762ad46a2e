package framework.core.app;

import android.app.Activity;
import android.os.Bundle;

import java.util.Properties;

/**
 * An app's lifecycle object, driven by its activity. It holds the app properties, taken from the
 * extras of the intent that started the activity.
 */
public abstract class GameState
{
    public Activity activity;

    private final Properties properties = new Properties();

    public void attach(Activity activity)
    {
        this.activity = activity;
        Bundle extras = activity.getIntent().getExtras();
        if (extras != null)
            for (String key : extras.keySet())
                properties.setProperty(key, String.valueOf(extras.get(key)));
    }

    public String getProperty(String name)
    {
        return properties.getProperty(name);
    }

    public abstract void onResume();

    public abstract void onPause();
}
