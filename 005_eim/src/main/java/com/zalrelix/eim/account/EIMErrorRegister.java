/*
 * Lists the categories of failure an account registration can report; each prints as its constant
 * name with a suffix.
 */
package com.zalrelix.eim.account;

public enum EIMErrorRegister
{
	//--------------------------------------------------------------------------
	
	AlredyRegistered,
	IOGeneral,
	HttpProtocol,
	HttpServer,
	RegistrationFormat,
	InvalidParameter,
	Unknown;
	
	//--------------------------------------------------------------------------
	
	@Override
	public String toString()
	{
		// For example, HttpServer prints as "HttpServer error".
		return super.toString() + " error";
	}
	
	//--------------------------------------------------------------------------
}
