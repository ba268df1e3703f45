package com.zalrelix.eim.email;

import com.zalrelix.commonutil.dev.DbgEx;

import java.util.ArrayList;
import java.util.List;

public final class EIMEventEmailBoxCount extends EIMEventEmailBox
{
	private final int countNew;
	private final int countUnread;
	private final List<EIMEmailInfo> emails;

	/**
	 * The totals of new and unread emails must be given.
	 * At least one of them must be greater than zero.
	 * @param countNewTotal
	 * @param countUnreadTotal
	 */
	public EIMEventEmailBoxCount(
		final int countNewTotal,
		final int countUnreadTotal,
		final List<EIMEmailInfo> knownEmails)
	{
		// At least one total must be positive. For example, (0, 3) and (2, 0) pass, while (0, 0)
		// fails.
		if (countNewTotal <= 0 && countUnreadTotal <= 0)
		{
			throw (new IllegalArgumentException("Both new emails count and unread emails count cannot be invalid"));
		}
		// New is bounded by unread only when unread is positive, so (5, 3) fails but (5, 0)
		// passes.
		if (countUnreadTotal > 0 && countNewTotal > countUnreadTotal)
		{
			throw (new IllegalArgumentException("New emails count cannot be greater than unread emails count"));
		}
		this.countNew = countNewTotal;
		this.countUnread = countUnreadTotal;

		// The caller's list is kept rather than copied, so later changes to it show through
		// getEmails(). A null list becomes an empty one.
		if (null != knownEmails)
		{
			// With totals (2, 5), up to 5 known emails are allowed.
			final int max = Math.max(countNewTotal, countUnreadTotal);
			if (max < knownEmails.size())
			{
				throw (new IllegalArgumentException("Known list email info count " + knownEmails.size() + " exceeds max total: " + max));
			}

			//-- hold on to the actual copy (instead of copying the data out)
			this.emails = knownEmails;
		}
		else
		{
			this.emails =
				new ArrayList<EIMEmailInfo>(0);
		}
	}

	/**
	 * This may or may not be zero (0).
	 * @return the totals of incoming new emails
	 */
	public int getCountNew()
	{
		return (countNew);
	}

	/**
	 * This may or may not be zero (0).
	 * @return the totals of unread emails
	 */
	public int getCountUnread()
	{
		return (countUnread);
	}

	/**
	 * @return the known list of EmailInfo instances, or an empty list.
	 */
	public List<EIMEmailInfo> getEmails()
	{
		return (emails);
	}

	public String toString()
	{
		return ("countNewTotal=" + countNew + ", countUnreadTotal=" + countUnread + (emails.size() > 0 ? DbgEx.toString(", known list: ", emails, 0) : ""));
	}
}

//EOF
