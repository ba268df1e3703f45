/*
 * Queues pending server messages for one ExternalClient and flashes an overlay on the client's
 * tool button while the queue is non-empty. Adding the first message starts an IconFlash thread.
 * That thread loops while keepFlashing returns true, and keepFlashing clears flasher under the
 * list lock once the list is empty or close was called, so a later add can start a fresh thread.
 * getProxyObject saves the messages' persistent forms, and add(byte[]) restores them as
 * AuthorizeMessage objects.
 */
package qnext.peernode.message.external;

import com.zalrelix.skin.InstanceToolIcon;
import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.ImageIcon;

import qnext.peernode.message.base.SubscriberFactory;

public class ServerMessageList
{
	private final List<ServerMessage> list = Collections.synchronizedList(new ArrayList<ServerMessage>());
	private ExternalClient parent;
	/**
	 * Set by close to stop flashing and prevent new flasher threads; nothing resets it.
	 */
	private boolean abort = false;
	private ImageIcon eventIcon = null;
	/**
	 * True while the overlay icon is on the button; the flasher thread toggles it.
	 */
	private boolean eventDisplayed = false;
	private IconFlash flasher = null;
	/**
	 * Milliseconds between toggles, so one on-off cycle takes 1500 ms.
	 */
	private static final int FLASHTIME = 750;
	
	public ServerMessageList(ExternalClient parent)
	{
		this.parent = parent;
	}
	
	public Object getProxyObject()
	{		
		ArrayList<Object> store = new ArrayList<Object>();
		synchronized(list)
		{
		for(int i = 0; i < list.size(); i++)
		{
			ServerMessage msg = list.get(i);
			// Messages with a null persistent form are not saved.
			Object obj = msg.getPersistentObject();
			if(obj != null)
				store.add(obj);
		}				
		}
		
		return Toolbox.objectToBytes(store.toArray());
	}
	
	private ServerMessage createFromProxy(Object obj)
	{
		// Every stored object is restored as an AuthorizeMessage; objects it turns into null are
		// dropped.
		return AuthorizeMessage.restorePersistentObject(parent, obj);
	}
	
	public void add(byte[] blist)
	{
		Object[] nlist = (Object[])SubscriberFactory.bytesToObject(blist);
		if(nlist != null)
		{
			for(int i = 0; i < nlist.length; i++)
			{
				ServerMessage msg = createFromProxy(nlist[i]);
				if(msg != null)
					add(msg);
			}
		}
	}
	
	protected int size()
	{
		return list.size();
	}
	
	protected void add(ServerMessage message)
	{
		synchronized(list)
		{
			list.add(message);
			// Starts a flasher only when the list goes from empty to one entry and none is
			// running; keepFlashing takes the same lock, so the flasher check and its reset cannot
			// interleave.
			if(size() == 1 && !abort && flasher == null)
			{
				flasher = new IconFlash();
				flasher.start();
			}
		}
	}
	
	protected ServerMessage get(int index)
	{
		try
		{
			return list.get(index);
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	protected void remove(ServerMessage message)
	{
		list.remove(message);
	}
	
	protected void clear()
	{
		list.clear();
	}
	
	protected void clear(Class type)
	{
		synchronized(list)
		{
			Object[] ms = list.toArray();
			for(int i = 0; i < ms.length; i++)
			{
				// Only exact class matches are removed, not subclasses.
				if(ms[i].getClass().equals(type))
					remove((ServerMessage)ms[i]);
			}
		}
	}
	
	private boolean keepFlashing()
	{
		synchronized(list)
		{
			if(size() > 0 && !abort)
				return true;
			// Clearing flasher under the lock lets the next add start a new thread.
			flasher = null;
			return false;
		}
	}
	
	protected void close()
	{
		abort = true;
	}

	// Blinks the pending-message overlay on the tool button while messages are queued
	private class IconFlash extends Thread 
	{
	  public IconFlash() 
	  {
		  super(ExternalClientManager.getThreadGroup(), "Protocol Server Icon Flash");
		  parent.getManager();
		  // As a daemon, the flasher does not keep the JVM running.
		  setDaemon(true);
	  }

	  /**
	   * The method is synchronized on the thread object so that wait(FLASHTIME) may be called;
	   * that timed wait is the pause between toggles.
	   */
	  public synchronized void run() 
	  {
		  if(eventIcon == null)
			  eventIcon = Skin.findImage("Protocol.Authorization.Message");
		  InstanceToolIcon tool = parent.getToolButton();
		  	  
		  while(keepFlashing())
		  {
			  // Toggles only while isConnected() returns 0 or the overlay is showing, so a shown
			  // overlay is always removed on the next tick.
			  if(parent.getConnectHandler().isConnected() == 0 || eventDisplayed)
			  {
				  if(!eventDisplayed)
				  {
					  ImageIcon icon = parent.getServerStateIcon();
					  BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
					  Graphics g = image.getGraphics();
					  icon.paintIcon(tool, g, 0, 0);
					  // The event icon is drawn at the top-right corner: with a 32-pixel-wide
					  // state icon and a 16-pixel event icon, x = 32 - 16 = 16.
					  eventIcon.paintIcon(tool, g, icon.getIconWidth() - eventIcon.getIconWidth(), 0);
					  g.dispose();
					  ImageIcon composite = new ImageIcon(image);
					  new SWOP(SWOP.ICON, tool, composite, true).go();
				  }
				  else
					  new SWOP(SWOP.ICON, tool, parent.getServerStateIcon(), true).go();
				  
				  eventDisplayed = !eventDisplayed;
			  }
			  
			  try
			  {
				  wait(FLASHTIME);
			  }
			  catch(Exception e)
			  {
			  }
		  }
		  		 
		  // If the loop ended with the overlay showing, the plain state icon is put back.
		  if(eventDisplayed)
			  new SWOP(SWOP.ICON, tool, parent.getServerStateIcon(), true).go();
	  }
   }
}
