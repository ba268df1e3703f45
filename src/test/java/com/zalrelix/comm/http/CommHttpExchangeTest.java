package com.zalrelix.comm.http;

import static org.junit.Assert.assertNotNull;

import com.zalrelix.comm.PropertiesConnection;

import org.junit.Test;

/**
 * A blocking execution whose answer comes before the caller waits for it (a fast server, or the
 * network thread running first) returns with that answer instead of waiting for ever.
 */
public class CommHttpExchangeTest {

    /** A client whose network side answers each request at once, before doExecute waits. */
    static class AnsweringClient extends HttpClientBase {
        AnsweringClient() {
            super(new PropertiesConnection("127.0.0.1", 80, 5000, null));
        }

        public boolean isConnected() {
            return true;
        }

        public void closeConnection() {
        }

        protected void doExecute(HttpRequest request, HttpExchange exchange) throws java.io.InterruptedIOException {
            doExecuteAsync(request, exchange);
            exchange.waitForCompletion();
        }

        protected void doExecuteAsync(HttpRequest request, HttpExchange exchange) {
            exchange.receivedContent(new HttpResponse(request));
        }
    }

    @Test(timeout = 5000)
    public void answerBeforeTheWaitEndsTheExecution() throws Exception {
        assertNotNull(new AnsweringClient().executeGet("/x", null));
    }
}
