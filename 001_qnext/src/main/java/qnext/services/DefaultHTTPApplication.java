package qnext.services;

import java.awt.event.ActionEvent;
import java.net.Socket;

import javax.swing.JComponent;

import qnext.client.http.HTTPConnect;
import qnext.client.implement.HTTPApplication;
import qnext.client.implement.HTTPAuthenticate;
import qnext.client.implement.HTTPService;
import qnext.services.api.HTTPAPI;

/**
 * DefaultHTTPApplication is the default implementation for an
 * HTTPApplication.
 */
public class DefaultHTTPApplication implements HTTPApplication, HTTPService, HTTPAuthenticate
{
    // <PRIVATE VARIABLES>

    protected HTTPAPI api = null;


    // <PUBLIC METHODS>

    /**
    * Gets the string representation of this application, set to the name.
    * @return the name of this application
    */
    @Override
    public final String toString()
    { return getName(); }

    /**
    * Returns the name of this HTTP Application.
    */
    public String getName()
    { return "Default HTPP Application"; }

    /**
     * Returns the identification of this HTTP Application.
     */
    public String getIdentification()
    { return("DEFAULTHTTPAPPL"); }


    /**
     * Shared by every instance; subclasses override getVersion.
     */
    static final private String VERSION = "1.00.00";

    /**
    * @return the version of your HTTP Application.
    */
    public String getVersion()
    { return VERSION; }


    // <PUBLIC FINAL>

    /**
     * Sets the API used by this application.
     *
     * @param api The HTTPAPI reference.
     */
    public final void setAPI(HTTPAPI api)
    { this.api = api; }


// <HTTPService methods>

    /**
    * Called when the HTTP server handler receives a GET request.
    * @param connect The HTTPConnect instance associated with the
    * current request.
    */
    public boolean processGet(HTTPConnect connect)
    { return false; }

    /**
    * Called for a resource request.
    * @param connect The HTTPConnect instance associated with the
    * current request.
    */
    public boolean processResourceRequest(HTTPConnect connect)
    { return false; }

   /*
    * Called when the HTTP server handler receives a POST request. 
    * @param connect The HTTPConnect instance associated with the 
    * current request.
    */
    public boolean processPost(HTTPConnect connect)
    { return false; }

    /**
    * Called when the HTTP server handler is about to send
    * the requested resource.
    * @param connect The HTTPConnect instance associated with the
    * current request.
    * @param resourceName Name of the resource being sent.
    */
    public boolean sendingResource(HTTPConnect connect,
            String resourceName)
    { return true; }

    /**
     * Returns false like the other request handlers; subclasses override what they serve.
     */
    public boolean processValidationFailure(HTTPConnect connect)
    { return false; }

    /**
    * Called when the HTTP server receives a connection
    * @param connect The HTTPConnect instance associated with this
    * connection.
    * @param childCount The number of connections being served.
    * @param socket The socket object associated with the received
    * connection.
    */
    public void processChildConnection(HTTPConnect connect,
            int childCount, Socket socket)
    { return; }

	/**
	* Handler is active and running
	*/
    public boolean isActive()
	{ return false; }

    /**
    * Check to see if this handler should be accessible through the
    * HTTP Requests
    * @return True: The handler handles outside requests; False: The
    * handler is only accessible internally
    */
    public boolean isPublic()
	{ return false; }

	/**
	* Authenticate a user
	*/
	public int serverAuthenticationRequest(String userName, String authString) {
		// Returns 0 for every user name and authentication string, even null ones.
		return 0;
	}


    /**
     * Initialize the program object.
     *
     * @param data The data string previously returned by
     * getConfigurationData.
     */
    public void initialize(String data)
    {
    }

    /**
     * Return the data which identifies the settings to retain.
     *
     * @return data string, or null
     */
    public String getConfigurationData()
    {
	    // Null means nothing to retain; initialize later receives whatever this returned.
	    return null;
    }

    /*
     * Return the level of support that is offered at this point in time.
     */
    public int getSupportLevel()
    {
        // Constant; a subclass reporting another level must override it.
        return 1;
    }

    public void close()
    {
    }

	public void showProperties() {}

	/**
     * Creates a menu requested by the service.
     * @param menu the container for the menu items
     */
    public void createMenu(JComponent menu)
    { }

    /**
     * Ignores every event; subclasses that add menu items in createMenu override this to act on
     * them.
     */
    public void actionPerformed(ActionEvent e)
    { }

}
