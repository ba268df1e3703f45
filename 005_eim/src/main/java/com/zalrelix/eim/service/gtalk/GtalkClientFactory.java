package com.zalrelix.eim.service.gtalk;

import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.model.EIMClientIdentAuth;
import com.zalrelix.eim.model.EIMSession;
import com.zalrelix.eim.service.xmpp.EIMXmppPropertiesConnection;
import com.zalrelix.eim.service.xmpp.XmppClient;
import com.zalrelix.eim.service.xmpp.XmppProperties;
import com.zalrelix.eim.service.xmpp.XmppSettings;

import java.io.File;

/**
 * Google Talk client: an XMPP client with the settings of lib/gtalk.properties. The roster
 * handler tells it apart, as Google's server answers no service discovery.
 */
public class GtalkClientFactory extends XmppClient {

	protected GtalkClientFactory(EIMClientIdentAuth identAuth, ClientCaps caps, XmppSettings settings) {
		super(identAuth, caps, settings);
	}

	/**
	 * Create instance of client model
	 * @param clientIdents Identifications properties
	 * @param configFile Properties file of the service
	 */
	public static EIMSession createClient(EIMClientIdentAuth clientIdents, File configFile) {
		final XmppProperties settings = new XmppProperties(configFile);
		return new GtalkClientFactory(clientIdents, buildCapabilities(settings), settings);
	}

	/**
	 * The server and port of lib/gtalk.properties (EIMXmppHostMain, EIMXmppPortMain), with TLS
	 * when the server offers it.
	 */
	@Override
	public PropertiesConnection getPropertiesConnection() {
		return new EIMXmppPropertiesConnection(props.parseChar(XmppSettings.HOST_MAIN),
				props.parseInt(XmppSettings.PORT_MAIN), true, true, false);
	}
}
