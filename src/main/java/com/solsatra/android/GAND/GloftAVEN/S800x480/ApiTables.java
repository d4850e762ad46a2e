/*
 * Keeps static lookup tables describing each remote endpoint, indexed by the integer ids in
 * Endpoints. It also keeps a small fixed-size stack of pending endpoint ids and the base URL read
 * from the EnableOnline property. initTables must run before anything else here. It allocates the
 * stack, fills the three endpoint tables once, and, when the property holds something other than
 * "0", trims the value and pushes the online ids through enqueue. escapeString percent-encodes
 * each character found in reservedChars and passes every other character through; connect sends
 * one string through GLLib's open, write and close request calls.
 */
package com.solsatra.android.GAND.GloftAVEN.S800x480;

import java.io.UnsupportedEncodingException;

public final class ApiTables {
  // Per endpoint: service name followed by three flags.
  private static Object[][] endpointInfo = null;
  
  // Per endpoint: URL path segments, null where a value is filled in later.
  private static String[][] endpointPaths = null;
  
  // Per endpoint: request parameter names.
  private static String[][] endpointParams = null;
  
  /**
   * Endpoint ids in push order, with capacity 20; initTables allocates it and stackTop marks the
   * next free slot.
   */
  private static int[] stackIds = null;
  
  /**
   * Parallel to stackIds; enqueue writes null at the same index it fills there.
   */
  private static Object[][] stackA = null;
  
  /**
   * Also parallel to stackIds and nulled by enqueue at the pushed index.
   */
  private static String[][] stackB = null;
  
  /**
   * Holds the id in slot 0 once anything has been pushed, and -1 before the first enqueue.
   */
  private static int firstId = -1;
  
  /**
   * Number of pushed entries and the next index enqueue writes; nothing in this class decreases
   * it.
   */
  private static int stackTop = 0;
  
  /**
   * The EnableOnline property with one trailing slash removed, or null when that property is
   * absent or exactly "0".
   */
  private static String baseUrl = null;
  
  /**
   * Nothing in this class sets it to false, so initTables pushes onlineEnable before onlineStatus.
   */
  private static boolean autoRefresh = true;
  /**
   * escapeChar turns these into a percent sign plus their hex code; every other character passes
   * through unchanged.
   */
  private static char[] reservedChars = { ' ', '{', '}', ':', '*', ',', '|', '"', '+', '-' };
  
  /**
   * Writes the id at stackTop, clears the matching stackA and stackB slots, then advances
   * stackTop. initTables must have allocated the arrays first. With 20 slots, a twenty-first push
   * throws ArrayIndexOutOfBoundsException.
   */
  private static void enqueue(int paramInt, Object[] paramArrayOfObject)  {
    stackIds[stackTop] = paramInt;
    stackA[stackTop] = null;
    stackB[stackTop++] = null;
    // Only the first push sets firstId. stackTop started at 0, so slot 0 holds that id, for
    // example 8 when onlineEnable is pushed first.
    if (firstId == -1) {
      firstId = stackIds[0];
    }
  }
  
  /**
   * Opens a GLLib request, writes paramString to it and closes it, in that order; an
   * UnsupportedEncodingException from these calls is caught here and goes no further.
   */
  public static void connect(String paramString, boolean paramBoolean)  {
    try  {
      GLLib.openRequest();
      GLLib.writeRequest(paramString, null);
      GLLib.closeRequest();
    }
    catch (UnsupportedEncodingException localUnsupportedEncodingException) {}
  }
  
  public static void onError(String paramString)  {}
  
  public static void onWarning(String paramString)  {}
  
  public static void onInfo(String paramString)  {}
  
  public static void onDebug(String paramString)  {}
  
  public static void onTrace(String paramString)  {}
  
  /**
   * Scans reservedChars in order. A match becomes "%" followed by Integer.toHexString of the char
   * code, which is lowercase: ' ' gives "%20", '{' gives "%7b" and ':' gives "%3a". Every listed
   * character lies between 0x20 and 0x7d, so the code always has two digits.
   */
  private static String escapeChar(char paramChar) {
    for (int i = 0; i < reservedChars.length; i++) {
      if (reservedChars[i] == paramChar) return new StringBuffer("%").append(Integer.toHexString(paramChar)).toString();
    }
    return String.valueOf(paramChar);
  }
  
  /**
   * Builds the result through escapeChar one character at a time, so "a b:c" becomes "a%20b%3ac".
   * An empty string gives an empty string, and null throws NullPointerException at length().
   */
  public static String escapeString(String paramString) {
    StringBuffer localStringBuffer = new StringBuffer();
    for (int i = 0; i < paramString.length(); i++) {
      localStringBuffer.append(escapeChar(paramString.charAt(i)));
    }
    return localStringBuffer.toString();
  }

  /**
   * The stack and the endpoint tables are each allocated only while still null, so later calls
   * keep their contents. The EnableOnline check at the end runs on every call, though, and can
   * push again each time.
   */
  public static void initTables() {

      if (stackIds == null)
      {
        // Twenty slots shared by the three stack arrays; enqueue never grows them.
        stackIds = new int[20];
        stackA = new Object[20][];
        stackB = new String[20][];
      }


      if (endpointInfo == null)
      {
        // Sized by Endpoints.max (76), so any id from 0 to 75 is a valid index. Ids with no block
        // below, such as 7, 8, 9, 38 to 53, 58, 68, 69 and 71, keep null rows in all three tables.
        endpointInfo = new Object[Endpoints.max][];
        endpointPaths = new String[Endpoints.max][];
        endpointParams = new String[Endpoints.max][];



        // Each block picks one id, then stores under that index its info row (service name
        // followed by three Boolean flags), its path segments and its parameter names. Every info
        // row set here has TRUE as its first flag, and storageData is the only one whose third
        // flag is TRUE.
        int i = Endpoints.messageInbox;
        endpointInfo[i] = new Object[] { "message", Boolean.TRUE, Boolean.FALSE, Boolean.FALSE };
        endpointPaths[i] = new String[] { "messages/secured/me" };
        endpointParams[i] = new String[] { "access_token", "delete" };
        i = Endpoints.messageSecured;
        endpointInfo[i] = new Object[] { "message", Boolean.TRUE, Boolean.FALSE, Boolean.FALSE };
        endpointPaths[i] = new String[] { "messages/secured/me", null };
        endpointParams[i] = new String[] { "access_token" };
        i = Endpoints.messageInboxMe;
        endpointInfo[i] = new Object[] { "message", Boolean.TRUE, Boolean.FALSE, Boolean.FALSE };
        endpointPaths[i] = new String[] { "messages/inbox/me" };
        endpointParams[i] = new String[] { "access_token", "delete" };
        i = Endpoints.messageSecuredSend;
        endpointInfo[i] = new Object[] { "message", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE };
        endpointPaths[i] = new String[] { "messages/secured/me", null };
        endpointParams[i] = new String[] { "access_token" };
        i = Endpoints.messageInboxSend;
        endpointInfo[i] = new Object[] { "message", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE };
        endpointPaths[i] = new String[] { "messages/inbox", null };
        endpointParams[i] = new String[] { "access_token", "replace_label", "delay", "payload" };
        i = Endpoints.messageMulticast;
        endpointInfo[i] = new Object[] { "message", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE };
        endpointPaths[i] = new String[] { "messages/inbox/multicast" };
        endpointParams[i] = new String[] { "access_token", "credentials", "payload" };
        i = Endpoints.messageList;
        endpointInfo[i] = new Object[] { "message", Boolean.TRUE, Boolean.FALSE, Boolean.FALSE };
        endpointPaths[i] = new String[] { "messages", null, "me", null };
        endpointParams[i] = new String[] { "access_token" };
        i = Endpoints.messageListSend;
        endpointInfo[i] = new Object[] { "message", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE };
        endpointPaths[i] = new String[] { "messages", null, "me", null };
        endpointParams[i] = new String[] { "access_token" };
        i = Endpoints.messageDelete;
        endpointInfo[i] = new Object[] { "message", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE };
        endpointPaths[i] = new String[] { "messages", null, "me" };
        endpointParams[i] = new String[] { "access_token", "msgids" };

        // Index 0 is authBasic. It shares service, path and flags with authAuthorize at index 1,
        // but lists only the first six of that entry's ten parameter names.
        endpointInfo[0] = new Object[] { "auth", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE };
        endpointPaths[0] = new String[] { "authorize" };
        endpointParams[0] = new String[] { "clientId", "username", "password", "scope", "device_id", "access_token_only" };

        i = Endpoints.authAuthorize;
        endpointInfo[i] = new Object[] { "auth", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE };
        endpointPaths[i] = new String[] { "authorize" };
        endpointParams[i] = new String[] { "clientId", "username", "password", "scope", "device_id", "access_token_only", "for_username", "for_credential_type", "grant_type", "redirect_uri" };
        i = Endpoints.authCredentials;
        endpointInfo[i] = new Object[] { "auth", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE };
        endpointPaths[i] = new String[] { "users/me/credentials" };
        endpointParams[i] = new String[] { "access_token", "credential", "password", "if_exists" };
        i = Endpoints.authUnlink;
        endpointInfo[i] = new Object[] { "auth", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE };
        endpointPaths[i] = new String[] { "users/me/credentials", null, "unlink" };
        endpointParams[i] = new String[] { "access_token" };
        // authRefresh uses the same "authorize" path as indexes 0 and 1, with its own four
        // parameter names.
        i = Endpoints.authRefresh;
        endpointInfo[i] = new Object[] { "auth", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE };
        endpointPaths[i] = new String[] { "authorize" };
        endpointParams[i] = new String[] { "clientId", "scope", "grant_type", "refresh_token" };
        i = Endpoints.authEncryptToken;
        endpointInfo[i] = new Object[] { "auth", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE };
        endpointPaths[i] = new String[] { "encrypt_token" };
        endpointParams[i] = new String[] { "access_token", "nonce" };
        i = Endpoints.authenticate;
        endpointInfo[i] = new Object[] { "auth", Boolean.TRUE, Boolean.FALSE, Boolean.FALSE };
        // The only entry whose first path segment is null; every other path here starts with a
        // fixed segment.
        endpointPaths[i] = new String[] { null, "authenticate" };
        endpointParams[i] = new String[] { "password" };

        // The asset and coupon paths hold the literal segment "clientId". assetUrl, assetMetadata
        // and couponList get no parameter row, so their endpointParams slots stay null.
        i = Endpoints.assetUrl;
        endpointInfo[i] = new Object[] { "asset", Boolean.TRUE, Boolean.FALSE, Boolean.FALSE };
        endpointPaths[i] = new String[] { "assets", "clientId", null, "url" };
        i = Endpoints.assetMetadata;
        endpointInfo[i] = new Object[] { "asset", Boolean.TRUE, Boolean.FALSE, Boolean.FALSE };
        endpointPaths[i] = new String[] { "assets", "clientId", null, "metadata" };
        i = Endpoints.assetData;
        endpointInfo[i] = new Object[] { "asset", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE };
        endpointPaths[i] = new String[] { "assets", "clientId", null };
        endpointParams[i] = new String[] { "access_token", "override", "onlyThisClient", "data" };
        i = Endpoints.couponList;
        endpointInfo[i] = new Object[] { "asset", Boolean.TRUE, Boolean.FALSE, Boolean.FALSE };
        endpointPaths[i] = new String[] { "coupons", "clientId", null };
        i = Endpoints.couponRedeem;
        endpointInfo[i] = new Object[] { "asset", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE };
        endpointPaths[i] = new String[] { "coupons", "clientId" };
        endpointParams[i] = new String[] { "num", "length", "uses", "data", "access_token" };

        i = Endpoints.leaderboardList;
        endpointInfo[i] = new Object[] { "leaderboard", Boolean.TRUE, Boolean.FALSE, Boolean.FALSE };
        // leaderboardList has four null segments after "leaderboards", one more than
        // leaderboardScore, so the two ids build paths of different lengths.
        endpointPaths[i] = new String[] { "leaderboards", null, null, null, null };
        endpointParams[i] = new String[] { "access_token", "offset", "limit" };
        i = Endpoints.leaderboardFriends;
        endpointInfo[i] = new Object[] { "leaderboard", Boolean.TRUE, Boolean.FALSE, Boolean.FALSE };
        endpointPaths[i] = new String[] { "leaderboards", null, null, "me/friends" };
        endpointParams[i] = new String[] { "access_token", "offset", "limit", "connection_type" };
        i = Endpoints.leaderboardScore;
        endpointInfo[i] = new Object[] { "leaderboard", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE };
        endpointPaths[i] = new String[] { "leaderboards", null, null, null };
        endpointParams[i] = new String[] { "access_token", "score", "replace_score_if", "display_name", "credential", "expiration_date", "expiration_duration" };
        i = Endpoints.leaderboardClear;
        endpointInfo[i] = new Object[] { "leaderboard", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE };
        endpointPaths[i] = new String[] { "leaderboards", null, null, "clear" };
        endpointParams[i] = new String[] { "access_token" };

        i = Endpoints.storageDelete;
        endpointInfo[i] = new Object[] { "storage", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE };
        endpointPaths[i] = new String[] { "data/me", null, "delete" };
        endpointParams[i] = new String[] { "access_token" };
        i = Endpoints.storageData;
        endpointInfo[i] = new Object[] { "storage", Boolean.TRUE, Boolean.FALSE, Boolean.TRUE };
        endpointPaths[i] = new String[] { "data", null, null };
        endpointParams[i] = new String[] { "access_token" };
        i = Endpoints.storageDataWrite;
        endpointInfo[i] = new Object[] { "storage", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE };
        endpointPaths[i] = new String[] { "data", null, null };
        endpointParams[i] = new String[] { "access_token", "&data", "visibility" };
        i = Endpoints.profileWrite;
        endpointInfo[i] = new Object[] { "storage", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE };
        endpointPaths[i] = new String[] { "profiles", null, "myprofile", null };
        endpointParams[i] = new String[] { "access_token", "object", "visibility", "operation" };
        i = Endpoints.profileRead;
        endpointInfo[i] = new Object[] { "storage", Boolean.TRUE, Boolean.FALSE, Boolean.FALSE };
        endpointPaths[i] = new String[] { "profiles", null, "myprofile", null };
        endpointParams[i] = new String[] { "access_token", "include_fields" };
        i = Endpoints.profileList;
        endpointInfo[i] = new Object[] { "storage", Boolean.TRUE, Boolean.FALSE, Boolean.FALSE };
        endpointPaths[i] = new String[] { "profiles" };
        endpointParams[i] = new String[] { "access_token", "credentials", "include_fields" };
        i = Endpoints.profileDelete;
        endpointInfo[i] = new Object[] { "storage", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE };
        // profileDelete, profileVisibility and profileVisibilityRead use a single fixed path with
        // no null segments, unlike profileRead and profileWrite.
        endpointPaths[i] = new String[] { "profiles/me/myprofile/delete" };
        endpointParams[i] = new String[] { "access_token" };
        i = Endpoints.profileVisibility;
        endpointInfo[i] = new Object[] { "storage", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE };
        endpointPaths[i] = new String[] { "profiles/me/myprofile/visibility" };
        endpointParams[i] = new String[] { "access_token", "visibility" };
        i = Endpoints.profileVisibilityRead;
        endpointInfo[i] = new Object[] { "storage", Boolean.TRUE, Boolean.FALSE, Boolean.FALSE };
        endpointPaths[i] = new String[] { "profiles/me/myprofile/visibility" };
        endpointParams[i] = new String[] { "access_token" };
        i = Endpoints.matchersList;
        endpointInfo[i] = new Object[] { "storage", Boolean.TRUE, Boolean.FALSE, Boolean.FALSE };
        endpointPaths[i] = new String[] { "profiles/matchers", null, "matches" };
        endpointParams[i] = new String[] { "access_token", "limit", "include_fields" };
        i = Endpoints.matchersWrite;
        endpointInfo[i] = new Object[] { "storage", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE };
        endpointPaths[i] = new String[] { "profiles/matchers", null };
        endpointParams[i] = new String[] { "access_token", "condition" };
        i = Endpoints.matchersDelete;
        endpointInfo[i] = new Object[] { "storage", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE };
        endpointPaths[i] = new String[] { "profiles/matchers", null, "delete" };
        endpointParams[i] = new String[] { "access_token" };

        // The social and account entries use a second index variable, j, in the same way the
        // earlier blocks use i.
        int j = Endpoints.socialConnectionAdd;
        endpointInfo[j] = new Object[] { "social", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE };
        endpointPaths[j] = new String[] { "accounts/me/connections", null };
        endpointParams[j] = new String[] { "access_token", "target_credential" };

        j = Endpoints.socialConnections;
        endpointInfo[j] = new Object[] { "social", Boolean.TRUE, Boolean.FALSE, Boolean.FALSE };
        endpointPaths[j] = new String[] { "accounts/me/connections", null };
        endpointParams[j] = new String[] { "access_token", "limit", "offset", "game", "seconds_since_last_login", "online" };
        j = Endpoints.socialConnectionCount;
        endpointInfo[j] = new Object[] { "social", Boolean.TRUE, Boolean.FALSE, Boolean.FALSE };
        endpointPaths[j] = new String[] { "accounts/me/connections", null, "count" };
        endpointParams[j] = new String[] { "access_token", "game", "seconds_since_last_login", "online" };
        j = Endpoints.socialRequests;
        endpointInfo[j] = new Object[] { "social", Boolean.TRUE, Boolean.FALSE, Boolean.FALSE };
        endpointPaths[j] = new String[] { "accounts/me/requests" };
        endpointParams[j] = new String[] { "access_token", "limit", "offset", "request_type", "status" };
        j = Endpoints.socialRequestsSent;
        endpointInfo[j] = new Object[] { "social", Boolean.TRUE, Boolean.FALSE, Boolean.FALSE };
        endpointPaths[j] = new String[] { "accounts/me/requests/sent" };
        endpointParams[j] = new String[] { "access_token", "limit", "offset", "request_type" };
        j = Endpoints.socialRequestCancel;
        endpointInfo[j] = new Object[] { "social", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE };
        endpointPaths[j] = new String[] { "accounts/me/requests/sent", null, "cancel" };
        endpointParams[j] = new String[] { "access_token" };
        j = Endpoints.socialRequestAccept;
        endpointInfo[j] = new Object[] { "social", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE };
        endpointPaths[j] = new String[] { "accounts/me/requests", null, "accept" };
        endpointParams[j] = new String[] { "access_token" };
        j = Endpoints.socialRequestReject;
        endpointInfo[j] = new Object[] { "social", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE };
        endpointPaths[j] = new String[] { "accounts/me/requests", null, "reject" };
        endpointParams[j] = new String[] { "access_token" };
        j = Endpoints.socialRequestIgnore;
        endpointInfo[j] = new Object[] { "social", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE };
        endpointPaths[j] = new String[] { "accounts/me/requests", null, "ignore" };
        endpointParams[j] = new String[] { "access_token" };
        j = Endpoints.accountUpdate;
        endpointInfo[j] = new Object[] { "social", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE };
        endpointPaths[j] = new String[] { "accounts/me" };
        endpointParams[j] = new String[] { "access_token", "name", "language", "country" };
        j = Endpoints.accountStatusLine;
        endpointInfo[j] = new Object[] { "social", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE };
        endpointPaths[j] = new String[] { "accounts/me/status_line" };
        endpointParams[j] = new String[] { "access_token", "status_line" };
        j = Endpoints.accountLookup;
        endpointInfo[j] = new Object[] { "social", Boolean.TRUE, Boolean.FALSE, Boolean.FALSE };
        endpointPaths[j] = new String[] { "accounts", null };
        endpointParams[j] = new String[] { "access_token" };

        j = Endpoints.socialConnectionDelete;
        endpointInfo[j] = new Object[] { "social", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE };
        endpointPaths[j] = new String[] { "accounts/me/connections", null, null, "delete" };
        endpointParams[j] = new String[] { "access_token" };
        j = Endpoints.socialConnectionRead;
        endpointInfo[j] = new Object[] { "social", Boolean.TRUE, Boolean.FALSE, Boolean.FALSE };
        endpointPaths[j] = new String[] { "accounts/me/connections", null, null };
        endpointParams[j] = new String[] { "access_token" };
        j = Endpoints.socialConnectionImport;
        endpointInfo[j] = new Object[] { "social", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE };
        endpointPaths[j] = new String[] { "accounts/me/connections", null, "import" };
        endpointParams[j] = new String[] { "access_token", "from_credential", "secret" };
        j = Endpoints.accountImport;
        endpointInfo[j] = new Object[] { "social", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE };
        endpointPaths[j] = new String[] { "accounts/me/import", null };
        endpointParams[j] = new String[] { "access_token", "from_credential", "secret" };
      }
      // Runs on every call, outside the allocation guards. The assignment and the null test happen
      // together, so a missing property leaves baseUrl null and pushes nothing.
      if ((baseUrl = GLLib.getProperty("EnableOnline")) != null)
      {

          // Exactly "0" sets baseUrl back to null, again with nothing pushed; any other value
          // continues.
          if (!"0".equals(baseUrl))
          {
            // Removes one trailing slash: "a/b/" becomes "a/b", while a value ending in two
            // slashes keeps one.
            if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            // A first call pushes onlineEnable (8) and then onlineStatus (9), leaving stackTop at
            // 2 and firstId at 8. Each later call with the property set adds two more, so the
            // eleventh such call goes past the 20 slots.
            if (autoRefresh) enqueue(Endpoints.onlineEnable, null);
            enqueue(Endpoints.onlineStatus, null);
          }
          else baseUrl = null;
      }
  }

  public static String getAddress() {
    return new StringBuffer().append( (String)null).append(":").append( (String)null).toString();
  }
}
