package com.zalrelix.service.resource;

/**
 * Registered with an IService to hear of its data sessions.
 */
public interface ISessionListener {
}
