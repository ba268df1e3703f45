/*
 * Pairs a local id with a global id, both as nullable Integer fields.
 */
package qnext.client.internal;

public class RegisterResourceMapItem
{
	public Integer	localId;

	public Integer	globalId;
}
