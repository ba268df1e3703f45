/*
 * Account key for Swing Icon values, by default the CaptchaImage field with PROP_IN. The base
 * constructor requires input or output, and output is refused here, so every instance is an input
 * key; that also rules out the secure and remote-validation bits.
 */
package com.zalrelix.eim.account;

import javax.swing.Icon;

// Paired by UID
public final class EIMKeyAccountIcon
	extends EIMKeyAccount<Icon>
{
	//--------------------------------------------------------------------------
	// Namespace
	//--------------------------------------------------------------------------
	
	public EIMKeyAccountIcon()
	{
		this(EIMKeyAccount.Uid.CaptchaImage);
	}
	
	public EIMKeyAccountIcon(Uid uid)
	{
		this(uid, EIMKeyAccount.PROP_IN);
	}
	
	public EIMKeyAccountIcon(int flags)
	{
		this(EIMKeyAccount.Uid.CaptchaImage, flags);
	}
	
	public EIMKeyAccountIcon(Uid uid, int flags)
	{
		super(uid, flags);
		
		// This check runs after super, so the flags are already masked and have passed the base
		// rules.
		if (isOutput())
		{
			throw new IllegalArgumentException(
				"Captcha image is cannot be output");
		}
	}
	
	//--------------------------------------------------------------------------
	// Implementation
	//--------------------------------------------------------------------------
	
	@Override
	protected void validateImpl(Icon value)
		throws EIMExceptionValidateParam
	{
		// An icon passes only when both dimensions are positive; width 0 and height 20 fail with
		// "Invalid icon size: 0x20".
		if ( (value.getIconWidth()<=0) || (value.getIconHeight()<=0) )
		{
			throw new EIMExceptionValidateParam("Invalid icon size: "+
				value.getIconWidth()+'x'+value.getIconHeight(), this, value);
		}
	}
	
	//--------------------------------------------------------------------------
	
	@Override
	protected void toStringEx(StringBuilder sb)
	{
		sb.append("{icon}");
	}
	
	//--------------------------------------------------------------------------
}
