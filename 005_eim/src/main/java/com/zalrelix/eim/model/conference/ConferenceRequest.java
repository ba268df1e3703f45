/*
 * Base of the outgoing conference requests, holding the target uid, optional attributes and the
 * participant set; ConferenceManipulator hands instances to its network sender.
 */
package com.zalrelix.eim.model.conference;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.event.Action;

import java.util.Collections;
import java.util.Set;

public abstract class ConferenceRequest extends Action
	{
	/**
	 * Shared immutable empty set for requests that name no participants, such as create and
	 * connect, because the constructor refuses null.
	 */
	public static final Set<UidUser> EMPTY_UIDS = Collections.emptySet();

	private final ConferenceUid uidConference;
	private final ConferenceAttributes property;
	private final Set<UidUser> uidParticipants;

	public ConferenceRequest (final ConferenceUid uidConference, final ConferenceAttributes property,
			final Set uidParticipants)
		{
		// The uid and participant set are required, while attributes may be null. The set is kept
		// by reference through an unchecked cast.
		if (null == uidConference)
			throw new NullPointerException ("uidConference");
		if (null == uidParticipants)
			throw new NullPointerException ("listUidParticipant");
		this.uidConference = uidConference;
		this.property = property;
		this.uidParticipants = (Set<UidUser>) uidParticipants;
		}

	public final ConferenceUid getUidConference ()
		{
		return uidConference;
		}

	public final Set<UidUser> getUidParticipants ()
		{
		return uidParticipants;
		}

	public final ConferenceAttributes getProperty ()
		{
		return property;
		}

	@Override
	public String toString ()
		{
		return "uid=" + uidConference + ", prop=" + property + DbgEx.toString (", listUidParticipant:", uidParticipants, 0);
		}

	}
