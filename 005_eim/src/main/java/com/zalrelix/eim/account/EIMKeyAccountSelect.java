/*
 * Account key whose String value must be one of a fixed set of allowed choices. The choices are
 * copied into an insertion-ordered set at construction, so later changes to the caller's set do
 * not reach the key, and duplicates collapse.
 */
package com.zalrelix.eim.account;

import com.zalrelix.eim.util.EIMCollectionUtil;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class EIMKeyAccountSelect
	extends EIMKeyAccount<String>
{
	//--------------------------------------------------------------------------
	
	private final Set<String> listValueValid;
	
	//--------------------------------------------------------------------------
	// Namespace
	//--------------------------------------------------------------------------
	
	public EIMKeyAccountSelect(Uid uid, int flags, String... listValueValid)
		throws IllegalArgumentException
	{
		// The varargs form turns the array into a set through EIMCollectionUtil before delegating.
		this(uid, flags, EIMCollectionUtil.setOf(listValueValid));
	}
	
	public EIMKeyAccountSelect(Uid uid, int flags, Set<String> listValueValid)
		throws NullPointerException, IllegalArgumentException
	{
		super(uid, flags);
		
		if (null==listValueValid)
		{
			throw new NullPointerException("listValueValid");
		}
		
		// An empty set is accepted; every non-null value is then rejected.
		this.listValueValid=new LinkedHashSet<String>(listValueValid);
	}
	
	//--------------------------------------------------------------------------
	// Implementation
	//--------------------------------------------------------------------------
	
	@Override
	protected void validateImpl(String value)
		throws EIMExceptionValidateParam
	{
		// Membership uses String equality, so matching is exact and case-sensitive.
		if (false==listValueValid.contains(value))
		{
			throw new EIMExceptionValidateParam(
				"Not in the list with allowed", this, value);
		}
	}
	
	//--------------------------------------------------------------------------
	
	public final Set<String> getListValueValid()
	{
		// Callers get a read-only view of the internal set, not a copy.
		return Collections.unmodifiableSet(listValueValid);
	}
	
	@Override
	protected void toStringEx(StringBuilder sb)
	{
		sb.append("{select count=").append(listValueValid.size()).append('}');
	}
	
	//--------------------------------------------------------------------------
}
