package com.zalrelix.eim.account;

/**
 * This interface defines the listener of the account registration, so the
 * clients that interested in listening different events that may occur during
 * an account creation of an IM service like MSN, Yahoo!, or FB.<br />
 * <i>Notes</i>: two unique methods are called in the order of state of the
 * registration submission: <br />
 * 1- the last page submitted is validated
 * 2- if it is validated, then the server side handles its processing<br />
 * When an error occurs, the method {@link #onError(EIMErrorRegister, Throwable)} is
 * called. Then the registration is done: either success or
 * fail
 */
public interface IEIMListenerRegister {

	/**
	 * Called by the handler to notify the new page to process
	 * 
	 * @param page
	 *            the new page
	 */
	void onReceivePage(IEIMPageRegister page);

	/**
	 * Validation of the last submission of the parameter
	 * 
	 * @param page
	 *            the page where the parameter is tested
	 * @param key
	 *            the key associated to the parameter
	 * @param value
	 *            the value to verify
	 * @param error
	 *            the error send by the distant server, null if no error occurred
	 */
	<T> void onParamValidated(final IEIMPageRegister page,
			final EIMKeyAccount<T> key, final T value, EIMErrorRegister error);

	/**
	 * Called when the value of the parameter associated to the key indicated is
	 * re-assigned is a value different from the actual value. In this case, the
	 * client needs to submit the new parameter, thus the flow of notifications
	 * changes efficiently: there will be more <b>get request</b> and this
	 * listener will be notified for each parameter that needs to be filled
	 * 
	 * @param currentPage
	 *            the current page
	 * @param key
	 *            the key of the changed parameter
	 * @param newValue
	 *            the new value of the parameter
	 */
	<T> void onParamUpdated(IEIMPageRegister currentPage, EIMKeyAccount<T> key,
			T newValue);

	/**
	 * Sent when a EIMKey of a parameter for a particular page has been modified,
	 * because of a captcha parameter for instance, that needs to change validate several times.
	 * @param page
	 * 	the parameter page
	 *@param oldKey
	 * 	the key of the parameter disabled
	 * @param newKey
	 * 	the new key of the parameter to use instead
	 */
	<T> void onParamKeyUpdated(IEIMPageRegister page, EIMKeyAccount<T> oldKey, EIMKeyAccount<T> newKey);
	
	/**
	 * Notification of an error sent by the handler during the registration
	 * process
	 * 
	 * @param uniqueKey
	 *            the unique key indicating the type of error
	 * @param cause
	 *            the internal throwable
	 */
	void onError(EIMErrorRegister uniqueKey, Throwable cause);

}
