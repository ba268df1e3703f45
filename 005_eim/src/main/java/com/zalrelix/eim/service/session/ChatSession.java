/*
 * Connects the client model to a YIM chat connection in both directions. Outgoing client actions
 * come into onEvent, go through the transaction queue, and are routed by type to YimConnection
 * calls. Incoming session packets come into deliver and become client events, which are handed to
 * listeners through fireEvent. connect builds a fresh YimConnection, TransactionQueue and task
 * key, and every send path needs that connection, so connect must run before onEvent or the
 * file-transfer entry points. Moves of a user between the main and deny lists are split into
 * transactions: fireEvent asks the queue which follow-up action an incoming event completes and
 * sends it, optionally after a configured delay. Inbound and outbound file transfers share one
 * listener adapter that turns connection states into transfer events.
 */
package com.zalrelix.eim.service.session;

import com.zalrelix.comm.EventTransferProgress;
import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.DualRouteConnection;
import com.zalrelix.eim.EIMUidService;
import com.zalrelix.eim.IEIMCaps.Cap;
import com.zalrelix.eim.IMessage.Reason;
import com.zalrelix.eim.conference.EIMReasonConference;
import com.zalrelix.eim.conference.EIMStatusConference;
import com.zalrelix.eim.conference.EIMTypeConference;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.email.EIMEmailInfo;
import com.zalrelix.eim.model.AddressBookModel;
import com.zalrelix.eim.model.ContactDataSource;
import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.EIMClientBase;
import com.zalrelix.eim.model.EIMClientIdentAuth;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.EIMStatus;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.PermitMode;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidTaskIdentify;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.conference.ConferenceAttributes;
import com.zalrelix.eim.model.conference.Conference;
import com.zalrelix.eim.model.conference.ConferenceConnect;
import com.zalrelix.eim.model.conference.ConferenceDisconnectEvent;
import com.zalrelix.eim.model.conference.ConferenceInviteEvent;
import com.zalrelix.eim.model.conference.ConferenceInviteResponseRequest;
import com.zalrelix.eim.model.conference.ConferenceLeaveRequest;
import com.zalrelix.eim.model.conference.ConferenceMessageEvent;
import com.zalrelix.eim.model.conference.ConferenceRequest;
import com.zalrelix.eim.model.conference.ConferenceStatus;
import com.zalrelix.eim.model.event.Action;
import com.zalrelix.eim.model.event.AdminMessageEvent;
import com.zalrelix.eim.model.event.AuthMessage;
import com.zalrelix.eim.model.event.AuthorizationEvent;
import com.zalrelix.eim.model.event.AvatarEvent;
import com.zalrelix.eim.model.event.BaseEvent;
import com.zalrelix.eim.model.event.ContactInfoEvent;
import com.zalrelix.eim.model.event.ContactInviteEvent;
import com.zalrelix.eim.model.event.ContactRemoveEvent;
import com.zalrelix.eim.model.event.DetailsEvent;
import com.zalrelix.eim.model.event.DetailsMessage;
import com.zalrelix.eim.model.event.EmailEvent;
import com.zalrelix.eim.model.event.FileSendRequest;
import com.zalrelix.eim.model.event.GetDetailsMessage;
import com.zalrelix.eim.model.event.GroupAddCommand;
import com.zalrelix.eim.model.event.GroupContactEvent;
import com.zalrelix.eim.model.event.GroupRemoveCommand;
import com.zalrelix.eim.model.event.GroupRenameCommand;
import com.zalrelix.eim.model.event.GroupRenameEvent;
import com.zalrelix.eim.model.event.IncomingMessageEvent;
import com.zalrelix.eim.model.event.ListMessage;
import com.zalrelix.eim.model.event.NotifyIncoming;
import com.zalrelix.eim.model.event.NotifyOutgoing;
import com.zalrelix.eim.model.event.PermissionChangeEvent;
import com.zalrelix.eim.model.event.PermitModeMessage;
import com.zalrelix.eim.model.event.PictureChecksumMessage;
import com.zalrelix.eim.model.event.PictureMessage;
import com.zalrelix.eim.model.event.PictureSetMessage;
import com.zalrelix.eim.model.event.SetOwnerDetailsMessage;
import com.zalrelix.eim.model.event.StatusChangeEvent;
import com.zalrelix.eim.model.event.StatusMessage;
import com.zalrelix.eim.model.event.StatusUpdateEvent;
import com.zalrelix.eim.model.event.UserAddMessage;
import com.zalrelix.eim.model.event.UserAddedMessage;
import com.zalrelix.eim.model.event.UserDetailsMessage;
import com.zalrelix.eim.model.event.UserMoveMessage;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.picture.EIMTypePicture;
import com.zalrelix.eim.model.transaction.Transaction;
import com.zalrelix.eim.model.transaction.TransactionFactory;
import com.zalrelix.eim.model.transaction.TransactionQueue;
import com.zalrelix.eim.model.transfer.BaseFileTransfer;
import com.zalrelix.eim.model.transfer.EIMClientSession;
import com.zalrelix.eim.model.transfer.FileTransferCallback;
import com.zalrelix.eim.model.transfer.ProgressEvent;
import com.zalrelix.eim.model.transfer.SharedFile;
import com.zalrelix.eim.model.transfer.TransferKey;
import com.zalrelix.eim.model.transfer.TransferSession;
import com.zalrelix.eim.model.transfer.TransferStatus;
import com.zalrelix.eim.model.transfer.TransferStatusEvent;
import com.zalrelix.eim.picture.EIMPictureAttributes;
import com.zalrelix.eim.picture.EIMPictureData;
import com.zalrelix.eim.service.packet.ConferenceDeclineRequest;
import com.zalrelix.eim.service.packet.ConferenceInvitePacket;
import com.zalrelix.eim.service.packet.ConferenceMessagePacket;
import com.zalrelix.eim.service.packet.ConferencePresencePacket;
import com.zalrelix.eim.service.packet.ContactAction;
import com.zalrelix.eim.service.packet.ContactAuthorizationPacket;
import com.zalrelix.eim.service.packet.ContactIgnoreResult;
import com.zalrelix.eim.service.packet.ContactListRequest;
import com.zalrelix.eim.service.packet.ContactMovePacket;
import com.zalrelix.eim.service.packet.DetailsUpdate;
import com.zalrelix.eim.service.packet.DisconnectPacket;
import com.zalrelix.eim.service.packet.ErrorRequest;
import com.zalrelix.eim.service.packet.FileTransferSessionPacket;
import com.zalrelix.eim.service.packet.GroupRenamePacket;
import com.zalrelix.eim.service.packet.LoginFailedPacket;
import com.zalrelix.eim.service.packet.LoginPacket;
import com.zalrelix.eim.service.packet.MessagePacket;
import com.zalrelix.eim.service.packet.NewEmailPacket;
import com.zalrelix.eim.service.packet.NotificationPacket;
import com.zalrelix.eim.service.packet.NotifyKind;
import com.zalrelix.eim.service.packet.SessionEvent;
import com.zalrelix.eim.service.packet.PacketType;
import com.zalrelix.eim.service.packet.PictureDescriptorUpdate;
import com.zalrelix.eim.service.packet.PictureDataEvent;
import com.zalrelix.eim.service.packet.StateUpdate;
import com.zalrelix.eim.service.session.transfer.FileTransferSession;
import com.zalrelix.eim.util.EIMChecksum;
import com.zalrelix.eim.util.PropertyParser;
import com.zalrelix.eim.util.concurrent.TaskExecutor;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Acts as both the StatusListener that the connection calls back (deliver, onEvent) and the
 * UserDatabase that answers lookups from the local db; connect hands this same object to
 * YimConnection twice.
 */
public class ChatSession extends EIMClientBase implements StatusListener, UserDatabase {

  /**
   * Shared logger; every log helper below prefixes its message with the session identity from
   * toString.
   */
  private static final EIMLogger log = EIMLogger.getInstance();
  /**
   * These flags are static final, fixed when the class loads, so traces guarded by them do not
   * follow later changes to logging settings.
   */
  private static final boolean debugEvents = YimConnection.eventLogEnabled;
  private static final boolean debugContacts = YimConnection.clLogEnabled;
  private static final boolean debugPictures = log.canLogInfo(LogModule.YIM_PICT);
  private static final boolean debugTransfers = log.canLogInfo(LogModule.YIM_FT);

  /**
   * Null while disconnected. connect sets it, clearConnection clears it, and requireConnection
   * checks it before every send.
   */
  private YimConnection connection = null;
  /**
   * Holds tracked actions awaiting a completing event. It is replaced on each connect and emptied
   * by clearConnection.
   */
  private TransactionQueue transactions = null;
  /**
   * Groups delayed follow-up tasks on TaskExecutor so that clearConnection can cancel all of them
   * at once.
   */
  private UidTaskIdentify scheduleKey = null;

  /**
   * Uid of the previous incoming message, compared by fireMessages to drop a message repeated
   * right after itself; only the single latest uid is kept.
   */
  private String lastMessage = null;

  /**
   * Private; instances come from create. getConnectionState later casts getFactory() to
   * IdentityManager.
   */
  private ChatSession(EIMClientIdentAuth identAuth, ContactDataSource contacts, ClientCaps aCaps, PropertyParser aProps) {
    super(identAuth, new IdentityManager(identAuth), contacts, aCaps, aProps);
  }

  public static final ChatSession create(EIMClientIdentAuth identAuth, File settings) {
    // The settings file is read into one SettingsFile, which is shared by the capabilities, the
    // codec and the session itself.
    SettingsFile props = new SettingsFile(settings);
    ClientCaps caps = createCapabilities(props);
    YimRtfCodec factory = new YimRtfCodec(caps, props);
    // The codec is passed as the session's ContactDataSource.
    return new ChatSession(identAuth, factory, caps, props);
  }

  /**
   * Builds the capability set from settings keys. Picture sizes go in order minimum, preferred,
   * maximum at indexes 0, 1 and 2; the picture data and text limits are parsed as ints, and the
   * listed Cap flags are always advertised.
   */
  static final ClientCaps createCapabilities(ClientSettings props) {
    int[] thumbBounds = {0, 1, 2};

    Dimension[] pictSize = new Dimension[3];
    pictSize[0] = props.parseDimension("EIMYimCapsPictSizeMin");
    pictSize[1] = props.parseDimension("EIMYimCapsPictSizePref");
    pictSize[2] = props.parseDimension("EIMYimCapsPictSizeMax");

    // The accepted picture formats come from the list-format setting.
    EIMTypePicture[] pictsTypes = props.parsePictures("EIMYimCapsPictListFormat");
    Map statusWeights = YimAddressBook.getAttributeWeights();
    return new ClientCaps(AwayStatus.AWAY_STATES, pictSize, pictsTypes,
        props.parseInt("EIMYimCapsPictSizeDataMax"), props.parseInt("EIMYimCapsTextLengthMax"),
        props.parseInt("EIMYimCapsTextStatusLengthMax"), props.parseInt("EIMYimCapsTextDetailLengthMax"),
        1024, thumbBounds, statusWeights,
        Cap.GroupEmpty, Cap.PermitList, Cap.OfflinePicture, Cap.RemoveNonemptyGroup, Cap.UserInMainAndDenyList,
        Cap.ConferenceAuth, Cap.ConferenceTitle, Cap.ConferenceConnectDirect
        );
  }

  /**
   * Casts the base class factory; used throughout for uid conversion, the login uid, the default
   * group and user creation.
   */
  private final IdentityManager getConnectionState() {
    return (IdentityManager) getFactory();
  }

  /**
   * Guards operations that need a live connection; it throws IllegalStateException naming the
   * session.
   */
  private void checkConnected() {
    if (null == connection) {
      throw new IllegalStateException("Session is not connected: " + this);
    }
  }

  /**
   * Callers keep the returned reference in a local variable for the rest of the call.
   */
  private YimConnection requireConnection() {
    checkConnected();
    return connection;
  }

  /**
   * Used by fireConferenceEvent to check that the owner is among the invited users.
   */
  private UserUid getOwnerUid() {
    return getConnectionState().getLoginUid();
  }

  /**
   * Converts the argument through the identity manager before comparing it with the login uid, so
   * the comparison uses the converted form and not the argument itself.
   */
  private boolean isOwnUser(UidUser user) {
    final IdentityManager userManager = getConnectionState();
    return userManager.isLoginUid(userManager.toUidUser(user));
  }

  /**
   * Replaces any current connection. An existing one is disconnected first, and an error from that
   * is only logged, so the new connect still goes ahead. A new queue and task key are made each
   * time, so nothing queued on the previous connection carries over.
   */
  public void connect(IPropertiesConnection conn) throws EIMExceptionNet {
    if (null != connection) {
      try {
        disconnect();
      } catch (Throwable err) {
        logError(LogModule.YIM_CONN, err);
      }
    }

    final IdentityManager uids = (IdentityManager) getFactory();
    connection = new YimConnection((ClientSettings) props, uids, identAuth, getCaps(), this, this);
    transactions = new TransactionQueue();

    // The task key is the login name plus "_TQ"; for example, login name "u1" gives "u1_TQ".
    scheduleKey = new UidTaskIdentify(uids.getLoginUid().getName() + "_TQ");
    // Connecting is the last step, so the queue and task key are already in place when the
    // connection starts.
    connection.connect(conn);
  }

  /**
   * The field is cleared before the network disconnect, so the session counts as disconnected even
   * if localConn.disconnect throws. Calling this while not connected throws IllegalStateException.
   * YimConnection lets go of its session before closing it, so it reports no closed transport: the
   * requested disconnect is reported here, on purpose (reason 0). A reported disconnect (an IO
   * error) drops the connection too, so the next connect starts clean.
   */
  public void disconnect() throws EIMExceptionNet {
    // Read into a local first because clearConnection nulls the field before the network call.
    final YimConnection localConn = connection;
    if (null == localConn) {
      throw new IllegalStateException("Not connected");
    }
    clearConnection();
    localConn.disconnect();
    deliver(new DisconnectPacket(0, null));
  }

  /**
   * Queued actions are discarded and every follow-up scheduled under scheduleKey is cancelled.
   * With no queue, only the connection field is nulled.
   */
  private void clearConnection() {
    final TransactionQueue queue = transactions;
    if (null != queue) {
      // cancel all running transactions
      queue.clear();
      // True lets TaskExecutor interrupt a follow-up send that is already under way.
      final boolean mayInterruptIfRunning = true;
      TaskExecutor.getInstance().cancel(scheduleKey, mayInterruptIfRunning);
    }
    connection = null;
  }

  /**
   * Builds two routes: the main host and port from settings, and an HTTP route whose host and port
   * come from a URL chosen by the HTTP protocol setting. Only the values 7 and 9 are accepted; any
   * other value throws IllegalStateException.
   */
  public PropertiesConnection getPropertiesConnection() {
    final String host = props.parseChar("EIMYimHostMain");
    final int mainPort = props.parseInt("EIMYimPortMain");
    final int proto = props.parseInt("EIMYimVersionProtoHttp");
    URL url = null;
    switch (proto) {
      case 7:
        url = props.parseUrl("EIMYimUrlHttpBin");
        break;
      case 9:
        url = props.parseUrl("EIMYimUrlCapacityHttp");
        break;
      default:
        throw new IllegalStateException("Invalid HTTP proto: " + proto);
    }
    // URL.getPort returns -1 when no port is given, so a URL with no port uses 80, while a URL
    // ending in ":8080" keeps 8080.
    int port = url.getPort();
    if (port < 0) {
      port = 80;
    }
    final PropertiesConnection settings = new DualRouteConnection(host, mainPort, url.getHost(), port);
    if (AbstractSession.DEBUG_CONN) {
      logEvent(LogModule.YIM_CONN, "Create default connection settings: " + settings);
    }
    return settings;
  }

  @Override
  public String toString() {
    return identAuth.toString();
  }

  /**
   * Writes at info level.
   */
  private void logEvent(LogModule module, String message) {
    log.traceInfo(module, toString() + ": " + message);
  }

  /**
   * Writes through traceWarn, so messages logged with this helper appear at warn level.
   */
  private void logInfo(LogModule module, String message) {
    log.traceWarn(module, toString() + ": " + message);
  }

  /**
   * Logs the throwable at warn level with the session prefix.
   */
  private void logError(LogModule module, Throwable error) {
    log.traceWarnWithError(module, toString(), error);
  }

  /**
   * Writes through traceErr, so messages logged with this helper appear at error level.
   */
  private void logWarning(LogModule module, String message) {
    log.traceErr(module, toString() + ": " + message);
  }

  /**
   * Logs the message and throwable at error level.
   */
  private void logException(LogModule module, String message, Throwable error) {
    log.traceErrWithError(module, toString() + ": " + message, error);
  }

  private void logThrowable(LogModule module, Throwable error) {
    log.traceErrWithError(module, toString(), error);
  }

  // ##########################################################################
  // Handlers of outgoing events

  /**
   * A user already in the other list (main or deny) is moved there through a transaction.
   */
  private void handleUserEvent(UserAddMessage event) throws IOException {
    final UidUser uid = event.getUser().getUid();

    final ContactListType listType = event.getList();

    // Defaults to the event itself and is replaced by whatever the queue resolves when a
    // transaction is needed.
    Action eventN = event;

    if (listType == ContactListType.DENY_TYPE) {
      // A deny-list add for a user who is still in the main list builds the transaction from all
      // of the user's current groups.
      if (db.isUserInGroup(uid, ContactListType.MAIN_TYPE)) {
        Transaction transaction;
        try {
          transaction = TransactionFactory.create(event, db.getGroupsOfUser(uid));
          // resolve returns the action to send now. If the groups cannot be read, the exception is
          // logged and the original event is sent unchanged.
          eventN = transactions.resolve(transaction);
        } catch (EIMExceptionContainer exc) {
          logException(LogModule.CONTACT_LIST, "No groups for user: " + uid, exc);
        }
      }
    } else if (listType == ContactListType.MAIN_TYPE) {
      if (db.isUserInGroup(uid, ContactListType.DENY_TYPE)) {
        // A main-list add for a user who is still in the deny list builds the transaction from the
        // default group.
        final Transaction transaction = TransactionFactory.create(event, getFactory().getDefaultUidGroup());
        eventN = transactions.resolve(transaction);
      }
    }
    sendEvent(eventN);
  }

  /**
   * Routes one outgoing action to the matching connection call by its runtime type; the first
   * instanceof that matches wins. Throws IllegalStateException when not connected and for group
   * add or remove. Types with no branch are only logged and send nothing.
   */
  private final void sendEvent(Action event) throws IOException {
    final YimConnection localConn = requireConnection();
    if (debugEvents) {
      logEvent(LogModule.YIM_EVENT, "Send event: " + event);
    }
    if (event instanceof ContactRemoveEvent) {
      localConn.sendBuddyInfo((ContactRemoveEvent) event);
    } else
      if (event instanceof NotifyOutgoing) {
        localConn.autoRejectPhotoShare((NotifyOutgoing) event);
      } else 
        if (event instanceof StatusChangeEvent) {
          final StatusChangeEvent s = (StatusChangeEvent) event;
          localConn.setStatus(s.getStatus());
        } else
          if (event instanceof SetOwnerDetailsMessage) {
            final SetOwnerDetailsMessage userMsg = (SetOwnerDetailsMessage) event;
            localConn.updateUserDetails(userMsg.getDetailsNew(), userMsg.getOperation());
          } else
            if (event instanceof UserDetailsMessage) {
              final UserDetailsMessage ud = (UserDetailsMessage) event;
              // Converts the contact uid to the connection form before updating the details.
              localConn.updateContactDetails(getConnectionState().toUidUser(ud.getUser()), ud.getDetailsNew(), ud.getOperation());
            } else
              if (event instanceof UserAddMessage) {
                localConn.addUser((UserAddMessage) event);
              } else
                if (event instanceof ContactInviteEvent) {
                  localConn.onEvent((ContactInviteEvent) event);
                } else
                  if (event instanceof UserMoveMessage) {
                    localConn.moveUser((UserMoveMessage) event);
                  } else
                    if (event instanceof GroupRenameCommand) {
                      localConn.renameGroup((GroupRenameCommand) event);
                    } else
                      if (event instanceof GroupAddCommand) {
                        throw new IllegalStateException("Unsupported operation addGroup");
                      } else
                        if (event instanceof GroupRemoveCommand) {
                          throw new IllegalStateException("Unsupported operation removeGroup");
                        } else
                          if (event instanceof PermitModeMessage) {
                            // No permit mode is sent to the server. A mode other than DenySome
                            // only produces a warning, matching the DenySome that deliver
                            // announces at login.
                            final PermitMode mode = ((PermitModeMessage) event).getPermitMode();
                            if (mode != PermitMode.DenySome) {
                              logWarning(LogModule.YIM, "YIM does not support permit mode: " + mode);
                            }
                          } else if (event instanceof AuthMessage) {
                            localConn.sendAuthorizationReply((AuthMessage) event);
                          } else if (event instanceof AvatarEvent) {
                            final AvatarEvent e = (AvatarEvent) event;
                            localConn.sendPresenceFor(getConnectionState().toUidUser(e.getUser()));
                          } else if (event instanceof PictureSetMessage) {
                            final PictureSetMessage message = (PictureSetMessage) event;
                            localConn.sendIgnoreChange(message);
                          } else if (event instanceof GetDetailsMessage) {
                            // nothing is sent for a details request
                          } else if (event instanceof ConferenceRequest) {
                            final ConferenceRequest request = (ConferenceRequest) event;
                            // The request is sent first. Listeners then hear about an accepted
                            // invitation or a leave directly through notifyListeners, which
                            // bypasses fireEvent and its transaction lookup.
                            localConn.handleConferenceEvent(request);
                            if (event instanceof ConferenceInviteResponseRequest) {
                              final ConferenceInviteResponseRequest aeprv = (ConferenceInviteResponseRequest) event;
                              if (aeprv.getAccepted()) {
                                // An accepted invitation is reported as a connect of type Invited,
                                // with no attributes.
                                notifyListeners(new ConferenceConnect(aeprv.getUidConference(), null, EIMTypeConference.Invited, null));
                              }
                            } else if (event instanceof ConferenceLeaveRequest) {
                              final ConferenceLeaveRequest leave = (ConferenceLeaveRequest) event;
                              // Leaving is reported locally as an on-purpose disconnect without
                              // waiting for the server.
                              notifyListeners(new ConferenceDisconnectEvent(leave.getUidConference(), EIMReasonConference.DISCONNECT_ON_PURPOSE));
                            }
                          }
                          else {
                            // Unrouted types are neither sent nor thrown.
                            logInfo(LogModule.YIM, "Unsupported event for send " + DbgEx.toStringShortest(event.getClass()) + ": " + event);
                          }
  }

  /**
   * Each action is recorded in the transaction queue before it is sent, so a later incoming event
   * can be matched to it; without a queue, only a warning is logged and processing carries on. An
   * IOException from the send is rethrown wrapped in EIMExceptionNet.
   */
  @Override
  public void onEvent(Action action) throws EIMExceptionNet {
    if (null != transactions) {
      transactions.track(action);
    } else {
      logWarning(LogModule.YIM_CONN, "Transaction queue is invalid " + this);
    }
    try {
      if (action instanceof UserAddMessage) {
        handleUserEvent((UserAddMessage) action);
      } else {
        sendEvent(action);
      }
    } catch (IOException exc) {
      throw new EIMExceptionNet(exc);
    }
  }

  // ##########################################################################
  // Handlers of incoming events

  private void firePermitMode(PermitMode mode) {
    // Called by deliver with DenySome right after login.
    final PermissionChangeEvent event = new PermissionChangeEvent(mode);
    fireEvent(event);
  }

  /**
   * Reports the packet's reason and exception through fireException, then drops the queue, the
   * follow-ups and the connection, so later sends throw until connect runs again.
   */
  private void fireDisconnect(DisconnectPacket packet) {
    if (debugEvents) {
      logEvent(LogModule.YIM_EVENT, "----- Fire Disconnect event: " + packet);
    }
    fireException(packet.getReason(), packet.getException());
    clearConnection();
  }

  /**
   * Reports the login error with its code, then drops the connection, so connect must be called
   * again.
   */
  private void fireLoginFailed(LoginFailedPacket packet) {
    final LoginException exc = packet.getError();
    fireError(exc.getErrorCode(), exc);
    clearConnection();
  }

  private void fireOwnerStateUpdate(LoginPacket p) {
    // Converts the owner status in the packet to the client status model.
    final StatusUpdateEvent event = new StatusUpdateEvent(p.getStatus().toEIMStatus());
    fireEvent(event);
  }

  /**
   * Owner details become a DetailsEvent carrying the revision. Anyone else's details go through
   * fireUserStatus, with the revision passed as its third argument.
   */
  private void fireDetailsUpdate(DetailsUpdate detailsUpdate) {
    final EIMDetailsUser details = detailsUpdate.getDetails();
    if (detailsUpdate.isOwner()) {
      fireEvent(new DetailsEvent(details, detailsUpdate.getRevision(), true));
    } else {
      fireUserStatus(detailsUpdate.getUidUser(), details, detailsUpdate.getRevision());
    }
  }

  private void fireUserAuthEvent(ContactAuthorizationPacket packet) {
    // Maps the packet kind to the event type code: accept gives 1, decline 2, request 3, and any
    // other kind throws IllegalArgumentException. For a decline from a stored contact in groups A
    // and B, two removal events fire, one per group, before the decline event.
    final int type;
    switch (packet.getEvent()) {
      case UserAuthAccept:
        type = 1;
        break;
      case UserAuthDecline:
        type = 2;
        break;
      case UserAuthRequest:
        type = 3;
        break;
      default:
        throw new IllegalArgumentException("Invalid event: " + packet.getEvent());
    }
    final UserUid user = packet.getSender();
    final AuthorizationEvent event = new AuthorizationEvent(type, user, packet.getText());

    // On a decline the user is removed locally from every main-list group it is stored in.
    // The server drops it from the list, and this runs before the decline is reported: a listener that
    // removes the declining contact finds it gone and asks the server for no removal it would refuse.
    if (packet.getEvent() == PacketType.UserAuthDecline) {
      // when decline user - force remove from groups
      try {
        if (db.containsUser(user)) {
          final Set<UidGroup> toGroups = db.getGroupsOfUser(user);
          if (null != toGroups && toGroups.size() > 0) {
            if (debugEvents) {
              logEvent(LogModule.YIM_EVENT, DbgEx.toString("Force remove user on DeclineAuth from groups:", toGroups, 0));
            }
            for (UidGroup group : toGroups) {
              fireUserRemoved(ContactListType.MAIN_TYPE, user, group);
            }
          }
        }
      } catch (EIMExceptionContainer container) {
        // Code 1, the same code getPictureAttributes and getUserDetails throw for a missing user,
        // is passed over silently. Other codes and any other throwable are logged, and the decline
        // is still reported.
        int code = container.getCodeError();
        switch (code) {
          case 1:
            break;
          default:
            logError(LogModule.YIM_CL, container);
        }
      } catch (Throwable err) {
        logError(LogModule.YIM_CL, err);
      }
    }
    fireEvent(event);
  }

  /**
   * Each message is handled in its own try, so a bad message is logged and the rest of the packet
   * still goes out. Only instant messages and buzzes count as delivered; for those with a uid,
   * sendBuddyAction goes back to the sender with the message's attempt value.
   */
  private void fireMessages(MessagePacket packet) {
    if (debugEvents) {
      logEvent(LogModule.YIM_EVENT, DbgEx.toString("Receive messages: ", packet.getMessages(), 0));
    }
    for (Message msg : packet.getMessages()) {
      try {
        // keep the last message uid and filter doubled messages
        final String msgUid = msg.getUid();
        // A message whose uid equals the previous one is skipped and not acknowledged. With uids
        // a, a, b, only the first a and then b go through; a, b, a delivers all three.
        if (null != lastMessage && null != msgUid && true == msgUid.equals(lastMessage)) {
          if (debugEvents) {
            logInfo(LogModule.YIM_EVENT, "Skip doubled message " + msg);
          }
          continue;
        }
        boolean sentEvent = false;
        final Message.MessageType type = msg.getType();
        switch (type) {
          case INSTANCE: {
            // Instant messages become plain-text content with the message timestamp, and the
            // offline flag travels with the event.
            final com.zalrelix.eim.model.StatusMessage content = new com.zalrelix.eim.model.StatusMessage(msg.getText(), msg.getTimestamp(), "plain");
            final IncomingMessageEvent messageEvent = new IncomingMessageEvent(content, msg.getFrom(), msg.isOffline());
            fireEvent(messageEvent);
            sentEvent = true;
            break;
          }
          case BUZZ:
            // A buzz becomes an incoming notification of kind 3 with the sender and the timestamp.
            fireEvent(new NotifyIncoming(3, msg.getFrom(), msg.getTimestamp()));
            sentEvent = true;
            break;
          case SYSTEM: {
            final String text = msg.getText();
            // A system message is shown as admin message 98 only when its text is non-null and
            // lacks the upgrade phrase; otherwise it is logged and dropped. Neither path sets
            // sentEvent, so system messages are not acknowledged.
            if (null != text && -1 == text.indexOf("Please upgrade to our latest version")) {
              fireEvent(new AdminMessageEvent(98, Reason.UNKNOWN, text));
              break;
            }
            logInfo(LogModule.YIM_EVENT, "Skip system message: " + msg);
            break;
          }
          default:
            break;
        }
        // lastMessage advances for every type reached here, including dropped system messages and
        // unknown types, so the duplicate check covers them too.
        lastMessage = msgUid;
        if (sentEvent && null != msgUid) {
          final YimConnection localConn = requireConnection();
          localConn.sendBuddyAction(msg.getFrom(), msgUid, msg.getAttempt());
        }
      } catch (Exception err) { // catch all
        logThrowable(LogModule.YIM_EVENT, err);
      }
    }
  }

  private void fireUserStatus(UidUser user, EIMDetailsUser details, int banner) {
    // Contact details go out as a DetailsMessage with the flag set to true.
    fireEvent(new DetailsMessage(user, details, banner, true));
  }

  private void fireStateUpdates(StateUpdate packet) {
    // One status event is fired per listed contact; a failure on one contact is logged and the
    // loop goes on.
    for (BuddyStatus contact : packet.getUsers()) {
      try {
        final UserUid uid = contact.getUid();
        final EIMStatus status = contact.getEimStatus();
        final StatusMessage statusEvent = new StatusMessage(uid, status);
        if (debugEvents) {
          logEvent(LogModule.YIM_EVENT, "Fire update for contact: " + uid + ": " + status + '[' + contact.getState() + ']');
        }
        fireEvent(statusEvent);
      } catch (Exception err) { // catch all
        logThrowable(LogModule.YIM_EVENT, err);
      }
    }
  }

  private void fireTypingNotification(NotificationPacket packet) {
    // Only typing notifications are passed on: isNotify true maps to state 1 and false to 2. Other
    // kinds are logged.
    if (packet.getKind() == NotifyKind.Typing) {
      final int state = packet.isNotify() ? 1 : 2;
      fireEvent(new NotifyIncoming(state, packet.getSender()));
    } else {
      logInfo(LogModule.YIM_EVENT, "Invalid notification event: " + packet);
    }
  }

  /**
   * Builds the picture from the raw packet data with an unknown picture type, plus the checksum
   * and active URL from the share descriptor. The owner's picture uses the constructor without a
   * user; any other user's uses the one that names them.
   */
  private void firePictureData(PictureDataEvent packet) {
    final UserUid user = packet.getUser();
    final PictureShare share = packet.getDescriptor();
    final EIMPictureData pictureData = new EIMPictureData(EIMTypePicture.UNKNOWN, packet.getData());
    final EIMChecksum checksum = share.toChecksum();
    final URL url = share.getActiveUrl();
    if (debugPictures) {
      logEvent(LogModule.YIM_PICT, "Fire update of picture for '" + user + " from descriptor: " + share
          + "', checksum=" + checksum + ", url=" + url + " data:" + pictureData);
    }
    final PictureMessage event;
    if (true == isOwnUser(user)) {
      event = new PictureMessage(pictureData, checksum, url);
    } else {
      event = new PictureMessage(user, pictureData, checksum, url);
    }
    fireEvent(event);
  }

  /**
   * Same owner split as firePictureData, but only the checksum and URL are reported, without
   * picture data.
   */
  private void firePictureAttributes(PictureDescriptorUpdate packet) {
    final PictureShare share = packet.getDescriptor();
    final UserUid user = packet.getSender();
    final EIMChecksum checksum = share.toChecksum();
    if (debugPictures) {
      logEvent(LogModule.YIM_PICT, "Fire update for '" + user + "': " + share + ", external checksum " + checksum);
    }
    final PictureChecksumMessage event;
    if (true == isOwnUser(user)) {
      event = new PictureChecksumMessage(checksum, share.getActiveUrl());
    } else {
      event = new PictureChecksumMessage(user, checksum, share.getActiveUrl());
    }
    fireEvent(event);
  }


  /**
   * Sums the sizes and collects the names of the offered files; entries of 100 and 250 bytes give
   * count 2 and size 350. The inbound session is registered with the connection through a
   * forwarding listener before the request fires, and the same session travels in the event so the
   * receiver can accept, reject or set a destination.
   */
  private void fireTransferRequest(FileTransferSessionPacket packet) {
    final Set<SharedFile> entries = packet.getEntries();
    long size = 0;
    // The array is sized from the set and filled in the set's iteration order.
    String[] names = new String[entries.size()];
    int i = 0;
    for (SharedFile entry : entries) {
      size += entry.getSize();
      names[i++] = entry.getName();
    }

    final TransferKey transferInfo = packet.getTransferInfo();
    final InboundTransfer session = new InboundTransfer(requireConnection(), transferInfo);
    final TransferEventForwarder listener = new TransferEventForwarder(session);
    requireConnection().sendWithOptions(transferInfo, listener);
    final FileSendRequest event = new FileSendRequest(packet.getSender(), names.length, size, names, session);
    fireEvent(event);
  }

  /**
   * Login failures and picture user rejects return without any event. Picture upload failures and
   * general errors become admin message 99 with their reason; unknown types are logged and
   * reported with UNKNOWN.
   */
  private void fireServerError(ErrorRequest error) {
    final Reason reason;
    switch (error.getErrorType()) {
      case FailedLogin:
        return;
      case FailedPictureUpload:
        reason = Reason.PIC_CANNOT_UPLOAD;
        break;
      case General:
        reason = Reason.UNKNOWN;
        break;
      case FailedPictureUserReject:
        return;
      default:
        logWarning(EIMLogger.LogModule.YIM_EVENT, "Unknown error from server: " + error.getErrorType());
        reason = Reason.UNKNOWN;
    }
    fireEvent(new AdminMessageEvent(99, reason, error.getMessage()));
  }

  /**
   * Turns one conference packet into one conference event, fired at the end; the cases that return
   * early fire nothing. Unknown kinds throw IllegalArgumentException, and deliver passes only the
   * six kinds handled here.
   */
  private void fireConferenceEvent(SessionEvent packet) {
    final Conference conf;
    switch (packet.getEvent()) {
      case ConferenceInvite: {
        final ConferenceInvitePacket s = (ConferenceInvitePacket) packet;
        final ConferenceAttributes attributes = new ConferenceAttributes();
        attributes.put("UserInviter", s.getInviter());
        // The hash attribute is added only when the packet has one.
        if (null != s.getHash()) {
          attributes.put("YimConfHash", s.getHash());
        }
        // An invitation sent by the owner is reported as RequestCreate, not as an invitation.
        if (true == isOwnUser(s.getInviter())) { // creation request
          conf = new ConferenceConnect(s.getUid(), attributes, EIMTypeConference.RequestCreate, null);
        } else {
          final Set<UidUser> invitedUsers = s.getInvited();
          // Invitations that do not name the owner among the invited are logged and dropped.
          if (false == invitedUsers.contains(getOwnerUid())) {
            logInfo(LogModule.YIM_CONF, "Receive invitation, but owner is not in the list " + packet);
            return;
          }
          final com.zalrelix.eim.model.StatusMessage inviteText = getConnectionState().parseMessageText(s.getText());
          conf = new ConferenceInviteEvent(s.getUid(), attributes,
              s.getInviter(),
              s.getParticipants(),
              invitedUsers, inviteText, true);
        }
        break;
      }
      case ConferenceInviteOther:
        if (log.canLogInfo(LogModule.YIM_CONF)) {
          // just informational event not for owner
          logEvent(LogModule.YIM_CONF, "Receive invitation for not owner: " + packet);
        }
        return;
      case ConferenceMessage: {
        final ConferenceMessagePacket s = (ConferenceMessagePacket) packet;
        final com.zalrelix.eim.model.StatusMessage message = getConnectionState().parseMessageText(s.getText());
        conf = new ConferenceMessageEvent(s.getConferenceUid(), message, s.getSender());
        break;
      }
      case ConferenceLogin: {
        final ConferencePresencePacket s = (ConferencePresencePacket) packet;
        // The owner's own conference login is reported as a RequestCreate connect; other users'
        // logins become Connected status.
        if (true == isOwnUser(s.getUser())) {
          conf = new ConferenceConnect(s.getUid(), null, EIMTypeConference.RequestCreate, null);
        } else {
          conf = new ConferenceStatus(s.getUid(), s.getUser(), EIMStatusConference.Connected, null);
        }
        break;
      }
      case ConferenceLogout: {
        final ConferencePresencePacket s = (ConferencePresencePacket) packet;
        final UserUid user = s.getUser();
        // The owner's logout ends the conference locally with DISCONNECT_ON_PURPOSE; other users'
        // logouts become Disconnected status.
        if (true == isOwnUser(user)) {
          conf = new ConferenceDisconnectEvent(s.getUid(), EIMReasonConference.DISCONNECT_ON_PURPOSE);
        } else {
          conf = new ConferenceStatus(s.getUid(), user, EIMStatusConference.Disconnected, null);
        }
        break;
      }
      case ConferenceDecline: {
        final ConferenceDeclineRequest s = (ConferenceDeclineRequest) packet;
        final com.zalrelix.eim.model.StatusMessage message = getConnectionState().parseMessageText(s.getText());
        // A decline carries the parsed text as a Rejected status for the declining user.
        conf = new ConferenceStatus(s.getConference(), s.getUser(), EIMStatusConference.Rejected, message);
        break;
      }
      default:
        throw new IllegalArgumentException("Invalid event: " + packet.getEvent());
    }
    fireEvent(conf);
  }

  private void fireNewEmail(NewEmailPacket packet) {
    final int count = packet.getCountMail();
    // Nothing fires for zero or negative counts. Sender info is attached only when the address is
    // non-empty after trimming, so an address of only spaces gives a count-only event.
    if (count <= 0) {
      return;
    }
    final EmailEvent event = new EmailEvent(count);
    final String aAddrSender = packet.getAddressSender();
    if (null != aAddrSender) {
      final String addr = aAddrSender.trim();
      if (addr.length() > 0) {
        final EIMEmailInfo info = new EIMEmailInfo(addr, packet.getNameSender(), packet.getSubject(), null);
        event.setInfo(info);
      }
    }
    fireEvent(event);
  }

  private void ignoreEvent(SessionEvent packet) {

  }

  private void ignoreNotice(SessionEvent packet) {

  }

  @Override
  public void deliver(SessionEvent packet) {
    // Central dispatch for packets from the connection, keyed on the packet kind; each case casts
    // to the packet class for that kind. InitSession and the pingbox kinds are accepted and
    // ignored, and kinds with no case are logged.
    final PacketType event = packet.getEvent();
    switch (event) {
      case Login:
        if (debugEvents) {
          logEvent(LogModule.YIM_EVENT, "+++++ Fire Connect event");
        }
        // Login reports success first, then announces DenySome as the permit mode.
        fireStatusOk();
        firePermitMode(PermitMode.DenySome);
        break;
      case Disconnect:
        fireDisconnect((DisconnectPacket) packet);
        break;
      case LoginFailed:
        fireLoginFailed((LoginFailedPacket) packet);
        break;
      case StateUpdateOwner:
        fireOwnerStateUpdate((LoginPacket) packet);
        break;
      case DetailsUpdate:
        fireDetailsUpdate((DetailsUpdate) packet);
        break;
      case StateUpdateUser:
        fireStateUpdates((StateUpdate) packet);
        break;
      case InitSession:
      case PingboxList:
      case PingboxStateUpdate:
        break;
      case Message:
        fireMessages((MessagePacket) packet);
        break;
      case ContactList:
        fireContactList((ContactListRequest) packet);
        break;
      case ContactAdd:
      case ContactRemove:
        fireContactAction((ContactAction) packet);
        break;
      case ContactMove:
        fireContactMove((ContactMovePacket) packet);
        break;
      case GroupRename:
        fireGroupRename((GroupRenamePacket) packet);
        break;
      case UserAuthAccept:
      case UserAuthDecline:
      case UserAuthRequest:
        fireUserAuthEvent((ContactAuthorizationPacket) packet);
        break;
      case ContactIgnore:
        fireContactIgnore((ContactIgnoreResult) packet);
        break;
      case PictureAttrUpdate:
        firePictureAttributes((PictureDescriptorUpdate) packet);
        break;
      case PictureDataUpdate:
        firePictureData((PictureDataEvent) packet);
        break;
      case FTSessionReceive:
        fireTransferRequest((FileTransferSessionPacket) packet);
        break;
      case Notification:
        fireTypingNotification((NotificationPacket) packet);
        break;
      case NewEmail:
        fireNewEmail((NewEmailPacket) packet);
        break;
      case ConferenceInvite:
      case ConferenceInviteOther:
      case ConferenceMessage:
      case ConferenceLogin:
      case ConferenceLogout:
      case ConferenceDecline:
        fireConferenceEvent(packet);
        break;
      case Error:
        fireServerError((ErrorRequest) packet);
        break;
      default:
        logInfo(LogModule.YIM_EVENT, "Unhandled event " + packet);
    }
  }


  // ##########################################################################
  // User events
  private final void fireEvent(BaseEvent anEvent) {
    // Every client-bound event passes through here: listeners are notified first, then the queue
    // is asked whether the event completes a tracked transaction. A follow-up action found this
    // way is sent through sendEvent, after EIMYimDelayTransaction milliseconds when that is
    // positive, or at once on this thread otherwise. This relies on the queue that connect
    // creates.
    if (debugEvents) {
      logEvent(LogModule.YIM_EVENT, "Fire event: " + anEvent + ". Transactions count=" + transactions.size());
    }
    notifyListeners(anEvent);
    final Action action = transactions.find(anEvent);
    if (null != action) {
      final Runnable task = new Runnable() {

        @Override
        public void run() {
          if (null != action) {
            // Errors in the follow-up send are logged, not thrown, because on the scheduled path
            // there is no caller to receive them.
            try {
              sendEvent(action);
            } catch (Throwable err) {
              logError(LogModule.YIM_CONN, err);
            }
          }
        }
      };
      final long delay = props.parseLong("EIMYimDelayTransaction");
      if (debugEvents) {
        logEvent(LogModule.YIM_EVENT, "Schedule transaction event with delay=" + delay + ": " + action);
      }
      if (delay > 0) {
        // Scheduled under scheduleKey so clearConnection can cancel it; with a delay of 500, the
        // send runs about half a second later.
        TaskExecutor.getInstance().schedule(scheduleKey, task, delay, TimeUnit.MILLISECONDS);
      } else {
        task.run();
      }
    }
  }

  private void fireGroupRename(GroupRenamePacket packet) {
    if (debugContacts) {
      logEvent(LogModule.YIM_CL, "<- renameGroup '" + packet.getGroupOld() + "' -> '" + packet.getGroupNew() + '\'');
    }
    // A rename is reported for the main list only when the packet carries groups; otherwise only a
    // warning is logged.
    if (packet.hasGroups()) {
      final GroupRenameEvent event = new GroupRenameEvent(ContactListType.MAIN_TYPE, packet.getGroupOld(), packet.getGroupNew());
      fireEvent(event);
    } else {
      logWarning(LogModule.YIM_CL, "Cannot remove group: '" + packet.getGroupOld() + "' to '" + packet.getGroupNew() + '\'');
    }
  }

  private void fireUserAdded(ContactListType list, UserUid user, UidGroup toGroup) {
    if (debugContacts) {
      logEvent(LogModule.YIM_CL, "<- addUser '" + user + "' in group '" + toGroup + "' and list " + list);
    }
    // The user model is created through the identity manager before the add is announced.
    final EIMUser eimUser = getConnectionState().createUser(user);
    final UserAddedMessage event = new UserAddedMessage(list, eimUser, toGroup);
    fireEvent(event);
  }

  private void fireUserRemoved(ContactListType list, UidUser user, UidGroup fromGroup) {
    if (debugContacts) {
      logEvent(LogModule.YIM_CL, "<- removeUser '" + user + "' in group '" + fromGroup + "' and list " + list);
    }
    // Removal events carry only the list, the uid and the group.
    final ContactInfoEvent event = new ContactInfoEvent(list, user, fromGroup);
    fireEvent(event);
  }

  /**
   * Builds the whole initial address book: each main group with its users, then one deny group,
   * the default group, holding every ignored user. A user listed in two main groups is added once
   * per group. The model fires as a ListMessage of kind 1.
   */
  private void fireContactList(ContactListRequest packet) {
    final Set<GroupEntry> mainGroups = packet.getGroups();
    final AddressBookModel aModel = new AddressBookModel();
    for (GroupEntry group : mainGroups) {
      aModel.addGroupEntry(ContactListType.MAIN_TYPE, group.getGroup());
      final Set<UserUid> users = group.getUsers();
      for (UserUid user : users) {
        final EIMUser eimUser = getConnectionState().createUser(user);
        aModel.addUser(ContactListType.MAIN_TYPE, eimUser, group.getGroup());
      }
    }
    final Set<UserUid> ignore = packet.getIgnoreList();
    final UidGroup ignoreName = getConnectionState().getDefaultUidGroup();

    aModel.addGroupEntry(ContactListType.DENY_TYPE, ignoreName);
    for (UserUid user : ignore) {
      final EIMUser eimUser = getConnectionState().createUser(user);
      aModel.addUser(ContactListType.DENY_TYPE, eimUser, ignoreName);
    }
    if (debugContacts) {
      logEvent(LogModule.YIM_CL, "Initial contact list update event: '" + aModel);
    }
    final ListMessage event = new ListMessage(1, aModel);
    fireEvent(event);
  }

  private void fireContactAction(ContactAction packet) {
    final PacketType action = packet.getEvent();
    // A successful add or remove is announced for the main list; other packet kinds throw
    // IllegalArgumentException. A failed action is logged and reported as admin message 99 with
    // the server error.
    if (packet.isSuccess()) {
      switch (action) {
        case ContactAdd:
          fireUserAdded(ContactListType.MAIN_TYPE, packet.getUser(), packet.getGroup());
          break;
        case ContactRemove:
          fireUserRemoved(ContactListType.MAIN_TYPE, packet.getUser(), packet.getGroup());
          break;
        default:
          throw new IllegalArgumentException("Invalid action " + action);
      }
    } else {
      final String message = packet.getErrorMessage();
      logInfo(LogModule.YIM_CL, message);
      fireEvent(new AdminMessageEvent(99, packet.getServerError(), message));
    }
  }

  private void fireContactMove(ContactMovePacket packet) {
    final UserUid user = packet.getUser();
    final UidGroup oldGroup = packet.getOldGroup();
    final UidGroup newGroup = packet.getNewGroup();
    // A successful move reports the old and new groups; a failure is logged and reported as admin
    // message 99 with the packet's reason.
    if (packet.isSuccess()) {
      if (debugContacts) {
        logEvent(LogModule.YIM_CL, "<- moveUser '" + user + "' from '" + oldGroup + "' to '" + newGroup + '\'');
      }
      final GroupContactEvent event = new GroupContactEvent(ContactListType.MAIN_TYPE, user, oldGroup, newGroup);
      fireEvent(event);
    } else {
      final String message = packet.describeError();
      logInfo(LogModule.YIM_CL, message);
      fireEvent(new AdminMessageEvent(99, packet.getReason(), message));
    }
  }

  private void fireContactIgnore(ContactIgnoreResult packet) {
    // Deny-list entries all sit in the default group, so ignore and unignore results are announced
    // there. Of the failures, only result code 12 reaches listeners, as
    // CL_CANNOT_DENY_BECAUSE_IN_MAIN; any other failure is only logged.
    final UserUid user = packet.getOwner();
    if (packet.isSuccess()) {
      final UidGroup toGroup = getConnectionState().getDefaultUidGroup();
      if (packet.isIgnoreAction()) {
        fireUserAdded(ContactListType.DENY_TYPE, user, toGroup);
      } else {
        fireUserRemoved(ContactListType.DENY_TYPE, user, toGroup);
      }
    } else if (packet.getResult() == 12) {
      logWarning(LogModule.YIM_CL, Reason.CL_CANNOT_DENY_BECAUSE_IN_MAIN.toString() + " User: '" + user + '\'');
      fireEvent(new AdminMessageEvent(99, Reason.CL_CANNOT_DENY_BECAUSE_IN_MAIN, "User: '" + user + '\''));
    } else {
      logWarning(LogModule.YIM_CL, "Cannot change ignore status of '" + user + "'. Server response: " + packet);
    }
  }

  // ##########################################################################

  @Override
  public EIMPictureAttributes getPictureAttributes(UidUser user) throws EIMExceptionContainer {
    // Reads the local db, using the owner's own entry when the uid is the login uid. Missing
    // attributes throw EIMExceptionContainer with code 1; no connection is required.
    final EIMPictureAttributes attr;
    if (true == isOwnUser(user)) {
      attr = db.getAttributes();
    } else {
      attr = db.getAttributesFor(user);
    }
    if (null == attr) {
      throw new EIMExceptionContainer(1, user);
    }
    return attr;
  }

  @Override
  public EIMDetailsUser getUserDetails(UidUser user) throws EIMExceptionContainer {
    // Unlike getPictureAttributes, this first requires a connection. Details missing for the owner
    // or a contact throw EIMExceptionContainer with code 1.
    checkConnected();
    final EIMDetailsUser result;
    if (true == isOwnUser(user)) {
      result = db.getDetails();
    } else {
      result = db.getUserDetails(user);
    }
    if (null == result) {
      throw new EIMExceptionContainer(1, user);
    }
    return result;
  }

  @Override
  public boolean containsUser(UidUser user) {
    // Answered from the local db only.
    return db.containsUser(user); 
  }

  @Override
  public int getUserListId(UidUser user) throws EIMExceptionContainer {
    // Returns the db's binding count for the user in the main list.
    return db.getBindingCount(ContactListType.MAIN_TYPE, user);
  }

  /**
   * FT
   */
  @Override
  public EIMClientSession openSession(UidUser user, Set files) {
    // Converts the uid and creates an outbound session without sending anything until invite. This
    // requires a connection, and the session constructor throws IllegalArgumentException for users
    // of other protocols.
    final UserUid uid = getConnectionState().toUidUser(user);
    return new OutboundTransfer(requireConnection(), uid, files);
  }

  /**
   * Adapts connection transfer callbacks into TransferStatusEvents for one TransferSession; both
   * inbound and outbound transfers use it.
   */
  private static final class TransferEventForwarder implements TransferListener {
    private final TransferSession target;

    TransferEventForwarder(TransferSession aTarget) {
      target = aTarget;
    }

    /**
     * Maps connection states one to one, except Created, which fires nothing, and Failed, which is
     * reported as Cancelled. Unknown states throw IllegalArgumentException.
     */
    @Override
    public void onStatus(TransferKey uids, FileTransferSession.State state) {
      final TransferStatus eimState;
      switch (state) {
        case Accepted:
          eimState = TransferStatus.Accepted;
          break;
        case Rejected:
          eimState = TransferStatus.Rejected;
          break;
        case Negotiate:
          eimState = TransferStatus.Negotiate;
          break;
        case Cancelled:
          eimState = TransferStatus.Cancelled;
          break;
        case Cancelling:
          eimState = TransferStatus.Cancelling;
          break;
        case Created:
          return;
        case Failed:
          eimState = TransferStatus.Cancelled;
          break;
        case Finished:
          eimState = TransferStatus.Finished;
          break;
        default:
          throw new IllegalArgumentException("Unknown session state: " + state);
      }
      fireEvent(new TransferStatusEvent(eimState));
    }

    /**
     * Every event goes to the target's handleEvent, which fires it to that transfer's listeners.
     */
    private void fireEvent(TransferStatusEvent event) {
      if (debugTransfers) {
        log.traceInfo(LogModule.YIM_FT, "Fire Out event: " + event);
      }
      target.handleEvent(event);
    }


    /**
     * InProgress carries the file and its total count; Failed and Cancelled become status events,
     * and other statuses are ignored.
     */
    @Override
    public void onProgress(TransferStatus status, SharedFile file, EventTransferProgress progress) {
      switch (status) {
        case InProgress:
          fireEvent(new ProgressEvent(file, progress.getCountTotal()));
          break;
        case Failed:
          fireEvent(new TransferStatusEvent(TransferStatus.Failed));
          break;
        case Cancelled:
          fireEvent(new TransferStatusEvent(TransferStatus.Cancelled));
          break;
        default:
      }
    }

    /**
     * An error becomes a status event whose text names the transfer key, with the cause attached.
     */
    @Override
    public void onFailure(TransferKey uids, Throwable err) {
      fireEvent(new TransferStatusEvent("FT Session error: " + uids, err));
    }
  }

  /**
   * Outgoing transfer to one YIM user. invite sends the offer and keeps the returned key, which
   * cancel and toString then use.
   */
  private static final class OutboundTransfer extends BaseFileTransfer implements EIMClientSession, TransferSession {
    private static final boolean debugTransfers = ChatSession.debugTransfers;
    private final YimConnection connection;
    private final UserUid userTo;
    private final Set<File> files;
    /**
     * Null until invite returns.
     */
    private TransferKey transferState;

    public OutboundTransfer(YimConnection aConnection, UserUid user, Set aFiles) {
      super();
      userTo = user;
      // Only YIM uids are accepted.
      if (userTo.getProtocol() != EIMUidService.YIM) {
        throw new IllegalArgumentException("FT is not supported for " + userTo);
      }
      connection = aConnection;
      files = aFiles;
    }

    @Override
    public void invite() throws EIMExceptionNet {
      if (debugTransfers) {
        log.traceInfo(LogModule.YIM_FT, this + " Request invite");
      }
      // The forwarder targets this session, so status and progress from the connection come back
      // through handleEvent.
      transferState = connection.sendMessage(userTo, null, files, new TransferEventForwarder(this));
    }

    @Override
    public void cancel(String reason) throws EIMExceptionNet {
      if (debugTransfers) {
        log.traceInfo(LogModule.YIM_FT, this + " Request cancel");
      }
      // Before invite there is no key, so cancel sends nothing.
      if (null != transferState) {
        connection.sendChatMessageUnflagged(transferState, reason);
      }
    }

    /**
     * Like handleEvent, passes the event straight to the base class fireEvent.
     */
    protected void relayEvent(TransferStatusEvent event) {
      super.fireEvent(event);
    }

    @Override
    public String toString() {
      // Shows the transfer key once invited, and the recipient before that.
      if (null != transferState)
      {
        return "-> Out FT " + connection + ", UIDSFT=" + transferState
            + DbgEx.toString(", files:", files, 0);
      }
      return "-> Out FT " + connection + ", userTo=" + userTo
          + DbgEx.toString(", files:", files, 0);
    }

    @Override
    public void handleEvent(TransferStatusEvent event) {
      super.fireEvent(event);
    }
  }

  /**
   * Incoming transfer made by fireTransferRequest with the key from the offer; each action sends
   * through the connection with that key.
   */
  private static final class InboundTransfer extends BaseFileTransfer implements TransferSession, FileTransferCallback {
    private static final boolean debugTransfers = ChatSession.debugTransfers;
    private final YimConnection connection;
    private final TransferKey transferState;

    InboundTransfer(YimConnection aConnection, TransferKey aUids) {
      super();
      connection = aConnection;
      transferState = aUids;
    }

    @Override
    public void cancel(String reason) throws EIMExceptionNet {
      if (debugTransfers) {
        log.traceInfo(LogModule.YIM_FT, this + " Request cancel");
      }
      connection.sendChatMessageUnflagged(transferState, reason);
    }

    @Override
    public void accept() throws EIMExceptionNet {
      if (debugTransfers) {
        log.traceInfo(LogModule.YIM_FT, this + " Request accept");
      }
      // Accept and reject share sendChatMessage: accept passes no text and false, reject passes
      // the reason and true.
      connection.sendChatMessage(transferState, null, false);
    }

    @Override
    public void reject(String reason) throws EIMExceptionNet {
      if (debugTransfers) {
        log.traceInfo(LogModule.YIM_FT, this + " Request reject");
      }
      connection.sendChatMessage(transferState, reason, true);
    }

    @Override
    public void setDestination(File file) {
      if (debugTransfers) {
        log.traceInfo(LogModule.YIM_FT, this + " Set destination: " + file);
      }
      // The chosen file is handed to sendFile together with the key.
      connection.sendFile(transferState, file);
    }


    @Override
    public void handleEvent(TransferStatusEvent event) {
      // Logs the event when transfer tracing is on, then passes it to the base class fireEvent.
      if (debugTransfers) {
        log.traceInfo(LogModule.YIM_FT, this + " Fire In event: " + event);
      }
      super.fireEvent(event);
    }

    @Override
    public String toString() {
      return "<- In FT " + connection + " UIDSFT=" + transferState;
    }
  }
}
