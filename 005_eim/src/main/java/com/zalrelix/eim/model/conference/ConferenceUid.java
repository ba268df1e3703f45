/*
 * Conference identifier built from a name; ConferenceManipulator uses it as the key of its
 * conference map.
 */
package com.zalrelix.eim.model.conference;

import com.zalrelix.eim.model.EIMIdentify;
import com.zalrelix.eim.model.conference.ConferenceUid;

public class ConferenceUid extends EIMIdentify<ConferenceUid>
	{
	public ConferenceUid (final String name)
		{
		super (name);
		}
	}
