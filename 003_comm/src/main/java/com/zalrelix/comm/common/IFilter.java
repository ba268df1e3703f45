package com.zalrelix.comm.common;

/**
 * A filter of a session's chain. Incoming events (created, opened, closed, idle, exception,
 * received, sent) go from the socket towards the handler; outgoing requests (write, close) go from
 * the handler towards the socket. Each method hands the event on through the given sink, or
 * keeps it.
 */
public interface IFilter {

    void init() throws Exception;

    void destroy() throws Exception;

    void onPreAdd(IChainFilter parent, String name, MessageSink nextFilter) throws Exception;

    void onPostAdd(IChainFilter parent, String name, MessageSink nextFilter) throws Exception;

    void onPreRemove(IChainFilter parent, String name, MessageSink nextFilter) throws Exception;

    void onPostRemove(IChainFilter parent, String name, MessageSink nextFilter) throws Exception;

    void sessionCreated(MessageSink nextFilter, ISession session) throws Exception;

    void sessionOpened(MessageSink nextFilter, ISession session) throws Exception;

    void sessionClosed(MessageSink nextFilter, ISession session) throws Exception;

    void sessionIdle(MessageSink nextFilter, ISession session, IdleStatus status) throws Exception;

    void exceptionCaught(MessageSink nextFilter, ISession session, Throwable cause) throws Exception;

    void messageReceived(MessageSink nextFilter, ISession session, Object message) throws Exception;

    void messageSent(MessageSink nextFilter, ISession session, Object message) throws Exception;

    void filterWrite(MessageSink nextFilter, ISession session, WriteRequest writeRequest) throws Exception;

    void filterClose(MessageSink nextFilter, ISession session) throws Exception;

    /**
     * The next filter in the chain, as seen from one filter: incoming events go on towards the
     * handler, outgoing requests towards the socket.
     */
    interface MessageSink {
        void sessionCreated(ISession session);

        void sessionOpened(ISession session);

        void sessionClosed(ISession session);

        void sessionIdle(ISession session, IdleStatus status);

        void exceptionCaught(ISession session, Throwable cause);

        void messageReceived(ISession session, Object message);

        void messageSent(ISession session, Object message);

        void filterWrite(ISession session, WriteRequest writeRequest);

        void filterClose(ISession session);

        /**
         * Hands a decoded message on, like {@link #messageReceived(ISession, Object)}.
         */
        void deliver(ISession session, Object message);
    }

    /**
     * A message on its way to the socket, with the future told when it is written.
     */
    class WriteRequest {
        private final Object message;
        private final IFutureWrite future;

        public WriteRequest(Object message, IFutureWrite future) {
            if (null == message) {
                throw new NullPointerException("message");
            }
            this.message = message;
            this.future = future;
        }

        public Object getMessage() {
            return message;
        }

        public IFutureWrite getFuture() {
            return future;
        }

        @Override
        public String toString() {
            return "WriteRequest{" + message + '}';
        }
    }
}
