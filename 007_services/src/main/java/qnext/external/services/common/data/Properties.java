/*
 * Holds string name/value pairs and notifies registered listeners after each change. Typed setters
 * store a value's toString text, and typed getters parse it back or fall back to a default when
 * the name is absent. Listeners are copied before notification, and destroy clears them once. On a
 * stream the pairs are written as a short count followed by UTF name and value strings, and read
 * adds them to the existing table without notifying anyone.
 */
package qnext.external.services.common.data;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UTFDataFormatException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import qnext.external.services.common.data.interf.PropertyListener;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.io.stream.DataReader;
import qnext.external.services.lib.io.stream.Ref;
import qnext.external.services.lib.io.stream.Streamable;
import qnext.external.services.lib.util.core.dispose.Disposable;

/**
 * Set of properties to be retrieved when 'onchanged' method of Listener is notified.
 *
 */
public class Properties implements Iterable, Streamable, Serializable, Disposable
{
	private Hashtable	values;			// Hashtable<String, String>
	private LinkedList	listeners;
	/**
	 * Changed only by destroy, from 0 to 1.
	 */
	private int			destroyState;	// 0: alive, 1: destroyed

	private static final Ref NULL_REF = null;

	public Properties()
	{
		this.values		= new Hashtable();
		this.listeners	= new LinkedList();
		this.destroyState = 0;
	}

	public void setString(String name, String value)
	{
		// Over-long names or values are only logged, not rejected; a null name or value throws
		// NullPointerException here.
		if ((name.length() > 256) || (value.length() > 256))
		{
			int nameMax		= Math.min(name.length(), 256);
			int valueMax	= Math.min(value.length(), 256);
			DebugLog.log(
				"Property string too long: name (first 256 chars) = " + name.substring(0, nameMax)
					+ ", value (first 256 chars) = " + value.substring(0, valueMax),
				DebugLog.LogLevel.WARNING,
				true);
		}
		values.put(name, value);
		notifyListeners();
	}

	public void setInt(String p_name, int p_value)
	{
		// For example, setInt("w", 42) stores the text "42", which getInt("w") parses back to 42.
		Integer iVal = new Integer(p_value);
		values.put(p_name, iVal.toString());
		notifyListeners();
	}

	public void setLong(String p_name, long p_value)
	{
		Long lVal = new Long(p_value);
		values.put(p_name, lVal.toString());
		notifyListeners();
	}

	public void setFloat(String p_name, float p_value)
	{
		Float fVal = new Float(p_value);
		values.put(p_name, fVal.toString());
		notifyListeners();
	}

	public void setDouble(String p_name, double p_value)
	{
		Double dVal = new Double(p_value);
		values.put(p_name, dVal.toString());
		notifyListeners();
	}

	public void putAll(Properties other)
	{
		// Entries from other overwrite same-named ones here, and listeners are notified once even
		// when other is empty.
		values.putAll(other.values);
		notifyListeners();
	}

	public void addListener(PropertyListener p_listener)
	{
		synchronized (listeners)
		{
			listeners.add(p_listener);
		}
	}

	public void removeListener(PropertyListener p_listener)
	{
		if (null != listeners)
		{
			synchronized (listeners)
			{
				listeners.remove(p_listener);
			}
		}
	}

	public void notifyListeners()
	{
		// Listeners are called outside the lock, so one may add or remove listeners during
		// onChanged without blocking; such changes apply from the next notification.
		LinkedList notificationCopy = new LinkedList(); // To reduce lock time for changing listeners
		synchronized (listeners)
		{
			notificationCopy.addAll(listeners);
		}
		for (Iterator it = notificationCopy.iterator(); it.hasNext();)
		{
			Object candidate = it.next();
			if (candidate instanceof PropertyListener)
			{
				((PropertyListener)candidate).onChanged(this);
			}
		}
	}

	public String getString(String p_name)
	{
		return (String)values.get(p_name);
	}

	public int getInt(String p_name, int p_default)
	{
		int result;
		String temp = getString(p_name);

		if (null == temp)
		{
			result = p_default;
		}
		else
		{
			// Text that is not an int, such as "1.5" stored by setFloat, makes parseInt throw
			// NumberFormatException.
			result = Integer.parseInt(temp);
		}

		return result;
	}
	
	public int getInt(String p_name)
	{
		// An absent name yields 0, so absence and a stored 0 look alike here.
		return getInt(p_name, 0);
	}

	public long getLong(String p_name, long p_default)
	{
		long result;
		String temp = getString(p_name);

		if (null == temp)
		{
			result = p_default;
		}
		else
		{
			result = Long.parseLong(temp);
		}

		return result;
	}

	public long getLong(String p_name)
	{
		return getLong(p_name, 0);
	}

	public float getFloat(String p_name, float p_default)
	{
		float result;
		String temp = getString(p_name);

		if (null == temp)
		{
			result = p_default;
		}
		else
		{
			result = Float.parseFloat(temp);
		}

		return result;
	}

	public float getFloat(String p_name)
	{
		return getFloat(p_name, 0f);
	}

	public double getDouble(String p_name, double p_default)
	{
		double result;
		String temp = getString(p_name);

		if (null == temp)
		{
			result = p_default;
		}
		else
		{
			result = Double.parseDouble(temp);
		}

		return result;
	}

	public double getDouble(String p_name)
	{
		return getDouble(p_name, 0);
	}

	public Properties subset(String[] p_names)
	{
		if ((null == p_names) || (0 == p_names.length))
		{
			IllegalArgumentException ex = new IllegalArgumentException("Property names could be neither null, nor have a zero length.");
			throw ex;
		}

		// The result is a new table with no listeners, so the setString calls below notify nobody.
		Properties result = new Properties();

		for (int iP = 0; iP < p_names.length; iP++)
		{
			String pName	= p_names[iP];
			String pValue	= getString(pName);

			// Names absent here are skipped rather than stored.
			if (null != pValue)
			{
				result.setString(pName, pValue);
			}
		}

		return result;
	}

	public boolean sameAs(Object obj)
	{
		// Only the keys of other are checked, so a table holding extra keys beyond other's still
		// counts as the same; an argument that is not a Properties throws ClassCastException.
		Properties other		= (Properties)obj;
		Enumeration keys		= other.values.keys();
		boolean sameAs			= true;

		while (true == keys.hasMoreElements())
		{
			String key			= (String)keys.nextElement();
			String thisValue	= this.getString(key);
			String otherValue	= other.getString(key);

			if (null == otherValue)
			{
				sameAs = false;
				break;
			}
			else if (false == otherValue.equals(thisValue))
			{
				sameAs = false;
				break;
			}
		}

		return sameAs;
	}

	/**
	 * @return iterator over each entry of the properties.
	 */
	public Iterator iterator()
	{
		// Entries come as Map.Entry pairs over the live table, in Hashtable order.
		return values.entrySet().iterator();
	}

	public void destroy()
	{
		// Checked again under the lock so that only the first of racing callers clears the
		// listeners; later calls return early.
		if (0 == destroyState)
		{
			synchronized (this)
			{
				if (0 == destroyState)
				{
					destroyState = 1;
				}
				else
				{
					return;
				}
			}
		}
		else if (1 == destroyState)
		{
			return;
		}
		synchronized (listeners)
		{
			listeners.clear();
		}
	}

	/////////////////////////////////////////////////////////////
	// Streamable
	/////////////////////////////////////////////////////////////

	public void write(DataOutputStream p_stream) throws IOException
	{
		Hashtable valuesCopy = values;
		p_stream.writeShort(valuesCopy.size());

		String valueString;

		for (Enumeration pKeys = values.keys(); pKeys.hasMoreElements();)
		{
			String pKey		= (String)pKeys.nextElement();
			valueString		= (String)valuesCopy.get(pKey);
			try
			{
				// writeUTF throws UTFDataFormatException when a string's encoded form exceeds
				// 65535 bytes; entries before it are already written when the error is logged and
				// rethrown.
				p_stream.writeUTF(pKey);
				p_stream.writeUTF(valueString);
			}
			catch (UTFDataFormatException uex)
			{
				int pkLen		= pKey.length();
				int pkMaxLen	= Math.min(pkLen, 256);
				int vlLen		= valueString.length();
				int vlMaxLen	= Math.min(vlLen, 256);
				DebugLog.logError("Property too long: key (first 256 chars) = "
					+ pKey.substring(0, pkMaxLen)
					+ ", value (first 256 chars) = "
					+ valueString.substring(0, vlMaxLen));
				throw (uex);
			}
		}
	}

	public void read(DataReader p_stream) throws IOException
	{
		// Entries are added to the existing ones without clearing them and without notifying
		// listeners; both strings are interned.
		short size = p_stream.readShort();
		for (int iProp = 0; iProp < size; iProp++)
		{
			String pKey = p_stream.readUTF().intern();
			String pVal = p_stream.readUTF().intern();
			values.put(pKey, pVal);
		}
	}
}
