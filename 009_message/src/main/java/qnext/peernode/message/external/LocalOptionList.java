/*
 * Keeps LocalOptions entries, identified by protocol, account name and user name, in a
 * synchronized list. getProxyObject serializes the entries to bytes, and add(Object) appends the
 * entries read back from such bytes. The single-entry add overloads call find first, so they never
 * insert a second entry with the same key. Methods that loop over the list lock it for the whole
 * pass.
 */
package qnext.peernode.message.external;

import com.zalrelix.utility.Toolbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import qnext.peernode.message.base.SubscriberFactory;

public class LocalOptionList
{
	/**
	 * The synchronized wrapper guards single calls; loops lock on this list explicitly.
	 */
	private final List<LocalOptions> list = Collections.synchronizedList(new ArrayList<LocalOptions>());
	
	public Object getProxyObject()
	{
		Object[] data = list.toArray();
		return Toolbox.objectToBytes(data);
	}

	public void add(Object store)
	{
		Object[] nlist = null;
		// Input that is not a byte[] is ignored, and decoded elements that are not LocalOptions
		// are skipped; restored entries are appended without the key check.
		if(store instanceof byte[])
			nlist = (Object[])SubscriberFactory.bytesToObject((byte[])store);
		
		if(nlist != null)
		{
			for(int i = 0; i < nlist.length; i++)
			{
				if(nlist[i] instanceof LocalOptions)
					list.add((LocalOptions)nlist[i]);
			}
		}
	}
	
	protected void clear()
	{
		list.clear();
	}
	
	protected LocalOptions find(int protocol, String acct, String user)
	{
		synchronized(list)
		{
			// Holding the lock keeps size and get consistent during the scan; get returns null for
			// an out-of-range index.
			for(int i = 0; i < size(); i++)
			{
				LocalOptions local = get(i);
				if(local.protocol == protocol && local.acctName.equals(acct) && local.userName.equals(user))
					return local;
			}
			
			return null;
		}
	}
	
	protected void remove(int protocol, String acct)
	{
		synchronized(list)
		{
			// Iterating a snapshot lets entries be removed from the live list without skipping
			// any.
			Object[] entries =list.toArray();
			for(int i = 0; i < entries.length; i++)
			{
				LocalOptions local = (LocalOptions)entries[i]; 
				// Every entry for the account is removed, whatever its user name.
				if(local.protocol == protocol && local.acctName.equals(acct))
					list.remove(local);
			}
		}
	}
	
	protected LocalOptions add(int protocol, String acct, String user)
	{
		LocalOptions exist = find(protocol, acct, user);
		if(exist == null)
		{
			// New entries start with the two flags true and false; an existing match is returned
			// unchanged.
			exist = new LocalOptions(protocol, acct, user,true, false);
			list.add(exist);
		}
		
		return exist;
	}
	
	protected boolean add(LocalOptions local)
	{
		LocalOptions exist = find(local.protocol, local.acctName, local.userName);
		// Returns false and leaves the list untouched when an entry with the same key is already
		// present.
		if(exist != null)
			return false;
		
		list.add(local);
		
		return true;
	}
	
	protected void remove(LocalOptions local)
	{
		 list.remove(local);
	}
	
	protected LocalOptions get(int index)
	{
		// A bad index yields null instead of an exception.
		try
		{
			return list.get(index);
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	protected int size()
	{
		return list.size();
	}
	
	protected Object[] toArray()
	{
		return list.toArray();
	}
}
