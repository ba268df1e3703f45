package com.zalrelix.eim.service.xmpp.request;

/**
 * Tells what a pending request was sent for, so the handler of its answer knows what to do with
 * it. Each kind of request carries its own data.
 */
public interface AuthStage {
}
