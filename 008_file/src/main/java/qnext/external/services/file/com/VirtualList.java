package qnext.external.services.file.com;

import java.util.Vector;

/**
A helper class to add a Virtual List to an INode. This has no reference to the INode class
*/
public class VirtualList
	{
	/**
	 * keys and values are parallel: values[i] belongs to keys[i].
	 */
	private Vector keys = new Vector();
	private Vector values = new Vector();

	/**
	 * Appends without checking for an existing key, so duplicates are kept. get and remove act on
	 * the first match only.
	 */
	public void add(final String key, final String value)
		{
		this.update(key, value, false);
		}//add()

	public String get(final String key)
		{
		final int index;
		final String value;

		index = this.keys.indexOf(key);

		if(index < 0)
			return null;

		value = (String) this.values.get(index);

		return value;
		}//get()

	public void remove(final String key)
		{
		this.update(key, null, true);
		}//remove()

	/**
	 * Always returns null, whether deleting or adding.
	 */
	private String update(final String key, final String value, final boolean delete)
		{
		final int index;

		if(delete)
			{
			index = this.keys.indexOf(key);

			if(index < 0)
				return null;

			this.keys.removeElementAt(index);
			this.values.removeElementAt(index);

			if(IND.TRACE_VIRTUAL)
				System.err.println("remove virtual: "+key);
			}
		else
			{
			this.keys.add(key);
			this.values.add(value);

			if(IND.TRACE_VIRTUAL)
				System.err.println("add virtual: "+key+"->"+value);
			}

		return null;
		}//update()
	}//class
