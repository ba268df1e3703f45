package com.zalrelix.eim.model.conference;

import com.zalrelix.eim.model.EIMIdentify;
import com.zalrelix.eim.model.conference.EIMUidConference;

/**
 * Identifies a conference by its name string; the manipulator uses it as its map key.
 */
public class ConferenceUid extends EIMIdentify<EIMUidConference>
	{
	public ConferenceUid (final String name)
		{
		super (name);
		}
	}
