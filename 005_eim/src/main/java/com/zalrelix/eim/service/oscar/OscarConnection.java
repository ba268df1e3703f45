/*
 * Adapts an OSCAR protocol session to the generic client model in two directions. Outgoing Actions
 * reach onEvent, which routes them by runtime type to handlers that call OscarSession services.
 * Listener holders registered on those services turn protocol callbacks into model events and pass
 * them to notifyListeners. connect builds the session, the contact-list handler and the
 * file-transfer manager before starting the session; ConnectionStateListenerHolder then drives
 * onConnected, which registers the holders, and onDisconnected, which removes and nulls them.
 * Subclasses supply the host, port, service factory, login style and contact-list handler, and may
 * override the empty protected hooks.
 */
package com.zalrelix.eim.service.oscar;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.ProxyEx;
import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.IEIMCaps.NoValidation;
import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.conference.EIMReasonConference;
import com.zalrelix.eim.conference.EIMStatusConference;
import com.zalrelix.eim.conference.EIMTypeConference;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.email.EIMEmailInfo;
import com.zalrelix.eim.model.EIMClientBase;
import com.zalrelix.eim.model.EIMClientIdentAuth;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.EIMStatus;
import com.zalrelix.eim.model.IEIMFactoryObject;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.conference.ConferenceInviteResponseRequest;
import com.zalrelix.eim.model.conference.ConferenceRequest;
import com.zalrelix.eim.model.conference.ConferenceAttributes;
import com.zalrelix.eim.model.conference.ConferenceDisconnectEvent;
import com.zalrelix.eim.model.conference.ConferenceConnect;
import com.zalrelix.eim.model.conference.ConferenceConnectRequest;
import com.zalrelix.eim.model.conference.ConferenceCreateRequest;
import com.zalrelix.eim.model.conference.ConferenceLeaveRequest;
import com.zalrelix.eim.model.conference.ConferenceFailedEvent;
import com.zalrelix.eim.model.conference.ConferenceUid;
import com.zalrelix.eim.model.conference.ConferenceInviteEvent;
import com.zalrelix.eim.model.conference.ConferenceInviteRequest;
import com.zalrelix.eim.model.conference.ConferenceMessageEvent;
import com.zalrelix.eim.model.conference.ConferenceSendRequest;
import com.zalrelix.eim.model.conference.ConferenceStatus;
import com.zalrelix.eim.model.event.Action;
import com.zalrelix.eim.model.event.AuthMessage;
import com.zalrelix.eim.model.event.AuthorizationEvent;
import com.zalrelix.eim.model.event.Operation;
import com.zalrelix.eim.model.event.DetailsMessage;
import com.zalrelix.eim.model.event.EmailEvent;
import com.zalrelix.eim.model.event.AdminMessageEvent;
import com.zalrelix.eim.model.event.FileSendRequest;
import com.zalrelix.eim.model.event.GetDetailsMessage;
import com.zalrelix.eim.model.event.IncomingMessageEvent;
import com.zalrelix.eim.model.event.NotifyIncoming;
import com.zalrelix.eim.model.event.NotifyOutgoing;
import com.zalrelix.eim.model.event.ContactRemoveEvent;
import com.zalrelix.eim.model.event.DetailsEvent;
import com.zalrelix.eim.model.event.StatusUpdateEvent;
import com.zalrelix.eim.model.event.PictureChecksumMessage;
import com.zalrelix.eim.model.event.PictureMessage;
import com.zalrelix.eim.model.event.AvatarEvent;
import com.zalrelix.eim.model.event.PictureSetMessage;
import com.zalrelix.eim.model.event.SetOwnerDetailsMessage;
import com.zalrelix.eim.model.event.StatusChangeEvent;
import com.zalrelix.eim.model.event.StatusMessage;
import com.zalrelix.eim.model.event.UserDetailsMessage;
import com.zalrelix.eim.model.exception.EIMExceptionCodec;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.picture.EIMTypePicture;
import com.zalrelix.eim.model.session.EIMClientSession;
import com.zalrelix.eim.picture.EIMPictureData;
import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;
import com.zalrelix.eim.service.oscar.data.net.LocalAddress;
import com.zalrelix.eim.service.oscar.data.oscar.BuddyInfo;
import com.zalrelix.eim.service.oscar.data.oscar.BuddyInfoListener;
import com.zalrelix.eim.service.oscar.data.oscar.BuddyInfoTracker;
import com.zalrelix.eim.service.oscar.data.oscar.ConnectionState;
import com.zalrelix.eim.service.oscar.data.oscar.DisconnectedStateInfo;
import com.zalrelix.eim.service.oscar.data.oscar.IconListener;
import com.zalrelix.eim.service.oscar.data.oscar.IconManager;
import com.zalrelix.eim.service.oscar.data.oscar.LoginFailureInfo;
import com.zalrelix.eim.service.oscar.data.oscar.LoginProperties;
import com.zalrelix.eim.service.oscar.data.oscar.NormalStateInfo;
import com.zalrelix.eim.service.oscar.data.oscar.OscarSession;
import com.zalrelix.eim.service.oscar.data.oscar.ServiceListener;
import com.zalrelix.eim.service.oscar.data.oscar.StateEvent;
import com.zalrelix.eim.service.oscar.data.oscar.StateInfo;
import com.zalrelix.eim.service.oscar.data.oscar.StateListener;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.login.AuthFailure;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.login.ClosedFailure;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.login.ConnectionFailure;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.login.KickedFailure;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.login.LoginFailure;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.Service;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.authorization.AuthorizationCategory;
import com.zalrelix.eim.service.oscar.AuthorizationListener;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.chatrooms.ChatEncodingException;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.chatrooms.ChatInvitation;
import com.zalrelix.eim.service.oscar.ChatInvitationListener;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.chatrooms.ChatMessage;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.chatrooms.ChatRoomManager;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.chatrooms.ChatRoomMember;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.chatrooms.ChatRoomSession;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.chatrooms.ChatRoomSessionListener;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.chatrooms.ChatRoomUser;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.chatrooms.ChatSessionState;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.info.InfoService;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.info.InfoServiceListener;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.mailcheck.MailCheckArbiter;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.mailcheck.MailCheckListener;
import com.zalrelix.eim.service.mailcheck.MailCheckService;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.mailcheck.MailUpdate;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.messaging.BuddyMessageInfo;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.messaging.Conversation;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.messaging.ConversationAdapter;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.messaging.ConversationEvent;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.messaging.ConversationManager;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.messaging.ConversationManagerListener;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.messaging.ImConversationListener;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.messaging.ImMessage;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.messaging.MessageEvent;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.messaging.SimpleMessage;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.messaging.TypingEvent;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.messaging.TypingState;
import com.zalrelix.eim.service.oscar.StatusMessageListener;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.status.StatusMessageService;
import com.zalrelix.eim.service.oscar.protocol.ByteValue;
import com.zalrelix.eim.model.event.Command;
import com.zalrelix.eim.service.oscar.protocol.snac.RequestListener;
import com.zalrelix.eim.service.oscar.protocol.snac.ResponseEvent;
import com.zalrelix.eim.service.oscar.protocol.snaccmd.CapabilityFlags;
import com.zalrelix.eim.service.oscar.protocol.snaccmd.ErrorInfo;
import com.zalrelix.eim.service.oscar.protocol.snaccmd.ExtraInfoBlock;
import com.zalrelix.eim.service.oscar.protocol.snaccmd.IconInfo;
import com.zalrelix.eim.service.oscar.protocol.snaccmd.ServiceResult;
import com.zalrelix.eim.service.oscar.protocol.snaccmd.contacts.ContactList;
import com.zalrelix.eim.service.oscar.protocol.snaccmd.factory.ServiceFactory;
import com.zalrelix.eim.service.oscar.protocol.snaccmd.offline.OfflineMessage;
import com.zalrelix.eim.service.oscar.protocol.snaccmd.offline.OfflineMessagesDone;
import com.zalrelix.eim.service.oscar.protocol.snaccmd.offline.OfflineMessagesRequest;
import com.zalrelix.eim.util.EIMChecksum;
import com.zalrelix.eim.util.EIMManagerDate;
import com.zalrelix.eim.util.oscar.EIMUtilChecksum;
import com.zalrelix.eim.util.oscar.EIMUtilService;

import java.awt.Dimension;
import java.io.IOException;
import java.io.Serializable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * All mutable fields are touched from connect, disconnect, onEvent and the protocol callbacks. No
 * synchronization is shown, so threading is left to the caller and to OscarSession. The holder
 * fields are non-null only between onConnected and onDisconnected, except buddyIconListener, which
 * is also set by openSession.
 */
abstract class OscarConnection extends EIMClientBase {

  /**
   * Each log flag is read once, when the class loads, from the logger's tag flags and defaults to
   * false. Each one guards the debug output of a single area, such as connection, buddy, message
   * or icon events, so changing a tag needs a restart to take effect.
   */
  private static final boolean logConnection = EIMLogger.getInstance().getTagFlag("OscarLogEventConnection", false);

  private static final boolean logBuddy = EIMLogger.getInstance().getTagFlag("OscarLogEventBuddy", false);

  private static final boolean logInfo = EIMLogger.getInstance().getTagFlag("OscarLogEventInfo", false);

  private static final boolean logMessage = EIMLogger.getInstance().getTagFlag("OscarLogEventMessage", false);

  private static final boolean logChatRoom = EIMLogger.getInstance().getTagFlag("OscarLogEventChatRoom", false);

  private static final boolean logAuthorization = EIMLogger.getInstance().getTagFlag("OscarLogEventAuthorization", false);

  private static final boolean logIcon = EIMLogger.getInstance().getTagFlag("OscarLogEventIcon", false);

  private static final boolean logMailCheck = EIMLogger.getInstance().getTagFlag("OscarLogEventMailCheck", false);

  /**
   * buildCaps passes this null in the cap-flags position of ClientCaps.
   */
  protected static final int[] noCapFlags = null;

  /**
   * buildCaps passes this in place of an integer limit of ClientCaps.
   */
  protected static final int noValue = -1;

  /**
   * Static and shared by every ClientCaps that buildCaps creates. The static block below fills it
   * with its only two entries, so any change here affects all subclasses.
   */
  protected static final Map<String, NoValidation> validationMap = new HashMap<String, NoValidation>(2);

  protected static final boolean enabled = true;
  static {
    // The limits are UTF-8 lengths: 64 for the alias key and 80 for the comment key.
    validationMap.put("StrNameAlias", new IEIMCaps.Utf8LengthValidation(64));
    validationMap.put("StrComment", new IEIMCaps.Utf8LengthValidation(80));
  }

  /**
   * Compared through ScreenName.matches. In sendBuddyMessage a match forces html and the
   * auto-response flag; in buddyOnline a match drops the status update entirely.
   */
  static final String aolSystemMsgName = "AOL System Msg";

  /**
   * Appended to a checksum string to mark a picture that is loaded from a URL rather than from the
   * icon service. handleBuddyIcon strips it off again, so a checksum "x_animatedDevil" yields the
   * URL "x".
   */
  static final String animatedDevilSuffix = "_animatedDevil";

  /**
   * buddyOnline forwards each buddy's extra data to listeners as a single details entry under this
   * key.
   */
  static final String intInterKey = "IntInter7";

  /**
   * Created in connect and started in onConnected, then stopped in onDisconnected. onEvent hands
   * it UserDetailsMessage and Operation actions.
   */
  private ContactListHandler connectionListener;
  /**
   * Created in connect, attached to the conversation manager in onConnected and detached in
   * onDisconnected. It is shut down by disconnect, and also by onDisconnected unless the session
   * is reconnecting. openSession(UidUser, Set) delegates to it, so that call needs connect to have
   * run first.
   */
  private FileTransferManager session;
  /**
   * Stays null until ensureAnimatedDevilLoader first needs it.
   */
  private AnimatedDevilLoader animatedDevilLoader;

  /**
   * Replaced by each openSession call. ConnectionStateListenerHolder compares events against the
   * current value so that events from a replaced session are ignored.
   */
  protected OscarSession oscarSession;

  /**
   * Each holder below is created in onConnected, or lazily for the conversation and chat-room
   * holders, and set back to null in onDisconnected. The null checks there let onDisconnected run
   * even when onConnected never did, for example after a login failure.
   */
  private BuddyStatusListenerHolder buddyStatusListener;
  private NewConversationListenerHolder newConversationListener;
  private ChatInvitationListenerHolder chatInviteListener;
  private AuthorizationListenerHolder authListener;
  private BuddyIconListenerHolder buddyIconListener;
  private MailCheckListenerHolder mailCheckListener;
  private StatusMessageListenerHolder statusMessageListener;
  private ConversationListenerHolder conversationListener;
  private ChatRoomListenerHolder chatRoomListener;

  /**
   * Attribute key that ties a ConferenceAttributes to its ChatInvitation. onChatRoomInvitation
   * writes it and the invite-response branch of handleChatRoomEvent reads it back.
   */
  private static final String chatInvitationName = "ChatInvitation";

  // own picture change held back until the server confirms the own info
  private PictureChecksumMessage pendingAvatar = null;

  private static final long noTime = 0L;

  /**
   * The codec is built from the same caps as the client. Elsewhere, getRoster() is cast to
   * IcqHtmlCodec for HTML conversion and format detection.
   */
  protected OscarConnection(EIMClientIdentAuth ca, IEIMFactoryObject fo, ClientCaps caps, OscarCapsKeys s) {
    super(ca, fo, new IcqHtmlCodec(caps), caps, s);
  }

  protected static ClientCaps buildCaps(OscarCapsKeys s, EnumSet aim, Map json, IEIMCaps.Cap[] extra) {
    // The three dimensions are read in min, preferred, max order, and ClientCaps receives them in
    // that order.
    Dimension[] dl = new Dimension[] { s.parseDimension("EIMOscarCapsPictSizeMin"), s.parseDimension("EIMOscarCapsPictSizePref"),
            s.parseDimension("EIMOscarCapsPictSizeMax") };
    EIMTypePicture[] df = s.parsePictures("EIMOscarCapsPictListFormat");
    int dd = s.parseInt("EIMOscarCapsPictSizeDataMax");
    int nm = s.parseInt("EIMOscarCapsTextMsgLengthMax");
    int sm = s.parseInt("EIMOscarCapsTextStatusLengthMax");
    int cm = s.parseInt("EIMOscarCapsTextDetailLengthMax");
    // Every ClientCaps built here carries the same static validationMap, together with the noValue
    // and noCapFlags placeholders.
    return new ClientCaps(aim, dl, df, dd, nm, sm, cm, noValue, noCapFlags, json, validationMap, extra);
  }

  /**
   * Builds a new instance on each call from the subclass's host and port.
   */
  public PropertiesConnection getPropertiesConnection() {
    return new PropertiesConnection(getHost(), getPort());
  }


  protected abstract String getHost();

  protected abstract int getPort();

  protected abstract ServiceFactory getServiceFactory();

  protected abstract boolean isPlainLogin();

  protected abstract ContactListHandler createListener(IcqEventListener listener);

  /**
   * Passed to OscarSession in openSession; a subclass overrides this to change the session locale.
   */
  protected Locale getLocale() {
    return Locale.US;
  }

  /**
   * The order matters. openSession must come first because it creates oscarSession. The
   * contact-list handler and the transfer manager are built before oscarSession.connect, so when
   * an ONLINE state reaches onConnected, both connectionListener and session are already set.
   */
  public final void connect(IPropertiesConnection connection) throws EIMExceptionNet {
    if (logConnection) {
      OscarHelper.debug("CALLED CONNECT on " + Thread.currentThread());
    }

    // With plain login the name is sent exactly as entered; otherwise EIMUtilService normalizes it
    // before the ScreenName is built.
    String name = isPlainLogin() ? identAuth.getName() : EIMUtilService.normalizeName(identAuth.getName());
    openSession(new ScreenName(name), identAuth.getPassword(), connection);

    // Each of the three callbacks forwards its event to this client's listeners unchanged.
    connectionListener = createListener(new IcqEventListener() {
      public void handleInfo(Command action) {
        OscarConnection.this.notifyListeners(action);
      }

      public void handleStatus(DetailsMessage action) {
        OscarConnection.this.notifyListeners(action);
      }

      public void handleMessage(AdminMessageEvent action) {
        OscarConnection.this.notifyListeners(action);
      }
    });

    // Incoming file-transfer requests surface to listeners as FileSendRequest actions.
    session = new FileTransferManager(getFactory(), new FileTransferManager.IncomingTransferListener() {
      public void transferReceived(FileSendRequest action) {
        OscarConnection.this.notifyListeners(action);
      }
    });

    // Started last, so state callbacks can only arrive after every field above is set.
    oscarSession.connect();
  }

  /**
   * Both fields are set only in connect, so disconnect must follow connect or a
   * NullPointerException is thrown. Transfers are shut down before the session is disconnected.
   */
  public final void disconnect() throws EIMExceptionNet {
    if (logConnection) {
      OscarHelper.debug("CALLED DISCONNECT on " + Thread.currentThread());
    }

    session.shutdown();
    oscarSession.disconnect();
  }

  /**
   * Tests the action against the types in order, and the first match wins, so an action that is an
   * instance of two listed types goes to the earlier branch. Actions matching no branch are
   * ignored. A ContactRemoveEvent is sent as an instant message by handleIncomingMessage, and a
   * NotifyOutgoing becomes a typing notification.
   */
  public final void onEvent(Action action) throws EIMExceptionNet {
    if (action instanceof ContactRemoveEvent) handleIncomingMessage((ContactRemoveEvent) action);
    else if (action instanceof NotifyOutgoing) handleTyping((NotifyOutgoing) action);
    else if (action instanceof SetOwnerDetailsMessage) handleBuddyInfo((SetOwnerDetailsMessage) action);
    else if (action instanceof StatusChangeEvent) handleBuddyStatus((StatusChangeEvent) action);
    else if (action instanceof AuthMessage) handleAuthorizationRequest((AuthMessage) action);
    else if (action instanceof ConferenceRequest) handleChatRoomEvent((ConferenceRequest) action);
    else if (action instanceof PictureSetMessage) handleAvatarChange((PictureSetMessage) action);
    else if (action instanceof AvatarEvent) handleBuddyIcon((AvatarEvent) action);
    else if ((action instanceof UserDetailsMessage) || (action instanceof Operation)) {
      // A container failure while updating details or the list is logged and swallowed, so it
      // never reaches the caller of onEvent.
      try {
        if (action instanceof UserDetailsMessage) {
          connectionListener.updateBuddyDetails((UserDetailsMessage) action);
        } else {
          connectionListener.dispatchListEvent((Operation) action);
        }
      } catch (EIMExceptionContainer e) {
        OscarHelper.error("OSCAR exception in internal database.", e);
      }
    }

    else if (action instanceof GetDetailsMessage) onBuddyEvent((GetDetailsMessage) action);
  }

  /**
   * Builds a fresh OscarSession and registers listeners on it without connecting. The
   * LoginProperties carries the write timeout read from props, and the session receives a
   * ContactDataAccess over this client's factory and db.
   */
  private void openSession(ScreenName name, String password, IPropertiesConnection connection) {
    // This is a static setting on ContactList applied before the session is created, so it affects
    // every user of that class.
    ContactList.setLevel(1);

    LoginProperties cnx = new LoginProperties(name, password, connection, props.parseLong("EIMOscarTimeoutWrite"));
    oscarSession = new OscarSession(cnx, getServiceFactory(), getLocale(), isPlainLogin(), new ContactDataAccess(getFactory(), db));

    // Registered before connect is called, so the first state change already reaches the holder.
    oscarSession.addStateListener(new ConnectionStateListenerHolder());

    // Only InfoService instances get a listener; other added services and any removal are ignored.
    oscarSession.addServiceListener(new ServiceListener() {
      public void servicesAdded(OscarSession oscar, Collection services) {
        for (Service service : (Collection<Service>) services) {
          if (service instanceof InfoService) {
            ((InfoService) service).addListener(new InfoServiceListener() {
              // Once the info service is ready, the local address is registered and then offline
              // messages are requested, in that order.
              public void serviceReady(InfoService infoService) {
                OscarConnection.this.registerLocalAddress();
                OscarConnection.this.requestOfflineMessages();
              }

              public void infoReceived(InfoService infoService, ServiceResult result) {
              }

              public void extraInfoReceived(List<ExtraInfoBlock> extraInfos) {
              }
            });
          }
        }
      }

      public void servicesRemoved(OscarSession oscar, Collection services) {
      }
    });

    // The icon listener is registered here; onConnected registers it again after onDisconnected removed it.
    buddyIconListener = new BuddyIconListenerHolder();
    // Registered here once per session. onDisconnected removes it and nulls the field, and
    // onConnected then registers a new one.
    oscarSession.getIconManager().addListener(buddyIconListener);
  }

  /**
   * Runs on the ONLINE state, after flushPendingAvatar. It starts the contact-list handler and
   * attaches transfers to the conversation manager before any listener is added.
   */
  protected void onConnected() {
    if (logConnection) {
      OscarHelper.debug("CALLED CONNECTED on " + Thread.currentThread());
    }

    connectionListener.start();
    session.attach(oscarSession.getConversationManager());

    newConversationListener = new NewConversationListenerHolder();
    oscarSession.getConversationManager().addListener(newConversationListener);

    buddyStatusListener = new BuddyStatusListenerHolder();
    // Every holder created here is stored in a field so that onDisconnected can remove exactly the
    // same instance.
    oscarSession.getBuddyInfoTracker().addListener(0, buddyStatusListener);

    chatInviteListener = new ChatInvitationListenerHolder();
    oscarSession.getChatRoomManager().addInvitationListener(chatInviteListener);

    authListener = new AuthorizationListenerHolder();
    oscarSession.getAuthorizationManager().addListener(authListener);

    // The field is non-null on the first connect because openSession set it. It is null only after
    // onDisconnected, and in that case a new holder is registered here.
    if (null == buddyIconListener) {
      buddyIconListener = new BuddyIconListenerHolder();
      oscarSession.getIconManager().addListener(buddyIconListener);
    }

    // Services are requested before start. The mail-check service connects later, so its listener
    // is registered with the external services, which hand it to the service when it connects.
    oscarSession.getExternalServices().requestServices();
    oscarSession.getExternalServices().start();

    // Added after start, through the external services object rather than the mail-check service
    // itself, as the comment above explains.
    mailCheckListener = new MailCheckListenerHolder();
    oscarSession.getExternalServices().addListener(mailCheckListener);

    statusMessageListener = new StatusMessageListenerHolder();
    oscarSession.getStatusMessageService().addListener(statusMessageListener);
  }

  /**
   * Called after both a FAILED and a DISCONNECTED state. The transfer manager is shut down only
   * when the session is not reconnecting, so a reconnect keeps it alive, ready for the next
   * onConnected attach.
   */
  protected void onDisconnected() {
    if (logConnection) {
      OscarHelper.debug("CALLED DISCONNECTED on " + Thread.currentThread());
    }

    connectionListener.stop();
    session.detach();

    if (false == oscarSession.isReconnecting()) {
      session.shutdown();
    }

    // Each registered holder is removed from the service it was added to and then nulled, which
    // makes a second call a no-op.
    if (null != newConversationListener) {
      oscarSession.getConversationManager().removeListener(newConversationListener);
      newConversationListener = null;
    }

    if (null != buddyStatusListener) {
      oscarSession.getBuddyInfoTracker().removeListener(buddyStatusListener);
      buddyStatusListener = null;
    }

    if (null != chatInviteListener) {
      oscarSession.getChatRoomManager().removeInvitationListener(chatInviteListener);
      chatInviteListener = null;
    }

    if (null != authListener) {
      oscarSession.getAuthorizationManager().removeListener(authListener);
      authListener = null;
    }

    if (null != buddyIconListener) {
      oscarSession.getIconManager().removeListener(buddyIconListener);
      buddyIconListener = null;
    }

    if (null != mailCheckListener) {
      oscarSession.getExternalServices().removeListener(mailCheckListener);
      mailCheckListener = null;
    }

    if (null != statusMessageListener) {
      oscarSession.getStatusMessageService().removeListener(statusMessageListener);
      statusMessageListener = null;
    }

    // These two holders are never registered with the session itself, only with conversations and
    // rooms, so they are just dropped here. Conversations and rooms that still hold them keep them
    // until they close and the holder removes itself.
    if (null != conversationListener) {
      conversationListener = null;
    }

    if (null != chatRoomListener) {
      chatRoomListener = null;
    }

    clearState();
  }

  private void clearState() {

  }

  /**
   * Runs from the info service's ready callback. If the local host cannot be resolved, the error
   * is logged and rethrown as IllegalStateException from that callback.
   */
  private void registerLocalAddress() {
    try {
      // The resolved local host address is cast to Inet4Address before it is wrapped.
      LocalAddress localIP = LocalAddress.of((Inet4Address) InetAddress.getLocalHost());
      oscarSession.getProfileService().setLocalAddress(localIP);
    } catch (UnknownHostException ex) {
      OscarHelper.error("OSCAR exception that SHOULD NOT happen.", ex);
      throw new IllegalStateException(ex);
    }
  }

  /**
   * The responses are only logged, and only when message logging is on; no event reaches
   * listeners.
   */
  private void requestOfflineMessages() {
    oscarSession.getConversationManager().getRequestSender().send(
            new OfflineMessagesRequest(), new RequestListener() {
              @Override
              public void handleResponse(ResponseEvent event) {
                Command message = event.getCommand();
                if (message instanceof OfflineMessage) {
                  if (logMessage) OscarHelper.debug("AIM offline message received : " + message);
                } else if (message instanceof OfflineMessagesDone && logMessage) {
                  OscarHelper.debug("AIM offline messages received all");
                }
              }
            });
  }

  // message formats: 1 = plain, 2 = html, 3 = rtf
  private void handleIncomingMessage(ContactRemoveEvent action) {
    // Here the ScreenName is the recipient taken from the action, and its known capability flags
    // choose the wire format: 1 plain, 2 html, 3 rtf.
    ScreenName from = new ScreenName(action.getUser().getName());
    int caps = oscarSession.getCapabilities().getFlags(from);
    // Html is the default, and it stays in place when the recipient's caps are unknown (-1).
    int format = 2;
    boolean convertSmileys = false;
    if (caps != -1) {
      // Worked case: caps = 10 (bits 2 and 8) lacks bit 1, has bit 2, lacks bit 4 and has bit 8,
      // so the format becomes 3. With bit 1 set the format is 2, and smileys are converted only if
      // the property allows it.
      if (CapabilityFlags.has(caps, 1)) {
        format = 2;
        if (props.parseBoolean("EIMOscarHtmlConvertSmileys")) {
          convertSmileys = true;
        }
      } else if (CapabilityFlags.has(caps, 2)) {
        if (CapabilityFlags.has(caps, 4)) {
          format = 1;
        } else if (!CapabilityFlags.has(caps, 8)
                && !CapabilityFlags.has(caps, 16)) {
          format = 1;
        } else {
          format = 3;
        }
      } else if (!CapabilityFlags.has(caps, 64)
              && !CapabilityFlags.has(caps, 128)) {
        // Reached only when none of bits 1, 2, 64 and 128 is set. Without bit 512 the choice rests
        // on the normalized name, so "12345" gives plain and "bob" gives html; with bit 512 the
        // default html stays.
        if (!CapabilityFlags.has(caps, 512)) {
          // a numeric screen name gets plain text
          try {
            Long.parseLong(from.getNormalized());
            format = 1;
          } catch (NumberFormatException e) {
            format = 2;
          }
        }
      } else {
        // Reached when bit 64 or 128 is set; smiley conversion also needs bit 256 together with
        // the property.
        format = 2;
        if (CapabilityFlags.has(caps, 256) && props.parseBoolean("EIMOscarHtmlConvertSmileys")) {
          convertSmileys = true;
        }
      }
    }

    try {
      com.zalrelix.eim.model.StatusMessage message = action.getMessage();
      String text = message.getText();
      // The chosen format only decides how an html source is converted. A plain source always
      // sends format 1, whatever the caps said.
      if (message.getFormat().equals("html")) {
        if (format == 1) {
          text = ((IcqHtmlCodec) getRoster()).toPlainText(message);
        } else if (format == 3) {
          text = ((IcqHtmlCodec) getRoster()).encodeMessage(message);
        } else if ((format == 2) && convertSmileys) {
          text = ((IcqHtmlCodec) getRoster()).encodeHtml(message);
        }
      } else if (message.getFormat().equals("plain")) {
        format = 1;
      } else if (message.getFormat().equals("rtf")) {
        // An rtf source always throws here, before anything is sent.
        throw new IllegalStateException("RTF codec not implemented yet");
      }

      // The two boolean flags of SimpleMessage are the action's auto-response flag and true.
      oscarSession.getConversationManager().sendMessage(from, new SimpleMessage(text, format, action.isAutoResponse(), true));
    } catch (EIMExceptionCodec e) {
      OscarHelper.error("OSCAR exception in converting HTML to PLAIN/RTF/SMILEYS text.", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Type 1 sends TYPING and type 2 sends NO_TEXT; any other type sends nothing.
   */
  private void handleTyping(NotifyOutgoing action) {
    TypingState typingState = null;
    if (action.getType() == 1) {
      typingState = TypingState.TYPING;
    } else if (action.getType() == 2) {
      typingState = TypingState.NO_TEXT;
    }

    if (null != typingState) {
      String name = action.getUserTo().getName();
      oscarSession.getConversationManager().sendTyping(new ScreenName(name), typingState);
    }
  }

  /**
   * Passes the new details and the operation id on to the subclass hook.
   */
  private void handleBuddyInfo(SetOwnerDetailsMessage action) {
    onBuddyDetails(action.getDetailsNew(), action.getOperation());
  }

  /**
   * The requested state goes through mapState first. ONLINE, AWAY, INVISIBLE and IDLE are applied
   * here; any other state is left to onStatusChanged along with the message text, which is null
   * when the status carries no message.
   */
  private void handleBuddyStatus(StatusChangeEvent action) {
    com.zalrelix.eim.model.StatusMessage machineMessage = action.getStatus().getMessage();
    String message = (machineMessage == null) ? null : machineMessage.getText();
    EIMState status = mapState(action.getStatus().getStateInt());

    if (status == EIMState.ONLINE) {
      setOnlineStatus(message, 0L);
    } else if (status == EIMState.AWAY) {
      setAwayStatus(message, 1L);
    } else if (status == EIMState.INVISIBLE) {
      setInvisible(false);
    } else if (status == EIMState.IDLE) {
      setIdle(true);
    } else {
      onStatusChanged(status, message);
    }
  }

  /**
   * The argument goes straight to setVisible, so false hides the user and true shows them;
   * handleBuddyStatus passes false for INVISIBLE.
   */
  private void setInvisible(boolean busy) {
    oscarSession.getProfileService().setVisible(busy);
  }

  /**
   * Turns visibility back on, clears idle and clears the away message, so going online undoes the
   * effects of setAwayStatus and the invisible state.
   */
  protected void setOnlineStatus(String statusText, long capFlags) {
    setInvisible(true);
    setIdle(false);

    // The String cast picks the overload of setAwayMessage that takes a String when the argument
    // is null.
    oscarSession.getStatusMessageService().setAwayMessage((String) null);

    oscarSession.getProfileService().setStatusText(statusText);
  }

  /**
   * Marks the user idle from now and sets the profile status text to null when the text is empty.
   * For example, "" gives a null profile text and the away message " ".
   */
  protected void setAwayStatus(String statusText, long capFlags) {
    setIdle(true);

    oscarSession.getProfileService().setStatusText((statusText != null) && (statusText.length() != 0) ? statusText : null);

    // an empty away message is sent as a single blank
    if ((statusText == null) || (statusText.length() == 0)) {
      statusText = " ";
    }

    oscarSession.getStatusMessageService().setAwayMessage(statusText);
  }

  /**
   * Idle starts at the current time as given by EIMManagerDate; false clears it.
   */
  protected void setIdle(boolean enambled) {
    if (enambled) {
      oscarSession.getProfileService().setIdleSince(EIMManagerDate.getInstance().getNow());
    } else {
      oscarSession.getProfileService().clearIdle();
    }
  }

  /**
   * By default this is the identity. It is applied both to outgoing status requests and to states
   * resolved for incoming buddy status, so an override changes both directions.
   */
  protected EIMState mapState(EIMState state) {
    return state;
  }

  /**
   * Empty by default; it receives the states that handleBuddyStatus does not apply itself.
   */
  protected void onStatusChanged(EIMState state, String statusText) {

  }

  /**
   * Empty by default; it receives own-detail changes from onEvent.
   */
  protected void onBuddyDetails(EIMDetailsUser details, int updateId) {

  }

  /**
   * Empty by default; it receives GetDetailsMessage actions from onEvent.
   */
  protected void onBuddyEvent(GetDetailsMessage action) {

  }


  /**
   * The type codes match those of the AuthorizationEvents this class emits: 3 is a request, 1 an
   * accept and 2 a decline. Any other code is ignored. The target buddy comes from getUserTo.
   */
  @SuppressWarnings({"deprecation"})
  protected void handleAuthorizationRequest(AuthMessage action) throws EIMExceptionNet {
    ScreenName from = new ScreenName(action.getUserTo().getName());
    String reason = action.getMessage();
    int token = action.getType();
    if (3 == token) {
      if (logAuthorization) {
        OscarHelper.debug("requestBuddyAuthorization from - " + from + "; message - " + reason);
      }

      oscarSession.getAuthorizationManager().requestAuthorization(from, reason);
    } else if (1 == token) {
      if (logAuthorization) {
        OscarHelper.debug("replyBuddyAuthorization with ACCEPT to - " + from + "; message - " + reason);
      }

      oscarSession.getAuthorizationManager().replyAuthorization(from, true, reason);
    } else if (2 == token) {
      if (logAuthorization) {
        OscarHelper.debug("replyBuddyAuthorization with DECLINE to - " + from + "; message - " + reason);
      }

      oscarSession.getAuthorizationManager().replyAuthorization(from, false, reason);
    }
  }


  @SuppressWarnings({"unchecked"})
  private void handleChatRoomEvent(ConferenceRequest action) {
    // Rooms are looked up by the conference's name, which is the same name used when joining in
    // the create/connect branch.
    ConferenceUid id = action.getUidConference();
    ConferenceAttributes attr = action.getProperty();

    String chatTopic = id.getName();

    if (action instanceof ConferenceInviteResponseRequest) {
      // The invitation comes from the attributes that onChatRoomInvitation attached to the
      // ConferenceInviteEvent, so only responses built from that event carry one.
      ChatInvitation chatInvitation = (ChatInvitation) attr.get(chatInvitationName);
      if (((ConferenceInviteResponseRequest) action).getAccepted()) {
        if (logChatRoom)
          OscarHelper.debug("Chat-room invitation accept : " + chatInvitation);
        ChatRoomSession chatRoom = chatInvitation.accept();
        // One holder is shared by every room and created on first use; each room removes it again
        // when it fails or closes.
        if (null == chatRoomListener) {
          chatRoomListener = new ChatRoomListenerHolder();
        }
        chatRoom.addListener(chatRoomListener);
      } else {
        if (logChatRoom)
          OscarHelper.debug("Chat-room invitation reject : " + chatInvitation);
        chatInvitation.reject();
      }
    } else if (action instanceof ConferenceSendRequest) {
      // When no room has that name, the message is only warned about; it is neither queued nor
      // reported to listeners.
      String message = ((ConferenceSendRequest) action).getMessage().getText();
      if (logChatRoom)
        OscarHelper.debug("Chat-room " + chatTopic + " : send message " + message);
      ChatRoomSession chatRoom = oscarSession.getChatRoomManager().findRoom(chatTopic);

      if (null != chatRoom) {
        try {
          chatRoom.sendMessage(message);
        } catch (ChatEncodingException e) {
          OscarHelper.warn("Could not encode chat-message, cause is " + e);
        }
      } else {
        OscarHelper.warn("Chat-room : no chat-room found with that name " + chatTopic);
      }
    } else if (action instanceof ConferenceInviteRequest) {
      // The message starts out as the raw text. If html-to-plain conversion fails, the error is
      // logged and that raw text is still sent.
      Set invitedBuddies = ((ConferenceInviteRequest) action).getInvitedUsers();
      com.zalrelix.eim.model.StatusMessage messg = ((ConferenceInviteRequest) action).getMessage();
      String message = null;

      if (null != messg) {
        message = messg.getText();
        if (messg.getFormat().equals("html")) {
          try {
            message = ((IcqHtmlCodec) getRoster()).toPlainText(messg);
          } catch (EIMExceptionCodec e) {
            OscarHelper.error("OSCAR exception in converting HTML to PLAIN text.", e);
          }
        }
      }

      if (logChatRoom)
        OscarHelper.debug("Chat-room " + chatTopic + " : invite users " + DbgEx.toString(null, invitedBuddies, 0));

      ChatRoomSession chatRoom = oscarSession.getChatRoomManager().findRoom(chatTopic);

      if (null != chatRoom) {
        for (UidUser invitedBuddy : (Set<UidUser>) invitedBuddies) {
          ScreenName buddyName = new ScreenName(invitedBuddy.getName());
          // only contacts with unknown caps or with chat-room support are invited
          int caps = oscarSession.getCapabilities().getFlags(buddyName);
          // A buddy with unknown caps (-1) is invited. A buddy with known caps needs bit 1024, so
          // caps = 0 is skipped with a warning while the loop goes on to the next buddy.
          if ((-1 != caps) && !CapabilityFlags.has(caps, 1024)) {
            OscarHelper.warn("Chat-room " + chatTopic + " : user " + buddyName + " doesn't support ChatRooms");
            continue;
          }
          chatRoom.invite(buddyName, message);
        }
      } else {
        OscarHelper.warn("Chat-room : no chat-room found with that name " + chatTopic);
      }
    } else if ((action instanceof ConferenceCreateRequest) || (action instanceof ConferenceConnectRequest)) {
      if (logChatRoom)
        OscarHelper.debug("Chat-room " + chatTopic + " : create/connect");

      // Create and connect take the same path: the room is joined by name and the shared holder is
      // attached. The state change to INROOM later reports the result.
      ChatRoomSession chatRoom = oscarSession.getChatRoomManager().joinRoom(chatTopic);
      if (null == chatRoomListener) {
        chatRoomListener = new ChatRoomListenerHolder();
      }
      chatRoom.addListener(chatRoomListener);
    } else if (action instanceof ConferenceLeaveRequest) {
      if (logChatRoom)
        OscarHelper.debug("Chat-room " + chatTopic + " : disconnect");

      ChatRoomSession chatRoom = oscarSession.getChatRoomManager().findRoom(chatTopic);
      if (null != chatRoom) {
        // Closing is reported to listeners later, through the holder's CLOSED_ON_PURPOSE or CLOSED
        // state.
        chatRoom.close();
      } else {
        OscarHelper.warn("Chat-room : no chat-room found with that name " + chatTopic);
      }
    }
  }

  /**
   * A cleared picture clears the icon. Otherwise the bytes are checked against the same property
   * that buildCaps reads as the picture data maximum, and data that is too large throws
   * IllegalArgumentException before anything is sent.
   */
  protected void handleAvatarChange(PictureSetMessage action) {
    if (action.isCleared()) {
      if (logIcon) {
        OscarHelper.debug("Requesting clearing owner's avatar");
      }
      oscarSession.getIconService().clearIcon();
    } else {
      EIMPictureData data = action.getPicture();

      byte[] bytes = data.getData();
      if (bytes.length > props.parseInt("EIMOscarCapsPictSizeDataMax")) {
        throw new IllegalArgumentException("The avatar data must not be more than 7KB!");
      }

      if (logIcon) {
        OscarHelper.debug("Requesting changing owner's avatar");
      }

      oscarSession.getIconService().setIcon(ByteValue.fromBytes(bytes));
    }
  }

  /**
   * Requests a buddy's picture from the checksum in the event's attributes: URL-marked checksums
   * go to the animated loader and the rest go to the icon manager.
   */
  private void handleBuddyIcon(AvatarEvent action) {
    EIMChecksum checksum = action.getAttributes().getChecksum();
    ScreenName name = new ScreenName(action.getUser().getName());

    // No checksum means no picture, so a null checksum event is emitted at once; for the user's
    // own name that event may be held in pendingAvatar.
    if (null == checksum) {
      if (logIcon) {
        OscarHelper.debug("Contact : " + name + " has not set any checksum, so this means that there's not set any picture either");
      }

      sendBuddyIconChecksum(name, null, false);
      return;
    }

    String c = checksum.getChecksum();
    if (c.endsWith(animatedDevilSuffix)) {
      // Removes only the suffix length from the end, leaving everything before it as the URL.
      String url = c.substring(0, c.length() - animatedDevilSuffix.length());
      ensureAnimatedDevilLoader();
      animatedDevilLoader.load(name, url);
    } else {
      oscarSession.getIconManager().requestIcon(name, c);
    }
  }

  /**
   * Builds the loader only once, using the proxy from the session's login connection properties,
   * so oscarSession must exist before the first call.
   */
  private void ensureAnimatedDevilLoader() {
    if (null == animatedDevilLoader) {
      ProxyEx proxy = oscarSession.getLoginProperties().getConnectionProperties().getProxy();
      UrlFetcher fetcher = new UrlFetcher(proxy);
      BuddyAnimatedDevilListener requestHandler = new BuddyAnimatedDevilListener();
      animatedDevilLoader = new IcqAnimatedDevilLoader(fetcher, requestHandler);
    }
  }

  /**
   * Code 3 is the same code that handleAuthorizationRequest treats as a request.
   */
  protected final void sendAuthorizationRequest(ScreenName name, String message) {
    UidUser uid = OscarHelper.createUserByUid(getFactory(), name);
    notifyListeners(new AuthorizationEvent(3, uid, message));
  }

  /**
   * Empty by default; AuthorizationListenerHolder calls it from youWereAdded.
   */
  protected void onAddedByBuddy(ScreenName name) {

  }

  /**
   * An accept gives code 1 and a decline gives code 2, matching the codes that
   * handleAuthorizationRequest reads.
   */
  private void sendBuddyAuthorizationReply(ScreenName name, String message, boolean isAck) {
    UidUser uid = OscarHelper.createUserByUid(getFactory(), name);
    notifyListeners(new AuthorizationEvent(isAck ? 1 : 2, uid, message));
  }

  /**
   * Emits the unread count alone, without any sender details.
   */
  private void sendEmailCount(int emailCount) {
    notifyListeners(new EmailEvent(-1, emailCount));
  }

  /**
   * Only the sender and the subject are filled in; the list holds exactly one entry.
   */
  private void sendEmailNotification(String fromName, String subject) {
    EIMEmailInfo emailInfo = new EIMEmailInfo(fromName, null, subject, null);
    notifyListeners(new EmailEvent(1, Collections.singletonList(emailInfo)));
  }

  private void onChatRoomInvitation(ChatInvitation chatInvitation) {
    ScreenName invitationFrom = chatInvitation.getInviter();
    String invitationRoomName = chatInvitation.getRoomName();
    String invitationMessage = chatInvitation.getMessage();

    // The ChatInvitation itself rides in the attributes so that a later response can accept or
    // reject it.
    ConferenceUid id = getFactory().createUidConference(invitationRoomName);
    // The invitation object travels inside the attributes so that a later ConferenceInviteResponseRequest can
    // accept or reject it.
    ConferenceAttributes attr = new ConferenceAttributes(chatInvitationName, chatInvitation);
    UidUser from = OscarHelper.createUserByUid(getFactory(), invitationFrom);
    // When the invitation has no message the event carries null; otherwise the codec detects the
    // format from the text.
    com.zalrelix.eim.model.StatusMessage messg = (invitationMessage == null) ? null :
            new com.zalrelix.eim.model.StatusMessage(invitationMessage, ((IcqHtmlCodec) getRoster()).detectFormat(invitationMessage));
    notifyListeners(new ConferenceInviteEvent(id, attr, from, null, messg));
  }

  /**
   * Called on INROOM with whether the room holds an invitation. A room joined by invitation
   * reports Invited, and a room joined by create or connect reports RequestCreate.
   */
  private void onChatRoomInvited(String roomName, boolean success) {
    ConferenceUid id = new ConferenceUid(roomName);
    notifyListeners(new ConferenceConnect(id, null, success ? EIMTypeConference.Invited : EIMTypeConference.RequestCreate, null));
  }

  private void onChatRoomFailed(String roomName) {
    ConferenceUid id = new ConferenceUid(roomName);
    notifyListeners(new ConferenceFailedEvent(id, EIMReasonConference.CONNECT_ERR_FAILED));
  }

  /**
   * onPurpose is true only for the CLOSED_ON_PURPOSE state, which maps to the on-purpose
   * disconnect reason; any other close maps to the unknown reason.
   */
  private void onChatRoomClosed(String roomName, boolean onPurpose) {
    ConferenceUid id = new ConferenceUid(roomName);
    notifyListeners(new ConferenceDisconnectEvent(id, onPurpose ? EIMReasonConference.DISCONNECT_ON_PURPOSE : EIMReasonConference.DISCONNECT_UNKNOWN));
  }

  private void onChatRoomUsersJoined(String roomName, Set<ChatRoomUser> users) {
    ConferenceUid id = new ConferenceUid(roomName);
    // The raw-Set cast only compiles. Each element must really be a ChatRoomMember, or a
    // ClassCastException is thrown inside the loop.
    for (ChatRoomMember u : (Set<ChatRoomMember>) (Set) users) {
      ScreenName name = u.getScreenName();
      // The user's own screen name is skipped, so listeners see join and leave events for other
      // members only.
      if (oscarSession.getScreenName().equals(name)) continue;
      UidUser buddy = OscarHelper.createUserByUid(getFactory(), name);
      notifyListeners(new ConferenceStatus(id, buddy, EIMStatusConference.Connected, null));
    }
  }

  private void onChatRoomUsersLeft(String roomName, Set<ChatRoomUser> users) {
    ConferenceUid id = new ConferenceUid(roomName);
    for (ChatRoomMember u : (Set<ChatRoomMember>) (Set) users) {
      ScreenName name = u.getScreenName();
      if (oscarSession.getScreenName().equals(name)) continue;
      UidUser buddy = OscarHelper.createUserByUid(getFactory(), name);
      notifyListeners(new ConferenceStatus(id, buddy, EIMStatusConference.Disconnected, null));
    }
  }

  private void onChatRoomMessage(String roomName, ChatRoomMember from, ChatMessage message) {
    ConferenceUid id = new ConferenceUid(roomName);
    UidUser buddy = OscarHelper.createUserByUid(getFactory(), from.getScreenName());
    String text = message.getText();
    // A null text gives a null message; otherwise the codec detects the format from the text.
    com.zalrelix.eim.model.StatusMessage messg = (text == null) ? null :
            new com.zalrelix.eim.model.StatusMessage(text, ((IcqHtmlCodec) getRoster()).detectFormat(text));
    notifyListeners(new ConferenceMessageEvent(id, messg, buddy));
  }

  private void onChatRoomInviteRejected(String roomName, String by) {
    ConferenceUid id = new ConferenceUid(roomName);
    UidUser from = OscarHelper.createUserByUid(getFactory(), new ScreenName(by));
    notifyListeners(new ConferenceStatus(id, from, EIMStatusConference.Rejected, null));
  }

  /**
   * A null hash always gives a null checksum, whatever loadUrl is. With a hash, loadUrl appends
   * the suffix, so the checksum later comes back through handleBuddyIcon and is routed to the
   * animated loader.
   */
  private void sendBuddyIconChecksum(ScreenName name, String hash, boolean loadUrl) {
    EIMChecksum checksum = (hash == null) ? null : new EIMChecksum(hash + (loadUrl ? animatedDevilSuffix : ""));
    UidUser uid = OscarHelper.createUserByUid(getFactory(), name);
    // The user's own picture becomes an owner checksum message without a user id; a buddy's
    // picture carries the buddy's uid.
    boolean isSelf = oscarSession.getScreenName().equals(name);
    PictureChecksumMessage action;
    if (isSelf) {
      action = new PictureChecksumMessage(checksum);
    } else {
      action = new PictureChecksumMessage(uid, checksum);
    }

    // Only the latest own checksum is held, because each call overwrites pendingAvatar. It is
    // released by flushPendingAvatar when the session goes ONLINE.
    if (false == oscarSession.isOwnInfoConfirmed() && isSelf) {
      // own picture: wait until the server confirms the own info
      pendingAvatar = action;
    } else {
      notifyListeners(action);
    }
  }

  /**
   * The picture type is sent as UNKNOWN, and the checksum gets the same suffix rule as in
   * sendBuddyIconChecksum. The user's own picture is never held back here.
   */
  private void sendBuddyIcon(ScreenName name, String hash, byte[] data, boolean loadUrl) {
    EIMChecksum checksum = new EIMChecksum(hash + (loadUrl ? animatedDevilSuffix : ""));
    EIMPictureData picData = new EIMPictureData(EIMTypePicture.UNKNOWN, data);
    UidUser uid = OscarHelper.createUserByUid(getFactory(), name);
    PictureMessage action;
    if (oscarSession.getScreenName().equals(name)) {
      action = new PictureMessage(picData, checksum, null);
    } else {
      action = new PictureMessage(uid, picData, checksum, null);
    }
    notifyListeners(action);
  }

  /**
   * Wraps a raw details map for one buddy, with the same type code 2 and false flag used by
   * sendBuddyNickname and buddyOnline.
   */
  protected final void sendBuddyDetails(ScreenName name, Map details) {
    UidUser uid = OscarHelper.createUserByUid(getFactory(), name);
    EIMDetailsUser data = new EIMDetailsUser(details);
    notifyListeners(new DetailsMessage(uid, data, 2, false));
  }

  /**
   * The caller chooses the type code; sendNickname uses 2.
   */
  protected final void sendSelfDetails(Map<String, ?> details, int type) {
    EIMDetailsUser data = new EIMDetailsUser(details);
    notifyListeners(new DetailsEvent(data, type, false));
  }

  protected final void sendNickname(String nick) {
    EIMDetailsUser data = EIMDetailsUser.createDetailsNickName(nick);
    notifyListeners(new DetailsEvent(data, 2, false));
  }

  /**
   * A status message for the user's own name becomes a StatusUpdateEvent; for anyone else it
   * becomes a StatusMessage carrying the buddy's uid.
   */
  private void sendBuddyStatusMessage(ScreenName name, String message) {
    com.zalrelix.eim.model.StatusMessage machineMessage = message == null ? null : new com.zalrelix.eim.model.StatusMessage(message, ((IcqHtmlCodec) getRoster()).detectFormat(message));
    EIMStatus status = new EIMStatus(machineMessage);
    if (oscarSession.getScreenName().equals(name)) {
      notifyListeners(new StatusUpdateEvent(status));
    } else {
      UidUser uid = OscarHelper.createUserByUid(getFactory(), name);
      notifyListeners(new StatusMessage(uid, status));
    }
  }

  private void sendBuddyStatus(ScreenName name, boolean isAway, long icqStatus, String message, Date capTime, Date onlineSince, Date idleSince) {
    // resolveState runs first and mapState second, so a subclass sees the already resolved state.
    EIMState status = mapState(resolveState(isAway, idleSince, icqStatus));
    com.zalrelix.eim.model.StatusMessage machineMessage = message == null ? null : new com.zalrelix.eim.model.StatusMessage(message, ((IcqHtmlCodec) getRoster()).detectFormat(message));

    // The update time is always now. The last argument is 1 when capTime is null and 3 otherwise.
    EIMStatus stat = new EIMStatus(status, machineMessage, onlineSince,
            EIMManagerDate.getInstance().getNow(), idleSince, capTime == null ? 1 : 3);

    if (oscarSession.getScreenName().equals(name)) {
      notifyListeners(new StatusUpdateEvent(stat));
    } else {
      UidUser uid = OscarHelper.createUserByUid(getFactory(), name);
      notifyListeners(new StatusMessage(uid, stat));
    }
  }

  /**
   * A value of -1 means the status flags are unknown. In that case away takes precedence over
   * idle, and idle over online.
   */
  private EIMState resolveState(boolean isAway, Date idleSince, long icqStatus) {
    // The bits are tested in a fixed order and the first set bit wins. For example, 0x11 returns
    // OCCUPIED because 0x10 is tested before 1, and 0x22 returns DND because 2 comes first. With
    // no listed bit set, a non-null idleSince gives IDLE.
    if (-1L != icqStatus) { // status flags are known
      if ((icqStatus & 0L) > 0L) {
        return EIMState.ONLINE;
      } else if ((icqStatus & 2L) > 0L) {
        return EIMState.DND;
      } else if ((icqStatus & 4L) > 0L) {
        return EIMState.NA;
      } else if ((icqStatus & 0x10L) > 0L) {
        return EIMState.OCCUPIED;
      } else if ((icqStatus & 1L) > 0L) {
        return EIMState.AWAY;
      } else if ((icqStatus & 0x20L) > 0L) {
        return EIMState.FREE_TO_CHAT;
      } else if ((icqStatus & 0x100L) > 0L) {
        return EIMState.INVISIBLE;
      } else if (null != idleSince) {
        return EIMState.IDLE;
      } else {
        return EIMState.ONLINE;
      }
    } else {
      return isAway ? EIMState.AWAY : (null != idleSince ? EIMState.IDLE : EIMState.ONLINE);
    }
  }

  /**
   * Offline always goes out as a StatusMessage with a buddy uid, even for the user's own name.
   */
  private void sendBuddyOffline(ScreenName name) {
    UidUser uid = OscarHelper.createUserByUid(getFactory(), name);
    notifyListeners(new StatusMessage(uid, new EIMStatus(EIMState.OFFLINE)));
  }

  /**
   * Despite the name, this emits the typing notification: 1 when the flag is true and 2 otherwise.
   * typingReceived passes true only for TYPING.
   */
  private void sendBuddyAway(ScreenName name, boolean isAway) {
    int w = isAway ? 1 : 2;
    UidUser uid = OscarHelper.createUserByUid(getFactory(), name);
    notifyListeners(new NotifyIncoming(w, uid));
  }

  private void sendBuddyMessage(ScreenName name, ImMessage data, Date timestamp) {
    String text = data.getText();
    // A message without text produces no event at all.
    if (null == text) return;

    String messageFormat;
    boolean autoresponse;

    // System messages are always treated as html auto-responses, whatever their declared format.
    if (name.matches(aolSystemMsgName)) {
      messageFormat = "html";
      autoresponse = true;
    } else {
      autoresponse = false;
      switch (data.getFormat()) {
        // Format 0 leaves the choice to the sender's caps.
        case 0: {
          int caps = oscarSession.getCapabilities().getFlags(name);
          if (-1 != caps) {
            // Worked cases: caps = 1 lacks bit 32 and has bit 1, so the format is detected from
            // the text. caps = 33 has bit 32, so it falls through to plain for a plain name and
            // html otherwise.
            if (!CapabilityFlags.has(caps, 32)
                    && (CapabilityFlags.has(caps, 2)
                    || CapabilityFlags.has(caps, 1)
                    || CapabilityFlags.has(caps, 512))) {
              messageFormat = ((IcqHtmlCodec) getRoster()).detectFormat(text);
              break;
            }
            if (EIMUtilService.isPlainName(name.getNormalized())) {
              messageFormat = "plain";
              break;
            }
            messageFormat = "html";
            break;
          }
          // no cap info available, detect the format from the text
          messageFormat = ((IcqHtmlCodec) getRoster()).detectFormat(text);
          break;
        }
        case 1: {
          messageFormat = "plain";
          break;
        }
        case 2: {
          messageFormat = "html";
          break;
        }
        case 3: {
          messageFormat = "rtf";
          break;
        }
        // Any format other than 0 through 3 throws IllegalArgumentException from inside the
        // conversation callback.
        default: {
          throw new IllegalArgumentException("Invalid message format");
        }
      }
    }

    com.zalrelix.eim.model.StatusMessage message = new com.zalrelix.eim.model.StatusMessage(text, timestamp, messageFormat);
    UidUser uid = OscarHelper.createUserByUid(getFactory(), name);
    notifyListeners(new IncomingMessageEvent(message, uid, data.isAutoResponse(), autoresponse));
  }

  /**
   * Sends the nickname as a details update of type 2 for that buddy.
   */
  private void sendBuddyNickname(ScreenName name, String nick) {
    UidUser uid = OscarHelper.createUserByUid(getFactory(), name);
    EIMDetailsUser details  = EIMDetailsUser.createDetailsNickName(nick);
    notifyListeners(new DetailsMessage(uid, details, 2, false));
  }

  /**
   * Runs on ONLINE before onConnected. It signals a good status first, then emits the held own
   * checksum once and clears it.
   */
  private void flushPendingAvatar() {
    fireStatusOk();
    if (null != pendingAvatar) {
      notifyListeners(pendingAvatar);
      pendingAvatar = null;
    }
  }

  /**
   * Turns a failed login into one error code. The default is 101, which is kept for any state info
   * that is not a LoginFailureInfo and for unmapped failures. Only a ConnectionFailure supplies
   * the IOException.
   */
  private void onConnectionFailure(StateInfo exception) {
    int reason = 101;
    IOException exc = null;

    if (!(exception instanceof NormalStateInfo) && exception instanceof LoginFailureInfo) {
      LoginFailure stateInfo = ((LoginFailureInfo) exception).getFailure();
      if (stateInfo instanceof ConnectionFailure) {
        reason = 3;
        exc = ((ConnectionFailure) stateInfo).getException();
      } else if (stateInfo instanceof AuthFailure) {
        // Worked cases: auth error 5 gives 103 and error 27 gives 109. An unlisted code such as 3
        // keeps 101 and is logged as an error below.
        switch (((AuthFailure) stateInfo).getErrorCode()) {
          case 1:
          case 4:
          case 7:
          case 8:
          case 9:
            reason = 102;
            break;
          case 2:
          case 16:
          case 30:
            reason = 106;
            break;
          case 5:
            reason = 103;
            break;
          case 17:
          case 34:
            reason = 104;
            break;
          case 24:
            reason = 107;
            break;
          case 27:
          case 28:
            reason = 109;
            break;
          case 29:
            reason = 108;
            break;
          default:
            break;
        }
      } else if (stateInfo instanceof KickedFailure) {
        // A kicked failure only logs and keeps reason 101, so it is also reported as an unknown
        // error.
        if (((KickedFailure) stateInfo).getReasonCode() == 1 && logConnection) {
          OscarHelper.debug("Login failed because someone logged in from elsewhere!!!");
        }
      } else if (stateInfo instanceof ClosedFailure) {
        // An expected close gives 0 and an unexpected one gives 1, which is logged below.
        if (((ClosedFailure) stateInfo).isExpected()) {
          reason = 0;
        } else {
          reason = 1;
        }
      }
    }

    if ((reason == 101) || (reason == 1)) {
      OscarHelper.error("Login error with unknown reason. stateInfo = " + exception, null);
    }

    fireError(reason, exc);
  }

  /**
   * The checks run in priority order: an IOException cause gives 3, then reason code 1 gives 2,
   * then onPurpose gives 0, and 1 is the default. For example, an on-purpose close with an
   * IOException cause still yields 3.
   */
  private void onConnectionClosed(DisconnectedStateInfo exception) {
    boolean onPurpose = exception.isOnPurpose();
    int reason = exception.getReasonCode();
    Serializable cause = exception.getCause();

    int t = 1;
    Exception error = null;
    // The cause is passed on only when it is an Exception; any other Serializable cause is
    // dropped.
    if (cause instanceof Exception) {
      error = (Exception) cause;
    }

    if (cause instanceof IOException) {
      if (logConnection) {
        OscarHelper.debug("Disconnected because of IOException.");
      }

      t = 3;
    } else if (reason == 1) {
      if (logConnection) {
        OscarHelper.debug("Disconnected because someone logged in elsewhere.");
      }

      t = 2;
    } else if (onPurpose) {
      if (logConnection) {
        OscarHelper.debug("Disconnected on purpose.");
      }

      t = 0;
    }

    fireException(t, error);
  }

  /**
   * All reported errors go out as an AdminMessageEvent with code 99.
   */
  protected void notifyError(IMessage.Reason reason, String description, Throwable exception) {
    notifyListeners(new AdminMessageEvent(99, reason, description, exception));
  }

  /**
   * Delegates to the transfer manager; before connect, session is null.
   */
  @Override
  public EIMClientSession openSession(UidUser to, Set meta) {
    return session.send(to, meta);
  }

  /**
   * Mail updates with details notify only when a sender is present, and updates without details
   * notify only for a count above zero. For example, a count of 0 sends nothing.
   */
  private class MailCheckListenerHolder implements MailCheckListener {
    public void mailUpdated(MailCheckArbiter arbiter, MailUpdate update) {
      if (logMailCheck) {
        OscarHelper.debug("got mail-check update : " + update);
      }

      if (update.hasDetails()) {
        String sender = update.getSender();
        String subject = update.getSubject();

        if (null != sender) {
          OscarConnection.this.sendEmailNotification(sender, subject);
        }
      } else {
        int count = update.getCount();

        if (count > 0) {
          OscarConnection.this.sendEmailCount(count);
        }
      }
    }
  }

  /**
   * Forwards requests, accepts and denials as AuthorizationEvents. Both required queries always
   * answer true, and futureAuthorizationGranted is only logged.
   */
  private class AuthorizationListenerHolder implements AuthorizationListener {
    public void requestReceived(ScreenName buddy, String reason) {
      if (logAuthorization) {
        OscarHelper.debug("authorizationRequestReceived - " + buddy + "; reason - " + reason);
      }
      OscarConnection.this.sendAuthorizationRequest(buddy, reason);
    }

    public void accepted(ScreenName buddy, String reason) {
      if (logAuthorization) {
        OscarHelper.debug("authorizationAccepted - " + buddy + "; reason - " + reason);
      }
      OscarConnection.this.sendBuddyAuthorizationReply(buddy, reason, true);
    }

    public void denied(ScreenName buddy, String reason) {
      if (logAuthorization) {
        OscarHelper.debug("authorizationDenied - " + buddy + "; reason - " + reason);
      }
      OscarConnection.this.sendBuddyAuthorizationReply(buddy, reason, false);
    }

    public boolean authorizationRequired(ScreenName buddy, AuthorizationCategory category) {
      if (logAuthorization) {
        OscarHelper.debug("authorizationRequired - " + buddy);
      }
      return true;
    }

    public boolean addedWithAuthorizationRequired(ScreenName buddy, AuthorizationCategory category) {
      if (logAuthorization) {
        OscarHelper.debug("addedWihAuthorizationRequired - " + buddy);
      }
      return true;
    }

    public void futureAuthorizationGranted(ScreenName buddy, String reason) {
      if (logAuthorization) {
        OscarHelper.debug("futureAuthorizationGranted - " + buddy + "; reason - " + reason);
      }
    }

    public void youWereAdded(ScreenName buddy) {
      if (logAuthorization) {
        OscarHelper.debug("youWereAdded - " + buddy);
      }
      OscarConnection.this.onAddedByBuddy(buddy);
    }
  }

  /**
   * Received data becomes a URL-marked picture. When the data is null, a null checksum is sent,
   * which clears the picture because a null hash ignores loadUrl. A pending request asks the icon
   * manager for the URL of that ID.
   */
  private class BuddyAnimatedDevilListener implements AbstractAnimatedDevilsGallery.DevilListener {

    public void devilReceived(ScreenName buddy, String ID, byte[] data) {
      if (logIcon) {
        OscarHelper.debug("Buddy animatedDevil received for " + buddy + " : " + ID);
      }

      if (null != data) {
        OscarConnection.this.sendBuddyIcon(buddy, ID, data, true);
      } else {
        OscarHelper.warn("Received NULL buddy animatedDevil (could not get it) for " + buddy);
        OscarConnection.this.sendBuddyIconChecksum(buddy, null, true);
      }
    }

    public void devilRequestPending(ScreenName buddy, String ID) {
      if (logIcon) {
        OscarHelper.debug("Buddy animatedDevilUrl request pending for " + buddy + " : " + ID);
      }

      OscarConnection.this.oscarSession.getIconManager().requestDevilUrl(buddy, ID);
    }
  }

  /**
   * Icon callbacks arrive on the session's IconManager and go back to listeners either as checksum
   * events or as picture events.
   */
  private class BuddyIconListenerHolder implements IconListener {
    public void iconCleared(IconManager info, ScreenName buddy) {
      if (logIcon) {
        OscarHelper.debug("Buddy unknown/no animatedDevilHash/iconHash received for " + buddy);
      }
      OscarConnection.this.sendBuddyIconChecksum(buddy, null, false);
    }

    public void hashReceived(IconManager info, ScreenName buddy, IconInfo icon, boolean loadUrl) {
      if (logIcon) {
        OscarHelper.debug("Buddy " + (loadUrl ? "animatedDevilHash" : "iconHash") + " received for " + buddy + " : " + icon);
      }
      int flags = icon.getFlags();
      // Only flags equal to 0 or with bit 1 set are used. For example, flags = 2 is ignored, while
      // flags = 3 is processed.
      if ((flags == 0) || ((flags & 1) != 0)) {
        ByteValue hash = icon.getHash();
        // The empty-hash constant and a zero-length hash both mean no picture, so a null checksum
        // is sent.
        if (!IconInfo.EMPTY_HASH.equals(hash) && (hash.getLength() != 0)) {
          OscarConnection.this.sendBuddyIconChecksum(buddy, EIMUtilChecksum.encodeChecksum(icon.getHash()), loadUrl);
        } else {
          OscarConnection.this.sendBuddyIconChecksum(buddy, null, loadUrl);
        }
      }
    }

    public void requestPending(IconManager info, ScreenName buddy, IconInfo icon, boolean loadUrl) {
      if (logIcon) {
        OscarHelper.debug("Buddy " + (loadUrl ? "animatedDevilUrl" : "icon") +
                " request pending for " + buddy + " : " + icon);
      }
    }

    /**
     * Failures are only warned about and send nothing. Here the hash argument carries the picture
     * data that is passed on.
     */
    public void iconReceived(IconManager info, ScreenName buddy, IconInfo icon, ByteValue hash, boolean successful, boolean loadUrl) {
      if (successful) {
        if (logIcon) {
          OscarHelper.debug("Buddy " + (loadUrl ? "animatedDevilUrl" : "icon") + " successfully received for " + buddy + " : " + icon);
        }
      } else {
        OscarHelper.warn("Buddy " + (loadUrl ? "animatedDevilUrl" : "icon") + " failed received for " + buddy + " : " + icon);
      }

      if (successful) {
        // URL-marked results complete the animated loader, with decoded data or with null when no
        // data came back.
        if (loadUrl) {
          OscarConnection.this.ensureAnimatedDevilLoader();
          OscarConnection.this.animatedDevilLoader.complete(buddy, EIMUtilChecksum.encodeChecksum(icon.getHash()),
                  (null != hash) ? EIMUtilChecksum.decodeIcon(hash) : null);
        } else if (null != hash) {
          // A plain icon is sent with its bytes, keyed by the checksum encoded from the icon's own
          // hash.
          OscarConnection.this.sendBuddyIcon(buddy, EIMUtilChecksum.encodeChecksum(icon.getHash()), hash.toByteArray(), false);
        } else {
          OscarHelper.warn("Received NULL buddy icon (someone cleared his own) for " + buddy);
          OscarConnection.this.sendBuddyIconChecksum(buddy, null, false);
        }
      }
    }
  }

  /**
   * Only status messages are forwarded; away messages and errors are received and dropped.
   */
  private class StatusMessageListenerHolder implements StatusMessageListener {
    public void statusMessageReceived(StatusMessageService statusMsgArbiter, ScreenName buddy, String statMsg) {
      OscarConnection.this.sendBuddyStatusMessage(buddy, statMsg);
    }

    public void awayMessageReceived(StatusMessageService statMsgArbiter, ScreenName buddy, String awayMsg) {
    }

    public void errorReceived(StatusMessageService statMsgArbiter, ScreenName buddy, ErrorInfo ex) {
    }
  }

  private class BuddyStatusListenerHolder implements BuddyInfoListener {
    public void buddyOffline(BuddyInfoTracker info, ScreenName buddy) {
      if (logBuddy) {
        OscarHelper.debug("Buddy status offline for " + buddy);
      }
      OscarConnection.this.sendBuddyOffline(buddy);
    }

    /**
     * Converts one buddy's info into a status event. For buddies other than the user, it also
     * sends details.
     */
    public void buddyOnline(BuddyInfoTracker info, ScreenName buddy, BuddyInfo status) {
      if (logBuddy) {
        OscarHelper.debug("Buddy status online (new or changed current) for " + buddy);
      }

      // The system-message buddy never produces status or detail events.
      if (buddy.matches(aolSystemMsgName)) {
        return;
      }

      long icqStatus = status.getIcqStatus();
      String statusText = status.getStatusText();
      Date capTime = status.getCapTime();
      boolean isAway = status.isAway();
      Date onlineSince = status.getOnlineSince();
      Date idleSince = status.getIdleSince();

      // an away buddy without idle time uses the away time instead
      if (isAway && (null == idleSince)) {
        idleSince = status.getAwaySince();
      }

      if (logInfo) {
        OscarHelper.debug("Buddy status update for " + buddy + " : isAway=" + isAway +
                "; statusText=" + statusText + "; icqStatus=" + icqStatus);
      }

      OscarConnection.this.sendBuddyStatus(buddy, isAway, icqStatus, statusText, capTime, onlineSince, idleSince);

      // An away message is requested only for buddies that are both authorized and away.
      if (status.isAuthorized() && status.isAway()) {
        OscarConnection.this.oscarSession.getStatusMessageService().requestAwayMessage(buddy);
      }

      if (false == OscarConnection.this.oscarSession.getScreenName().equals(buddy)) {
        // Unauthorized buddies get their formatted screen name as a nickname.
        if (false == status.isAuthorized()) {
          OscarConnection.this.sendBuddyNickname(buddy, buddy.getFormatted());
        }

        UidUser user = OscarHelper.createUserByUid(OscarConnection.this.getFactory(), buddy);
        // The extra data is sent on every online update for every buddy except the user, even when
        // it has not changed.
        EIMDetailsUser details = EIMDetailsUser.createDetailsSingle(intInterKey, status.getExtraData());
        DetailsMessage action = new DetailsMessage(user, details, 2, false);
        OscarConnection.this.notifyListeners(action);
      }
    }
  }

  /**
   * One instance serves all rooms. Any state other than INROOM, FAILED and the two closed states
   * is only logged.
   */
  private class ChatRoomListenerHolder implements ChatRoomSessionListener {
    public void stateChanged(ChatRoomSession chatRoom, ChatSessionState oldState, ChatSessionState newState) {
      if (logChatRoom) OscarHelper.debug("Chat-room " + chatRoom
              + " : state changed from " + oldState + " to " + newState);

      if (newState == ChatSessionState.INROOM) {
        OscarConnection.this.onChatRoomInvited(chatRoom.getRoomInfo().getRoomName(), null != chatRoom.getInvitation());

      } else if (newState == ChatSessionState.FAILED) {
        // Removing only from this room keeps the shared holder attached to every other room.
        // Removal happens before the event is emitted.
        chatRoom.removeListener(this);
        OscarConnection.this.onChatRoomFailed(chatRoom.getRoomInfo().getRoomName());

      } else if ((newState == ChatSessionState.CLOSED_ON_PURPOSE) || (newState == ChatSessionState.CLOSED)) {
        // The same removal applies on either close, before onChatRoomClosed reports it.
        chatRoom.removeListener(this);
        boolean onPurpose = (newState == ChatSessionState.CLOSED_ON_PURPOSE);
        OscarConnection.this.onChatRoomClosed(chatRoom.getRoomInfo().getRoomName(), onPurpose);
      }
    }

    public void usersJoined(ChatRoomSession chatRoom, Set users) {
      if (logChatRoom) OscarHelper.debug("Chat-room " + chatRoom + DbgEx.toString(" : users joined ", users, 0));
      OscarConnection.this.onChatRoomUsersJoined(chatRoom.getRoomInfo().getRoomName(), users);
    }

    public void usersLeft(ChatRoomSession chatRoom, Set users) {
      if (logChatRoom) OscarHelper.debug("Chat-room " + chatRoom + DbgEx.toString(" : users left ", users, 0));
      OscarConnection.this.onChatRoomUsersLeft(chatRoom.getRoomInfo().getRoomName(), users);
    }

    public void messageReceived(ChatRoomSession chatRoom, ChatRoomMember from, ChatMessage message) {
      if (logChatRoom) OscarHelper.debug("Chat-room " + chatRoom + " : incoming message from " + from + " : " + message);
      OscarConnection.this.onChatRoomMessage(chatRoom.getRoomInfo().getRoomName(), from, message);
    }

    public void invitationRejected(ChatRoomSession chatRoom, String from) {
      if (logChatRoom) OscarHelper.debug("Chat-room " + chatRoom + " : our invitation was rejected by " + from);
      OscarConnection.this.onChatRoomInviteRejected(chatRoom.getRoomInfo().getRoomName(), from);
    }
  }

  /**
   * Turns each received invitation into a ConferenceInviteEvent via onChatRoomInvitation.
   */
  private class ChatInvitationListenerHolder implements ChatInvitationListener {
    public void invitationReceived(ChatRoomManager manager, ChatInvitation invitation) {
      if (logChatRoom) OscarHelper.debug("Chat-room invitation received :" + invitation);
      OscarConnection.this.onChatRoomInvitation(invitation);
    }
  }

  /**
   * A single shared instance listens to every open conversation. It forwards messages and typing,
   * and ignores other events apart from logging.
   */
  private class ConversationListenerHolder extends ConversationAdapter implements ImConversationListener {
    @Override
    public void conversationClosed(Conversation conversation) {
      if (logMessage) {
        OscarHelper.debug("Conversation closed with : " + conversation.getBuddy());
      }
      // Each conversation detaches the shared holder as it closes, which the conversation manager
      // does not do for it.
      conversation.removeListener(this);
    }

    @Override
    public void messageReceived(Conversation conversation, MessageEvent message) {
      if (logMessage) {
        OscarHelper.debug("Received a message from : " + message.getFrom());
      }
      OscarConnection.this.sendBuddyMessage(message.getFrom(), message.getMessage(), message.getDate());
    }

    @Override
    public void otherEventReceived(Conversation conversation, ConversationEvent message) {
      if (logMessage) {
        OscarHelper.debug("Received other event from : " + message.getFrom() + " : event : " + message);
      }
    }

    public void typingReceived(Conversation conversation, TypingEvent message) {
      if (logMessage) {
        OscarHelper.debug("Typing notification from : " + message.getFrom() + " : event : " + message);
      }
      TypingState typingState = message.getTypingState();
      // TYPING maps to true. PAUSED, NO_TEXT and WINDOW_CLOSED map to false, and any other state
      // sends nothing.
      if (typingState == TypingState.TYPING) {
        OscarConnection.this.sendBuddyAway(message.getFrom(), true);
      } else if ((typingState == TypingState.PAUSED) || (typingState == TypingState.NO_TEXT) || (typingState == TypingState.WINDOW_CLOSED)) {
        OscarConnection.this.sendBuddyAway(message.getFrom(), false);
      }
    }
  }

  private class NewConversationListenerHolder implements ConversationManagerListener {
    public void conversationStarted(ConversationManager conversationHandler, Conversation conversation) {
      if (logMessage) {
        OscarHelper.debug("New conversation started with : " + conversation.getBuddy());
      }

      // The shared holder is created on the first conversation after a connect, because
      // onDisconnected sets the field back to null.
      if (null == OscarConnection.this.conversationListener) {
        OscarConnection.this.conversationListener = new ConversationListenerHolder();
      }

      conversation.addListener(OscarConnection.this.conversationListener);
    }

    public void buddyInfoUpdated(ConversationManager conversationHandler, ScreenName buddy, BuddyMessageInfo buddyInfo) {
      if (logMessage) {
        OscarHelper.debug("Buddy Info Updated : " + buddy + " - " + buddyInfo);
      }
    }

    /**
     * Each failed message becomes an AdminMessageEvent with the MESSAGE_CANNOT_SEND reason and no
     * exception.
     */
    public void messageFailed(ConversationManager conversationHandler, ImMessage message, Set v) {
      OscarHelper.warn("Automatically Failed message");
      OscarConnection.this.notifyError(IMessage.Reason.MESSAGE_CANNOT_SEND,
              "Failed to send message : " + message, null);
    }
  }

  /**
   * Maps session states onto the lifecycle methods. ONLINE flushes the held avatar and then
   * connects; FAILED and DISCONNECTED each report first and then call onDisconnected. Every other
   * state is only logged.
   */
  private class ConnectionStateListenerHolder implements StateListener {
    public void stateChanged(StateEvent evt) {
      OscarSession eventSession = evt.getSession();
      // This is a reference comparison with the current field, so events still arriving from a
      // session replaced by a later openSession are dropped.
      if (eventSession != OscarConnection.this.oscarSession) {
        if (logConnection) {
          OscarHelper.debug("Ignoring event for " + eventSession + " : " + evt);
        }
        return;
      }

      ConnectionState t = evt.getState();

      if (logConnection) {
        String message = "Connection state changed to : ";
        if (t == ConnectionState.AUTH_CONNECTING) {
          message += "Connecting to authorization server";
        } else if (t == ConnectionState.AUTHORIZING) {
          message += "Sending username and password";
        } else if (t == ConnectionState.CONNECTING) {
          message += "Connecting to AIM server";
        } else if (t == ConnectionState.SIGNING_ON) {
          message += "Signing on";
        } else if (t == ConnectionState.ONLINE) {
          message += "Online";
        } else if (t == ConnectionState.FAILED) {
          StateInfo exc = evt.getStateInfo();
          message += "Failed : " + exc;
        } else {
          message += "State: " + t;
        }

        if (t == ConnectionState.FAILED) {
          OscarHelper.warn(message);
        } else {
          OscarHelper.debug(message);
        }
      }

      if (t == ConnectionState.ONLINE) {
        OscarConnection.this.flushPendingAvatar();
        OscarConnection.this.onConnected();
      } else if (t == ConnectionState.FAILED) {
        // The failure code is reported before the listeners are torn down.
        OscarConnection.this.onConnectionFailure(evt.getStateInfo());
        OscarConnection.this.onDisconnected();
      } else if (t == ConnectionState.DISCONNECTED) {
        // The cast expects every DISCONNECTED event to carry a DisconnectedStateInfo.
        OscarConnection.this.onConnectionClosed((DisconnectedStateInfo) evt.getStateInfo());
        OscarConnection.this.onDisconnected();
      }
    }
  }
}
