/*
 * Ordered map from account keys to their values, locked on the map for every read and write. The
 * package methods add, remove and set entries, and setParamValue validates each value through its
 * key first; validateAll rechecks every stored value, while the public methods only read. Keys
 * compare by Uid alone, so each Uid holds at most one entry.
 */
package com.zalrelix.eim.account;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class EIMListParamAccount
{
	//--------------------------------------------------------------------------
	
	private final Map<EIMKeyAccount,Object> params;
	
	//--------------------------------------------------------------------------
	// Namespace
	//--------------------------------------------------------------------------
	
	EIMListParamAccount(EIMListParamAccount orig)
	{
		// Shallow copy: keys and values are shared with orig. Like the other methods, it locks
		// orig.params.
		synchronized (orig.params)
		{
			params=new LinkedHashMap<EIMKeyAccount, Object>(orig.params);
		}
	}
	
	EIMListParamAccount()
	{
		params=new LinkedHashMap<EIMKeyAccount,Object>();
	}
	
	//--------------------------------------------------------------------------
	// Public methods
	//--------------------------------------------------------------------------
	
	public final int getSize()
	{
		synchronized (params)
		{
			return params.size();
		}
	}
	
	public final Set<EIMKeyAccount> getListKey()
	{
		synchronized (params)
		{
			// A copy of the keys is returned, so callers can iterate it without holding the lock.
			return new LinkedHashSet<EIMKeyAccount>(params.keySet());
		}
	}
	
	@SuppressWarnings("unchecked")
	public final <T> T getValue(EIMKeyAccount<T> key)
		throws NullPointerException
	{
		if (null==key)
		{
			throw new NullPointerException("key");
		}
		
		final Object
			value;
		
		synchronized (params)
		{
			value=params.get(key);
		}
		
		// Unchecked cast; null means either no entry or a stored null, and the two cases look the
		// same here.
		return (T)value; // May be null
	}
	
	public final EIMKeyAccount getKey(EIMKeyAccount.Uid uid)
		throws NullPointerException
	{
		if (null==uid)
		{
			throw new NullPointerException("key uid");
		}
		
		synchronized (params)
		{
			// Linear scan in insertion order; at most one entry can match, since entries are
			// unique by Uid.
			for (Map.Entry<EIMKeyAccount,Object> entry : params.entrySet())
			{
				if (entry.getKey().getUid().equals(uid))
				{
					return entry.getKey();
				}
			}
		}
		
		return null;
	}
	
	//--------------------------------------------------------------------------
	// Package methods
	//--------------------------------------------------------------------------
	
	final <T> boolean addParam(EIMKeyAccount<T> key, T value)
		throws NullPointerException, IllegalArgumentException
	{
		if (null==key)
		{
			throw new NullPointerException("key");
		}
		
		// Output-only keys must be added with a null value; keys that are both input and output
		// may carry one.
		if ( (true==key.isOutput()) && (false==key.isInput()) && (null!=value) )
		{
			throw new IllegalArgumentException(
				"Should not provide value in output key: "+key);
		}
		
		boolean
			added=false;
		
		synchronized (params)
		{
			// An existing entry is never overwritten here, and the value is not validated;
			// setParamValue both replaces and checks a value.
			if (false==params.containsKey(key))
			{
				params.put(key, value);
				added=true;
			}
		}
		
		if (false==added)
		{
			EIMLogger.getInstance().traceWarn(
				EIMLogger.LogModule.CREATE_ACCOUNT, "Param already exists: "+key);
		}
		
		return added;
	}
	
	final <T> T removeParam(EIMKeyAccount<T> key)
		throws NullPointerException
	{
		if (null==key)
		{
			throw new NullPointerException("key");
		}
		
		final Object
			value;
		
		boolean
			found=false;
		
		synchronized (params)
		{
			if (params.containsKey(key))
			{
				// containsKey is needed to tell an absent key from one mapped to null, because
				// remove returns null for both.
				value=params.remove(key); // May be null
				
				found=true;
			}
			else
			{
				value=null;
			}
		}
		
		if (false==found)
		{
			EIMLogger.getInstance().traceWarn(
				EIMLogger.LogModule.CREATE_ACCOUNT, "Param doesn't exists: "+key);
		}
		
		return (T)value;
	}
	
	final <T> void setParamValue(EIMKeyAccount<T> key, T value)
		throws NullPointerException, EIMExceptionValidateParam
	{
		if (null==key)
		{
			throw new NullPointerException("key");
		}
		
		final Object
			previous;
		
		// Validation runs before the map is touched, so a rejected value leaves the previous entry
		// in place.
		key.validateValue(value);
		
		synchronized (params)
		{
			previous=params.put(key, value); // May be null
		}
		
		// Storing an equal value again, or replacing a null, is silent; only a change from a
		// different non-null value is logged.
		if (null!=previous)
		{
			if (false==previous.equals(value))
			{
				EIMLogger.getInstance().traceWarn(
					EIMLogger.LogModule.CREATE_ACCOUNT, "Override value of "+
					key+" "+previous+" -> "+value);
			}
		}
	}
	
	final void validateAll() throws EIMExceptionValidateParam
	{
		synchronized (params)
		{
			for (Map.Entry<EIMKeyAccount,Object> entry : params.entrySet())
			{
				// Entries are checked in insertion order with the lock held, stopping at the first
				// invalid value; null passes only for optional keys.
				entry.getKey().validateValue(entry.getValue());
			}
		}
	}
	
	//--------------------------------------------------------------------------
	
	@Override
	public String toString()
	{
		synchronized (params)
		{
			return DbgEx.toString(null, params, 1);
		}
	}
	
	//--------------------------------------------------------------------------
}
