/*
 * Holds the key strings and numeric values used on the wire. BasePacket implements it so the
 * packet classes here use the names unqualified, and PacketFactory imports them statically.
 * Interface fields are implicitly public static final, so lines with and without those modifiers
 * mean the same.
 */
package com.zalrelix.eim.service.protocol;

public interface Tokens {
	public final static String status = "status";
	public final static String sessionKey = "sesskey";
	public final static String userName = "username";
	public final static String idKey = "id";
	public final static String finalKey = "final";
	public final static String statusText = "StatusText";
	public final static String mtfKey = "mtf";
	public final static String keepAliveKey = "ka";
	public final static String localeCode = "lc";

	/**
	 * 0x5c is the backslash character that frames keys and values in serialize.
	 */
	byte backslashChar = 0x5c;
	/**
	 * Values under this key skip the unescape in BasePacket's list constructor.
	 */
	String noCacheKey = "nc";
	String userId = "userid";
	String profileId = "profileid";
	String uniqueNick = "uniquenick";
	String loginSecond = "login2";
	String responseKey = "response";
	String clientVersion = "clientver";
	String langId = "langid";
	String imLang = "imlang";
	String reconnect = "reconn";
	String logout = "logout";
	String bmType = "bm";
	String fieldF = "f";
	String fieldT = "t";
	String clientVersionCode = "cv";
	String message = "msg";
	/**
	 * Sent as action-message text by typingNotice.
	 */
	String typingIndicator = "%typing%";
	String stopTypingIndicator = "%stoptyping%";
	/**
	 * zapPacket appends "0" to this prefix.
	 */
	String zapSendPrefix = "!!!ZAP_SEND!!!=RTE_BTN_ZAPS_";
	String commandType = "cmdtype";
	String requestIdKey = "reqid";
	String contentType = "contenttype";
	String fileName = "filename";
	String acceptKey = "accept";
	/**
	 * Numeric values used for dsn, lid or parameter values. valueFourAlt equals valueFour and
	 * serves as the dsn in addUserToList.
	 */
	int valueThree = 3;
	int valueFour = 4;
	int valueFive = 5;
	int valueOne = 1;
	int valueFourAlt = 4; // same as valueFour

	/**
	 * persist, cmd, dsn, lid, rid and body are the top-level keys CommandPacket writes, after the
	 * session key.
	 */
	String persist = "persist";
	String uidKey = "uid";
	String command = "cmd";
	String dataSeqNum = "dsn";
	String listId = "lid";
	String ridKey = "rid";
	String body = "body";
	String persistReply = "persistr";
	/**
	 * These keys appear inside ParamBuilder bodies as "Key=value" pairs, not as top-level packet
	 * fields.
	 */
	String groupIdKey = "GroupID";
	String groupNameKey = "GroupName";
	String contactIdKey = "ContactID";
	String userIdKeyName = "UserID";
	String userNameKey = "UserName";
	String emailKey = "Email";
	String displayNameKey = "DisplayName";
	String nickNameKey = "NickName";
	String realNameKey = "RealName";
	String privacyModeKey = "PrivacyMode";
	String showOnlyToListKey = "ShowOnlyToList";
	String imageUrlKey = "ImageURL";
	String lastImageUpdatedKey = "LastImageUpdated";
	String visibilityKey = "Visibility";
	String ageKey = "Age";
	String genderKey = "Gender";
	String locationKey = "Location";
	String mailKey = "Mail";
	String deletedKey = "Deleted";
	String errorMessageKey = "ErrorMessage";
	String setInfoCmd = "setinfo";
	String infoKey = "info";
	/**
	 * BuddyListPacket writes blocklist as empty and puts the "|"-joined list under idlist.
	 */
	String blockListKey = "blocklist";
	String idListKey = "idlist";
	/**
	 * oneValueAlt equals oneValue; zeroValue, oneValue and twoValue fill the cmd or dsn slots in
	 * PacketFactory.
	 */
	int noValue = -1;
	int zeroValue = 0;
	int oneValue = 1;
	int oneValueAlt = 1; // same as oneValue
	int twoValue = 2;
	String errorKey = "error";
	/**
	 * ErrorResponse reads err, errmsg and fatal; error is a separate key.
	 */
	String errKey = "err";
	String errMsgKey = "errmsg";
	String fatalKey = "fatal";
	String statusString = "statstring";
	String locationString = "locstring";
	String capsKey = "caps";
	/**
	 * The B-suffixed values repeat 0, 1, 2 and 5.
	 */
	int zeroValueB = 0;
	int oneValueB = 1;
	int twoValueB = 2;
	int fiveValueB = 5;
	String addBuddyCmd = "addbuddy";
	String newProfileIdKey = "newprofileid";
	String reasonKey = "reason";
	String delBuddyCmd = "delbuddy";
	String delProfileIdKey = "delprofileid";
}
