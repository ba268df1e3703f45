/*
 * Holds a raw List of resource mappings, which stays null until assigned.
 */
package qnext.client.internal;

import java.util.List;

public class RegisterResourceResponse
{
	public List	resourceMapping	= null;
}
