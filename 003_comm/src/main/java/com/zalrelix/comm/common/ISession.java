package com.zalrelix.comm.common;

import java.net.SocketAddress;
import java.util.Set;

/**
 * Represents a connection between two endpoints regardless of transport type.
 * Each session can be configured through its {@link IConfigSession}.
 * A given {@link IService} manages multiple {@link ISession}s.
 */
public interface ISession {

	 /**
	  * This is an interface field, so it is implicitly public static final and shared by every
	  * implementation.
	  */
	 String PERS_SESSION_PREFIX = "PrefNotPers";
	
    /**
     * @return the IService that manages this session.
     */
    IService getService();
    
    /**
     * @return the {@link IConfigService} of the service of this session 
     */
    IConfigService getServiceConfig();
    
    /**
     * @return the {@link IHandler} that will handle all events on this session.
     */
    IHandler getHandler();
    
    /**
     * @return the session configuration of this session by which this can be configured further.
     */
    IConfigSession getConfig();

    /**
     * @return the filter chain that can filter I/O events and messages for this session.
     */
    IChainFilter getFilterChain();

    /**
     * Writes a message to this session.
     * @param message to write.
     * @return the future to be notified.
     */
    IFutureWrite write(Object message);
    
    /**
     * Closes this session.
     * @return the future to be notified.
     */
    IFutureClose close();


    /**
     * Returns the value of the user-defined attribute of this session.(attachment)
     */
    Object getAttachment();

    /**
     * Sets the user-defined attribute or attachment.
     * @param attachment to attach.
     * @return Old attachment, or <code>null</code> if none was set.
     */
    Object setAttachment(Object attachment);

    /**
     * Returns the value of the user defined attribute.
     * @param key of attribute.
     * @return <tt>null</tt> if there is no attribute with the specified key.
     */
    Object getAttribute(String key);

    /**
     * Sets a user-defined attribute.
     * @param key of attribute.
     * @param value of attribute.
     * @return The old value of the attribute. <tt>null</tt> if it is new.
     */
    Object setAttribute(String key, Object value);

    /**
     * Sets a user defined attribute without a value.
     * @param key of attribute.
     * @return Old value of the attribute. <tt>null</tt> if it is new.
     */
    Object setAttribute(String key);

    /**
     * Removes a user-defined attribute with the specified key.
     * @param key of attribute.
     * @return The old value of the attribute.<tt>null</tt> if not found.
     */
    Object removeAttribute(String key);

    /**
     * @param key of attribute.
     * @return true if this session contains the attribute with the specified <tt>key</tt>.
     */
    boolean containsAttribute(String key);

    /**
     * @return the key set of user-defined attribute.
     */
    Set<String> getAttributeKeys();

    /**
     * @return associated transportType of this session.
     */
    TransportType getTransportType();

    /**
     * @return <tt>true</tt> if and only if this session is connected
     */
    boolean isConnected();

    /**
     * @return true if this session is closing.
     */
    boolean isClosing();

    /**
     * @return the {@link IFutureClose} of this session.
     */
    IFutureClose getCloseFuture();

    /**
     *  
     * @return the address of remote peer which this session is connected.
     */
    SocketAddress getRemoteAddress();
    
    /**
     * 
     * @return the local address of this session to which the remote peer is connected.
     */
    SocketAddress getLocalAddress();

    /**
     * This is a separate getter from getLocalAddress and getRemoteAddress, which give the
     * session's own endpoints.
     */
    SocketAddress getServiceAddress();

    /**
     * This is an idle threshold kept per IdleStatus. getIdleTimeInMillis reports the same setting
     * in milliseconds as a long.
     */
    int getIdleTime(IdleStatus status);

    long getIdleTimeInMillis(IdleStatus status);

    /**
     * Sets the threshold for one status only; the other statuses keep their own values.
     */
    void setIdleTime(IdleStatus status, int idleTime);

    /**
     * Follows the same pattern as idle time: an int setting, with getWriteTimeoutInMillis giving
     * it in milliseconds as a long.
     */
    int getWriteTimeout();

    long getWriteTimeoutInMillis();

    void setWriteTimeout(int writeTimeout);

    /***
     * is used to control the activity of this session. Use this to pause or resume the read/write on the session.
     * @return traffic mask for this session.
     */
    TrafficMask getTrafficMask();

    /**
     * Set TrafficMask to control the activity of this session.
     * @param trafficMask to set.
     */
    void setTrafficMask(TrafficMask trafficMask);
    /**
     * Each call pauses or resumes one direction only; getTrafficMask gives the combined state.
     */
    void suspendRead();
    void suspendWrite();
    void resumeRead();
    void resumeWrite();

    /**
     * @return number of bytes read from this session
     */
    long getReadBytes();

    /**
     * @return number of bytes written to this session.
     */
    long getWrittenBytes();

    /**
     * @return the number of messages this session has read.
     */
    long getReadMessages();

    /**
     * @return the number of messages this session has written.
     */
    long getWrittenMessages();

    /**
     * @return the number of write requests this session has written.
     */
    long getWrittenWriteRequests();
    /**
     * These count requests and bytes queued but not yet written, as ints, unlike the long
     * cumulative counters above.
     */
    int getScheduledWriteRequests();
    int getScheduledWriteBytes();

    /**
     * @return the time in millis when this session is created.
     */
    long getCreationTime();

    /**
     * @return the time the last I/O operation was done (read/write)
     */
    long getLastIoTime();

    /**
     * @return the time in millis when the read was done last.
     */
    long getLastReadTime();

    /**
     * @return the time in millis when the last write operation was done.
     */
    long getLastWriteTime();

    /**
     * @return True if the session is idle for the {@link IdleStatus} given else false.
     */
    boolean isIdle(IdleStatus status);

    /**
     * @return the number of idleCount for the specified <tt>status</tt> since this session was created.
     */
    int getIdleCount(IdleStatus status);

    /**
     * @return the time in millis when this session was last idle for the {@link IdleStatus} given.
     */
    long getLastIdleTime(IdleStatus status);

}
