package com.zalrelix.eim.account;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnection;

/**
 * This interface defines the process to register an account to a publicly
 * network, like GTalk, MSN or even Facebook.
 * <p>
 * The process of the account creation is standardized with this interface:
 * <ul>
 * The library has the code that manages the connections to these services.
 * All the accounts creation follow this pattern:
 * <li>a page is sent from the
 * remote server to the client that can be displayed using out of the technology
 * used to create the account
 * <li>this page must be filled with the information required using the different
 * components of the parameter</li>
 * <li>the parameters can not be due to a limitation of the remote server
 * accepting only the defined parameters or due to a client validation of a page
 * being successful
 * <li>when the account is created successfully after the last page submitted,
 * the event associated is sent to the listeners ,notifying also to them if
 * there was an error during the process.</li>
 * </ul>
 * </p>
 */
public interface IEIMRegisterAccount {

	/**
	 * Returns the description of the account registration. This
	 * description can be displayed to the end-user, but also may be used as a
	 * unique id.
	 * 
	 * @return a not null description associated to this properties of the
	 *         account registration.
	 */
	String getDescription();

	/**
	 * Returns by default the properties connection to use, the default set.
	 * Returns per the current service registration the service connection properties, such as
	 * a distant server to use or a proxy. This connection properties must be
	 * defined in the method {@link #startRegistration(IPropertiesConnection)}
	 * to do the registration.
	 * 
	 * @return a connection properties that may be used to open or configure the
	 *         current connection.
	 */
	PropertiesConnection getPropertiesConnectDefault();

	/**
	 * Set to the account the listener to notify when a new parameter has been
	 * received or an error occurred. One business listener can register to
	 * several account registration step, and switch of this step according to
	 * the kind of event characterized and the state of the account creation.
	 * 
	 * @param listener
	 *            the listener to add, can not be null and can not be already
	 *            registered to this account.
	 * @throws NullPointerException
	 *             if an argument is null.
	 */
	void addListener(IEIMListenerRegister listener)
			throws NullPointerException;

	/**
	 * Removes from the listeners managed the listener passed in parameter if
	 * this listener has already registered to this account.
	 * 
	 * @param listener
	 *            the listener to remove, not null.
	 * @throws NullPointerException
	 *             if an argument is null.
	 */
	void removeListener(IEIMListenerRegister listener)
			throws NullPointerException;

	/**
	 * Method called to start the account registration. It returns throws an
	 * exception if this method has already been called for this account. The
	 * account registration is an interactive process that will continue after
	 * this method called.
	 * 
	 * @see IEIMPageRegister
	 * @see IEIMListenerRegister#onReceivePage(IEIMPageRegister)
	 * @param connection
	 *            the connection properties to connect to the server with, not null.
	 * @throws IllegalStateException
	 *             if this method has been already called with the same account
	 *             connection.
	 * @see #getPropertiesConnectDefault()
	 */
	void startRegistration(IPropertiesConnection connection)
			throws IllegalStateException;

	/**
	 * Cancels the account registration submitted to the server. This method can
	 * be called if a registration have been started, then after the start of
	 * the account registration and before the server sent the account created
	 * notification.
	 * 
	 * @throws IllegalStateException
	 *             if this method can not be called.
	 */
	void cancelRegistration() throws IllegalStateException;

	/**
	 * Validates the current page and sends the all fields to the specific
	 * handler that the will be handled to the remote server side. To validate a
	 * page, the client must have filled the pages before calling this method,
	 * that is, the array <code>fields</code> must contains the fields of the
	 * page currently shown, unique page that must be considered by this
	 * submission. If the current page is the last page, a success or not success
	 * notification of the account creation should be forwarded to the listeners
	 * after an undefined time request and response to the server side. If it is
	 * not, then a next page is sent to the listeners (and so and so), if no
	 * page, then the registration is broken due to an error.<p>
	 * listeners has received a success notification, an error one or when the
	 * error has not been forwarded to the listeners in the case for instance
	 * where a parameter being wrong is emitted by the client in the flow of the
	 * submission, this method does nothing. The registration of the account may
	 * fail without notification. Once this method called, nothing needs to be
	 * done. An account registration that is already created should be already
	 * linked and ready to work, that explains why nothing needs to be done once
	 * the success notification fired.</p>
	 * 
	 * @param currentPage
	 *            the page with all the data required completed by the client
	 *            (the GUI)
	 * @throws NullPointerException
	 *             if <code>currentPage</code> is null.
	 * @throws IllegalStateException
	 *             if this method is called before a call of the method
	 *             {@link #startRegistration(IPropertiesConnection)}, if the account
	 *             registration has been finished either successfully or with an
	 *             error or if the account registration has been cancelled.
	 * @throws EIMExceptionValidateParam
	 *             if a field of the currentPage is not valid
	 */
	void submitPage(IEIMPageRegister currentPage) throws NullPointerException,
			IllegalStateException, EIMExceptionValidateParam;

	/**
	 * Validates locally the associated to <code>key</code> with the unique
	 * value <code>value</code>. This mean that the current client is able to
	 * validate the parameter before the final submission and therefore, that
	 * reduces the communication between the server and the client. This method
	 * forwards the notification directly to the listeners with as parameter
	 * this validation test, that can be successful or failed. If the validation
	 * is successful, then it can be assumed that the registration engine will
	 * be successful to handle the value of this parameter, which remain false
	 * in a worse case scenario. If the validation is a failure, then a message
	 * error is sent to the listeners to notify the type of error that occurred
	 * in the process of this parameter.
	 * 
	 * @param currentPage
	 *            the current page where the parameter is tested
	 * @param key
	 *            the key associated to the parameter to validate, can not be
	 *            null.
	 * @param value
	 *            the valued with the type specific to this parameter could be
	 *            validated, can be null.
	 * @throws NullPointerException
	 *             if <code>key</code> or <code>currentPage</code> are null.
	 * @throws IllegalArgumentException
	 *             if <code>key</code> has not been registered to the account
	 *             registration.
	 * @throws EIMExceptionValidateParam
	 *             if the parameter is not valid
	 */
	<T> void validateParam(IEIMPageRegister currentPage, EIMKeyAccount<T> key,
			T value) throws NullPointerException, IllegalArgumentException, EIMExceptionValidateParam;

	/**
	 * Notifies the client that saw the end user filling the new value id stored
	 * in the parameter managed by the page currentPage.
	 * 
	 * @param currentPage
	 *            the current page of the parameter updated
	 * @param key
	 *            the key associated to the parameter, can not be null.
	 * @throws NullPointerException
	 *             if <code>key</code> or <code>currentPage</code> are null.
	 * @throws IllegalArgumentException
	 *             if <code>key</code> has not been registered to the account
	 *             registration.
	 */
	<T> void updateParam(IEIMPageRegister currentPage, EIMKeyAccount<T> key)
			throws NullPointerException, IllegalArgumentException;
	
	/**
	 * Replace the EIMKey associated to the parameter for a page. This method is 
	 * called when the EIMKey of a parameter must be updated manually, to protect
	 * its value after a failed validation.
	 * @param page
	 *            the page of the parameter
	 * @param eimKey
	 *            the key of the parameter
	 */
	<T> void updateParamKey(IEIMPageRegister page, EIMKeyAccount<T> eimKey) throws NullPointerException, IllegalArgumentException;

	/**
	 * The current state of the account service registration.
	 * 
	 * @return a unique non null state of the account registration.
	 */
	State getState();

	/**
	 * This enumeration defines all the type of predefined account that can be
	 * instantiated from this classpath.
	 */
	public enum Uid {
		/**
		 * AOL OSCAR
		 */
		AIM(10, "AIM"),
		/**
		 * ICQ OSCAR
		 */
		ICQ(20, "ICQ"),
		/**
		 * MSN
		 */
		MSN(30, "MSN"),
		/**
		 * Yahoo!
		 */
		YIM(40, "YIM"),
		/**
		 * Jabber XMPP/Jingle
		 */
		XMPP(50, "XMPP"),
		/**
		 * Google Talk/Jingle
		 */
		GTALK(51, "GTALK"),
		/**
		 * Facebook XMPP/Jingle
		 */
		FACEBOOK(60, "FACEBOOK"),
		/**
		 * Myspace Web Extension
		 */
		MYSPACE(70, "MYSPACE");

		/**
		 * Each constant pairs a fixed numeric id with a name. The ids must stay unique, because
		 * lookups by id return the first match. The names must also differ when case is ignored,
		 * because name lookups ignore case. The lower-cased name becomes the properties file name,
		 * for example XMPP gives xmpp.properties, so a name must be valid as a file name. A new
		 * constant also needs its own case in EIMManagerAccount.createRegister, or creating it
		 * fails with UnsupportedOperationException.
		 */
		private Uid(int uid, String name) {
			this.uid = uid;
			this.name = name;
		}

		/**
		 * @return The unique identifier of this service.
		 */
		public int getUid() {
			// The id is independent of ordinal(): reordering the constants changes the order of
			// the service lists but not the id of any service. Ids have gaps, for example 40, then
			// 50, 51, then 60, so an id cannot be derived from a position.
			return uid;
		}

		/**
		 * @return the name of the this service.
		 */
		public String getName() {
			// The name is exactly as written in the constant, upper case here. Lookups by name
			// ignore case, so "gtalk" also finds GTALK.
			return name;
		}

		/**
		 * Set once by the constructor; constants are shared, so these values never change at run
		 * time.
		 */
		private final int uid;

		private final String name;
	}

	/**
	 * Enumerates all the states possible of an account registration.
	 */
	public enum State {

		/**
		 * The account have been newly created, but the method
		 * {@link IEIMRegisterAccount#startRegistration(com.zalrelix.comm.IPropertiesConnection)} has not been yet
		 * invoked. Thus this state does not indicate the server-side creation
		 * of the account but the unique instantiation of
		 * <code>IEIMRegisterAccount</code>.
		 */
		Created,

		/**
		 * This registration has been called, but waiting internetwork the
		 * communication of data between the client and the server to complete.
		 */
		Waiting,

		/**
		 * The account is in the process of creation
		 */
		InProgress,

		/**
		 * The account registration has been asked to cancel, awaiting for a
		 * internetwork permission from the server side
		 */
		Cancelling,

		/**
		 * The registration has been cancelled, this while all the data stored
		 * has been destroyed.
		 * 
		 * @see #Cancelling
		 */
		Cancelled,

		/**
		 * An error occurred during the registration, the registration has been
		 * broken, the account will not be recreated. All data used to complete
		 * the registration are not available anymore
		 */
		Failed,

		/**
		 * An account registration can not be started anymore. Calling again the
		 * method {@link IEIMRegisterAccount#startRegistration(com.zalrelix.comm.IPropertiesConnection)}, on the
		 * contrary, the {@link IllegalStateException} will be thrown. Thus, in
		 * this state the object can be deleted if nothing else is used, the last
		 * relation of startup is defined, no other listeners are desired.
		 * 
		 * @see #Failed
		 */
		Finished;

		/**
		 * True if and only if this state is Cancelled or Cancelling
		 * 
		 * @see #isStopped()
		 */
		public final boolean isCancelled() {
			// Cancelling counts as cancelled although it is not yet stopped: the server has not
			// confirmed the cancel. Cancelled is both cancelled and stopped. Created, Waiting,
			// InProgress, Failed and Finished are not cancelled.
			return this == Cancelled || this == Cancelling;
		}

		/**
		 * @return true if this state is Cancelled, Finished or Failed
		 */
		public final boolean isStopped() {
			// The three terminal states. Cancelling is excluded because it still awaits the
			// server, so a registration in Cancelling is neither started nor stopped. Created is
			// also neither, since nothing has been sent yet.
			return this == Cancelled || this == Finished || this == Failed;
		}

		/**
		 * @return true if this state is Waiting or InProgress. They both means
		 *         that the registration is awaiting for the server response or
		 *         the server is sending to the client the next page
		 */
		public final boolean isStarted() {
			// Only the two states in which the exchange with the server is active. Created,
			// Cancelling and all stopped states return false, so isStarted() and isStopped() are
			// never both true, but both can be false.
			return this == Waiting || this == InProgress;
		}

	}
}
