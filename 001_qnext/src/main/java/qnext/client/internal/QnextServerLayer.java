package qnext.client.internal;

import java.util.ArrayList;
import java.util.List;

import qnext.search.SearchCriteria;
import qnext.client.server.storage.Configuration;

/**
 * As in any interface, every field here is implicitly public static final and every method public
 * abstract.
 */
public interface QnextServerLayer
{
	/**
	 * Username and password both cap at 50 when creating a login.
	 */
	int							LENGTH_USERNAME						= 50;											//limits username length when login creating
	int							LENGTH_PASSWORD						= 50;											//limits password length when login creating

	/**
	 * Name, region and phone fields cap at 64, e-mail and address at 255, postal code at 32.
	 */
	int							LENGTH_FIRSTNAME					= 64;											//limits first name field length when updating profile fields
	int							LENGTH_LASTNAME						= 64;											//limits last name field length when updating profile fields
	int							LENGTH_MIDDLENAME					= 64;											//limits middle name field length when updating profile fields
	int							LENGTH_EMAIL						= 255;											//limits e-mail field length when updating profile fields
	int							LENGTH_COUNTRY						= 64;											//limits country field length when updating profile fields
	int							LENGTH_CITY							= 64;											//limits city field length when updating profile fields
	int							LENGTH_STATE						= 64;											//limits state field length when updating profile fields
	int							LENGTH_ADDRESS						= 255;											//limits address field length when updating profile fields
	int							LENGTH_CODE							= 32;											//limits zip/postal code field length when updating profile fields

	int							LENGTH_HOME							= 64;											//limits home phone field length when updating profile fields
	int							LENGTH_BUSINESS						= 64;											//limits business phone field length when updating profile fields
	int							LENGTH_FAX							= 64;											//limits fax phone field length when updating profile fields
	int							LENGTH_CELL							= 64;											//limits cell phone field length when updating profile fields

	//server profile field update tokens
	int							UPDATE_USERNAME						= 0;
	/**
	 * Update tokens run 0 to 17 without gaps, so each can index an array of UPDATE_COUNT entries.
	 */
	int							UPDATE_PASSWORD						= 1;
	int							UPDATE_FIRSTNAME					= 2;
	int							UPDATE_LASTNAME						= 3;
	int							UPDATE_MIDDLENAME					= 4;
	int							UPDATE_EMAIL						= 5;
	int							UPDATE_GENDER						= 6;
	int							UPDATE_BIRTHDATE					= 7;
	int							UPDATE_COUNTRY						= 8;
	int							UPDATE_CITY							= 9;
	int							UPDATE_STATE						= 10;
	int							UPDATE_ADDRESS						= 11;
	int							UPDATE_CODE							= 12;
	int							UPDATE_HOME							= 13;
	int							UPDATE_BUSINESS						= 14;
	int							UPDATE_FAX							= 15;
	int							UPDATE_CELL							= 16;
	int							UPDATE_SHAREEMAIL					= 17;

	/**
	 * One past the last token; raise it whenever a token is added.
	 */
	int							UPDATE_COUNT						= 18;

	//feedback condition types
	int							FEEDBACK_BUG						= 1;
	/**
	 * Feedback types start at 1, so 0 is not a defined type.
	 */
	int							FEEDBACK_COMMENT					= 2;
	int							FEEDBACK_REQUEST					= 3;
	
	/** This variable allows the server to identify the type of invite to send,
	 with an email contact.  In this case a CHAT invite. */ 
	String						EMAIL_TRIGGER_CHAT					= "CLIENT_EMAIL_CHAT";
	/** This variable allows the server to identify the type of invite to send. */
	String						EMAIL_TRIGGER_INVITE				= "CLIENT_EMAIL_INVITE";

																							//proxy set types
	int							PROXY_NORMAL						= 0;
	int							PROXY_SUPER							= 1;
	
	/**
	 * Every request method here returns a ServerResponse; only the setters, getters and listener
	 * calls do not.
	 */
	public abstract void setServer(String server);	
	public abstract String getServer();
	public abstract void setResourceManager(ResourceManager resourceManager);
	/**
	 * The oemID set here is separate from the oemID parameter most request methods also take.
	 */
	public abstract void setOemID(int oemID);
	public abstract int getOemID();
	public abstract void setDebug(boolean debug);
	public abstract boolean isOffline();
	public abstract ServerResponse getClassCRCBlock(String newBlock, String currentBlock);
	/**
	 * userProperties is a raw ArrayList, so nothing checks its element type at compile time.
	 */
	public abstract ServerResponse accountLogin(
			int accountUid, String password, int oemID, ArrayList userProperties, int type, boolean peerIds);

	public abstract ServerResponse accountLogout(int accountUid, int sessionID, int oemID);

	public abstract ServerResponse accountRegister(String accountName, String email, String password);

	public abstract ServerResponse childAccountRegister(String accountName, String accountEmail, int oemID, String userProperties);

	public abstract ServerResponse userValidate(int accountUid, String password, int oemID);

	public abstract ServerResponse userRedirect(ArrayList redirectPeers);

	public abstract ServerResponse proxySet(int accountUid, int parentUid, int proxyLevel, List operations);

	/**
	 * A literal null argument resolves to the String overload, since an int parameter cannot take
	 * null.
	 */
	public abstract ServerResponse userName(int accountUid);

	public abstract ServerResponse userName(String accountName);

	public abstract ServerResponse versionList();

	public abstract ServerResponse updateRequest(String directory, URLByteListener listener);

	public abstract ServerResponse userSearch(SearchCriteria criteria[], boolean exactSearch);

	public abstract ServerResponse accountUpdate(int accountUid, int updateType, int oemID, String value[]);

	public abstract ServerResponse submitFeedback(int oemID, int sessionID, int feedbackType, String emailSubject, String emailClient, String emailBody, int accountUid);

	public abstract ServerResponse webSessionValidate(String accountName, int accountUid, int oemID, int sessionID);

	public abstract ServerResponse urlList();

	public abstract ServerResponse textAdList(int oemID);

	public abstract ServerResponse proxyRequired(int attributes, String userName);

	/**
	 * custom and users are raw ArrayLists; their element types are not declared here.
	 */
	public abstract ServerResponse setUserValues(int oemID, int accountUid, int sessionID, ArrayList custom, ArrayList users);

	public abstract ServerResponse setServerStorageData(int oemID, int accountUid, int sessionID, Configuration configurationData);

	public abstract ServerResponse tellFriend(int accountUid, int sessionID, int oemID, String sourceUserName, String sourceUserEmail, String targetUserEmail,
			String userMessage, String subscribeZone);

	public abstract ServerResponse sendZoneInvite(int accountUid, int sessionID, int oemID, String sourceUserName, String sourceUserEmail, String targetUserEmail,
			String userMessage, String subscribeZone, String zoneName);

	public abstract ServerResponse sendEmailChat(int accountUid, int sessionID, int oemID, String name, String email, String message);

	public abstract ServerResponse retrieveEmailContacts(int accountUid, int sessionID, int oemID, String emailUserName, String emailUserPass, String emailProviderId);

	public abstract ServerResponse getProxies(int attributes, int parentUid, int sessionID, int instances);

	public abstract void setAdvertisementCallback(AdvertiseCallback callback);

	//resource server commands
	public abstract ServerResponse registerResource(int accountUid, int sessionID, int resourceId, String zkn, List managedResources);

	public abstract ServerResponse locateResource(int accountUid, int sessionID, int resourceId, String localUsers, int localPeerId, int requestedPeerId);

	public abstract ServerResponse unregisterResource(int accountUid, int sessionID, int resourceId, String resourceList, List unRegisterResourceIds);

	public abstract ServerResponse searchResource(int accountUid, int sessionID, int resourceId, String localUsers, ResourceSearchDescriptor searchParameters);

	//event listeners
	public abstract boolean addServerEventListener(ServerEventListener eventListener);

	public abstract boolean removeServerEventListener(ServerEventListener eventListener);

	//client events
	public abstract void postClientEvent(ClientEvent clientEvent);
	
	public abstract ServerResponse shutdownSelf(int sessionID, String localUsers);

	/**
	 * These omit public abstract but are the same in effect as the declarations above.
	 */
	ServerResponse getTranslatedLanguages();

	ServerResponse getLangauge(String oemName, String name);

	ServerResponse getAvatar(Integer key);

	ServerResponse markMessagesAsRead(Integer eid);
	
	ServerResponse translateCodeToEmail(String code);

	/**
	 * Associates the user with a server sessionid.
	 */
	ServerResponse markFacebookAssociation(int authToken, int sessionID, int oemID);

	/**
	 * Requests to associate a Facebook account.
	 */
	ServerResponse upgradeFacebookAccount(int authToken, String username, int sessionID, int oemID);

}
