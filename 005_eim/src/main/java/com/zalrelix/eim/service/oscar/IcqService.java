/*
 * Connects to ICQ through the shared OSCAR connection base, supplying ICQ's host, port, client
 * version, status mapping and status signal codes. On connect it registers OwnDetailsListener with
 * the details service and requests full info for our own UIN. Replies about us become self details
 * and nickname updates, and replies about others become buddy details. The authorization flag
 * learned from those replies decides whether authorization requests are handled normally or
 * intercepted, and whether being added by a buddy triggers a request of our own. The constructor
 * rejects a login name that is neither a UIN nor an email address.
 */
package com.zalrelix.eim.service.oscar;

import com.zalrelix.eim.IEIMCaps.Cap;
import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.EIMClientIdentAuth;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.IEIMFactoryObject;
import com.zalrelix.eim.model.EIMClientBase.ClientCaps;
import com.zalrelix.eim.model.event.AuthMessage;
import com.zalrelix.eim.model.event.GetDetailsMessage;
import com.zalrelix.eim.model.event.PictureSetMessage;
import com.zalrelix.eim.model.event.UserAddMessage;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;
import com.zalrelix.eim.service.oscar.client.net.snac.services.details.DetailsError;
import com.zalrelix.eim.service.oscar.client.net.snac.services.details.DetailsListener;
import com.zalrelix.eim.service.oscar.client.net.snac.services.details.DetailsRequest;
import com.zalrelix.eim.service.oscar.client.net.snac.services.details.InfoRequest;
import com.zalrelix.eim.service.oscar.client.net.snac.services.details.ShortInfo;
import com.zalrelix.eim.service.oscar.client.impl.model.user.detail.UserDetailField;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.icq.IcqUserDetail;
import com.zalrelix.eim.service.oscar.protocol.snac.IcqIconKeys;
import com.zalrelix.eim.service.oscar.protocol.snac.login.ClientVersion;
import com.zalrelix.eim.util.exception.ByteCodec;
import com.zalrelix.eim.util.exception.IdentifierChecks;

import java.io.File;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("checkstyle:DesignForExtension")
public final class IcqService extends OscarConnection {
    /**
     * Read once when the class loads and false unless the OscarLogEventIcq tag is set; it only
     * controls debug lines.
     */
    private static final boolean logEvents = EIMLogger.getInstance().getTagFlag("OscarLogEventIcq", false);

    private static final boolean verbose = false;

    private static final Map<String,Integer> attributeWeights;

    private static final boolean useDefaultCaps = true;

    private static final EnumSet<EIMState> awayStates;
    private static final Cap[] capabilities;

    /**
     * Set in onConnected and removed and cleared in onDisconnected.
     */
    private OwnDetailsListener detailsListener;

    /**
     * Three-valued: null until a details reply carries the AUTHORIZATION field, and then the
     * Boolean from it; hasAuthorization treats null like false.
     */
    private Boolean authorization = null;

    static {
        // Weights for detail attributes, passed to buildCaps. The keys from ResponseHandler
        // are added last, so one of them that matches a fixed name here ends up with weight 7.
        attributeWeights = new HashMap<String, Integer>();
        // The same five fixed weights as AimService, plus StrImIcq at 5, the key that
        // onFullInfoReceived fills with the UIN.
        attributeWeights.put("StrNameAlias", 12);
        attributeWeights.put("StrComment", 12);
        attributeWeights.put("StrEmail4", 12);
        attributeWeights.put("StrPhoneMobile", 12);
        attributeWeights.put("StrNameNick", 4);
        attributeWeights.put("StrImIcq", 5);
        for (String key : ResponseHandler.getKnownKeys()) {
            attributeWeights.put(key, 7);
        }

        // Fourteen states, without BUSY; each has a case in mapState, and BUSY passes through
        // mapState unchanged.
        awayStates = EnumSet.of(EIMState.ATLUNCH,
                                EIMState.BRB,
                                EIMState.NA,
                                EIMState.CUSTOM_AWAY,
                                EIMState.NOT_AT_DESK,
                                EIMState.NOT_AT_HOME,
                                EIMState.NOT_IN_OFFICE,
                                EIMState.ON_VACATION,
                                EIMState.ONPHONE,
                                EIMState.OCCUPIED,
                                EIMState.DND,
                                EIMState.STEPPED_OUT,
                                EIMState.FREE_TO_CHAT,
                                EIMState.IDLE);
        // The five capabilities of AimService plus the two email-box ones.
        capabilities = new Cap[] {
            Cap.OfflinePicture,
            Cap.Nudge,
            Cap.ConferenceAuth,
            Cap.ConferenceTitle,
            Cap.ConferenceStoreInvited,
            Cap.EmailBox,
            Cap.EmailBoxNewNotify
        };
    }

    /**
     * Creates service instance.
     */
    private IcqService(EIMClientIdentAuth auth, IEIMFactoryObject factory,
                       ClientCaps caps, OscarCapsKeys props)
    {
        super(auth, factory, caps, props);

        // The base constructor has already run when this check happens; a name that passes neither
        // isUin nor isEmail throws IllegalArgumentException, so create fails for it.
        final String name = auth.getName();
        if (!IdentifierChecks.isUin(name) && !IdentifierChecks.isEmail(name)) {
            throw new IllegalArgumentException("Login ICQ name is not a valid number or email : " + name);
        }
    }


    /**
     * The properties come from the given file through IcqProperties, the caps are built from them
     * and from the static tables, and the constructor then checks the login name.
     */
    public static IcqService create(EIMClientIdentAuth auth, File path) {
        final IEIMFactoryObject factory = new InfoFieldValidator();
        final IcqProperties props = new IcqProperties(path);

        final ClientCaps clientCaps = buildCaps(props, awayStates, attributeWeights,  capabilities);
        final IcqService service = new IcqService(auth, factory, clientCaps, props);

        return service;
    }

    @Override
    protected ContactListHandler createListener(IcqEventListener eventListener) {
        return ContactListHandler.createHandlerInstance(getFactory(), eventListener, oscarSession);
    }


    /** @return host for ICQ contact */
    @Override
    protected String getHost() { return props.parseChar("EIMIcqHostMain"); }

    /** @return port for ICQ contact */
    @Override
    protected int getPort() { return props.parseInt("EIMIcqPortMain"); }

    /**
     * @return Client version to use with service.
     */
    @Override
    protected ClientVersion getServiceFactory() {
        // Combines the configured version-info text with the ICQ client type constant.
        return ClientVersion.create(props.parseChar("EIMIcqClientVersionInfo"), ClientVersion.ICQ);
    }

    @Override
    protected boolean isPlainLogin() { return true; }

    /**
     * Maps service-specific status states.
     *
     * @param state EIM state
     *
     * @return service specific state
     */
    @Override
    protected EIMState mapState(EIMState state) {
        // Detailed away states become AWAY, DND, OCCUPIED and ONPHONE become BUSY, and
        // FREE_TO_CHAT becomes ONLINE. States without a case, such as BUSY, ONLINE or AWAY, come
        // back unchanged; for example, DND becomes BUSY here but AWAY in AimService.
        switch (state) {
        case ATLUNCH:           state = EIMState.AWAY;          break;
        case BRB:               state = EIMState.AWAY;          break;
        case CUSTOM_AWAY:       state = EIMState.AWAY;          break;
        case DND:               state = EIMState.BUSY;          break;
        case FREE_TO_CHAT:      state = EIMState.ONLINE;        break;
        case NA:                state = EIMState.AWAY;          break;
        case NOT_AT_DESK:       state = EIMState.AWAY;          break;
        case NOT_AT_HOME:       state = EIMState.AWAY;          break;
        case NOT_IN_OFFICE:     state = EIMState.AWAY;          break;
        case OCCUPIED:          state = EIMState.BUSY;          break;
        case ON_VACATION:       state = EIMState.AWAY;          break;
        case ONPHONE:           state = EIMState.BUSY;          break;
        case STEPPED_OUT:       state = EIMState.AWAY;          break;
        case IDLE:              state = EIMState.AWAY;          break;
        default: break;
        }
        return state;
    }

    @Override
    protected void handleAvatarChange(PictureSetMessage msg) {
        final String checksum = oscarSession.getAvatarInfo().getChecksum();
        // The icon refresh below runs only for a checksum that ends in _animatedDevil and does not
        // equal the decoded DEVIL_ICON_HASH; a null checksum or any other ending skips it, and the
        // base handling runs in every case.
        final boolean validLogin = (null != checksum && checksum.endsWith("_animatedDevil"));
        final boolean invalidLogin = validLogin && (false == ByteCodec.decode(IcqIconKeys.DEVIL_ICON_HASH).equals(checksum));

        if (validLogin && invalidLogin) {
            oscarSession.getIconService().refresh();
        }

        super.handleAvatarChange(msg);
    }

    /**
     * Requests full information for the user.
     *
     * @param  msg  Buddy request
     */
    @Override
    protected void onBuddyEvent(GetDetailsMessage msg) {
        // The UIN is parsed from the name when isUin accepts it, or taken from the session when
        // the name is our own account name; any other name is logged and the request dropped.
        final String name = msg.getUser().getName();

        // Try to decode user UIN
        long uin;
        if (IdentifierChecks.isUin(name)) {
            uin = Long.parseLong(name);
        } else if (name.equals(oscarSession.getAccount().getName())) {
            uin = oscarSession.getOwnUin();
        } else {
            OscarHelper.info("Request ICQ full info for " + name + " is not allowed as this is not a valid ICQ UIN.");
            return;
        }

        // -1 marks an unknown UIN, so no request is sent in that case.
        if (-1L != uin) {
            if (logEvents) {
                OscarHelper.debug("Request ICQ full info for ICQ user : " + name);
            }
            oscarSession.getDetailsService().requestFullInfo(uin);
        }
    }

    @Override
    protected void onBuddyDetails(EIMDetailsUser user, int mode) {
        // user details
        final Map<IcqUserDetail, ?> details = ResponseHandler.toUserDetails(user.getListProp(), mode);
        // The user's property list, converted into typed ICQ detail fields under the given mode,
        // is handed to the details service.
        oscarSession.getDetailsService().updateDetails(details, mode);
    }


    @Override
    protected void handleAuthorizationRequest(AuthMessage auth) throws EIMExceptionNet {
        // Types 1 and 2 are intercepted only while hasAuthorization is false. Type 1 returns
        // without sending any reply. Type 2 instead adds the user to the deny list in the default
        // group through onEvent. Any other type, or any type once authorization is true, goes to
        // the base handler.
        if (!hasAuthorization()) {
            int type = auth.getType();
            if (1 == type) {
                if (logEvents) {
                    OscarHelper.debug("replyBuddyAuthorization with ACCEPT to " + auth.getUserTo() + "; but do NOTHING as this is 'artificial' authorization request");
                }
                return;
            } else if (2 == type) {
                if (logEvents) {
                    OscarHelper.debug("replyBuddyAuthorization with DECLINE to " + auth.getUserTo() + "; but BLOCK as this is 'artificial' authorization request");
                }
                onEvent(new UserAddMessage(ContactListType.DENY_TYPE,
                                                   getFactory().createUser(auth.getUserTo()),
                                                   getFactory().getDefaultUidGroup()));
                return;
            }
        }
        super.handleAuthorizationRequest(auth);
    }

    /**
     * Sends an 'artificial' authorization request when a buddy added us and we have no authorization.
     */
    @Override
    protected void onAddedByBuddy(ScreenName buddy) {
        // The request text names the buddy; with authorization true nothing is sent, and the base
        // method is not called either.
        if (!hasAuthorization()) {
            if (logEvents) {
                OscarHelper.debug("You were added by  " + buddy + ". Send 'artificial' authorization request");
            }
            sendAuthorizationRequest(buddy, "You were added by " + buddy);
        }
    }



    @Override
    protected void setOnlineStatus(String statusMessage, long signals) {
            super.setOnlineStatus(statusMessage, signals);
            // The base sets the status first, and the same signal value is then passed to the
            // session's setStatusTime.
            oscarSession.getSession().setStatusTime(signals);
    }

    @Override
    protected void setAwayStatus(String statusMessage, long signals) {
            super.setAwayStatus(statusMessage, signals);
            // Same order as setOnlineStatus: base status first, then setStatusTime with the signal
            // value.
            oscarSession.getSession().setStatusTime(signals);
    }



    @Override
    protected void onStatusChanged(EIMState state, String message) {
        // Only four cases send anything: DND goes online with signal 2, FREE_TO_CHAT online with
        // 32, NA away with 4, and OCCUPIED or BUSY online with 16. For any other state isAway
        // stays null and nothing is sent. For example, NA with the message "out" ends in
        // setAwayStatus("out", 4), which then calls setStatusTime(4).
        Boolean isAway = null;
        long signals = -1L;
        if (EIMState.DND == state) {
            isAway = false;
            signals = 2L;
        } else if (EIMState.FREE_TO_CHAT == state) {
            isAway = false;
            signals = 32L;
        } else if (EIMState.NA == state) {
            isAway = true;
            signals = 4L;
        } else if (EIMState.OCCUPIED == state || EIMState.BUSY == state) {
            isAway = false;
            signals = 16L;
        }

        if (null != isAway) {
            if (isAway.booleanValue()) {
                setAwayStatus(message, signals);
            } else {
                setOnlineStatus(message, signals);
            }
        }
    }


    @Override
    protected synchronized void onConnected() {
        // Add listeners
        super.onConnected();

        // The listener is added before the own-info request below, so the reply has a receiver;
        // the field keeps it for removal in onDisconnected.
        detailsListener = new OwnDetailsListener();
        oscarSession.getDetailsService().addListener(detailsListener);

        final long own = oscarSession.getOwnUin();
        // -1 means our UIN is not known, and then our own info is not requested.
        if (-1L != own) {
            if (logEvents) {
                OscarHelper.debug("Request our ICQ short info.");
            }
            oscarSession.getDetailsService().requestFullInfo(own);
        }
    }

    @Override
    protected synchronized void onDisconnected() {
        // Remove local listeners
        if (null != detailsListener) {
            // Local cleanup runs before the base disconnect, the reverse of onConnected.
            oscarSession.getDetailsService().removeListener(detailsListener);
            detailsListener = null;
        }

        super.onDisconnected();
    }

    private boolean hasAuthorization() {
        // Only an explicit true counts; null, meaning no reply has carried the field yet, counts
        // as no authorization.
        return (authorization != null && authorization == true);
    }



    /**
     * Receives details-service events: replies about our own UIN become self details or nickname
     * updates, and others become buddy details. Errors and acks are ignored.
     */
    private class OwnDetailsListener implements DetailsListener {
        @Override
        public void onDetailsError(final DetailsRequest smsg, final DetailsError errorMsg) {
        }

        @Override
        public void onDetailsAck(final DetailsRequest smsg) { /* nothing */ }

        @Override
        public void onDetailsChanged(final DetailsRequest smsg, final Map<UserDetailField, Object> details, final Object field, final boolean result) {
            // On success, any AUTHORIZATION entry updates the flag first, and the converted map is
            // then sent as self details. The field value is used as the mode when it is an
            // Integer, and 1 otherwise. On failure, only a log line and an error notification
            // follow.
            if (result) {
                if (logEvents) {
                    OscarHelper.debug("Our ICQ details changed successfully.");
                }

                final Map<String,Object> map = ResponseHandler.toStringMap(details);

                // Detect authorization change
                Object auth = details.get(UserDetailField.AUTHORIZATION);
                if (auth != null) {
                    authorization = (Boolean)auth;
                }

                // Notify listeners
                if (field instanceof Integer) {
                    sendSelfDetails(map, (Integer)field);
                } else {
                    sendSelfDetails(map, 1);
                }
            } else {
                OscarHelper.info("Our ICQ details change failed.");
                notifyError(IMessage.Reason.UNKNOWN, "Could not change our details", null);
            }
        }

        @Override
        public void onShortInfoReceived(final InfoRequest imsg, final long uin, final ShortInfo details) {
            final long own = oscarSession.getOwnUin();
            // Short info is used only for our own UIN and only for its nickname; replies for other
            // UINs, or any reply while our UIN is -1, are ignored.
            if (-1L != own && own == uin) {
                if (logEvents) {
                    OscarHelper.debug("Received our ICQ short info.");
                }

                sendNickname(details.getNickname());
            }
        }

        @Override
        public void onFullInfoReceived(final InfoRequest imsg, final long uin, final Map<UserDetailField, Object> details) {
            // Authorization is read only from full-info replies about our own UIN.
            final Map<String,Object> map = ResponseHandler.toStringMap(details);

            // Detect authorization change
            Object auth = details.get(UserDetailField.AUTHORIZATION);
            if (auth != null && uin == oscarSession.getOwnUin()) {
                authorization = (Boolean)auth;
            }

            // add the ICQ UIN to the details
            map.put("StrImIcq", String.valueOf(uin));

            // The map now carries StrImIcq; for example, uin 12345 gives "12345". A reply about
            // our own UIN goes to sendSelfDetails with mode 1. Any other reply, including every
            // reply while our UIN is -1, goes to sendBuddyDetails under a ScreenName built from
            // the decimal UIN.
            final long own = oscarSession.getOwnUin();
            if (-1L != own && own == uin) {
                if (logEvents) {
                    OscarHelper.debug("Received our ICQ full info.");
                }

                sendSelfDetails(map, 1);
            } else {
                if (logEvents) {
                    OscarHelper.debug("Received ICQ full info for " + uin);
                }

                // buddy details are sent without the mobile phone
                map.remove("StrPhoneMobile");
                sendBuddyDetails(new ScreenName(Long.toString(uin)), map);
            }
        }

        @Override
        public void onInfoReceived(InfoRequest imsg, long uin, Map<UserDetailField, Object> details) {
            // Plain info replies are handled exactly like full-info replies.
            this.onFullInfoReceived(imsg, uin, details);
        }
    }
}
