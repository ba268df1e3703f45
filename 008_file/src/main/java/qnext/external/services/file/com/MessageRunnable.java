/*
 * Queues strings and broadcasts them oldest first through a BroadcastNode from a background thread
 * that checks the queue every 10 ms. listUpdate and sendNextMessage synchronize on the instance,
 * so adding and sending never interleave.
 */
package qnext.external.services.file.com;

import java.util.Vector;

import qnext.services.api.BroadcastNode;

public class MessageRunnable implements Runnable {
	private Thread thread;
	private BroadcastNode broadcastNode = null;
	private Vector  messages = new Vector();
	private boolean stopped = false;
		
	public MessageRunnable(BroadcastNode broadcastNode) {
		this.broadcastNode = broadcastNode;
	}
	
	
	public void setBroadcastMessage(String str ) {
		listUpdate( str );		
	}
	
	// a null argument removes the oldest queued message
	public synchronized void listUpdate(String str) {
		if(str == null) {
			messages.removeElementAt(0);
			return;		
		}
		messages.add(str);
	}
	
	/**
	 * Broadcasts while holding the lock and only then removes the head; after stop() nothing more
	 * is sent and queued messages remain.
	 */
	private synchronized void sendNextMessage() {
		if( messages.size() > 0 && stopped == false) {
			String str = (String)messages.get(0);
			broadcastNode.broadcast(str);							
			listUpdate(null);					
		}
	}

	public void run() {
		for(;;) {		  
			try {		 
				Thread.sleep(10);		  
			} catch(InterruptedException e) {
				System.err.println(e.toString());
			}
			sendNextMessage();
		}
	}
	
	/**
	 * Only the first call creates and starts a thread; later calls do nothing.
	 */
	public void start() {
		if(thread == null) {		 
			thread = new Thread(this);		 
			thread.start();		 			
		}
	}
	
	public void stop() {
		stopped = true;
	}


	
}
