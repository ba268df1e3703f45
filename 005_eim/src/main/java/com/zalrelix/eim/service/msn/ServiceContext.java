/*
 * Connects one account to the MSN network and turns outgoing client actions into calls on a
 * per-account ServiceListener, which the constructor gets from SessionFactory. create() reads
 * settings from a file, builds the capability set and constructs the context. connect() registers
 * the MsnEventHandler on the listener, and resetState() cancels the tracked tasks and unregisters
 * the handler again. onEvent() sends each outgoing Action to one private send method. Several of
 * these methods register one-shot callbacks on the listener that act on a later server event and
 * then remove themselves. Results such as conference status and pictures go back to the client
 * through notifyListeners.
 */
package com.zalrelix.eim.service.msn;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.http.FactoryHttp;
import com.zalrelix.comm.http.IHttpResponseClient;
import com.zalrelix.comm.http.content.IHttpContentInSimple;
import com.zalrelix.commonutil.data.base.MimeType;
import com.zalrelix.eim.DualRouteConnection;
import com.zalrelix.eim.EIMUidService;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.conference.EIMStatusConference;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.ContactRepository;
import com.zalrelix.eim.model.EIMClientBase;
import com.zalrelix.eim.model.EIMClientIdentAuth;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.EIMStatus;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.StatusMessage;
import com.zalrelix.eim.model.StyledMessage;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidTaskIdentify;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.conference.ConferenceConnectRequest;
import com.zalrelix.eim.model.conference.ConferenceCreateRequest;
import com.zalrelix.eim.model.conference.ConferenceInviteRequest;
import com.zalrelix.eim.model.conference.ConferenceInviteResponseRequest;
import com.zalrelix.eim.model.conference.ConferenceLeaveRequest;
import com.zalrelix.eim.model.conference.ConferenceRequest;
import com.zalrelix.eim.model.conference.ConferenceSendRequest;
import com.zalrelix.eim.model.conference.ConferenceStatus;
import com.zalrelix.eim.model.conference.ConferenceUid;
import com.zalrelix.eim.model.event.Action;
import com.zalrelix.eim.model.event.AuthMessage;
import com.zalrelix.eim.model.event.AvatarEvent;
import com.zalrelix.eim.model.event.ContactInviteEvent;
import com.zalrelix.eim.model.event.ContactRemoveEvent;
import com.zalrelix.eim.model.event.GetDetailsMessage;
import com.zalrelix.eim.model.event.GroupAddCommand;
import com.zalrelix.eim.model.event.GroupRemoveCommand;
import com.zalrelix.eim.model.event.GroupRenameCommand;
import com.zalrelix.eim.model.event.NotifyOutgoing;
import com.zalrelix.eim.model.event.PermitModeMessage;
import com.zalrelix.eim.model.event.PictureChecksumMessage;
import com.zalrelix.eim.model.event.PictureMessage;
import com.zalrelix.eim.model.event.PictureSetMessage;
import com.zalrelix.eim.model.event.SetOwnerDetailsMessage;
import com.zalrelix.eim.model.event.StatusChangeEvent;
import com.zalrelix.eim.model.event.UserAddMessage;
import com.zalrelix.eim.model.event.UserDetailsMessage;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.picture.EIMTypePicture;
import com.zalrelix.eim.model.session.EIMClientSession;
import com.zalrelix.eim.picture.EIMPictureAttributes;
import com.zalrelix.eim.picture.EIMPictureData;
import com.zalrelix.eim.service.msn.impl.FileTransfer;
import com.zalrelix.eim.service.msn.impl.SessionFactory;
import com.zalrelix.eim.service.listener.ContactAdapter;
import com.zalrelix.eim.service.listener.InvitationAdapter;
import com.zalrelix.eim.service.msn.notification.NudgeNotification;
import com.zalrelix.eim.service.msn.notification.TypingNotification;
import com.zalrelix.eim.service.msn.command.request.UserMessageCommand;
import com.zalrelix.eim.util.EIMChecksum;
import com.zalrelix.eim.util.concurrent.TaskExecutor;
import com.zalrelix.eim.util.concurrent.ThreadPool;

import java.awt.Dimension;
import java.io.File;
import java.net.URL;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ServiceContext extends EIMClientBase {
  private static final EIMLogger logger = EIMLogger.getInstance();
  private static final boolean DEBUG_ENABLED = false;
  /**
   * The thirteen presence states this client offers. EnumSet.of takes the first state separately
   * and the other twelve as varargs.
   */
  private static final EnumSet<EIMState> SUPPORTED_STATES = EnumSet.of(EIMState.FREE_TO_CHAT, new EIMState[] { EIMState.CUSTOM_AWAY, EIMState.NA, EIMState.NOT_AT_DESK, EIMState.NOT_AT_HOME, EIMState.NOT_IN_OFFICE, EIMState.ON_VACATION, EIMState.STEPPED_OUT, 
EIMState.OCCUPIED, EIMState.DND, EIMState.BRB, EIMState.ONPHONE, EIMState.ATLUNCH });

  private static final int MAX_FILE_TRANSFERS = 1;
  private static final int[] PERMIT_MODES = { 0, 1 };
  /**
   * Maps detail property keys to integer values that are passed into the capabilities. The static
   * block at the end of the class fills it. Static initializers run in textual order, so the map
   * exists before the block runs, and it is filled before any create() call reads it.
   */
  private static final Map<String, Integer> VALIDATION_DETAILS = new HashMap();

  /**
   * The code reads these property names as literal strings: "StrInter2" holds the address passed
   * to move and list calls, and "StrInter3" holds the contact's stored display picture string.
   */
  public static final String PROP_INTER_1 = "StrInter1";
  public static final String PROP_INTER_2 = "StrInter2";
  public static final String PROP_INTER_3 = "StrInter3";
  /**
   * Set once in the constructor and shared by every send method, by resetState and by the picture
   * downloader.
   */
  private ServiceListener serviceListener;
  /**
   * Added to the listener in connect() and removed in resetState(), so it receives server events
   * only between those two calls.
   */
  private MsnEventHandler eventHandler;
  /**
   * Tasks that resetState() cancels and then clears.
   */
  private Set<UidTaskIdentify> tasks = new HashSet();

  private ServiceContext(EIMClientIdentAuth identAuth, EIMClientBase.ClientCaps caps, MsnSettings systemSettings) {
    super(identAuth, ContactManager.getInstance(), null, caps, systemSettings);

    // The handler is built first so that connect() can register it on the listener later.
    this.eventHandler = new MsnEventHandler(this);

    // The listener gets the account name and password here. setUserData then gives it a back
    // reference to this context.
    this.serviceListener = SessionFactory.create(identAuth.getName(), identAuth.getPassword(), systemSettings);
    this.serviceListener.setUserData(this);
  }

  /**
   * Loads MsnProperties from the given file, so the settings serve both to build the capabilities
   * and as the context's system settings.
   */
  public static ServiceContext create(EIMClientIdentAuth identAuth, File settingsFile) {
    MsnProperties props = new MsnProperties(settingsFile);
    EIMClientBase.ClientCaps caps = createCaps(props);
    return new ServiceContext(identAuth, caps, props);
  }

  private static EIMClientBase.ClientCaps createCaps(MsnSettings props) {
    // Picture sizes in the order minimum, preferred and maximum, each parsed from its own settings
    // key.
    Dimension[] buddyPictures = { 
      props.parseDimension("EIMMsnCapsPictSizeMin"), props.parseDimension("EIMMsnCapsPictSizePref"), props.parseDimension("EIMMsnCapsPictSizeMax") };

    EIMTypePicture[] pictureTypes = props.parsePictures ("EIMMsnCapsPictListFormat");

    // The numeric limits for picture data, text, status and detail length all come from settings.
    // The rest are fixed: the supported states, the permit modes, the detail map and the
    // capability flags.
    return new EIMClientBase.ClientCaps(SUPPORTED_STATES, buddyPictures, pictureTypes, props.parseInt("EIMMsnCapsPictSizeDataMax"), props.parseInt("EIMMsnCapsTextLengthMax"), props.parseInt("EIMMsnCapsStatusLengthMax"), props.parseInt("EIMMsnCapsDetailLengthMax"), 1, PERMIT_MODES, VALIDATION_DETAILS, null, new IEIMCaps.Cap[] { IEIMCaps.Cap.RtfFull, IEIMCaps.Cap.RtfColorBack, IEIMCaps.Cap.UserAlwaysInGroup, IEIMCaps.Cap.RemoveNonemptyGroup, IEIMCaps.Cap.Auth, IEIMCaps.Cap.OfflinePicture, IEIMCaps.Cap.UserMoveCustom, IEIMCaps.Cap.ConferenceInvite, IEIMCaps.Cap.ConferenceInviteText, IEIMCaps.Cap.ConferenceAuth, IEIMCaps.Cap.ConferenceTitle, IEIMCaps.Cap.ConferenceStoreInvited, IEIMCaps.Cap.ConferenceConnectDirect });
  }

  /**
   * Cancels every tracked task with the true flag, then empties the set. It also detaches the
   * event handler and resets the listener so a later connect() starts fresh. When the listener is
   * null, only the task cleanup runs.
   */
  void resetState()
  {
    for (UidTaskIdentify task : (Set<UidTaskIdentify>) (Set) this.tasks)
    {
      TaskExecutor.getInstance().cancel(task, true);
    }
    this.tasks.clear();
    if (this.serviceListener != null) {
      this.serviceListener.removeEvent(this.eventHandler);
      this.serviceListener.reset();
    }
  }

  public ContactRepository getContactRepository()
  {
    return this.db;
  }

  /**
   * Builds a new DualRouteConnection on each call from four settings: the main host and port and
   * the HTTP host and port. It logs the result.
   */
  public PropertiesConnection getPropertiesConnection()
  {
    DualRouteConnection connProps = new DualRouteConnection(this.props.parseChar("EIMMsnHostMain"), this.props.parseInt("EIMMsnPortMain"), this.props.parseChar("EIMMsnHttpHost"), this.props.parseInt("EIMMsnHttpPort"));

    logInfo("Creating default connection props : " + connProps);

    return connProps;
  }

  /**
   * Returns silently when there is no listener. The handler is added before connecting so that
   * events arriving during login are not lost.
   */
  public void connect(IPropertiesConnection props) throws EIMExceptionNet
  {
    if (null == this.serviceListener) {
      return;
    }
    this.serviceListener.addEvent(this.eventHandler);
    this.serviceListener.connect(props, (MsnSettings)this.props);
  }

  /**
   * Only asks the listener to disconnect. Unregistering the handler is left to resetState().
   */
  public void disconnect() throws EIMExceptionNet
  {
    if (null == this.serviceListener) {
      return;
    }
    this.serviceListener.disconnect();
  }

  /**
   * Starts a file transfer of the first file in the set. An empty set makes iterator().next()
   * throw NoSuchElementException, and a uid that is not a UserAddress makes the cast fail.
   */
  @Override
  public EIMClientSession openSession(UidUser contague, Set fileAttachments)
  {
    Session session;
    String addr = ((UserAddress)contague).getLowerUid();
    // Compares the lower-cased uid with the login name, ignoring case, so sending to your own
    // account is rejected whatever its case.
    if (this.serviceListener.getProfile().getLoginName().equalsIgnoreCase(addr)) {
      throw new IllegalArgumentException("File(s) cannot be sent to yourself: " + contague);
    }

    // getPictures() returns the open sessions. The first session that contains the contact carries
    // the transfer.
    Session[] sessions = this.serviceListener.getPictures();
    for (int i = 0; i < sessions.length; ++i) {
      session = sessions[i];
      if (!(session.isContact(contague))) {
        continue;
      }
      return new FileTransfer(session, contague, (File)fileAttachments.iterator().next());
    }
    // When no open session contains the contact, the transfer goes through the listener itself.
    return new FileTransfer(this.serviceListener, contague, (File)fileAttachments.iterator().next());
  }

  /**
   * Checks the event against each type in order, and the first match decides the handler. Unknown
   * types are only logged. A GetDetailsMessage is logged and dropped, and an AuthMessage throws.
   */
  public void onEvent(Action evt)
    throws EIMExceptionNet
  {
    if (evt instanceof ContactRemoveEvent) {
      sendContactRemove((ContactRemoveEvent)evt);
    } else if (evt instanceof StatusChangeEvent) {
      sendStatusChange((StatusChangeEvent)evt);
    } else if (evt instanceof SetOwnerDetailsMessage) {
      sendOwnerDetails((SetOwnerDetailsMessage)evt);
    } else if (evt instanceof UserDetailsMessage) {
      sendUserDetails((UserDetailsMessage)evt);
    } else if (evt instanceof GetDetailsMessage) {
      logInfo("Ignored EIMEventOutDetailsGet");
    } else if (evt instanceof NotifyOutgoing) {
      sendNotify((NotifyOutgoing)evt);
    } else if (evt instanceof AuthMessage) {
      throw new UnsupportedOperationException("MSN does not support authorization");
    } else if (evt instanceof AvatarEvent) {
      sendAvatar((AvatarEvent)evt);
    } else if (evt instanceof PictureSetMessage) {
      sendPicture((PictureSetMessage)evt);
    } else if (evt instanceof PermitModeMessage) {
      sendPermitMode((PermitModeMessage)evt);
    } else if (evt instanceof GroupAddCommand) {
      sendGroupAdd((GroupAddCommand)evt);
    } else if (evt instanceof GroupRemoveCommand) {
      sendGroupRemove((GroupRemoveCommand)evt);
    } else if (evt instanceof GroupRenameCommand) {
      sendGroupRename((GroupRenameCommand)evt);
    } else if (evt instanceof UserAddMessage) {
      sendUserAdd((UserAddMessage)evt);
    } else if (evt instanceof ContactInviteEvent) {
      sendContactInvite((ContactInviteEvent)evt);
    } else if (evt instanceof ConferenceRequest) {
      sendConferenceEvent((ConferenceRequest)evt);
    } else {
      logWarn("Not implemented sending event " + evt.getClass());
    }
  }

  /**
   * A create request only marks the conference uid as confirmed. A connect request always throws.
   * Every other request needs an existing session for the uid, or it throws IllegalStateException.
   */
  private void sendConferenceEvent(ConferenceRequest request)
  {
    ConferenceUid uid = request.getUidConference();
    if (request instanceof ConferenceCreateRequest) {
      this.serviceListener.setConfirmed(uid, true);
    } else {
      if (request instanceof ConferenceConnectRequest) {
        throw new IllegalStateException("MSN does not support connecting to arbitrary conference: " + request);
      }
      Session session = this.serviceListener.getSession(uid);
      if (session == null) {
        throw new IllegalStateException("No conference found for event: " + request);
      }
      if (request instanceof ConferenceInviteRequest) {
        // Handles each invited user on its own. Users on other protocols are skipped with a
        // warning, and the others are added to the session and reported to the listeners as
        // Invited.
        for (UidUser invited : (Set<UidUser>) (Set) ((ConferenceInviteRequest)request).getInvitedUsers()) {
          if (((UserAddress)invited).getProtocol() != EIMUidService.MSN) {
            logWarn("Ignore conference invitation to non-MSN user: " + invited);
          }
          else
          {
            session.addInvitee(invited);
            notifyListeners(new ConferenceStatus(uid, invited, EIMStatusConference.Invited, null));
          }
        }
      } else if (request instanceof ConferenceLeaveRequest) {
        session.disconnect();
      }
      else if (request instanceof ConferenceSendRequest) {
        StatusMessage text = ((ConferenceSendRequest)request).getMessage();
        // Styled text keeps its formatting. Any other StatusMessage goes out as plain text.
        if (text instanceof StyledMessage)
          session.sendStyledMessage(ProtocolMapper.toTextStyle((StyledMessage)text));
        else {
          logWarn("Incoming message is not EIMBodyMessageAttributes, sending plain text");
          session.sendMessage(text.getText());
        }
      } else if (request instanceof ConferenceInviteResponseRequest) {
        // Leaves the session unchanged; the request is only logged.
        logWarn("Conference accept/reject is not supported. Invitation is always autoaccepted");
      }
      else logWarn("Not implemented sending event " + request.getClass());
    }
  }

  /**
   * Adds a user to a contact list and, on the main list, places it in the requested non-default
   * group. A user that is not yet in the group gets addToList plus a deferred move once the server
   * reports the join. A user already in the group gets an immediate move.
   */
  private void sendUserAdd(final UserAddMessage evt)
  {
    final UidUser uid = evt.getUser().getUid();
    final String addr = evt.getUser().getPropStr("StrInter2");
    final ContactListType listType = evt.getList();

    // This check is made once, before any request is sent, and all three branches below use it.
    boolean userIntoGroup = this.db.isUserInGroup(uid, listType);

    // The callback is registered before addToList, so a join reported right after the request is
    // not missed.
    if ((listType.isMain()) && (evt.getGroup() != null) && (!evt.getGroup().isDefaultGroup()) && (!userIntoGroup))
    {
      // once the server has added the user, move it into the requested group
      this.serviceListener.addRequest(new ContactAdapter()
      {
        @Override
        public void onUserJoined(ServiceListener listener, EIMUser user, UidGroup group, ContactListType list) {
          // Events for other users are ignored, and the callback stays registered.
          if (!(uid.equals(user.getUid()))) {
            return;
          }
          // Acts only on a join into no group or the default group. A join that already names a
          // real group needs no move, and the callback stays registered.
          if ((group != null) && (!group.isDefaultGroup())) {
            return;
          }
          String addr;
          try {
            // Reads the address at join time from the repository rather than from the event. If
            // that read fails, the callback logs the error and stays registered.
            addr = (String)ServiceContext.this.db.getUserProperty(uid, "StrInter2");
          } catch (EIMExceptionContainer ex) {
            ServiceContext.this.logWarn("Can't add user to group: " + ex);
            return;
          }

          // Moves the contact, then removes this one-shot callback.
          listener.moveContact(uid, addr, evt.getGroup());
          listener.removeRequest(this);
        }
      });
    }

    if (!userIntoGroup) {
      this.serviceListener.addToList(ProtocolMapper.toIgnoredList(listType), uid, evt.getUser().getNickname(), evt.getMessage());
    }
    // The user is already in a group, so it is moved directly and no callback is needed.
    if ((listType.isMain()) && (evt.getGroup() != null) && (!evt.getGroup().isDefaultGroup()) && (userIntoGroup))
    {
      this.serviceListener.moveContact(uid, addr, evt.getGroup());
    }
  }
  /**
   * Calls evt.getGroup() without a null check, so the event must carry a group. The default group
   * is sent as a null group name.
   */
  private void sendContactInvite(ContactInviteEvent evt) {
    final UidUser uid = evt.getUser().getUid();
    final String addr = evt.getUser().getPropStr("StrInter2");
    final ContactListType listType = evt.getList();
    String groupName = evt.getGroup().isDefaultGroup() ? null : evt.getGroup().getNameAlternative();

    // With more than one invite or the default group, a single removeFromList call is made.
    // Otherwise a callback is registered first: when the same user is reported as a member, it
    // repeats the removal with a null group and then unregisters itself.
    if ((evt.getInviteCount() > 1) || (evt.getGroup().isDefaultGroup()))
    {
      this.serviceListener.removeFromList(ProtocolMapper.toIgnoredList(listType), uid, addr, groupName);
    } else {
      this.serviceListener.addRequest(new ContactAdapter()
      {
        @Override
        public void onMemberJoined(ServiceListener listener, UidUser joined, UidGroup group, ContactListType list) {
          if (!(joined.equals(uid))) {
            return;
          }
          listener.removeFromList(ProtocolMapper.toIgnoredList(listType), uid, addr, null);
          listener.removeRequest(this);
        }
      });
      this.serviceListener.removeFromList(ProtocolMapper.toIgnoredList(listType), uid, addr, groupName);
    }
  }

  private void sendGroupAdd(GroupAddCommand evt) {
    if (!evt.getList().isMain()) {
      throw new IllegalArgumentException("Can't add group in non-main list");
    }
    this.serviceListener.removeContact(evt.getGroup().getName());
  }

  /**
   * Group removal and renaming are accepted only on the main list. On any other list they throw
   * IllegalArgumentException before anything is sent.
   */
  private void sendGroupRemove(GroupRemoveCommand evt) {
    if (!evt.getList().isMain()) {
      throw new IllegalArgumentException("Can't remove group from non-main list");
    }
    this.serviceListener.removeGroup(evt.getGroup());
  }
  private void sendGroupRename(GroupRenameCommand evt) {
    if (!evt.getList().isMain()) {
      throw new IllegalArgumentException("Can't rename group in non-main list");
    }
    this.serviceListener.renameGroup(evt.getGroup(), evt.getNewGroup().getName());
  }
  /**
   * Only the profile's deny and permit flags are written. A mode that is not among the four cases
   * leaves both flags unchanged.
   */
  private void sendPermitMode(PermitModeMessage evt) {
    switch (evt.getPermitMode()) {
    case DenyAll:
      this.serviceListener.getProfile().setDenyList(true);
      this.serviceListener.getProfile().setPermitList(true);
      break;
    case DenySome:
      this.serviceListener.getProfile().setDenyList(false);
      break;
    case PermitAll:
      this.serviceListener.getProfile().setDenyList(false);
      break;
    case PermitSome:
      this.serviceListener.getProfile().setDenyList(true);
      this.serviceListener.getProfile().setPermitList(true);
    }
  }

  /**
   * Type 1 sends a typing notice and type 3 sends a nudge. Type 2 and any other value send
   * nothing.
   */
  private void sendNotify(NotifyOutgoing evt) {
    final UidUser uid = evt.getUserTo();

    String addr = ((UserAddress)uid).getLowerUid();
    new UidTaskIdentify(uid.getName());

    // 1: typing notification, 3: nudge
    switch (evt.getType()) {
    case 1:
      TypingNotification typing = new TypingNotification();
      typing.setLoginName(this.serviceListener.getProfile().getLoginName());

      // For a YIM contact, the typing notice is turned into commands sent through the account. A
      // null command array sends nothing.
      if (((UserAddress)uid).getProtocol() == EIMUidService.YIM) {
        UserMessageCommand[] cmds = typing.buildCommands(this.serviceListener.getAccount(), addr, 32);

        if (cmds != null)
          for (int i = 0; i < cmds.length; ++i) {
            UserMessageCommand cmd = cmds[i];
            this.serviceListener.sendCommand(cmd);
          }
      }
      else
      {
        // For other contacts, the notice goes only to the first open session that contains the
        // user. If no such session exists, nothing is sent.
        Session[] sessions = this.serviceListener.getPictures();
        for (int i = 0; i < sessions.length; ++i) {
          Session session = sessions[i];
          if (session.isContact(uid)) {
            session.sendNotification(typing);
            return;
          }
        }
      }

      break;
    case 2:
    default:
      break;
    case 3:
      final NudgeNotification nudge = new NudgeNotification();
      nudge.setType(1);

      if (((UserAddress)uid).getProtocol() == EIMUidService.YIM) {
        UserMessageCommand[] cmds = nudge.buildCommands(this.serviceListener.getAccount(), addr, 32);

        if (cmds != null)
          for (int i = 0; i < cmds.length; ++i) {
            UserMessageCommand cmd = cmds[i];
            this.serviceListener.sendCommand(cmd);
          }
      }
      else
      {
        // Tracks whether an open session took the nudge. If none did, the fallback below opens a
        // new conference.
        boolean found = false;
        Session[] sessions = this.serviceListener.getPictures();
        for (int i = 0; i < sessions.length; ++i) {
          Session session = sessions[i];
          if (session.isContact(uid)) {
            found = true;
            session.sendNudge(nudge);
            break;
          }
        }

        if (!(found)) {
          // no open session with the user: open a conference, invite the user and send once joined
          final ConferenceUid conference = ContactManager.getInstance().createUidConference();

          // A one-shot InvitationAdapter. When the new conference's session starts, it invites the
          // user. When that user is reported in the same conference, it unregisters itself and
          // then sends the nudge.
          this.serviceListener.addUpdate(new InvitationAdapter()
          {
            @Override
            public void onInvitationStarted(Session session) {
              // Callbacks for other conferences are ignored, because the adapter is shared on the
              // listener.
              if (conference.equals(session.getConferenceUid())) {
                session.addInvitee(uid);
              }
            }

            @Override
            public void onInvitationReceived(Session session, UidUser invitee) {
              if ((!conference.equals(session.getConferenceUid())) || (!uid.equals(invitee))) {
                return;
              }

              ServiceContext.this.serviceListener.removeUpdate(this);
              session.sendNudge(nudge);
            }
          });
          // Passing false here starts the conference that the adapter waits for. Create requests
          // in sendConferenceEvent pass true instead.
          this.serviceListener.setConfirmed(conference, false);
        }break;
      }
    }
  }

  /**
   * Sends the event's message as the contact's name. A StyledMessage keeps its formatting; any
   * other message is sent as plain text.
   */
  private void sendContactRemove(ContactRemoveEvent evt) {
    UidUser uid = evt.getUser();
    StatusMessage names = evt.getMessage();

    if (names instanceof StyledMessage)
      this.serviceListener.setContactStyle(uid, ProtocolMapper.toTextStyle((StyledMessage)names));
    else {
      logWarn("Incoming message is not EIMBodyMessageAttributes, sending plain text");
      this.serviceListener.setContactName(uid, names.getText());
    }
  }

  /**
   * The state is sent only when it differs from the stored one. The status text is handled
   * separately below.
   */
  private void sendStatusChange(StatusChangeEvent evt) {
    EIMStatus status = this.db.getStatus();

    if (!(status.getStateInt().equals(evt.getStatus().getStateInt()))) {
      this.serviceListener.getProfile().setStatus(ProtocolMapper.fromState(evt.getStatus().getStateInt()));
    }

    StatusMessage pm = evt.getStatus().getMessage();
    StatusMessage pmOld = status.getMessage();

    // Returns when the old and new messages are both null or are equal both ways. For example, an
    // old message "away" and a new null message get past this check and clear the text to "". A
    // null old message and a new "busy" message send "busy".
    if (((null == pmOld) || (pmOld.equals(pm))) && ((null == pm) || (pm.equals(pmOld)))) {
      return;
    }

    this.serviceListener.getProfile().setStatusText((pm == null) ? "" : pm.getText());
  }

  /**
   * The nickname is always updated. Operation 1 first blanks every profile property that the new
   * details do not contain, then writes the properties from the new details.
   */
  private void sendOwnerDetails(SetOwnerDetailsMessage event) {
    String nick = event.getDetailsNew().getNameNick();
    this.serviceListener.getProfile().setNickName(nick);

    EIMDetailsUser details = event.getDetailsNew();
    Set keys = details.getListProp().keySet();

    if (1 == event.getOperation()) {
      ClientSession session = this.serviceListener.getProfile();

      // clear profile details that are not part of the new details
      for (AliasKey key : session.getConnection().getPropertyTypes()) {
        // The name alias is never blanked or written here. Property types that have no mapped key
        // are also left unchanged.
        if (key.equals(AliasKey.NAME_ALIAS)) continue;
        String profileKey = ProtocolMapper.aliasKey(key);
        if ((profileKey == null) || (keys.contains(profileKey)))
          continue;
        this.serviceListener.getProfile().setProperty(key, "");
      }

    }

    // Writes each detail key that maps to a profile property. Keys without a mapping, and the
    // alias, are skipped.
    for (String key : (Set<String>) keys) {
      AliasKey ckey = ProtocolMapper.aliasFromKey(key);

      if ((ckey == null) || (AliasKey.NAME_ALIAS.equals(ckey)))
        continue;
      String value = details.getPropStr(key);

      this.serviceListener.getProfile().setProperty(ckey, value);
    }
  }

  /**
   * Only the "StrNameAlias" detail is forwarded, as the contact's alias. Every other key is
   * ignored.
   */
  private void sendUserDetails(UserDetailsMessage evt) {
    UidUser uid = evt.getUser();

    EIMDetailsUser details = evt.getDetailsNew();
    for (String key : details.getListProp().keySet()) {
      if (!(key.equals("StrNameAlias")))
        continue;
      String value = details.getPropStr(key);
      this.serviceListener.setContactAlias(uid, AliasKey.NAME_ALIAS, value);
    }
  }

  private void sendPicture(PictureSetMessage event)
  {
    // A listener that is not ready drops the request, with only a warning.
    if (!this.serviceListener.isReady()) {
      logWarn("Ignoring set owner picture - profile not processed yet or avatar set is in progress");

      return;
    }

    EIMPictureData pict = event.getPicture();
    boolean set = true;
    // A null picture clears the display picture and tells the listeners that the checksum is now
    // null.
    if (pict == null) {
      set = this.serviceListener.getProfile().setDisplayPicture(null);
      notifyListeners(new PictureChecksumMessage(null));
    }
    else {
      // Only PNG and JPEG are accepted. Any other type throws before the profile is touched.
      if ((EIMTypePicture.PNG != pict.getType()) && (EIMTypePicture.JPEG != pict.getType())) {
        throw new IllegalArgumentException("MSN: Unsupported picture type (should be PNG or JPEG)");
      }

      DisplayPicture picture = DisplayPicture.create(this.serviceListener.getProfile().getLoginName(), pict.getData());

      set = this.serviceListener.getProfile().setDisplayPicture(picture);
    }

    // The listener's own picture is updated only if the profile accepted the change, and for a
    // cleared picture this passes null.
    if (set)
      this.serviceListener.setPicture(pict);
  }

  /**
   * For the owner, the picture is fetched from the attribute URL on the listener's thread pool, or
   * the checksum is reported as null when there is no URL. For a contact, the picture stored under
   * "StrInter3" is requested from the server, and the bytes are reported when the request returns
   * GOOD.
   */
  private void sendAvatar(final AvatarEvent evt)
  {
    boolean alreadyCached = evt.isOwner();
    UidUser uid = evt.getUser();

    if (alreadyCached) {
      EIMPictureAttributes info = evt.getAttributes();
      URL url = info.getUrl();

      if (url != null) {
        ThreadPool pool = this.serviceListener.getTimer();
        // With no pool, the download is skipped and no event is sent.
        if (null != pool) {
          pool.submit(new OwnerPictureDownloader(url, info.getChecksum()));
        }

      }
      else
      {
        PictureChecksumMessage pictureCheckSum = new PictureChecksumMessage(null);

        notifyListeners(pictureCheckSum);
      }

    }
    else
    {
      DisplayPicture currentPicture;
      try
      {
        // A failed repository read is handled like a contact with no stored picture.
        currentPicture = DisplayPicture.fromString((String)this.db.getUserProperty(uid, "StrInter3"));
      } catch (EIMExceptionContainer ex) {
        logWarn("Can't get contact avatar data: " + ex);
        currentPicture = null;
      }

      final DisplayPicture picture = currentPicture;
      // With no stored picture, the listeners get a null checksum for this user and no request is
      // sent.
      if (picture == null) {
        PictureChecksumMessage pictureCheckSum = new PictureChecksumMessage(evt.getUser(), null);

        notifyListeners(pictureCheckSum);
        return;
      }

      DisplayPictureListener listener = new DisplayPictureListener() {
        public void onPictureReceived(ServiceListener listener, UidUser uid, DisplayPictureListener.PictureResult result, byte[] data, Object context) {
          ServiceContext.this.logInfo("Finished Avatar retrieval " + result);

          // Only a GOOD result produces an event, with the type left UNKNOWN and the checksum
          // taken from the stored picture. Any other result is only logged.
          if (result == DisplayPictureListener.PictureResult.GOOD) {
            PictureMessage pictureMessage = new PictureMessage(evt.getUser(), new EIMPictureData(EIMTypePicture.UNKNOWN, data), new EIMChecksum(picture.getChecksum()), null);

            ServiceContext.this.notifyListeners(pictureMessage);
          }
        }
      };
      this.serviceListener.sendStatus(uid, picture, listener);
    }
  }

  /**
   * Every log line is prefixed with the account's identity so that output from several accounts
   * can be told apart.
   */
  void logInfo(String msg) {
    logger.traceInfo(EIMLogger.LogModule.MSN, this.identAuth + ": " + msg);
  }

  void logWarn(String msg) {
    logger.traceWarn(EIMLogger.LogModule.MSN, this.identAuth + ": " + msg);
  }

  void logWarn(String msg, Throwable t) {
    logger.traceWarnWithError(EIMLogger.LogModule.MSN, this.identAuth + ": " + msg, t);
  }

  void logFailure(String msg, Throwable t) {
    logger.traceWarnWithError(EIMLogger.LogModule.MSN, this.identAuth + ": " + msg, t);
  }

  /**
   * Fills VALIDATION_DETAILS with one entry for each detail key.
   */
  static
  {
    VALIDATION_DETAILS.put("StrNameNick", Integer.valueOf(7));
    VALIDATION_DETAILS.put("StrNameAlias", Integer.valueOf(12));
    VALIDATION_DETAILS.put("StrNameFirst", Integer.valueOf(4));
    VALIDATION_DETAILS.put("StrNameMiddle", Integer.valueOf(4));
    VALIDATION_DETAILS.put("StrNameLast", Integer.valueOf(4));
    VALIDATION_DETAILS.put("StrEmail", Integer.valueOf(4));
    VALIDATION_DETAILS.put("StrEmail2", Integer.valueOf(4));
    VALIDATION_DETAILS.put("StrEmail3", Integer.valueOf(4));
    VALIDATION_DETAILS.put("StrEmail4", Integer.valueOf(4));
    VALIDATION_DETAILS.put("StrPhoneHome", Integer.valueOf(4));
    VALIDATION_DETAILS.put("StrPhoneWork", Integer.valueOf(4));
    VALIDATION_DETAILS.put("StrPhoneMobile", Integer.valueOf(4));
    VALIDATION_DETAILS.put("StrPhoneOther", Integer.valueOf(4));
    VALIDATION_DETAILS.put("StrPhoneFax", Integer.valueOf(4));
    VALIDATION_DETAILS.put("StrPhonePager", Integer.valueOf(4));
    VALIDATION_DETAILS.put("StrAddressHome", Integer.valueOf(4));
    VALIDATION_DETAILS.put("StrCityHome", Integer.valueOf(4));
    VALIDATION_DETAILS.put("StrCountryHome", Integer.valueOf(4));
    VALIDATION_DETAILS.put("StrStateHome", Integer.valueOf(4));
    VALIDATION_DETAILS.put("StrZipHome", Integer.valueOf(4));
    VALIDATION_DETAILS.put("StrAddressWork", Integer.valueOf(4));
    VALIDATION_DETAILS.put("StrCityWork", Integer.valueOf(4));
    VALIDATION_DETAILS.put("StrCountryWork", Integer.valueOf(4));
    VALIDATION_DETAILS.put("StrStateWork", Integer.valueOf(4));
    VALIDATION_DETAILS.put("StrZipWork", Integer.valueOf(4));
    VALIDATION_DETAILS.put("StrUrl", Integer.valueOf(4));
    VALIDATION_DETAILS.put("StrUrlWork", Integer.valueOf(4));
    VALIDATION_DETAILS.put("StrCompany", Integer.valueOf(4));
  }

  /**
   * Downloads the owner's picture over HTTP on a pool thread, then sets it as the display picture.
   * Failure of any kind is reported as a null checksum.
   */
  private class OwnerPictureDownloader implements Runnable {
    private static final boolean VERBOSE = true;
    private final URL url;
    private final EIMChecksum checksum;

    public OwnerPictureDownloader(URL url, EIMChecksum checksum)
    {
      // The URL is required because run() needs its host, port and address.
      if (null == url) {
        throw new NullPointerException("url");
      }
      this.url = url;
      this.checksum = checksum;
    }

    public void run() {
      byte[] content = null;
      try {
        ServiceContext.this.logInfo("Start owner picture download: " + this.url);

        int port = this.url.getPort();
        if (port <= 0) {
          port = this.url.getDefaultPort();
        }
        PropertiesConnection connProperties = new PropertiesConnection(this.url.getHost(), port);

        IHttpResponseClient response = FactoryHttp.createClient(connProperties).executeGet(this.url.toExternalForm(), null);

        // Only status 200 gives content. Any other status leaves the content null, which takes the
        // failure path.
        if (response.getStatusCode() == 200) {
          String type = response.getHeader("Content-Type");

          // A header of exactly "png" is accepted as is. Any other value is parsed as a MIME type:
          // "image/jpeg" passes because its primary type is "image", while "text/html" and
          // unparsable headers are rejected.
          if ("png".equalsIgnoreCase(type)) {
            content = ((IHttpContentInSimple)response.getContentIn()).getAsBytes();
          } else {
            MimeType mimetype = MimeType.parse(type, null);
            if ((mimetype == null) || (!("image".equals(mimetype.getPrimaryType())))) {
              ServiceContext.this.logWarn("Unknown picture content type: " + type + ", from: " + this.url);
            } else {
              content = ((IHttpContentInSimple)response.getContentIn()).getAsBytes();
            }
          }
        }
      }
      catch (Exception e)
      {
        // Any exception is logged and leaves the content null, so the listeners still get a
        // failure event.
        ServiceContext.this.logWarn("Exception while downloading picture", e);
      }

      if (null != content) {
        ServiceContext.this.logInfo("Finish owner picture download: " + this.url);

        ClientSession session = ServiceContext.this.serviceListener.getProfile();
        // The downloaded bytes become the profile's display picture before the listeners are
        // notified.
        session.setDisplayPicture(DisplayPicture.create(session.getLoginName(), content));

        PictureMessage event = new PictureMessage(new EIMPictureData(EIMTypePicture.UNKNOWN, content), this.checksum, this.url);

        ServiceContext.this.notifyListeners(event);
      } else {
        // The listeners get a null checksum so they stop waiting for a picture.
        ServiceContext.this.logInfo("Owner picture download failed: " + this.url);

        PictureChecksumMessage event = new PictureChecksumMessage(null);

        ServiceContext.this.notifyListeners(event);
      }
    }
  }
}
