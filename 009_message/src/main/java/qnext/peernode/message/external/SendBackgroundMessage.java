/*
 * Runs as a thread in the ExternalClientManager thread group and sends one message of a given type
 * from the client to the node's subscriber, off the caller's thread.
 */
package qnext.peernode.message.external;

import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.model.EIMMessage;
import com.zalrelix.eim.util.EIMManagerDate;

import qnext.services.peernode.PeerNodeWrapper;

public final class SendBackgroundMessage extends Thread
{
        private PeerNodeWrapper externalNode;
        private int type;
        private IClient client;

	protected SendBackgroundMessage(IClient client, PeerNodeWrapper externalNode, int type)
	{
		super(ExternalClientManager.getThreadGroup(), "Protocol Server Asynchronous Message Pump");
                this.client = client;
		this.externalNode = externalNode;
                this.type = type;
	}
	
	public void run()
        {
		// Nothing is sent when the node is offline.
		if(!externalNode.isOnline())
			return;
		
                try
                {
                    // Any failure here, including a subscriber that is not an ExternalFriend, is
                    // caught and printed.
                    ExternalFriend subscriber = (ExternalFriend)externalNode.getPeerNodeSubscriber();
                    // The message has an empty body, the client's name as sender, the subscriber's
                    // name as recipient, and the current time.
                    IMessage msg = new EIMMessage(type, client.getName(), subscriber.getName(), "", EIMManagerDate.getInstance().getNow());
                    client.sendMessage(msg);
                }

                catch(Exception e)
                {
                    e.printStackTrace();
                }
	}
}
