/*
 * Pairs an int state with a message string; both are set once in the constructor and only read
 * afterwards.
 */
package qnext.client.internal;

public class ClientEventStateChange
{
	private int		state;

	private String	message;

	public ClientEventStateChange(int state, String message)
	{
		this.state = state;
		this.message = message;
	}

	public int getState()
	{
		return this.state;
	}

	public String getMessage()
	{
		return this.message;
	}

}
