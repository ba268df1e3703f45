/*
 * Sends one roster request and waits for the reply to it through a listener matched on that
 * request's packet ID. When the reply arrives, it copies each roster item into the address book
 * model and then calls done(). Items are skipped when their uid is null, lacks an "@", or equals
 * the username's part before the first "/". An item listed in several groups is added once for
 * each group.
 */
package com.zalrelix.eim.service.xmpp.chat;

import com.zalrelix.eim.model.AddressBookModel;
import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.IEIMFactoryObject;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.service.xmpp.error.RosterPacket;
import com.zalrelix.eim.service.xmpp.error.Stanza;
import com.zalrelix.eim.service.xmpp.chat.outgoing.OutgoingPacket;
import com.zalrelix.eim.service.xmpp.task.TaskListener;
import com.zalrelix.eim.service.xmpp.task.XmppTask;

import java.util.Collection;

/**
 * An XmppTask for loading a EIM roster from a given server.
 * <p>
 * After the successful run of the task, the result EIM
 * <code>roster</code> may be used.
 */
public class RosterLoadTask extends XmppTask
{
	private final AddressBookModel roster;
	private final IEIMFactoryObject factory;
	private final String  domain;
	
	
	public RosterLoadTask(TaskListener listener, AbstractXmppConnection connection, AddressBookModel roster, IEIMFactoryObject factory)
	{
		super(listener, connection);
		this.roster = roster;
		this.factory = factory;
		// Keeps the username up to the first "/", so "a@b/home" gives "a@b"; a username without
		// "/" is kept whole.
		this.domain = connection.getUsername().split("/")[0];
	}

	public void run()
	{
		RosterPacket requestPacket = new RosterPacket();
		
		PacketListener listener = new PacketListener() {
			public void onPacket(Stanza packet) {
				// The listener removes itself on the first reply, so the items are added and
				// done() is called only once.
				connection.removePacketListener(this);
				
				addRosterItems((RosterPacket)packet);
				done();
			}
			
		};
		
		// The listener is registered before the packet is sent, so an early reply still finds it.
		connection.addPacketListener(listener, new OutgoingPacket(requestPacket.getPacketID()));
		connection.sendPacket(requestPacket);
	}
	
	private final EIMUser buildUser(RosterPacket.MucItem item)
	{
		UidUser uid = factory.createUidUser(item.getUser());
		return factory.createUser(uid,
				EIMDetailsUser.createDetailsAlias(item.getName()));
	}

	private void addRosterItems(RosterPacket packet)
	{
		Collection<RosterPacket.MucItem> rosterItems = packet.getItems();
		
		for (RosterPacket.MucItem item : rosterItems)
		{
			EIMUser user = buildUser(item);
			if (user.getUid() != null && !isServerUser(user.getUid()))
			{
				// Items with no group names go to the default group.
				if (item.getGroupNames().size() == 0)
				{
					roster.addUser(ContactListType.MAIN_TYPE, user, factory.getDefaultUidGroup());
				}
				else
				{
					for (String itemGroup : item.getGroupNames())
					{
						final UidGroup group;
						// An empty group name also maps to the default group; the group entry is
						// added before the user is placed in it.
						if ( itemGroup.length()!=0 )
						{
							group = factory.createUidGroup(itemGroup);
						}
						else
						{
							group = factory.getDefaultUidGroup();
						}
						
						roster.addGroupEntry(ContactListType.MAIN_TYPE, group);
						roster.addUser(ContactListType.MAIN_TYPE, user, group);
					}
				}
			}
		}
	}
	
	// the own account and uids without a domain part are not added to the roster
	private boolean isServerUser(UidUser uid)
	{
		String name = uid.getName();
		// "server" is skipped because it has no "@".
		return name.equals(domain) || name.indexOf("@")==-1;
	}
	
}
