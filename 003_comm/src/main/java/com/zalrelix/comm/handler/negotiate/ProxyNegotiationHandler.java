/*
 * Sits in front of the next handler while a ProxyNegotiate negotiator talks to the proxy, and
 * routes each session event by the negotiator's state. sessionOpened starts the negotiator and
 * writes its first message, and replies go to negotiator.handle through messageReceived. Once
 * start reports eNegotiateLataer or eDone, or a reply moves the state to eNegotiateFinish,
 * fireSessionOpened replays the created and opened events to the next handler and completes the
 * connect future. If the negotiator asks for a reconnect, the closing session's state is saved in
 * holdBuffer, a new connection is made with this same handler, and the saved state is restored
 * when that connection opens.
 */
package com.zalrelix.comm.handler.negotiate;

import com.zalrelix.comm.common.Connector;
import com.zalrelix.comm.common.IAdapterHandler;
import com.zalrelix.comm.common.IFutureConnect;
import com.zalrelix.comm.common.IHandler;
import com.zalrelix.comm.common.ISession;
import com.zalrelix.comm.common.IdleStatus;
import com.zalrelix.comm.common.support.ProxyIoException;
import com.zalrelix.comm.common.support.SessionAttributeKeys;
import com.zalrelix.comm.handler.negotiate.socks.HttpProxyHandler;
import com.zalrelix.comm.handler.negotiate.socks.ProxyNegotiate;
import com.zalrelix.comm.handler.negotiate.socks.ProxyNegotiateStep;
import com.zalrelix.comm.util.SessionCloseState;

/**
 * This Handler holds back session events from the <tt>nextHandler</tt> while the proxy
 * negotiation is going on. The handler will call back the <tt>nextHandler</tt> once its
 * proxy negotiator completes its goal.
 */
public class ProxyNegotiationHandler extends IAdapterHandler {
    private IHandler nextHandler;
    private IFutureConnect connectFuture;
    private final ProxyNegotiate negotiator;
    private final Connector reconnectScheduler;
    /**
     * Non-null only between a close in eNeedReconnect and the next sessionOpened, which restores
     * it onto the new session and clears it.
     */
    SessionCloseState holdBuffer;

    public ProxyNegotiationHandler(IHandler nextHandler, IFutureConnect future, ProxyNegotiate negotiator, Connector reconnectScheduler) {
        this.nextHandler = nextHandler;
        this.connectFuture = future;
        this.reconnectScheduler = reconnectScheduler;
        this.negotiator = negotiator;
    }

    @Override
    public void sessionOpened(ISession session) throws Exception {
        // A pending holdBuffer means this open is the reconnect started in sessionClosed, so the
        // saved state is put back before negotiation restarts.
        if (holdBuffer != null) {
            holdBuffer.restore(session);
            holdBuffer = null;
        }

        Object o = negotiator.start(session);
        ProxyNegotiate.State state = negotiator.getState();
        // These two states need no handshake message right now, so the next handler is told at
        // once; in any other state o is the first handshake message and is written to the proxy.
        if (ProxyNegotiate.State.eNegotiateLataer == state || ProxyNegotiate.State.eDone == state) {
            fireSessionOpened(session);
        } else {
            session.write(o);
        }
    }

    @Override
    public void sessionClosed(ISession session) throws Exception {
        // Passing this handler to connect makes the new session's events come back here, where
        // sessionOpened picks up holdBuffer.
        if (ProxyNegotiate.State.eNeedReconnect == negotiator.getState()) {
            holdBuffer = new SessionCloseState();
            holdBuffer.markClosed(session);
            reconnectScheduler.connect(session.getRemoteAddress(), this);
        } else if (ProxyNegotiate.State.eStillNegotiate == negotiator.getState()) {
            //negotiation does not finish for HTTP proxy yet
            if (negotiator instanceof HttpProxyHandler) {
                // getSession is called only to see whether it throws; when it does,
                // isConnectSuccess becomes false and no exception is set on the future here.
                boolean isConnectSuccess = true;
                try {
                    connectFuture.getSession();
                } catch (Throwable e) {
                    isConnectSuccess = false;
                }
                if (isConnectSuccess) {
                    connectFuture.setException(new ProxyIoException("Proxy does not not response for HTTP Connect method"));
                }
            } else {
                connectFuture.setException(new ProxyIoException("Proxy does not not response"));
            }
        } else {
            // In any other state the close is passed straight on to the next handler.
            nextHandler.sessionClosed(session);
        }
    }

    @Override
    public void messageReceived(ISession session, Object o) throws Exception {
        // Replies during eNeedReconnect or eStillNegotiate feed the negotiator, replies in eDone
        // or eNegotiateFinish go to the next handler, and a message arriving in any other state is
        // dropped.
        switch (negotiator.getState()) {
            case eNeedReconnect:
            case eStillNegotiate:
                Object buf = null;
                try {
                    buf = negotiator.handle(session, o);
                } catch (Exception e) {
                    // A handshake failure fails the connect future and stops handling this
                    // message; the session is not closed here.
                    connectFuture.setException(e);
                    return;
                }

                ProxyNegotiate.State newState = negotiator.getState();
                if (ProxyNegotiate.State.eNegotiateFinish == newState) {
                    fireSessionOpened(session);
                } else if (ProxyNegotiate.State.eNeedReconnect == newState) {
                    //wait up to a second until the connection is closed
                    session.close().join(1000);
                } else if (ProxyNegotiate.State.eDone == newState) {
                    // In eDone the next handler gets the object the negotiator returned, or the
                    // raw reply when the negotiator returned nothing.
                    nextHandler.messageReceived(session, buf != null ? buf : o);
                }
                break;
            case eDone:
            case eNegotiateFinish:
                nextHandler.messageReceived(session, o);
                break;
        }
    }

    @Override
    public void messageSent(ISession session, Object o) throws Exception {
        //handshake messages are hidden from the next handler
        if (negotiator.getState() == ProxyNegotiate.State.eDone || negotiator.getState() == ProxyNegotiate.State.eNegotiateFinish) {
            nextHandler.messageSent(session, o);
        }
    }

    @Override
    public void sessionIdle(ISession session, IdleStatus status) throws Exception {
        // The next handler sees idle events only after negotiation; a read-idle session during
        // eStillNegotiate is closed, which leads to sessionClosed failing the connect future.
        if (negotiator.getState() == ProxyNegotiate.State.eDone || negotiator.getState() == ProxyNegotiate.State.eNegotiateFinish) {
            nextHandler.sessionIdle(session, status);
        } else if (negotiator.getState() == ProxyNegotiate.State.eStillNegotiate && status == IdleStatus.READER_IDLE) {
            session.close();
        }
    }

    @Override
    public void exceptionCaught(ISession session, Throwable cause) throws Exception {
        nextHandler.exceptionCaught(session, cause);
    }

    public Object processNegotiation(ISession session, Object obj) throws Exception {
        // Throws ClassCastException when the negotiator is not a ProxyNegotiateStep.
        return ((ProxyNegotiateStep) negotiator).continueNegotiate(session, obj);
    }

    private void fireSessionOpened(ISession session) throws Exception {
        try {
            // The NEGOTIATOR attribute is removed before the next handler first sees the session.
            session.removeAttribute(SessionAttributeKeys.NEGOTIATOR);
            nextHandler.sessionCreated(session);
            nextHandler.sessionOpened(session);
        } finally {
            // Running in finally hands the session to the connect future even when the next
            // handler throws.
            if (connectFuture != null) {
                connectFuture.setSession(session);
            }
        }
    }
}
