/*
 * Ties the MySpace protocol into the generic client. create loads MySpaceProperties from a file,
 * derives ClientCaps from them and builds the emoticon codec before constructing the service
 * itself. connect starts a fresh MySpaceUserSession, closing any earlier one, and onEvent passes
 * each outgoing Action to that session. The session field holds the per-connection state, so
 * disconnect and onEvent need a prior connect.
 */
package com.zalrelix.eim.service.handler;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.DualRouteConnection;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.EIMClientBase;
import com.zalrelix.eim.model.EIMClientIdentAuth;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.event.Action;
import com.zalrelix.eim.model.picture.EIMTypePicture;
import com.zalrelix.eim.model.session.EIMClientSession;
import com.zalrelix.eim.util.PropertyParser;

import java.awt.Dimension;
import java.io.File;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * MySpace instant messaging service.
 */
public class MySpaceService extends EIMClientBase implements ServiceCallback {
	
	/**
	 * Presence states that buildCaps advertises through ClientCaps.
	 */
	private static final EnumSet<EIMState> supportedStates = EnumSet.of(EIMState.INVISIBLE, 
			EIMState.BUSY, EIMState.BRB, EIMState.ONPHONE, EIMState.ATLUNCH, EIMState.FREE_TO_CHAT, 
			EIMState.CUSTOM_AWAY, EIMState.NA, EIMState.NOT_AT_DESK, EIMState.NOT_AT_HOME, 
			EIMState.NOT_IN_OFFICE, EIMState.ON_VACATION, EIMState.STEPPED_OUT, 
			EIMState.OCCUPIED, EIMState.DND);

	private static final int DEF_SEE_PRIVACY = 1;
	private static final int DEF_CONTACT_PRIVACY = 0;
	/**
	 * Holds the see and contact defaults, in that order.
	 */
	private static final int[] defaultPrivacy = {DEF_SEE_PRIVACY, DEF_CONTACT_PRIVACY};
	
	private static final Map<String, Integer> defaultIntSettings = new HashMap<String, Integer>();
	static {
		defaultIntSettings.put("StrNameNick", 5);
		defaultIntSettings.put("StrNameAlias", 12);
		defaultIntSettings.put("StrNameFull", 5);
		defaultIntSettings.put("StrAddressHome", 5);
		defaultIntSettings.put("StrGender", 5);
	}
	
	/**
	 * Reads every limit from the given properties at call time, so the caps reflect whatever the
	 * properties hold then. The trailing Cap values list the features this client claims.
	 */
	public static ClientCaps buildCaps(final MySpacePropertyKeys properties) {
		// Picture sizes in the order min, preferred, max
		final Dimension[] pictSize = {properties.parseDimension(MySpacePropertyKeys.CAPS_PICT_SIZE_MIN_KEY),
				properties.parseDimension(MySpacePropertyKeys.CAPS_PICT_SIZE_PREF_KEY),
				properties.parseDimension(MySpacePropertyKeys.CAPS_PICT_SIZE_MAX_KEY)};
		final EIMTypePicture[] types = properties.parsePictures(MySpacePropertyKeys.CAPS_PICT_LIST_FORMAT_KEY);
		return new ClientCaps(supportedStates, pictSize, types, properties
				.parseInt(MySpacePropertyKeys.CAPS_PICT_SIZE_DATA_MAX_KEY),
				properties.parseInt(MySpacePropertyKeys.CAPS_TEXT_LENGTH_MAX_KEY),
				properties.parseInt(MySpacePropertyKeys.CAPS_STATUS_LENGTH_MAX_KEY),
				properties.parseInt(MySpacePropertyKeys.CAPS_DETAIL_LENGTH_MAX_KEY),
				0,
				defaultPrivacy, defaultIntSettings,
				IEIMCaps.Cap.UserCopy, IEIMCaps.Cap.UserInMultipleGroup, 
				IEIMCaps.Cap.UserInMainAndDenyList, IEIMCaps.Cap.PermitList, 
				IEIMCaps.Cap.Auth, IEIMCaps.Cap.SetPicture, IEIMCaps.Cap.FTMain, 
				IEIMCaps.Cap.RemoveNonemptyGroup, 
				IEIMCaps.Cap.Conference, IEIMCaps.Cap.ConferenceAuth, IEIMCaps.Cap.ConferenceInvite, 
				IEIMCaps.Cap.ConferenceInviteText, IEIMCaps.Cap.ConferenceStoreInvited, IEIMCaps.Cap.ConferenceTitle,
				IEIMCaps.Cap.ConferenceConnectDirect);
	}

	/**
	 * Order matters: the caps must exist before the codec, which takes them, and both go into the
	 * constructor.
	 */
	public static MySpaceService create(final EIMClientIdentAuth ident, final File propsFile) {
		final MySpaceProperties props = new MySpaceProperties(propsFile);
		final ClientCaps caps = buildCaps(props);	
		final EmoticonHtmlCodec codec = new EmoticonHtmlCodec(caps, props);
		return new MySpaceService(ident, codec, caps, props);
	}

	private MySpaceUserSession session = null;

	/**
	 * Private, so create is the only way to build an instance; that guarantees props is a
	 * MySpaceProperties and lets connect cast it to MySpacePropertyKeys.
	 */
	private MySpaceService(final EIMClientIdentAuth ident, final EmoticonHtmlCodec codec, final ClientCaps caps, final PropertyParser props) {
		super(ident, LengthLimitValidator.getInstance(), codec, caps, props);
	}
	
	@Override
	public EIMClientSession openSession(UidUser user, Set storedActions) {
		return null;
	}

	private void logError(final String text, final Throwable e) {
		EIMLogger.getInstance().traceWarnWithError(EIMLogger.LogModule.MS, text, e);
	}

	private void logInfo(final String text) {
		EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.MS, text);
	}

	/**
	 * Replaces any live session. A failure while closing the old one is only logged, so the new
	 * session is still built. The new session gets the inherited db as its contact repository and
	 * this service as its callback.
	 */
	public void connect(IPropertiesConnection props) throws EIMExceptionNet {
		if (null != session) {
			try {
				this.disconnect();
			} catch (final EIMExceptionNet ex) {
				logError("Exception on reconnect:", ex);
			}
		}
		session = new MySpaceUserSession((MySpacePropertyKeys) this.props, this, db);
		session.connect(props, this.identAuth);
	}

	/**
	 * Logs out and drops the session; it needs a prior connect, since session is null otherwise.
	 */
	public void disconnect() throws EIMExceptionNet {
		session.logout();
		session = null;
	}
	
	public PropertiesConnection getPropertiesConnection() {
		// Builds the default route from the main host and port keys only.
		final DualRouteConnection conn = new DualRouteConnection(
				props.parseChar(MySpacePropertyKeys.HOST_MAIN_KEY),
				props.parseInt(MySpacePropertyKeys.PORT_MAIN_KEY), null, 0);
		logInfo("Creating default connection props : " + conn);
		return conn;
	}

	@Override
	public String toString() {
		return "MySpace Service " + DbgEx.toString(this);
	}

	/**
	 * Each Action goes straight to the current session, so this also needs a prior connect.
	 */
	public void onEvent(Action action) throws EIMExceptionNet {
		session.receive(action);
	}
	
}
