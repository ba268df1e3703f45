/*
 * Chooses and drives SASL authentication for a connection, falling back to NonSaslAuth when no
 * mechanism matches or one cannot be started. A static registry maps mechanism names to classes,
 * and a separate list ranks those names. sendMessage picks the first ranked name that is both
 * registered and offered by the server, then builds that class reflectively with this
 * authenticator as the constructor argument. Mechanisms report back through onAuthenticated,
 * onFailure, onBound and onTlsNegotiated, which set the flags read by close and by the inner
 * collector. SaslCollector handles the bind reply in phase 1, which may lead to a phase 0 request
 * before login completes.
 */
package com.zalrelix.eim.service.xmpp.chat;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.service.xmpp.chat.sasl.AnonymousMechanism;
import com.zalrelix.eim.service.xmpp.chat.sasl.CramMd5Mechanism;
import com.zalrelix.eim.service.xmpp.chat.sasl.DigestMd5Mechanism;
import com.zalrelix.eim.service.xmpp.chat.sasl.PlainMechanism;
import com.zalrelix.eim.service.xmpp.chat.sasl.SaslMechanism;
import com.zalrelix.eim.service.xmpp.error.BindIq;
import com.zalrelix.eim.service.xmpp.error.IQ;
import com.zalrelix.eim.service.xmpp.error.SaslResponse;
import com.zalrelix.eim.service.xmpp.error.Stanza;
import com.zalrelix.eim.service.xmpp.chat.outgoing.OutgoingPacket;
import com.zalrelix.eim.service.xmpp.handler.PacketCollector;
import com.zalrelix.eim.service.xmpp.request.StateKind;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SaslAuthenticator implements ChatSink {
	
	private static final EIMLogger          log      = EIMLogger.getInstance();
    private static final boolean		    debugEnabled = log.canLogInfo(LogModule.XMPP_CONN);

    /**
     * Maps each name to its class; a name is selectable only if it is in this map and also in
     * mechanismOrder.
     */
    private static Map<String, Class>   mechanisms      = new HashMap<String, Class>();
    /**
     * Preference order, earliest first; it may hold names with no registered class, and selection
     * skips those.
     */
    private static List<String>      mechanismOrder 	= new ArrayList<String>();
    
    private AbstractXmppConnection connection;
    /**
     * Starts empty, so until setServerMechanisms is called nothing is selected and the non-SASL
     * path is used.
     */
    private Collection<String> serverMechanisms = new ArrayList<String>();
    private SaslMechanism mechanism = null;
    private boolean authenticated;
    private boolean failed;
    private boolean bindRequested;
    private boolean tlsNegotiated;

    private String username;
    private String password;

    private String resource;
    private String errorMessage;
    /**
     * One collector is reused for the bind request and for the optional phase 0 request that
     * follows it.
     */
    private SaslCollector bindCollector;

	static {
        registerMechanism("DIGEST-MD5", DigestMd5Mechanism.class);
        registerMechanism("CRAM-MD5", CramMd5Mechanism.class);
        registerMechanism("PLAIN", PlainMechanism.class);

        // Digest mechanisms are preferred by default.
        insertMechanism("DIGEST-MD5", 0);
        // With the default setup the order is DIGEST-MD5, CRAM-MD5, PLAIN; each insert shifts
        // later entries one place to the right.
        insertMechanism("CRAM-MD5", 1);
        insertMechanism("PLAIN", 2);
    }

    /**
     * Registers a new SASL mechanism
     *
     * @param name the common name of the mechanism
     * @param clazz the class that implements the mechanism
     */
    public static void registerMechanism(String name, Class clazz) {
        // Registering an existing name again replaces its class; it does not add the name to the
        // preference order.
        mechanisms.put(name, clazz);
    }

    /**
     * Removes a already registered SASL mechanism
     *
     * @param name the common name of the mechanism
     */
    public static void unregisterMechanism(String name) {
        mechanisms.remove(name);
        // List.remove drops only the first occurrence, so a name that was inserted twice stays in
        // the order once.
        mechanismOrder.remove(name);
    }

    /**
     * Prepends the mechanism to the list of mechanisms this class will
     * support. The mechanism is set at the top of the list of
     * mechanisms to use.
     *
     * @param mechanism
     */
    public static void prependMechanism(String mechanism) {
        // There is no duplicate check, so prepending a name that is already ordered leaves it
        // listed twice.
        mechanismOrder.add(0, mechanism);
    }

    /**
     * Inserts the mechanism to the list of mechanisms this class will
     * support at the specified position.
     *
     * @param mechanism
     * @param pos
     */
    public static void insertMechanism(String mechanism, int pos) {
        // pos must lie between 0 and the current size, or ArrayList throws
        // IndexOutOfBoundsException.
        mechanismOrder.add(pos, mechanism);
    }

    /**
     * Removes the mechanism from the list of SASL mechanisms that will be
     * supported.
     *
     * @param mechanism
     */
    public static void removeMechanismOrder(String mechanism) {
        mechanismOrder.remove(mechanism);
    }

    /**
     * Returns the classes of the SASL mechanisms in order of preference.
     *
     * @return the classes registered for the ordered mechanism names.
     */
    public static List<Class> getMechanismClasses() {
        List<Class> sm = new ArrayList<Class>();
        for (String name: mechanismOrder) {
            // A name that is ordered but not registered yields a null entry, because HashMap.get
            // returns null for a missing key.
            sm.add(mechanisms.get(name));
        }
        return sm;
    }

    /**
     * Creates a new instance of this auth mechanism.
     *
     * @param connection the connection which should be authenticated.
     */
    SaslAuthenticator(AbstractXmppConnection connection) {
        this.connection = connection;
        bindCollector = new SaslCollector();
        // Starts with all four status flags cleared.
        reset();
    }

    public boolean isAnonymousOffered() {
    		return serverMechanisms.contains("ANONYMOUS");
    }
    
    public boolean hasUsableMechanisms() {
    		// Needs at least one offered name that is not ANONYMOUS alone: [] gives false,
    		// [ANONYMOUS] gives false, and [ANONYMOUS, PLAIN] gives true.
    		return (!serverMechanisms.isEmpty() && !(serverMechanisms.size() == 1 && isAnonymousOffered()));
    }

	@Override
	public void sendMessage(String username, String password, String resource, int timeout) throws AccountException {
		this.username = username;
		this.password = password;
		this.resource = resource;
		String selectedMechanism = null;
		// The ranking decides, not the server's order: for an offer of [PLAIN, DIGEST-MD5] under
		// the default order, DIGEST-MD5 is selected because it is ranked first.
		for (String mechanism : mechanismOrder) {
			if (mechanisms.containsKey(mechanism) && serverMechanisms.contains(mechanism)) {
				selectedMechanism = mechanism;
				break;
			}
		}
		
        if (debugEnabled) {
        		StringBuffer sb = new StringBuffer();
        		for (String m : serverMechanisms) {
        			sb.append(" [").append(m).append(" ] ");
        		}
        		log.traceInfo(LogModule.XMPP_CONN, "Server SASL Supproted mechanisms:" + sb.toString());
            log.traceInfo(LogModule.XMPP_CONN, "Selected mechanism is : " + selectedMechanism);
        }

        if (selectedMechanism != null) {
            // A SASL mechanism was found. Authenticate using the selected
            // mechanism and then proceed
        	try {
        		// Each mechanism class needs a public constructor taking a SaslAuthenticator;
        		// otherwise getConstructor throws, and the catch below switches to the fallback.
        		mechanism = (SaslMechanism) mechanisms.get(selectedMechanism).getConstructor(SaslAuthenticator.class).newInstance(this);
        		mechanism.sendMessage(username, connection.getServerName(), password, timeout);
        	} catch (AccountException e) {
        		// AccountException is rethrown unchanged; every other exception, including
        		// reflection failures, is logged and answered with a non-SASL login.
        		throw e;
        	} catch (Exception e) {
        		log.traceErrError(LogModule.XMPP_CONN, e);
        		new NonSaslAuth(connection).sendMessage(username, password, resource, timeout);
        	}
        }
        else {
        		// Reached when no ranked name is both registered and offered, for example when the
        		// server offers only ANONYMOUS under the default setup.
        		new NonSaslAuth(connection).sendMessage(username, password, resource, timeout);
        }	}

	@Override
	public void close() throws AccountException {
		try {
			// Replaces any mechanism chosen by sendMessage with an anonymous one, so later
			// challenges are routed to it.
			this.mechanism = new AnonymousMechanism(this);
			mechanism.sendMessage(null, null, "", 50);

			// These flags are set by onFailure and onAuthenticated; failure is checked first, so
			// it wins when both are set.
			if (failed) {
				if (errorMessage != null) {
					throw new AccountException("SASL authentication failed: " + errorMessage);
				} else {
					throw new AccountException("SASL authentication failed");
				}
			}
			// Once authenticated, the bind request is sent with a null resource, leaving the
			// server free to assign one.
			if (authenticated) {
				// Make the proposed resource null. The server may assign a random one.
				bindResource(null);
			}
			else {
				new NonSaslAuth(connection).close();
			}
		} catch (IOException e) {
			log.traceErrError(LogModule.XMPP_CONN, e);
			// An IOException from the anonymous send falls back to closing through the non-SASL
			// path.
			new NonSaslAuth(connection).close();
		}
	}

    /**
     * Asks the server to bind the given resource to the stream.
     */
    private void bindResource(String res) {
    	// The bind request is sent even when onBound has not run; the warning only records that
    	// fact.
    	if (!bindRequested) {
            log.traceWarn(LogModule.XMPP_CONN, "Resource binding not offered by server res=" + res);
    	}
    	BindIq bindIq = new BindIq();
    	bindIq.setResource(res);
    	
        // Wait until server sends response containing the <jid> tag
        PendingReply pendingReply = connection.collectReply(new OutgoingPacket(bindIq.getPacketId()));
        // Phase 1: waiting for the bind result
        bindCollector.setPhase(new StateKind(1));
        // Phase 1 routes the bind reply to the bind branch of SaslCollector.
        pendingReply.setCollector(bindCollector);
        if (debugEnabled) {
        		log.traceInfo(LogModule.XMPP_CONN, " Send packet for SASL Bind");
        }
        connection.sendPacket(bindIq);
    }

    void setServerMechanisms(Collection<String> serverMechanisms) {
        // Keeps the caller's collection itself, so later changes to it affect both selection and
        // hasUsableMechanisms.
        this.serverMechanisms = serverMechanisms;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public boolean isFailed() {
        return failed;
    }
    
    void sendChallenge(String challenge) throws IOException{
    		// Requires that sendMessage or close has already set mechanism.
    		mechanism.processChallenge(challenge);
    }
    
    void onAuthenticated() {
        synchronized (this) {
            authenticated = true;
            // notify wakes one thread waiting on this object's monitor, if there is one.
            notify();
        }
    }

    void onFailure(String error) {
        synchronized (this) {
            failed = true;
            this.errorMessage = error;
        }
    }
    
    void onBound() {
        synchronized (this) {
            // bindRequested is set before bindResource so that the call does not log the
            // not-offered warning.
            bindRequested = true;
            bindResource(resource);
            notify();
        }
    }
    
    public void sendPacket(Stanza stanza) {
    	connection.sendPacket(stanza);
    }

    void onTlsNegotiated() {
       tlsNegotiated = true;
    }

    protected void reset() {
        // Only the flags are cleared; the credentials, error message and server mechanisms keep
        // their values.
        authenticated = false;
        failed = false;
        bindRequested = false;
        tlsNegotiated = false;
    }

    private class SaslCollector implements PacketCollector {

    		private StateKind phase;
    		private final boolean enabled = true;
    		private String challenge;
    		
    		public void setPhase(StateKind phase) {
    			this.phase = phase;
		}
		
    		public void processPacket(Stanza packet, PendingReply pendingReply) {
    			// The reply is consumed here; a follow-up request registers its own PendingReply.
    			pendingReply.cancel();
        		if (debugEnabled) {
        			log.traceInfo(LogModule.XMPP_CONN, " Receive Packet: " + packet.toXml() +" in EIMXmppSASLAuthCollector");
        		}
        		// Phase 0 answers the extra request sent after binding when TLS was negotiated,
        		// and it relies on the challenge saved in phase 1; phases other than 0 and 1 are
        		// ignored after the cancel.
        		if (phase.getType() == 0) {
        			IQ iq = (IQ)packet;
        			if (iq.getType() == IQ.IQType.ERROR) {
        				String errorInfo = "Error in sassl session";
        				if (iq.getError() != null) {
        					errorInfo = iq.getError().getMessage();
        				}
            			connection.handleSaslFailure(errorInfo);
            			log.traceErr(LogModule.XMPP_CONN, errorInfo);
        			}
        			else {
        				// The value saved from the bind reply goes in the first argument, the
        				// place where NonSaslAuth passes the result's JID.
        				connection.onUserAuthenticated(challenge, username, password, resource, true);
        			}
        		}
        		else if (phase.getType() == 1) {
        			BindIq bindIq = (BindIq)packet;
        			pendingReply.cancel();
        			if (bindIq.getType() == IQ.IQType.ERROR) {
        				String errorInfo = "Error in sassl session";
        				if (bindIq.getError() != null) {
        					errorInfo = bindIq.getError().getMessage();
        				}
            			connection.handleSaslFailure(errorInfo);
            			log.traceErr(LogModule.XMPP_CONN, errorInfo);
        			}
        			else {
        				// Saved for phase 0, which reports it once the extra request succeeds.
        				challenge =  bindIq.getChallenge();
        				// With TLS negotiated, login completes only after one more round trip;
        				// without TLS, the bind result alone completes it.
        				if (tlsNegotiated) {
        					// Send one more request; its reply (phase 0) completes the login.
        					SaslResponse saslResponse = new SaslResponse();
				        PendingReply responseReply = connection.collectReply(new OutgoingPacket(saslResponse.getPacketId()));
				        // Phase 0 is set before sending so that the reply reaches the first branch
				        // of this method.
				        setPhase(new StateKind(0));
				        responseReply.setCollector(this);
					connection.sendPacket(saslResponse);
        				}
        				else {
	            			if (bindIq.getError() != null){
	            				log.traceErr(LogModule.XMPP_CONN, String.valueOf(bindIq.getError()));
	            			}
	                connection.onUserAuthenticated(challenge, username, password, resource, true);
        				}
                }
    		}
        }
    }
}
