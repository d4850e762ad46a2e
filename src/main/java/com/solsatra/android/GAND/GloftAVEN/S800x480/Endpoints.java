/*
 * Defines the integer ids that ApiTables uses as row indexes into its endpoint tables. As
 * interface fields they are implicitly public, static and final constants. The ids run from 0 to
 * 75, and max, 76, is one past the highest and sets the table size.
 */
package com.solsatra.android.GAND.GloftAVEN.S800x480;

interface Endpoints
{
  /**
   * Several names share a value, so they pick the same table row: authAlt and authAuthorize are
   * both 1, accountLookup2 through accountLookup10 are 21, and accountImport2 through
   * accountImport16 are 25. authAlt4, onlineEnable, onlineStatus, reserved38 through reserved53,
   * reserved58, reserved68, reserved69 and reserved71 get no row in ApiTables.initTables.
   */
  int authBasic = 0, authAuthorize = 1, authAlt = 1,
  authCredentials = 2,
  authUnlink = 3, authAlt2 = 3, authAlt3 = 3,
  authRefresh = 4,
  authEncryptToken = 5,
  authenticate = 6, authenticateAlt = 6, authenticateAlt2 = 6,

  authAlt4 = 7,

  onlineEnable = 8,
  onlineStatus = 9,
  socialConnectionAdd = 10,
  socialConnections = 11,
  socialConnectionCount = 12,
  socialRequests = 13,
  socialRequestsSent = 14,
  socialRequestCancel = 15,
  socialRequestAccept = 16,
  socialRequestReject = 17,
  socialRequestIgnore = 18,
  accountUpdate = 19,
  accountStatusLine = 20,
  accountLookup = 21, accountLookup2 = 21, accountLookup3 = 21, accountLookup4 = 21, accountLookup5 = 21, accountLookup6 = 21, accountLookup7 = 21, accountLookup8 = 21, accountLookup9 = 21, accountLookup10 = 21,
  socialConnectionDelete = 22,
  socialConnectionRead = 23,
  socialConnectionImport = 24,
  accountImport = 25, accountImport2 = 25, accountImport3 = 25, accountImport4 = 25, accountImport5 = 25, accountImport6 = 25, accountImport7 = 25, accountImport8 = 25, accountImport9 = 25, accountImport10 = 25, accountImport11 = 25, accountImport12 = 25, accountImport13 = 25, accountImport14 = 25, accountImport15 = 25, accountImport16 = 25,

  storageData = 26,
  storageDataWrite = 27,
  storageDelete = 28,
  profileWrite = 29,
  profileRead = 30,
  profileList = 31,
  profileDelete = 32,
  profileVisibility = 33,
  profileVisibilityRead = 34,
  matchersList = 35,
  matchersWrite = 36,
  matchersDelete = 37,


  reserved38 = 38,
  reserved39 = 39,
  reserved40 = 40,
  reserved41 = 41,
  reserved42 = 42,
  reserved43 = 43,
  reserved44 = 44,
  reserved45 = 45,
  reserved46 = 46,
  reserved47 = 47,
  reserved48 = 48,
  reserved49 = 49,
  reserved50 = 50,
  reserved51 = 51,
  reserved52 = 52,
  reserved53 = 53,

  leaderboardList = 54,
  leaderboardFriends = 55,
  leaderboardScore = 56,
  leaderboardClear = 57,

  reserved58 = 58,

  messageInbox = 59,
  messageSecured = 60,
  messageSecuredSend = 61,
  messageInboxMe = 62,
  messageInboxSend = 63, reserved63a = 63, reserved63b = 63,
  messageMulticast = 64,
  messageList = 65,
  messageListSend = 66,
  messageDelete = 67,  reserved67a = 67, reserved67b = 67, reserved67c = 67,

  reserved68 = 68,
  reserved69 = 69,

  assetUrl = 70,
  reserved71 = 71,
  assetMetadata = 72,
  assetData = 73,
  couponList = 74,
  couponRedeem = 75,

  max = 76;
}
