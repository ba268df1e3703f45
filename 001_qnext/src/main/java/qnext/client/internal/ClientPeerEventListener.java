/*
 * Turns friend events from the peer event system into contact-change client events and puts them
 * on the context's event queue. Every other PeerEvent type is ignored.
 */
package qnext.client.internal;

import qnext.client.events.FriendEvent;
import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.client.server.ClientContext;

public final class ClientPeerEventListener implements PeerEventListener
{
	private ClientContext	context;

	public ClientPeerEventListener(ClientContext context)
	{
		this.context = context;
	}

	@Override
	public void updateEvent(PeerEvent event)
	{
		if(event instanceof FriendEvent)
		{
			FriendEvent fe = (FriendEvent)event;
			switch(fe.getReason())
			{
				// Only reasons 0 through 6 are forwarded; any other reason falls out of the switch
				// and nothing is queued.
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
					// External contacts are dropped before any event is built.
					if(fe.isExternalContact())
					{
						return;
					}
					ClientEventContactChange ecc = new ClientEventContactChange(fe.getReason(),fe.getUID(),fe.getPreviousName(),fe.getName());
					// Sent from the current user to uid 0, with the friend reason reused as the
					// change type.
					ClientEvent clientEvent = new ClientEvent(context.getUID(), 0, ClientEvent.CLIENT_EVENT_CONTACT_CHANGE, ecc);
					context.getEventQueue().enqueue(clientEvent);
					break;
			}
		}
	}
}
