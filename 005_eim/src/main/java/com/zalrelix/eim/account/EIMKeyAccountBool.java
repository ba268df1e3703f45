/*
 * Account key for Boolean values: any non-null Boolean passes, so only the optional flag handled
 * by the base class decides whether null is accepted.
 */
package com.zalrelix.eim.account;

public final class EIMKeyAccountBool
	extends EIMKeyAccount
	<Boolean>
{
	//--------------------------------------------------------------------------
	// Namespace
	//--------------------------------------------------------------------------
	
	public EIMKeyAccountBool(Uid uid, int flags)
	{
		super(uid, flags);
	}
	
	//--------------------------------------------------------------------------
	// Implementation
	//--------------------------------------------------------------------------
	
	@Override
	protected void validateImpl(Boolean value)
		throws EIMExceptionValidateParam
	{
		// Nothing
	}
	
	//--------------------------------------------------------------------------
	
	@Override
	protected void toStringEx(StringBuilder sb)
	{
		// Follows the flag list, giving for example "'TermsOfService' [IN] {bool}".
		sb.append("{bool}");
	}
	
	//--------------------------------------------------------------------------
}
