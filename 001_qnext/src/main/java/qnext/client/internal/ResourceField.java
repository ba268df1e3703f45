/*
 * Name and value string pair; the no-argument constructor leaves both null for later assignment.
 */
package qnext.client.internal;

public class ResourceField
{
	public String	fieldName;

	public String	fieldValue;

	public ResourceField()
	{
	}


	public ResourceField(String fieldName, String fieldValue)
	{
		this.fieldName = fieldName;
		this.fieldValue = fieldValue;
	}
}
