/*
 * Exception raised when a value fails an account key's validation; it keeps the offending key and
 * value and builds its message from both, using default text when none is given.
 */
package com.zalrelix.eim.account;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.exception.EIMException;

public class EIMExceptionValidateParam extends EIMException
{
	//--------------------------------------------------------------------------
	
	private final EIMKeyAccount key;
	private final Object value;
	
	//--------------------------------------------------------------------------
	// Namespace
	//--------------------------------------------------------------------------
	
	public EIMExceptionValidateParam(String message, EIMKeyAccount key,
		Object value, Throwable cause)
	{
		// The message has to exist before super runs, so it comes from a static helper rather than
		// from instance fields.
		super(EIMExceptionValidateParam.buildMessage(message, key, value), cause);
		
		if (null==key)
		{
			// A null key is still accepted; it is only logged under CREATE_ACCOUNT, and the
			// message then ends with "of key null".
			EIMLogger.getInstance().traceErrFlagged(
				EIMLogger.LogModule.CREATE_ACCOUNT, "Key is null", true);
		}
		
		this.key=key;
		this.value=value;
	}
	
	public EIMExceptionValidateParam(String message, EIMKeyAccount key,
		Object value)
	{
		this(message, key, value, null);
	}
	
	public EIMExceptionValidateParam(EIMKeyAccount key, Object value,
		Throwable cause)
	{
		this(null, key, value, cause);
	}
	
	//--------------------------------------------------------------------------
	// Implementation
	//--------------------------------------------------------------------------
	
	private static final String buildMessage(String message, EIMKeyAccount key,
		Object value)
	{
		if (null==message)
		{
			message="Invalid value";
		}
		
		// Example: a null message, value "ab" and a Password key give "Invalid value: 'ab' of key
		// " followed by the key's toString, which starts with 'Password'.
		return message+": '"+value+"' of key "+key;
	}
	
	//--------------------------------------------------------------------------
	
	public final EIMKeyAccount getKey()
	{
		return key;
	}
	
	public final Object getValue()
	{
		return value;
	}
	
	//--------------------------------------------------------------------------
}
