/*
 * Pairs a Duid with a client Sink and an active flag. Equality needs an equal Duid and the very
 * same Sink object.
 */
package qnext.external.services.common.data;

import qnext.external.services.common.data.interf.Sink;

public class Subscription
{
	protected Duid	duid;
	private Sink	filter;	// The client filter
	protected boolean	active;
	private int			hash;

	protected Subscription()
	{
	}

	public Subscription(Duid duid, Sink filter, boolean active)
	{
		this.duid	= duid;
		this.filter	= filter;
		this.active = active;
		// Fixed at construction. Identical Sinks share a hashCode, so equal subscriptions hash
		// alike. The protected constructor leaves the hash at 0.
		this.hash = duid.intValue() + filter.hashCode();
	}

	public Duid getDuid()
	{
		return this.duid;
	}

	public Sink getFilter()
	{
		return this.filter;
	}

	public boolean isActive()
	{
		return this.active;
	}

	@Override
	public boolean equals(Object obj)
	{
		Subscription sub = (Subscription)obj;
		if ((true == duid.equals(sub.getDuid())) && (filter == sub.getFilter()))	// Filters are compared by identity
		{
			return true;
		}

		return false;
	}

	@Override
	public int hashCode()
	{
		return hash;
	}
}
