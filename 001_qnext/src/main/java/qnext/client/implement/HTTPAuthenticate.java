/*
 * Single-method contract that checks an account name and password and returns an int result code.
 */
package qnext.client.implement;

public interface HTTPAuthenticate
{

	public abstract int serverAuthenticationRequest( String accountName, String password );

}
