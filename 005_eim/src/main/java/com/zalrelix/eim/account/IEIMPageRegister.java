package com.zalrelix.eim.account;

/**
 * This interface defines the current page of the communication between this
 * library (as client) and the register server of an IM. Each service owns the
 * code of his pages, this means that the data passed in are the same, but that
 * can change: for instance the format of a birth date can be passed into a
 * Combo form in a page, but could exist as a <i>String</i> type in another
 * service.<p>
 * <b>Editable and editors</b>: All the fields are editable. This means that for
 * each parameter the method <b>getValue</b> returns a copy of the original
 * object and does not allow its modification, while the method <b>setValue</b>
 * allows it. If a page, for instance, opens a captcha form, the
 * client should forward the parameter value returned by the method <b>getValue</b>,
 * then push a specific key followed by the image <b>content</b>. For a specific
 * key, the value may have a wrapper class around the data process.
 */
public interface IEIMPageRegister {

	/**
	 * Numerical position of the page. The first page is <code>0</code>, then
	 * the position grows.
	 * 
	 * @return a positive position.
	 */
	int getPosition();

	/**
	 * The page resolution does not ensure that them a new page, returned by
	 * {@link IEIMRegisterAccount#submitPage(IEIMPageRegister)}, will come back after some time. To
	 * avoid an infinite loop waiting of an uncome page, this method indicates
	 * the status of the actual page, if the calling of {@link IEIMRegisterAccount#submitPage(IEIMPageRegister)}
	 * will generate a next page(return true), otherwise, this method returns
	 * false, that means that the registration will be finished, either
	 * successfully or with an error
	 * 
	 * @return true if a new page is expected after a call of {@link IEIMRegisterAccount#submitPage(IEIMPageRegister)}.
	 */
	boolean hasMorePages();

	/**
	 * Returns the extra description of this page, a unique message that
	 * summarizes its role for the registration of this account.
	 * 
	 * @return the extra description of the page, can be null.
	 */
	String getDescription();

	/**
	 * Returns the list of the parameters to set for this page in order to be
	 * registered afterwards.
	 * 
	 * @return no null list of parameters.
	 * @see #setParamValue(EIMKeyAccount, Object)
	 * @see #getParamValue(EIMKeyAccount)
	 */
	EIMListParamAccount getListParam();

	/**
	 * Sets in the page the parameter value associated to the specific key of
	 * the register process, each page can define him own keys.
	 * 
	 * @param key
	 *            the key of the register, can not be null.
	 * @param value
	 *            the value to set for the key indicated, can be null.
	 */
	<T> void setParamValue(EIMKeyAccount<T> key, T value)
			throws EIMExceptionValidateParam;

	/**
	 * Returns the parameter value associated to the specific key of the
	 * register process.
	 * 
	 * @param key
	 *            the key associated to the value to return, can not be null.
	 * @return the value associated to the key, can be null.
	 */
	<T> T getParamValue(EIMKeyAccount<T> key) throws NullPointerException;
}
