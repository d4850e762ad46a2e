/*
 * Turns the shell's login state into a one-time online signal. Each consumeOnlineTransition call
 * reads GameShell.state afresh and updates online, while reported makes later calls return false.
 * Because reported starts false, the first connected poll returns true even before any setSession.
 */
package com.solsatra.android.GAND.GloftAVEN.S800x480;

public final class NetworkStatus {
  private static int loginState;
  
  private static boolean online = false;
  
  private static boolean reported = false;
  
  /**
   * A null argument changes nothing; otherwise reported is cleared before GameShell.login is
   * called, so the next connected poll returns true again.
   */
  public static void setSession(String paramString)  {
    if (paramString != null)
    {
      loginState = 0;
      reported = false;
      com.solsatra.shell.GameShell.login(paramString);
    }
  }
  
  // Returns true only the first time an active shell state is seen after setSession.
  public static boolean consumeOnlineTransition()  {
    boolean result = false;
    int i = com.solsatra.shell.GameShell.state;
    
    loginState = 0;
    
    // States 1 and 2 count as connected. Any other value leaves loginState at 0, so online follows
    // each poll instead of staying set.
    if ((2 == i) || (1 == i))  {
      loginState = 2;
    }
    boolean connected;
    if (loginState != 0) {
      connected = true;
    } else {
      connected = false;
    }
    online = connected;
    
    if (connected && !reported) {
      reported = true;
      result = true;
    }
    
    return result;
  }
  
  public static void resetConnection()  {
    com.solsatra.shell.GameShell.applyMode(com.solsatra.shell.GameShell.mode);
  }
}
