package com.solsatra.shell;

/**
 * A plain stand-in for the maker's online sign-in shell, which can't be had here. A session given
 * to login signs in at once (state 2); applyMode sets the mode and drops the sign-in (state 0).
 */
public final class GameShell
{
    /** 0 signed out, 1 signing in, 2 signed in. */
    public static int state;

    public static int mode;

    public static void login(String session)
    {
        state = session.isEmpty() ? 0 : 2;
    }

    public static void applyMode(int newMode)
    {
        mode = newMode;
        state = 0;
    }
}
