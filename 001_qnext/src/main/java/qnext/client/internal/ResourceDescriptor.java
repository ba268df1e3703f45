/*
 * Resource record made of a nullable Integer id and a raw list of fields; the no-argument
 * constructor leaves both null.
 */
package qnext.client.internal;

import java.util.List;

public class ResourceDescriptor
{
	public Integer			id				= null;

	public List	fieldList		= null;

	public ResourceDescriptor()
	{
	}

	public ResourceDescriptor(Integer id, List fieldList)
	{
		this.id = id;
		this.fieldList = fieldList;
	}
}
