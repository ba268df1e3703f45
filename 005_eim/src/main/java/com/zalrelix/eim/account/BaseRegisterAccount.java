package com.zalrelix.eim.account;

import com.zalrelix.comm.filter.codec.ProtocolCodecException;
import com.zalrelix.eim.account.IEIMRegisterAccount.Uid;
import com.zalrelix.eim.util.PropertyParser;
import com.zalrelix.eim.util.UrlUtil;

import java.io.IOException;
import java.net.URL;

/**
 * Registration through a single sign-up form: the first page carries the fields of the form read
 * from the registration URL, and submitting it gives the last page with the account created. A
 * submission the service refuses is reported as an error, and the form can be submitted again.
 */
public abstract class BaseRegisterAccount extends AbstractRegisterAccount
{
	protected BaseRegisterAccount(Uid uid, PropertyParser properties, String registrationUrl)
	{
		super(uid, properties, UrlUtil.toUrl(registrationUrl));
	}

	/**
	 * Reads the registration form into the parameters of the first page.
	 */
	protected abstract void loadRegistrationForm(DefaultPageRegister pageOut)
		throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount;

	/**
	 * Submits the form filled in on pageIn; on success, pageOut gets the account created.
	 *
	 * @throws EIMExceptionRegisterAccount if the service refuses the form
	 */
	protected abstract void submitForm(IEIMPageRegister pageIn, DefaultPageRegister pageOut)
		throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount;

	@Override
	protected final DefaultPageRegister buildPage(IEIMPageRegister previousPage)
		throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount
	{
		DefaultPageRegister page;
		if (null == previousPage)
		{
			page = new DefaultPageRegister(0, true, "Account Registration");
			loadRegistrationForm(page);
		}
		else
		{
			page = new DefaultPageRegister(previousPage.getPosition() + 1, false, "Account Created");
			submitForm(previousPage, page);
		}
		return page;
	}

	protected final URL getRegistrationUrl()
	{
		return getBaseUrl();
	}
}
