/*
 * Keeps one client's conferences keyed by uid, moves through connected, disconnecting and
 * disconnected states, and routes conference traffic both ways. Incoming events enter through
 * receiveEvent, which checks the state and hands them to dispatchEvent. That creates entries for
 * invitations, forwards each event to its conference, and removes entries on failure or
 * disconnect. Outgoing requests from creation, direct connect and the conference objects pass the
 * same kind of state gate in sendEvent before reaching the network sender. The map has its own
 * lock and the state uses the object's monitor. Listeners hear about added conferences and
 * failures.
 */
package com.zalrelix.eim.model.conference;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.conference.EIMEventManipulatorConference;
import com.zalrelix.eim.conference.EIMEventManipulatorConferenceInit;
import com.zalrelix.eim.conference.EIMEventManipulatorConferenceSystem;
import com.zalrelix.eim.conference.EIMExceptionConference;
import com.zalrelix.eim.conference.EIMReasonConference;
import com.zalrelix.eim.conference.EIMTypeConference;
import com.zalrelix.eim.conference.IEIMConference;
import com.zalrelix.eim.conference.IEIMListenerManipulatorConference;
import com.zalrelix.eim.conference.IEIMManipulatorConference;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.EIMMessage;
import com.zalrelix.eim.model.IEIMFactoryObject;
import com.zalrelix.eim.model.ContactDataSource;
import com.zalrelix.eim.model.ListenerRegistry;
import com.zalrelix.eim.model.NetworkListener;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.StatusMessage;
import com.zalrelix.eim.model.conference.ConferenceUid;
import com.zalrelix.eim.model.exception.EIMExceptionNet;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class ConferenceManipulator implements IEIMManipulatorConference
	{
	private final static EIMLogger					logger				= EIMLogger.getInstance();
	/**
	 * Read once at class initialisation; when false, log and the guarded trace calls do nothing.
	 */
	private final static boolean					_debug				= ConferenceImpl.debugEnabled;
	
	private final IClient							client;
	private final UidUser							owner;
	private final IEIMFactoryObject					factory;
	private final ContactDataSource					messageCodec;
	private final NetworkListener					sender;
	private final IEIMCaps							caps;
	/**
	 * Uid to conference map, accessed under a lock on the map object; its values are
	 * ConferenceImpl instances put only by addConference.
	 */
	private final Map<ConferenceUid, IEIMConference>				conferences;
	private final ConferenceEventNotifier			listeners;
	
	/**
	 * Read and written only inside synchronized(this). It starts Disconnected, so connect must run
	 * before any event is handled or request sent.
	 */
	private ConnectionState							state				= ConnectionState.Disconnected;
	
	public ConferenceManipulator (final IClient client, final UidUser uidOwner, final IEIMFactoryObject factory, final ContactDataSource codecMessage, final NetworkListener sender,
			final IEIMCaps caps)
		{
		if (null == client)
			throw new NullPointerException ("client");
		if (null == uidOwner)
			throw new NullPointerException ("uidOwner");
		if (null == factory)
			throw new NullPointerException ("factory");
		if (null == sender)
			throw new NullPointerException ("sender");
		if (null == codecMessage)
			throw new NullPointerException ("codecMessage");
		if (null == caps)
			throw new NullPointerException ("caps");
		this.client = client;
		this.owner = uidOwner;
		this.factory = factory;
		this.sender = sender;
		this.messageCodec = codecMessage;
		this.caps = caps;
		this.conferences = new HashMap<ConferenceUid, IEIMConference> (2);
		this.listeners = new ConferenceEventNotifier ();
		}
	
	private void log (final String message)
		{
		if (_debug)
			logger.traceInfo (LogModule.CONFMAN, "[" + owner + "]: " + message);
		}
	
	/**
	 * Returns the registered conference or null. The map lock is reentrant, so callers already
	 * holding it may call this.
	 */
	private ConferenceImpl findConference (final ConferenceUid uid)
		{
		synchronized (conferences)
			{
			return (ConferenceImpl) conferences.get (uid);
			}
		}
	
	/**
	 * Like findConference, but throws EIMExceptionConference instead of returning null, so callers
	 * can chain a call on the result.
	 */
	private ConferenceImpl requireConference (final ConferenceUid uid) throws EIMExceptionConference
		{
		final ConferenceImpl conference;
		synchronized (conferences)
			{
			conference = findConference (uid);
			}
		if (null == conference)
			throw new EIMExceptionConference ("Cannot find conference: " + uid);
		return conference;
		}
	
	/**
	 * The existence check and the put share one lock, so two callers cannot both add the same uid.
	 * Listeners are told about the new conference only after the lock is released, so their
	 * callbacks run without holding the map.
	 */
	private ConferenceImpl addConference (final ConferenceUid uid, final ConferenceAttributes property, final EIMTypeConference type) throws EIMExceptionConference
		{
		final ConferenceImpl conference;
		final EIMEventManipulatorConferenceInit event;
		synchronized (conferences)
			{
			if (null != findConference (uid))
				throw new EIMExceptionConference ("Conference exists " + uid);
			conference = new ConferenceImpl (client, this, uid, property, type);
			((Map) conferences).put (uid, conference);
			if (_debug)
				log ("Conference added: " + conference);
			}
		event = new EIMEventManipulatorConferenceInit (uid.getName (), type);
		listeners.notifyInit (event);
		return conference;
		}
	
	/**
	 * Logs a warning when the uid is absent. When notify is true, listeners still get a system
	 * event with code 0 and the given reason, even if nothing was removed.
	 */
	private void removeConference (final ConferenceUid uid, final boolean notify, final EIMReasonConference reason)
		{
		synchronized (conferences)
			{
			final ConferenceImpl conference = (ConferenceImpl) conferences.remove (uid);
			if (null != conference)
				{
				if (_debug)
					log ("Conference removed: " + conference);
				}
			else
				logger.traceWarn (LogModule.CONFMAN, "No conference for remove: " + uid);
			}
		if (true == notify)
			{
			final EIMEventManipulatorConferenceSystem event = new EIMEventManipulatorConferenceSystem (uid.getName (), 0, reason);
			listeners.notifySystem (event);
			}
		}
	
	private void handleInvite (final ConferenceInviteEvent event) throws EIMExceptionConference
		{
		addConference (event.getUid (), event.getAttributes (), EIMTypeConference.Invited);
		}
	
	/**
	 * Path for services without invite support: the connect notice creates the invited conference
	 * itself. The conference then gets a synthesized ConferenceInviteEvent built from the
	 * UserInviter attribute, followed by the notice. A missing attribute set throws before
	 * anything is added.
	 */
	private void handleInviteNotice (final ConferenceConnect event) throws EIMExceptionConference
		{
		final ConferenceAttributes attr = event.getAttributes ();
		if (null == attr)
			throw new EIMExceptionConference ("Property UserInviter is required");
		final ConferenceImpl conference = addConference (event.getUid (), event.getAttributes (), EIMTypeConference.Invited);
		final UidUser inviter = attr.getOrDefault ("UserInviter", null);
		if (null == inviter)
			throw new EIMExceptionConference ("Property UserInviter is required");
		conference.dispatchEvent (new ConferenceInviteEvent (event.getUid (), event.getAttributes (), inviter, event.getUsers (), null));
		conference.dispatchEvent (event);
		}
	
	private void handleFailure (final ConferenceFailedEvent event) throws EIMExceptionConference
		{
		removeConference (event.getUid (), true, event.getReason ());
		}
	
	private void handleDisconnect (final ConferenceDisconnectEvent event) throws EIMExceptionConference
		{
		removeConference (event.getUid (), false, event.getReason ());
		}
	
	/**
	 * Invite events need the invite capability and create the entry before being forwarded. A
	 * connect event for an unknown uid is an error when invites are supported, since the invite
	 * should have created it; otherwise handleInviteNotice handles it and returns. In every other
	 * case the event reaches its conference first. Only after that are failed or disconnected
	 * conferences removed, so the conference sees its last event while it is still registered.
	 */
	private void dispatchEvent (final Conference event) throws EIMExceptionConference
		{
		if (event instanceof ConferenceInviteEvent)
			{
			if (false == caps.isSupported (IEIMCaps.Cap.ConferenceInvite))
				throw new EIMExceptionConference ("Service is not capable of handling 'Conference Invite' requests");
			handleInvite ((ConferenceInviteEvent) event);
			}
		else if (event instanceof ConferenceConnect)
			{
			if (null == findConference (event.getUid ()))
				{
				if (caps.isSupported (IEIMCaps.Cap.ConferenceInvite))
					throw new EIMExceptionConference ("Service should first receive a 'Conference Invite' request");
				handleInviteNotice ((ConferenceConnect) event);
				return;
				}
			}
		
		requireConference (event.getUid ()).dispatchEvent (event);
		
		if (event instanceof ConferenceFailedEvent)
			handleFailure ((ConferenceFailedEvent) event);
		else if (event instanceof ConferenceDisconnectEvent)
			handleDisconnect ((ConferenceDisconnectEvent) event);
		}
	
	/**
	 * Accepts events only while connected, or disconnect events while disconnecting; anything else
	 * is logged and dropped. The state lock is released before dispatch. Exceptions from dispatch
	 * are logged, not thrown, so a caller sees only the NullPointerException for a null event.
	 */
	public void receiveEvent (final Conference event)
		{
		
		if (null == event)
			throw new NullPointerException ("event");
		
		synchronized (this)
			{
			if (state == ConnectionState.Connected)
				;
			else if (state == ConnectionState.Disconnecting && (event instanceof ConferenceDisconnectEvent))
				;
			else
				{
				logger.traceWarn (LogModule.CONFMAN, "Illegal to handle events in state " + state + ": " + event);
				return;
				}
			}
		
		if (_debug)
			log ("Receive event: " + event);
		
		try
			{
			dispatchEvent (event);
			}
		catch (final Exception exc)
			{
			logger.traceErrWithError (LogModule.CONFMAN, "Exception when handle event: " + event, exc);
			}
		
		}
		
	final UidUser getOwner ()
		{
		return owner;
		}
	
	final IEIMCaps getCaps ()
		{
		return caps;
		}
	
	/**
	 * Uses the same state gate as receiveEvent, with leave requests as the one kind allowed while
	 * disconnecting; a blocked request returns after a warning. After the sender runs, even if it
	 * threw, a rejected invite response removes the local conference without notifying listeners.
	 * Any failure of that removal is only logged.
	 */
	final void sendEvent (final ConferenceRequest request) throws EIMExceptionNet
		{
		synchronized (this)
			{
			if (state == ConnectionState.Connected)
				;
			else if (state == ConnectionState.Disconnecting && (request instanceof ConferenceLeaveRequest))
				;
			else
				{
				logger.traceWarn (LogModule.CONFMAN, "Illegal to send events in state " + state + ": " + request);
				return;
				}
			}
		
		try
			{
			sender.onEvent (request);
			}
		finally
			{
			if (request instanceof ConferenceInviteResponseRequest)
				{
				final ConferenceInviteResponseRequest ntf = (ConferenceInviteResponseRequest) request;
				if (false == ntf.getAccepted ())
					try
						{
						removeConference (ntf.getUidConference (), false, null);
						}
					catch (final Exception exc)
						{
						logger.traceWarnError (LogModule.CONFMAN, exc);
						}
				}
			}
		}
	
	final UidUser createUser (final String name)
		{
		return factory.createUidUser (name);
		}
	
	/**
	 * Wraps the text as an html StatusMessage and passes it through the codec; a null message
	 * gives null.
	 */
	final StatusMessage encodeHtml (final IMessage message)
		{
		StatusMessage result = null;
		if (null != message)
			{
			final StatusMessage current = new StatusMessage (message.getMessage (), "html");
			result = messageCodec.encode (current);
			}
		return result;
		}
	
	/**
	 * Runs the incoming message through the codec and builds an EIMMessage addressed to the owner.
	 * Without a sender uid, the sender comes from factory.createSystemUser. A null message gives
	 * null.
	 */
	final IMessage decodeHtml (final UidUser uidFrom, final StatusMessage message)
		{
		EIMMessage result = null;
		if (null != message)
			{
			final StatusMessage current = messageCodec.updateMessage (message);
			result = new EIMMessage (null != uidFrom ? uidFrom.getName () : factory.createSystemUser (), owner.getName (), current.getText ());
			}
		return result;
		}
	
	/**
	 * Plain-text counterpart of encodeHtml; it encodes through the codec's encodeSystem with 1 as
	 * the first argument.
	 */
	final StatusMessage encodePlain (final IMessage message)
		{
		StatusMessage result = null;
		if (null != message)
			{
			final StatusMessage current = new StatusMessage (message.getMessage (), "plain");
			result = messageCodec.encodeSystem (1, current);
			}
		return result;
		}
	
	/**
	 * Plain-text counterpart of decodeHtml; it decodes through setMessageAt with 1 and picks the
	 * sender as decodeHtml does.
	 */
	final IMessage decodePlain (final UidUser uidFrom, final StatusMessage message)
		{
		EIMMessage result = null;
		if (null != message)
			{
			final StatusMessage current = messageCodec.setMessageAt (1, message);
			result = new EIMMessage (null != uidFrom ? uidFrom.getName () : factory.createSystemUser (), owner.getName (), current.getText ());
			}
		return result;
		}
	
	/**
	 * Moves Disconnected to Connected and ignores the call in any other state. It then clears the
	 * map so no entry from an earlier connection remains.
	 */
	public final void connect ()
		{
		synchronized (this)
			{
			if (state == ConnectionState.Disconnected)
				state = ConnectionState.Connected;
			else
				{
				logger.traceWarn (LogModule.CONFMAN, "Illegal to connect in state " + state);
				return;
				}
			}
		
		synchronized (conferences)
			{
			conferences.clear ();
			}
		if (_debug)
			log ("Connected");
		}
	
	/**
	 * Allowed only from Connected. While Disconnecting, the map is copied and cleared under its
	 * lock, then each conference is disconnected outside that lock. During that loop the state
	 * gates still let leave requests out and disconnect events in. Finally the state returns to
	 * Disconnected.
	 */
	public final void disconnect ()
		{
		synchronized (this)
			{
			if (state == ConnectionState.Connected)
				state = ConnectionState.Disconnecting;
			else
				{
				logger.traceWarn (LogModule.CONFMAN, "Illegal to disconnect in state " + state);
				return;
				}
			}
		
		Collection<ConferenceImpl> references;
		synchronized (conferences)
			{
			references = new LinkedList<ConferenceImpl> ((Collection) conferences.values ());
			conferences.clear ();
			}
		for (final ConferenceImpl conference : references)
			conference.disconnectConference ();
		
		if (_debug)
			log ("Manipulator is disconnected");
		
		synchronized (this)
			{
			state = ConnectionState.Disconnected;
			}
		}
	
	public final String getOwnerName ()
		{
		return owner.getName ();
		}
	
	/**
	 * Builds a uid from the name and throws EIMExceptionConference when no such conference is
	 * registered.
	 */
	public final IEIMConference getConference (final String name) throws EIMExceptionConference
		{
		return requireConference (factory.createUidConference (name));
		}
	
	public final String createConference (final String conferenceTitle, final char[] password) throws EIMExceptionConference, EIMExceptionNet
		{
		return startCreateConference (conferenceTitle, password, null, null);
		}
	
	/**
	 * Variant that also queues invites; the user set must be non-null and non-empty and must not
	 * contain the owner's own name.
	 */
	public final String createConference (final String conferenceTitle, final char[] password, final Set<String> listUsername, final IMessage message)
			throws EIMExceptionConference, EIMExceptionNet, NullPointerException, IllegalArgumentException
		{
		if (null == listUsername)
			throw new NullPointerException ("listUsername");
		if (listUsername.size () <= 0)
			throw new IllegalArgumentException ("Empty listUsername");
		if (listUsername.contains (getOwnerName ()))
			throw new IllegalArgumentException ("Cannot invite yourself " + getOwner ());
		return startCreateConference (conferenceTitle, password, listUsername, message);
		}
	
	/**
	 * A non-null password needs at least one character. Fresh uids are drawn until one is absent
	 * from the map, with at most 50 redraws after the first draw. The conference is then added as
	 * RequestCreate and any invite list is stored on it.
	 */
	private String startCreateConference (final String conferenceTitle, final char[] password, final Set<String> listUsername, final IMessage message)
			throws EIMExceptionConference, EIMExceptionNet, NullPointerException, IllegalArgumentException
		{
		if (_debug)
			log ("Request create conference: title=" + conferenceTitle + ", password=" + (null != password));
		
		if (null != password)
			{
			if (0 == password.length)
				throw new IllegalArgumentException ("Empty Password");
			}
		
		final int MAX_NUM_RETRIES = 50;
		int attemptNo = 1;
		ConferenceUid uid = factory.createUidConference ();
		while (null != findConference (uid))
			{
			if (attemptNo > MAX_NUM_RETRIES)
				throw new EIMExceptionConference ("Could not create conference with unique uid...");
			uid = factory.createUidConference ();
			attemptNo++;
			}
		
		final ConferenceImpl conference = addConference (uid, null, EIMTypeConference.RequestCreate);
		if (null != listUsername)
			conference.setPendingInvite (listUsername, message);
		
		/*
		 * Prepare request
		 */
		final ConferenceCreateRequest request = new ConferenceCreateRequest (uid, conferenceTitle, password);
		// The state check runs after the entry is added. If it or the send throws, the finally
		// block removes the entry, so no half-created conference stays in the map.
		boolean sent = false;
		try
			{
			synchronized (this)
				{
				if (state != ConnectionState.Connected)
					throw new EIMExceptionConference ("Illegal to create conference in state " + state);
				}
			sendEvent (request);
			sent = true;
			}
		finally
			{
			if (false == sent)
				removeConference (uid, false, null);
			}
		
		return uid.getName ();
		}
	
	/**
	 * Needs the direct-connect capability and refuses a uid already present. It registers the uid
	 * as a RequestCreate conference before sending the connect request.
	 */
	@Override
	public final void connectConference (final String uidConference, final char[] password) throws EIMExceptionConference, EIMExceptionNet
		{
		
		if (false == caps.isSupported (IEIMCaps.Cap.ConferenceConnectDirect))
			throw new EIMExceptionConference ("Service is not capable of direct connecting to a pre-known conference");
		
		final ConferenceUid uid = factory.createUidConference (uidConference);
		if (null != findConference (uid))
			throw new EIMExceptionConference ("Conference already exists " + uid);
		addConference (uid, null, EIMTypeConference.RequestCreate);
		
		/*
		 * Prepare request
		 */
		final ConferenceConnectRequest request = new ConferenceConnectRequest (uid, password);
		
		sendEvent (request);
		}
	
	/**
	 * Takes a snapshot of the names under the map lock, so the array size matches the number of
	 * keys copied.
	 */
	public final String[] getListConference ()
		{
		final String [] names;
		synchronized (conferences)
			{
			names = new String[conferences.size ()];
			int i = 0;
			for (final Iterator iterator = conferences.keySet ().iterator (); iterator.hasNext ();)
				names[i++] = ((ConferenceUid) iterator.next ()).getName ();
			}
		return names;
		}
	
	public final void addListener (final IEIMListenerManipulatorConference listener)
		{
		listeners.addListener (listener);
		}
	
	public final void removeListener (final IEIMListenerManipulatorConference listener)
		{
		listeners.removeListener (listener);
		}
	
	@Override
	public String toString ()
		{
		return "'ManipulatorConference' : owner=" + owner + DbgEx.toString ("\nlistConf=", conferences, 0) + "\nlistListener=" + listeners;
		}
	
	/**
	 * Disconnecting lasts only while disconnect is shutting down the conferences it removed.
	 */
	private enum ConnectionState
		{
		Connected, Disconnecting, Disconnected
		}
	
	/**
	 * Listener registry that delivers init and system events, together with the client, to each
	 * registered listener.
	 */
	private final class ConferenceEventNotifier extends ListenerRegistry
		{
		
		void notifyInit (final EIMEventManipulatorConferenceInit event)
			{
			notifyListeners (event);
			}
		
		void notifySystem (final EIMEventManipulatorConferenceSystem event)
			{
			notifyListeners (event);
			}
		
		/**
		 * Warns and returns when no listener is registered. Otherwise it calls each listener in
		 * turn and logs an exception from one so the others are still notified.
		 */
		private void notifyListeners (final EIMEventManipulatorConference event)
			{
			
			if (isEmpty ())
				{
				logger.traceWarn (LogModule.CONFMAN, "No listeners");
				return;
				}
			
			if (_debug)
				log ("Notify with Manipulator event: " + event);
			
			for (final Enumeration<IEIMListenerManipulatorConference> enumeration = getListeners (); enumeration.hasMoreElements ();)
				{
				final IEIMListenerManipulatorConference listener = enumeration.nextElement ();
				try
					{
					listener.onReceiveEvent (client, event);
					}
				catch (final Exception exc)
					{
					logger.traceWarnWithError (LogModule.CONFMAN, "Exception in notifying listener", exc);
					}
				
				}
			
			}
		
		}
	
	}
