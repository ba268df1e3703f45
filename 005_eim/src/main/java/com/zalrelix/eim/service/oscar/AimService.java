/*
 * Connects to AIM through the shared OSCAR connection base, supplying AIM's host, port, client
 * version and status mapping, and keeping the account's screen-name format in step. The static
 * factory loads the config, builds the caps and creates the instance in one step. On connect it
 * asks the server for the current nickname and passes each reply to sendNickname. A later
 * onBuddyDetails call that carries a nickname starts a format change through the
 * account-modification service. The result of that change arrives in an inner listener, which is
 * registered once per connection and dropped on disconnect.
 */
package com.zalrelix.eim.service.oscar;

import com.zalrelix.eim.IEIMCaps.Cap;
import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.EIMClientIdentAuth;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.IEIMFactoryObject;
import com.zalrelix.eim.model.EIMClientBase.ClientCaps;
import com.zalrelix.eim.service.oscar.protocol.base.SnacBody;
import com.zalrelix.eim.service.oscar.protocol.snac.login.ClientVersion;
import com.zalrelix.eim.service.oscar.protocol.snac.info.NicknameRequest;
import com.zalrelix.eim.service.oscar.protocol.snac.info.NicknameResponse;
import com.zalrelix.eim.service.oscar.client.net.snac.services.account.AccountModListener;
import com.zalrelix.eim.service.oscar.client.net.snac.services.account.AccountModRequest;
import com.zalrelix.eim.service.oscar.client.net.snac.services.account.AccountModService;
import com.zalrelix.eim.service.oscar.protocol.events.SnacListener;
import com.zalrelix.eim.service.snac.factory.SnacResponseEvent;

import java.io.File;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("checkstyle:DesignForExtension")
public final class AimService extends OscarConnection {
    /**
     * Read once when the class loads and false unless the OscarLogEventAim tag is set; it only
     * controls the debug lines in NicknameFormatListener.
     */
    private static final boolean logEvents = EIMLogger.getInstance().getTagFlag("OscarLogEventAim", false);

    /**
     * Weights for five detail keys, handed to buildCaps: alias, comment, fourth email and mobile
     * phone get 12, nickname gets 4.
     */
    private static final Map<String, Integer> attributeWeights;

    /**
     * Fifteen states passed to buildCaps; each of them has its own case in mapState, so every one
     * is turned into AWAY, or into ONLINE for FREE_TO_CHAT.
     */
    private static final EnumSet<EIMState> awayStates;
    private static final Cap[] capabilities;

    /**
     * Null until the first accepted nickname change, then registered once with the
     * account-modification service; onDisconnected resets it to null so the next connection
     * registers a new one.
     */
    private NicknameFormatListener nicknameListener;

    static {
        attributeWeights = new HashMap<String, Integer>(5);
        attributeWeights.put("StrNameAlias", 12);
        attributeWeights.put("StrComment", 12);
        attributeWeights.put("StrEmail4", 12);
        attributeWeights.put("StrPhoneMobile", 12);
        attributeWeights.put("StrNameNick", 4);

        awayStates = EnumSet.of(EIMState.ATLUNCH,
                        EIMState.BRB,
                        EIMState.BUSY,
                        EIMState.CUSTOM_AWAY,
                        EIMState.DND,
                        EIMState.FREE_TO_CHAT,
                        EIMState.NA,
                        EIMState.NOT_AT_DESK,
                        EIMState.NOT_AT_HOME,
                        EIMState.NOT_IN_OFFICE,
                        EIMState.OCCUPIED,
                        EIMState.ON_VACATION,
                        EIMState.ONPHONE,
                        EIMState.STEPPED_OUT,
                        EIMState.IDLE);

        capabilities = new Cap[] {
                Cap.OfflinePicture,
                Cap.Nudge,
                Cap.ConferenceAuth,
                Cap.ConferenceTitle,
                Cap.ConferenceStoreInvited
        };
    }

    /**
     * Creates service instance.
     */
    private AimService(EIMClientIdentAuth auth, IEIMFactoryObject factory,
                       ClientCaps caps, OscarCapsKeys props) {
        super(auth, factory, caps, props);
    }


    /**
     * The only way to get an instance, since the constructor is private; the properties are loaded
     * first because buildCaps reads them, and the caps are then handed to the constructor.
     */
    public static AimService create(EIMClientIdentAuth auth, File path) {
        final IEIMFactoryObject factory = new IcqSystemUser();
        final AimConfig props = new AimConfig(path);

        final ClientCaps clientCaps = buildCaps(props, awayStates, attributeWeights, capabilities);
        final AimService service = new AimService(auth, factory, clientCaps, props);

        return service;
    }

    @Override
    protected ContactListHandler createListener(IcqEventListener eventListener) {
        return ContactListHandler.createHandler(getFactory(), eventListener, oscarSession);
    }

    /** @return host for AIM contact */
    @Override
    protected String getHost() {
        // Read from the EIMAimHostMain entry, which AimConfig fills with a default login host; the
        // port entry likewise defaults to 5190.
        return props.parseChar("EIMAimHostMain");
    }

    /** @return port for AIM contact */
    @Override
    protected int getPort() {
        return props.parseInt("EIMAimPortMain");
    }

    /**
     * @return Client version to use with service.
     */
    @Override
    protected ClientVersion getServiceFactory() {
        // Combines the configured version-info text with the AIM client type constant.
        return ClientVersion.create(props.parseChar("EIMAimClientVersionInfo"), ClientVersion.AIM);
    }

    @Override
    protected boolean isPlainLogin() {
        // AIM reports false here, while IcqService returns true.
        return false;
    }

    /**
     * Maps service-specific status states.
     *
     * @param state EIM state
     *
     * @return service specific state
     */
    @Override
    protected EIMState mapState(EIMState state) {
        // Turns each detailed away-type state into AWAY and FREE_TO_CHAT into ONLINE; states
        // without a case, such as ONLINE or AWAY itself, reach default and come back unchanged.
        // Unlike IcqService, DND, OCCUPIED and ONPHONE also become AWAY here.
        switch (state) {
            case ATLUNCH:           state = EIMState.AWAY;          break;
            case BRB:               state = EIMState.AWAY;          break;
            case BUSY:              state = EIMState.AWAY;          break;
            case CUSTOM_AWAY:       state = EIMState.AWAY;          break;
            case DND:               state = EIMState.AWAY;          break;
            case FREE_TO_CHAT:      state = EIMState.ONLINE;        break;
            case NA:                state = EIMState.AWAY;          break;
            case NOT_AT_DESK:       state = EIMState.AWAY;          break;
            case NOT_AT_HOME:       state = EIMState.AWAY;          break;
            case NOT_IN_OFFICE:     state = EIMState.AWAY;          break;
            case OCCUPIED:          state = EIMState.AWAY;          break;
            case ON_VACATION:       state = EIMState.AWAY;          break;
            case ONPHONE:           state = EIMState.AWAY;          break;
            case STEPPED_OUT:       state = EIMState.AWAY;          break;
            case IDLE:              state = EIMState.AWAY;          break;
        default: break;
        }
        return state;
    }

    @Override
    protected void onBuddyDetails(final EIMDetailsUser user, final int mode) {
        // Only the nickname is taken from the details, and mode is ignored; a null nickname leaves
        // the account untouched.
        final String nick = user.getNameNick();
        if (null != nick) {
            setNickname(nick);
        }
    }

    private void setNickname(String nickname) {
        // A value that fails isValidFormat only produces an error notification, and no request is
        // sent.
        if (!oscarSession.getAccount().isValidFormat(nickname)) {
            notifyError(IMessage.Reason.UNKNOWN, "AIM allows only to change the format of the nickname - insert spaces and change key-case",null);
        } else {
            final AccountModService ams = oscarSession.getAccountModArbiter().getAccountModService();
            // The service can be absent, in which case the change is logged and dropped.
            if (null != ams) {
                // The null check keeps the listener from being added twice when the nickname
                // changes more than once in one connection.
                if (null == nicknameListener) {
                    nicknameListener = new NicknameFormatListener();
                    ams.addListener(nicknameListener);
                }
                // The outcome is not returned here; it reaches
                // NicknameFormatListener.onFormatChanged.
                ams.changeFormat(nickname);
            } else {
                OscarHelper.info("AccountModServiceArbiter is null, e.g. service is not available");
            }
        }
    }

    /**
     * This method is called on connection.
     * @see #onDisconnected()
     */
    @Override
    protected synchronized void onConnected() {
        // Add listeners
        super.onConnected();

        // Request current nick
        oscarSession.getSession().getSnacProcessor().register(new NicknameRequest(), new SnacListener() {
            @Override
            public void onSnacResponse(SnacResponseEvent e) {
                // Replies that are not a NicknameResponse are ignored; the nickname from a
                // matching one goes to sendNickname as it is.
                final SnacBody msg = e.getSnacCommand();
                if (msg instanceof NicknameResponse) {
                    final String nickname = ((NicknameResponse)msg).getBody().getNickname();
                    sendNickname(nickname);
                }
            }
        });
    }

    /**
     * This method is called on disconnection.
     * @see #onConnected()
     */
    @Override
    protected synchronized void onDisconnected() {
        // Remove local listeners
        if (null != nicknameListener) {
            // The service is looked up again at disconnect. If it is null now, the listener is not
            // removed from anything, but the field is still cleared, so the next connection adds a
            // new listener.
            final AccountModService ams = oscarSession.getAccountModArbiter().getAccountModService();
            if (null != ams) {
                ams.removeListener(nicknameListener);
            }
            nicknameListener = null;
        }

        // Local cleanup runs before the base disconnect, the reverse of onConnected, which calls
        // the base first.
        super.onDisconnected();
    }

    /**
     * Handles the result of changeFormat: on success the returned format becomes our nickname
     * through sendNickname; on failure an error notification is raised.
     */
    private class NicknameFormatListener implements AccountModListener {
        @Override
        public void onFormatChanged(AccountModRequest request, String format, boolean success) {
            if (success) {
                if (logEvents) {
                    OscarHelper.debug("Our screenname-format changed successfully");
                }
                sendNickname(format);
            } else {
                if (logEvents) {
                    OscarHelper.debug("Our screenname-format change failed");
                }
                notifyError(IMessage.Reason.UNKNOWN, "Could not change our screenname-format", null);
            }
        }
    }
}
