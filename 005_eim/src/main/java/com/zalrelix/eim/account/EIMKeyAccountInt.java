/*
 * Account key for Integer values within an inclusive range. By default the range is the whole int
 * range, so only the base class's null rule applies.
 */
package com.zalrelix.eim.account;

public final class EIMKeyAccountInt
	extends EIMKeyAccount
	<Integer>
{
	//--------------------------------------------------------------------------
	
	private final int valueMin;
	private final int valueMax;
	
	//--------------------------------------------------------------------------
	// Namespace
	//--------------------------------------------------------------------------
	
	public EIMKeyAccountInt(Uid uid, int flags)
	{
		this(uid, flags, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}
	
	public EIMKeyAccountInt(Uid uid, int flags, int valueMin, int valueMax)
		throws IllegalArgumentException
	{
		super(uid, flags);
		
		// Equal bounds are allowed and admit exactly one value.
		if (valueMin>valueMax)
		{
			throw new IllegalArgumentException(
				"Invalid range "+valueMin+'>'+valueMax);
		}
		
		this.valueMin=valueMin;
		this.valueMax=valueMax;
	}
	
	//--------------------------------------------------------------------------
	// Implementation
	//--------------------------------------------------------------------------
	
	@Override
	protected void validateImpl(Integer value)
		throws EIMExceptionValidateParam
	{
		// Both bounds are inclusive: with a range of 18 to 99, the value 17 fails with "Out of
		// range: [18-99]" and 99 passes. Unboxing never meets null here, because validateValue
		// filters null out first.
		if ( (value<valueMin) || (value>valueMax) )
		{
			throw new EIMExceptionValidateParam("Out of range: ["+
				valueMin+'-'+valueMax+']', this, value);
		}
	}
	
	//--------------------------------------------------------------------------
	
	public int getValueMin()
	{
		return valueMin;
	}
	
	public int getValueMax()
	{
		return valueMax;
	}
	
	@Override
	protected void toStringEx(StringBuilder sb)
	{
		sb.append("{int ");
		sb.append(valueMin).append('-').append(valueMax);
		sb.append('}');
	}
	
	//--------------------------------------------------------------------------
}
