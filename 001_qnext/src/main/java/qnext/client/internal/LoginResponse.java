package qnext.client.internal;

import java.io.Serializable;
import java.util.ArrayList;

import qnext.client.server.storage.Configuration;

public class LoginResponse implements Serializable
{
	//server side properties
	public int						sessionID = 0;			//server generated session ID (VT_INT, required for login-logout)
	public int						privateID = 0;			//server generated personal hashID (VT_INT optional)
	public String					avatarHash = null;		//hash key of server based users avatar (VT_STRING optional)	
	/**
	 * Defaults to an empty string, not null, unlike the other reference fields.
	 */
	public String					localUsers = "";		//local redirect proxy users (static redirect) (VT_STRING)
	public ArrayList				values = null;			//PT_STRING user's custom values (required for targeted advert)
	public ArrayList				children = null;		//PeerResponse list of child accounts. (each child name in the values list)
	
	//client side proxy properties
	public PeerResponse				parent = null;			//does the user have a parent account? (optional)
	public Configuration				configurationData = null;//Configuration data from the server for the user if user not childAccount, local otherwise
	/**
	 * statusMessage and state have no initialiser; state is a boxed Integer, so both may be null.
	 */
	public String					statusMessage;
	public Integer					state;

}
