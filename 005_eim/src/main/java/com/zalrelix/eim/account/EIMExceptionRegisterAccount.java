/*
 * Exception for a failed account registration that carries an EIMErrorRegister category beside the
 * usual message and cause, which callers read back through getError.
 */
package com.zalrelix.eim.account;

import com.zalrelix.eim.model.exception.EIMException;

public class EIMExceptionRegisterAccount extends EIMException
{
	//--------------------------------------------------------------------------
	
	private final EIMErrorRegister error;
	
	//--------------------------------------------------------------------------
	// Namespace
	//--------------------------------------------------------------------------
	
	public EIMExceptionRegisterAccount(EIMErrorRegister error, String message,
		Throwable cause)
	{
		super(message, cause);
		// The category is stored as given with no null check, so getError may return null.
		this.error=error;
	}
	
	public EIMExceptionRegisterAccount(EIMErrorRegister error, String message)
	{
		// The shorter constructors pass null for whichever of cause or message is missing.
		this(error, message, null);
	}
	
	public EIMExceptionRegisterAccount(EIMErrorRegister error, Throwable cause)
	{
		this(error, null, cause);
	}
	
	//--------------------------------------------------------------------------
	
	public EIMErrorRegister getError()
	{
		return error;
	}
	
	//--------------------------------------------------------------------------
}
