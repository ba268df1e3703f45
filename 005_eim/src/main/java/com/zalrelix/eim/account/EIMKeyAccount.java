/*
 * Base of the typed account keys: each key pairs a Uid from a fixed list of account fields with a
 * set of property bits, and subclasses supply the value type T and its checks. The constructor
 * rejects inconsistent bit combinations. validateValue handles null and wrong types before handing
 * non-null values to validateImpl, and toString prints the bits before the subclass text from
 * toStringEx. Equality and hashing use only the Uid, so keys of different subclasses or flags for
 * the same Uid are interchangeable as map keys.
 */
package com.zalrelix.eim.account;

public abstract class EIMKeyAccount
	<T>
{
	//--------------------------------------------------------------------------
	
	public static final int PROP_OPTIONAL=0x01;
	public static final int PROP_IN=0x02;
	public static final int PROP_OUT=0x04;
	public static final int PROP_CAN_UPDATE=0x08;
	public static final int PROP_CAN_UPDATE_KEY=0x10;
	public static final int PROP_CAN_VALIDATE=0x20;
	public static final int PROP_SECURE=0x40;
	public static final int PROP_OUT_IN=PROP_OUT|PROP_IN;
	/**
	 * One shifted left from 0x40 and minus one gives 0x7F, a mask covering all seven property bits
	 * above; the constructor uses it to drop any other bits.
	 */
	protected static final int PROP_ALL=(PROP_SECURE<<1)-1;
	
	/**
	 * Fixed set of account fields; each constant carries the readable label returned by
	 * getDescription and toString.
	 */
	public static enum Uid
	{
		UserID("UID"),
		Domain("Domain"),
		NameFirst("First Name"),
		NameLast("Last Name"),
		NameFull("Full Name"),
		NameNick("Nick Name"),
		Gender("Gender"),
		Age("Age"),
		Birthday("Birthday"),
		Address("Address"),
		City("City"),
		PostalCode("Postal Code"),
		Country("Country"),
		Region("Region"),
		Email("Alternative Email"),
		WebURL("Web Page"),
		Password("Password"),
		PasswordConfirm("Confirm Password"),
		SecureQuestion1("Secure Question"),
		SecureAnswer1("Secure Answer"),
		SecureQuestion2("Secure Question 2"),
		SecureAnswer2("Secure Answer 2"),
		CaptchaImage("Captcha Image"),
		CaptchaText("Captcha Text"),
		Description("Description"),
		PhoneNo("Phone Number"),
		TermsOfService("TermsOfService"),
		VerificationKey("Verification Key");
		
		private final String description;
		
		private Uid(String description)
		{
			this.description=description;
		}
		
		String getDescription()
		{
			return description;
		}
		
		@Override
		public String toString()
		{
			return getDescription();
		}
	};
	
	//--------------------------------------------------------------------------
	
	private final Uid uid;
	private final int flags;
	
	//--------------------------------------------------------------------------
	// Namespace
	//--------------------------------------------------------------------------
	
	EIMKeyAccount(Uid uid, int flags) throws NullPointerException,
		IllegalArgumentException
	{
		if (null==uid)
		{
			throw new NullPointerException("uid");
		}
		
		this.uid=uid;
		// Example: flags 0x102 are stored as 0x02, leaving an input-only key.
		this.flags=flags & EIMKeyAccount.PROP_ALL;
		
		// Rules checked here: a key is input, output or both; the update and update-key bits need
		// input; the remote-validation and secure bits need output. For instance,
		// PROP_OUT|PROP_CAN_UPDATE fails the second check.
		if ( (false==isOutput()) && (false==isInput()) )
		{
			throw new IllegalArgumentException(
				"At least one input or output should be set: "+this);
		}
		
		if ( (false==isInput()) && (true==canUpdate()) )
		{
			throw new IllegalArgumentException(
				"Only input key can be updateable, not: "+this);
		}
		
		if ( (false==isInput()) && (true==canUpdateKey()) )
		{
			throw new IllegalArgumentException(
				"Only input key can be updateable, not: "+this);
		}
		
		if ( (false==isOutput()) && (true==canValidateRemote()) )
		{
			throw new IllegalArgumentException(
				"Only output key can be remote validateable, not: "+this);
		}
		
		if ( (false==isOutput()) && (true==isSecure()) )
		{
			throw new IllegalArgumentException(
				"Only output key can be secure, not: "+this);
		}
	}
	
	//--------------------------------------------------------------------------
	// Implementation
	//--------------------------------------------------------------------------
	
	public final String getDescription()
	{
		return uid.getDescription();
	}
	
	@Override
	public final boolean equals(Object o)
	{
		if (this==o)
		{
			return true;
		}
		
		if (false==(o instanceof EIMKeyAccount))
		{
			return false;
		}
		
		final EIMKeyAccount
			key=(EIMKeyAccount)o;
		
		if (false==uid.equals(key.uid))
		{
			return false;
		}
		
		return true;
	}
	
	@Override
	public final int hashCode()
	{
		return uid.hashCode();
	}
	
	//--------------------------------------------------------------------------
	
	public final Uid getUid()
	{
		return uid;
	}
	
	@Override
	public String toString()
	{
		final StringBuilder
			sb=new StringBuilder(32);
		
		// Example: Uid.Email with PROP_IN|PROP_OPTIONAL gives "'Alternative Email' [IN|OPT] "
		// followed by the subclass text; a key with both directions prints "INOUT", because
		// nothing is placed between the two.
		sb.append('\'').append(uid).append("' [");
		
		if (isInput())
		{
			sb.append("IN");
		}
		
		if (isOutput())
		{
			sb.append("OUT");
		}
		
		if (isOptional())
		{
			sb.append("|OPT");
		}
		
		if (canUpdate())
		{
			sb.append("|UP");
		}
		
		if (canUpdateKey())
		{
			sb.append("|UP_KEY");
		}
		
		if (canValidateRemote())
		{
			sb.append("|VAL");
		}
		
		sb.append("] ");
		
		toStringEx(sb);
		
		return sb.toString();
	}
	
	protected abstract void toStringEx(StringBuilder sb);
	
	//--------------------------------------------------------------------------
	
	private boolean hasFlag(int flag)
	{
		// True when any bit of the given mask is set in the stored flags.
		return 0!=(flags & flag);
	}
	
	public final boolean isOptional()
	{
		return hasFlag(EIMKeyAccount.PROP_OPTIONAL);
	}
	
	public final boolean isInput()
	{
		return hasFlag(EIMKeyAccount.PROP_IN);
	}
	
	public final boolean isOutput()
	{
		return hasFlag(EIMKeyAccount.PROP_OUT);
	}
	
	public final boolean isSecure()
	{
		return hasFlag(EIMKeyAccount.PROP_SECURE);
	}
	
	public final boolean canUpdate()
	{
		return hasFlag(EIMKeyAccount.PROP_CAN_UPDATE);
	}
	
	public final boolean canUpdateKey()
	{
		return hasFlag(EIMKeyAccount.PROP_CAN_UPDATE_KEY);
	}
	
	public final boolean canValidateRemote()
	{
		return hasFlag(EIMKeyAccount.PROP_CAN_VALIDATE);
	}
	
	//--------------------------------------------------------------------------
	
	public final void validateValue(Object value)
		throws EIMExceptionValidateParam
	{
		// Null never reaches validateImpl: it is accepted only for optional keys, so subclasses
		// can assume a non-null value.
		if (null==value)
		{
			if (false==isOptional())
			{
				throw new EIMExceptionValidateParam("Null value", this, value);
			}
		}
		else
		{
			try
			{
				// The cast to T is unchecked. A value of the wrong type fails when the subclass's
				// typed validateImpl is entered, and that ClassCastException is rethrown as a
				// validation error naming the actual class.
				validateImpl( (T)value);
			}
			catch (ClassCastException cce)
			{
				throw new EIMExceptionValidateParam(
					"Invalid value type "+value.getClass(), this, value, cce);
			}
		}
	}
	
	/**
	 * Subclasses throw EIMExceptionValidateParam for values outside their own limits; the value
	 * passed in is never null.
	 */
	protected abstract void validateImpl(T value)
		throws EIMExceptionValidateParam;
	
	//--------------------------------------------------------------------------
}
