/*
 * Runs a non-SASL login as a short IQ exchange driven by one reusable collector, whose phase field
 * decides how the next reply is handled. sendMessage stores the credentials in the collector,
 * sends an auth IQ of type SET carrying only the username, and sets phase 2. The phase 2 reply
 * chooses between a digest and a plain password, and a second auth IQ goes out under phase 4. The
 * reply to that IQ ends in onUserAuthenticated or handleSaslFailure on the connection. close sends
 * a bare auth IQ under phase 5, which is handled like phase 4.
 */
package com.zalrelix.eim.service.xmpp.chat;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.service.xmpp.error.AuthIq;
import com.zalrelix.eim.service.xmpp.error.IQ;
import com.zalrelix.eim.service.xmpp.error.Stanza;
import com.zalrelix.eim.service.xmpp.chat.outgoing.OutgoingPacket;
import com.zalrelix.eim.service.xmpp.handler.PacketCollector;
import com.zalrelix.eim.service.xmpp.request.StateKind;

class NonSaslAuth implements ChatSink {

	private static final EIMLogger          log      = EIMLogger.getInstance();
    private static final boolean		    debugEnabled = log.canLogInfo(LogModule.XMPP_CONN);

    private AbstractXmppConnection connection;             
    /**
     * A single collector is shared by sendMessage and close; each call overwrites its phase, so
     * the most recent call decides how the next reply is read.
     */
    private NonSaslCollector collector;
	
    /**
     * Creates a new instance of this auth mechanism.
     *
     * @param connection the connection which should be authenticated.
     */
    public NonSaslAuth(AbstractXmppConnection connection) {
        this.connection = connection;
        collector = new NonSaslCollector();
    }
    
    public void sendMessage(String username, String password, String resource, int timeout)
            throws AccountException {
        collector.setUsername(username);
        collector.setPassword(password);
        collector.setResource(resource);
        PendingReply pendingReply;
        AuthIq authIq = new AuthIq();
        authIq.setType(IQ.IQType.SET);
        authIq.setUsername(username);
        // The reply is matched by this auth IQ's packet id, so the OutgoingPacket must be built
        // from the id of the same IQ that is sent.
        pendingReply = connection.collectReply(new OutgoingPacket(authIq.getPacketId()));

        // Phase 2: waiting for the fields the server asks for
        collector.setPhase(new StateKind(2));
        // The collector is attached before sendPacket so that it is in place by the time the
        // server can answer.
        pendingReply.setCollector(collector);
        if (debugEnabled) {
        	log.traceInfo(LogModule.XMPP_CONN, ">>>>>> Send nonSASL Authentication");
        }
        connection.sendPacket(authIq);
    }

    public void close() throws AccountException {
    	// Unlike sendMessage, this IQ gets no type and no username; only its packet id is used to
    	// catch the reply.
    	AuthIq authIq = new AuthIq();
        PendingReply pendingReply = connection.collectReply(new OutgoingPacket(authIq.getPacketId()));
        // Phase 5: closing
        collector.setPhase(new StateKind(5));
        pendingReply.setCollector(collector);
        connection.sendPacket(authIq);
    }
        
    private class NonSaslCollector implements PacketCollector {
        private String username;
        private String password;
        private String resource;
    	private final boolean enabled = true;
    	private StateKind phase;
    	
    	public void processPacket(Stanza packet, PendingReply pendingReply) {
    		// Each PendingReply serves one reply; a follow-up step registers a fresh one rather
    		// than reusing this one.
    		pendingReply.cancel();
            if (debugEnabled) {
            	log.traceInfo(LogModule.XMPP_CONN, ">>>>>>>>>> Receive packet: " + packet.toXml() +" in EIMXmppNonSASLCollector");
            }
    		if (phase.getType() == 2) {
    			IQ iq = (IQ)packet;
    			if (iq.getType() == IQ.IQType.ERROR) {
    				log.traceErr(LogModule.XMPP_CONN, iq.getError().getMessage());
    			}
                AuthIq authIq = (AuthIq) iq;
                pendingReply.cancel();
                // Answer with a digest or the plain password, depending on what the server offers
                AuthIq response = new AuthIq();
                response.setUsername(username);
                // The fields in the server's reply choose the method: a digest field means the
                // digest is built from the stream id and the password; otherwise a password field
                // means plain text is sent; with neither field, the response still goes out
                // without credentials after the error is logged.
                if (authIq.getDigest() != null) {
                		response.setDigest(connection.getStreamId(), password);
                }
                else if (authIq.getPassword() != null) {
                    	response.setPassword(password);
                }
                else {
                	log.traceErr(LogModule.XMPP_CONN, "Server does not support compatible authentication mechanism.");
                }
                response.setResource(resource);

                PendingReply responseReply = connection.collectReply(new OutgoingPacket(response.getPacketId()));
                // Phase 4: waiting for the result of the auth response
                setPhase(new StateKind(4));
                responseReply.setCollector(this);
                connection.sendPacket(response);
            }
            else if (phase.getType() == 4 ||
            		phase.getType() == 5) {
    			IQ iq = (IQ)packet;
    			if (iq == null) {
    				log.traceErr(LogModule.XMPP_CONN, "Authentication failed.");
    				connection.handleSaslFailure("Authentication failed.");
    			}
    			else {
    				if (iq.getType() == IQ.IQType.ERROR) {
    					// The default text carries the raw XML and is replaced by the error
    					// element's text when the server supplied one.
    					String errorInfo = "Server return error without description, on sasl negotiation: xml packet=" + packet.toXml();
    					if (iq.getError() != null) {
    						errorInfo = iq.getError().toString();
    					}
        			connection.handleSaslFailure(errorInfo);
        			log.traceErr(LogModule.XMPP_CONN, errorInfo);
    				}
    				else{
    					// On success, the JID from the result IQ is passed along with the
    					// credentials stored by sendMessage.
    					connection.onUserAuthenticated(iq.getJid(), username, password, resource, true);
                }
            }
    		}
    		else {
    			// Any phase other than 2, 4 or 5 is reported to the connection as a failure.
    			connection.handleSaslFailure("Unhandled response in Authentication");
    		}
        }

        public void setUsername(String username) {
        		this.username = username;
        }

        public void setPassword(String password) {
        		this.password = password;
        }

        public void setResource(String resource) {
        		this.resource = resource;
        }
        
        public void setPhase(StateKind phase) {
        		this.phase = phase;
        }
    }
    
}
