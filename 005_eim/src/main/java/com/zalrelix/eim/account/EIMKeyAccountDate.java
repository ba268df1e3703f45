/*
 * Account key for Date values limited to an inclusive range, where either end may be null to leave
 * that side open. When no latest bound is given, it becomes the current time read from
 * EIMManagerDate while the key is built, and that bound stays fixed afterwards.
 */
package com.zalrelix.eim.account;

import com.zalrelix.eim.util.EIMManagerDate;

import java.util.Date;

// Paired by UID
public final class EIMKeyAccountDate
	extends EIMKeyAccount<Date>
{
	//--------------------------------------------------------------------------
	
	private final Date earliest;
	private final Date latest;
	
	//--------------------------------------------------------------------------
	// Namespace
	//--------------------------------------------------------------------------
	
	public EIMKeyAccountDate(Uid uid, int flags, Date earliest)
	{
		this(uid, flags, earliest, EIMManagerDate.getInstance().getNow());
	}
	
	public EIMKeyAccountDate(Uid uid, int flags, Date earliest, Date latest)
		throws IllegalArgumentException
	{
		super(uid, flags);
		
		this.earliest=earliest;
		this.latest=latest;
		
		// The order check runs only when both bounds are present; equal bounds are allowed and
		// admit a single instant.
		if ( (null!=earliest) && (null!=latest) )
		{
			if (latest.before(earliest))
			{
				throw new IllegalArgumentException(
					"earliest>latest "+earliest+">"+latest);
			}
		}
	}
	
	//--------------------------------------------------------------------------
	
	public Date getEarliest()
	{
		return earliest;
	}
	
	public Date getLatest()
	{
		return latest;
	}
	
	//--------------------------------------------------------------------------
	// Implementation
	//--------------------------------------------------------------------------
	
	@Override
	protected void validateImpl(Date value)
		throws EIMExceptionValidateParam
	{
		if (null!=earliest)
		{
			// before and after are strict, so a value equal to either bound passes.
			if (value.before(earliest))
			{
				throw new EIMExceptionValidateParam(
					"Too early date", this, value);
			}
		}
		
		if (null!=latest)
		{
			if (value.after(latest))
			{
				throw new EIMExceptionValidateParam(
					"Too late date", this, value);
			}
		}
	}
	
	@Override
	protected void toStringEx(StringBuilder sb)
	{
		EIMManagerDate
			manager=EIMManagerDate.getInstance();
		
		sb.append("{date ");
		
		// A missing bound prints as -Inf or Inf, e.g. "{date -Inf - " followed by the formatted
		// latest date.
		sb.append(null!=earliest ? manager.formatDate(earliest) : "-Inf");
		sb.append(" - ");
		sb.append(null!=latest ? manager.formatDate(latest) : "Inf");
		sb.append('}');
	}
	
	//--------------------------------------------------------------------------
}
