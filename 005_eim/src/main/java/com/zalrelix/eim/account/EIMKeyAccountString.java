/*
 * Account key for String values bounded by a length range and, optionally, a regular expression.
 * The default range is 0 to Integer.MAX_VALUE with no pattern, which leaves any non-null string
 * valid.
 */
package com.zalrelix.eim.account;

import java.util.regex.Pattern;

// Paired by UID
public class EIMKeyAccountString
	extends EIMKeyAccount<String>
{
	//--------------------------------------------------------------------------
	
	private final int lengthMin;
	private final int lengthMax;
	private final Pattern pattern; // May be null
	
	//--------------------------------------------------------------------------
	// Namespace
	//--------------------------------------------------------------------------
	
	public EIMKeyAccountString(Uid uid, int flags)
	{
		this(uid, flags, 0, Integer.MAX_VALUE);
	}
	
	public EIMKeyAccountString(Uid uid, int flags, int lengthMin, int lengthMax)
		throws IllegalArgumentException
	{
		this(uid, flags, lengthMin, lengthMax, null);
	}
	
	public EIMKeyAccountString(Uid uid, int flags, int lengthMin, int lengthMax,
		Pattern pattern)
			throws IllegalArgumentException
	{
		super(uid, flags);
		
		// A negative minimum, or a minimum above the maximum, is refused; equal bounds fix the
		// length exactly.
		if ( (lengthMin<0) || (lengthMin>lengthMax) )
		{
			throw new IllegalArgumentException(
				"Invalid range: "+lengthMin+'-'+lengthMax);
		}
		
		this.lengthMin=lengthMin;
		this.lengthMax=lengthMax;
		this.pattern=pattern;
	}
	
	//--------------------------------------------------------------------------
	// Implementation
	//--------------------------------------------------------------------------
	
	@Override
	protected void validateImpl(String value)
		throws EIMExceptionValidateParam
	{
		// Length counts UTF-16 chars, as String.length reports them.
		final int
			length=value.length();
		
		// Length checks run before the pattern, so with a range of 3 to 8 the value "ab" reports
		// "Too low length" even if it would also fail the pattern.
		if (length<lengthMin)
		{
			throw new EIMExceptionValidateParam("Too low length", this, value);
		}
		
		if (length>lengthMax)
		{
			throw new EIMExceptionValidateParam("Too high length", this, value);
		}
		
		if (null!=pattern)
		{
			// matches requires the whole string to fit the pattern, not just part of it.
			if (false==pattern.matcher(value).matches())
			{
				throw new EIMExceptionValidateParam(
					"Pattern does not match "+pattern, this, value);
			}
		}
	}
	
	//--------------------------------------------------------------------------
	
	public final int getLengthMin()
	{
		return lengthMin;
	}
	
	public final int getLengthMax()
	{
		return lengthMax;
	}
	
	public Pattern getPattern()
	{
		return pattern;
	}
	
	@Override
	protected void toStringEx(StringBuilder sb)
	{
		sb.append("{string ").append(lengthMin).append('-').append(lengthMax);
		
		if (null!=pattern)
		{
			sb.append(", pattern=").append(pattern);
		}
		
		sb.append('}');
	}
	
	//--------------------------------------------------------------------------
}
