/*
 * Automates registration of an AIM screen name through AOL's web signup form, either over HTTP or,
 * when a simulation folder is present, from stored pages and a fixed availability reply.
 * loadRegistrationForm must run first: it fetches and parses the signup page, stores the form,
 * turns its named fields into account keys on the outgoing page through prepareFormKeys, and
 * attaches the captcha image. submitForm then uses buildFormParams to map the user's key values
 * back onto the stored form's field names and posts them. It either reports the new user id or
 * refreshes the captcha and throws with the page's error text. Every request goes through
 * sendRequest, which shares one cookie collection across the session, so each reply's cookies go
 * out with later requests; validateParam offers a remote check of the desired screen name only.
 */
package com.zalrelix.eim.service.aim;

import com.zalrelix.comm.filter.codec.ProtocolCodecException;
import com.zalrelix.comm.http.Cookie;
import com.zalrelix.comm.http.FactoryHttp;
import com.zalrelix.comm.http.HttpListParam;
import com.zalrelix.comm.http.IHttpRequestClient;
import com.zalrelix.comm.http.content.HttpContentOutSimple;
import com.zalrelix.eim.account.AbstractEIMRegisterAccount;
import com.zalrelix.eim.account.AbstractRegisterAccount;
import com.zalrelix.eim.account.EIMErrorRegister;
import com.zalrelix.eim.account.EIMExceptionRegisterAccount;
import com.zalrelix.eim.account.EIMExceptionValidateParam;
import com.zalrelix.eim.account.EIMKeyAccount;
import com.zalrelix.eim.account.EIMKeyAccountDate;
import com.zalrelix.eim.account.EIMKeyAccountIcon;
import com.zalrelix.eim.account.EIMKeyAccountInt;
import com.zalrelix.eim.account.EIMKeyAccountSelect;
import com.zalrelix.eim.account.EIMKeyAccountString;
import com.zalrelix.eim.account.EIMKeyAccountUserId;
import com.zalrelix.eim.account.EIMListParamAccount;
import com.zalrelix.eim.account.IEIMPageRegister;
import com.zalrelix.eim.account.IEIMRegisterAccount;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.oscar.AimConfig;
import com.zalrelix.eim.service.oscar.AimProperties;
import com.zalrelix.eim.util.EIMCollectionUtil;
import com.zalrelix.eim.util.EIMManagerDate;
import com.zalrelix.eim.util.UrlUtil;
import com.zalrelix.eim.util.form.Form;
import com.zalrelix.eim.util.form.FormElement;
import com.zalrelix.eim.util.form.FormOption;
import com.zalrelix.eim.util.form.Input;
import com.zalrelix.eim.util.form.Select;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import javax.swing.Icon;

/**
 * This class provides an automatic creation of an Aim account.
 * <br/>The fields of the AOL registration form are mapped to account keys, and the desired
 * screen name can be checked remotely for availability.
 */

// TODO avoid the skip of tags
public class AimRegisterAccount extends UrlAccountCreate
{

	/**
	 * Base against which every relative path from the signup pages, the availability check and the
	 * captcha links is resolved.
	 */
	private final static String AOL_BASE_URL = "https://new.aol.com";
	public final static String PRODUCTS_URL = AOL_BASE_URL + "/productsweb/";
	/**
	 * MessageFormat pattern in which {0} receives the screen name, so "bob" yields
	 * "...AjaxSNAction.do?s=bob&j=" before it is resolved against AOL_BASE_URL.
	 */
	private final static String SCREEN_NAME_AJAX_PATH = "/productsweb/subflows/ScreenNameFlow/AjaxSNAction.do?s={0}&j=";

	/**
	 * Field names as they appear in the signup HTML; prepareFormKeys and buildFormParams compare
	 * node names to them ignoring case, and the select names include the "wlw-select_key:" prefix.
	 */
	private static final String
			SN_CHOICE_TAG = "snChoice",
			DESIRED_SN_TAG = "{actionForm.desiredSN}",
			PASSWORD_TAG = "{actionForm.password}",
			VERIFY_PASSWORD_TAG = "{actionForm.verifyPassword}",
			SECURITY_QUESTION_SELECT_KEY = "wlw-select_key:{actionForm.acctSecurityQuestion}",
			SECURITY_ANSWER_TAG = "{actionForm.acctSecurityAnswer}",
			ZIP_CODE_TAG = "{actionForm.zipCode}",
			DOB_MONTH_SELECT_KEY = "wlw-select_key:{actionForm.dobMonth}",
			DOB_DAY_SELECT_KEY = "wlw-select_key:{actionForm.dobDay}",
			DOB_YEAR_TAG = "{actionForm.dobYear}",
			GENDER_SELECT_KEY = "wlw-select_key:{actionForm.gender}",
			WORD_VERIFY_TAG = "{actionForm.wordVerify}";

	/**
	 * Values for the snChoice field; buildFormParams posts NEW_EMAIL for an interactive snChoice
	 * input.
	 */
	public static final String
		NEW_EMAIL = "newEmail",
		EXISTING_EMAIL = "existingEmail";

	/**
	 * prepareFormKeys never offers these names as keys, but buildFormParams still fills them:
	 * snChoice with NEW_EMAIL, and day and month from BIRTHDAY_KEY, so the user enters a single
	 * date instead of three linked fields.
	 */
	private static final Set<String> SKIPPED_TAGS = EIMCollectionUtil.setOf(

			// this one is filled automatically
			SN_CHOICE_TAG,

			// those two are linked together
			DOB_MONTH_SELECT_KEY, // month depend on a number between 1 and 12.
			DOB_DAY_SELECT_KEY // days depend on the number of days in the selected month.
	);

	/**
	 * Keys offered for the matching text inputs; the password and its confirmation are built with
	 * identical arguments and WORD_PATTERN, and USER_ID_KEY adds the aim.com address check of
	 * AimUserIdKey.
	 */
	private static final EIMKeyAccountString
		USER_ID_KEY = new AimUserIdKey(EIMKeyAccount.Uid.UserID, 36),
		PASSWORD_KEY = new EIMKeyAccountString(EIMKeyAccount.Uid.Password, 68,
				6, 16,
				WORD_PATTERN),
		PASSWORD_CONFIRM_KEY = new EIMKeyAccountString(EIMKeyAccount.Uid.PasswordConfirm, 68,
				6, 16,
				WORD_PATTERN);

	/**
	 * Static, so every instance shares it: each prepareFormKeys run that finds the security
	 * question select replaces it, and buildFormParams reads it to choose between posting an
	 * option value and posting free text.
	 */
	private static EIMKeyAccount<String> securityQuestionKey;
	/**
	 * Set by loadRegistrationForm; submitForm builds its POST from this form's nodes and action,
	 * so the form must be loaded first.
	 */
	private Form registrationForm;

	private static final
		EIMKeyAccountString SECURE_ANSWER_KEY =	new EIMKeyAccountString(EIMKeyAccount.Uid.SecureAnswer1, 4,
				1, 80);

	/**
	 * The value is held as an integer between 0 and 999999 and sent zero-padded to five digits, so
	 * 2134 is posted as "02134".
	 */
	private static final
		EIMKeyAccountInt POSTAL_CODE_KEY = new EIMKeyAccountInt(EIMKeyAccount.Uid.PostalCode, 4,
				0, 999999);

	/**
	 * One date key that stands for the year, month and day fields; buildFormParams splits it
	 * through a Calendar.
	 */
	private static final
		EIMKeyAccountDate BIRTHDAY_KEY = new EIMKeyAccountDate(EIMKeyAccount.Uid.Birthday, 4, null);

	/**
	 * buildFormParams posts the value of the option whose text findOptionByText matches to the
	 * chosen entry, and throws IllegalStateException if none matches.
	 */
	private static final
		EIMKeyAccountSelect GENDER_KEY = new EIMKeyAccountSelect(EIMKeyAccount.Uid.Gender, 4,
				"Male", "Female");

	/**
	 * Holds the captcha image shown to the user; loadRegistrationForm sets it, and submitForm
	 * replaces it after a rejected post.
	 */
	private static final
		EIMKeyAccountIcon CAPTCHA_ICON_KEY = new EIMKeyAccountIcon(3);

	/**
	 * Text the user reads from the captcha image; it is posted unchanged in the word verify field.
	 */
	private static final
		EIMKeyAccountString CAPTCHA_TEXT_KEY = new EIMKeyAccountString(EIMKeyAccount.Uid.CaptchaText, 4, 1, 10);

	/**
	 * Builds an AimConfig from the XML file and wraps it; the constructor is private, so this
	 * factory is how callers get an instance.
	 */
	public static AbstractEIMRegisterAccount createFromFile(File pathXmlConfig)
	{
		AimConfig props = new AimConfig(pathXmlConfig);
		AimRegisterAccount register = new AimRegisterAccount(props);

		return register;
	}

	private AimRegisterAccount(AimProperties configuration)
	{
		super(IEIMRegisterAccount.Uid.AIM, configuration);
	}


	/**
	 * Logs the request when tracing is on, then performs the remote availability check for
	 * USER_ID_KEY, where null means no error.
	 */
	@Override
	protected <T> EIMErrorRegister validateParam(IEIMPageRegister pageRegister, EIMKeyAccount<T> param, T value)
		throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount
	{
		if (traceEnabled)
		{
			EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.CREATE_ACCOUNT, "Request validate param: " + param
					+ " value=" + value);
		}

		if (USER_ID_KEY.equals(param))
		{
			// only the desired user name can be validated remotely, by checking that it is
			// still available
			return isScreenNameAvailable((String) value) ? null : EIMErrorRegister.InvalidParameter;
		}

		// Any other key is a caller error and is reported as an IllegalArgumentException rather
		// than as an EIMErrorRegister value.
		throw new IllegalArgumentException("This parameter cannot be validated remotely : " + param);
	}


	/**
	 * Verifies that the following username given is available in AOL's database.
	 * remote method
	 *
	 * @param screenName  the screen name
	 * @return returns true if the screen name can be used
	 */
	private boolean isScreenNameAvailable(String screenName) throws IOException, ProtocolCodecException,
			EIMExceptionRegisterAccount
	{
		String url = MessageFormat.format(SCREEN_NAME_AJAX_PATH, screenName);
		// ask the AOL web service for the availability
		URL nameJsp = UrlUtil.resolve(url, AOL_BASE_URL);

		final String result;

		// With a simulation folder no request is sent, and the fixed congratulation snippet below
		// is used as the reply, so the name is reported available.
		if (false == hasSimulationFolder())
		{
			IHttpRequestClient request = FactoryHttp
					.createRequest("GET", nameJsp);
			request.setHeader("Connection", "keep-alive");

			AbstractRegisterAccount.HttpResponseData response = sendRequest(request);
			result = response.getBody();
		}
		else
		{
			result = "<h4 class=\"snCong\">Congratulations!</h4>\n" +
					"        <p id=\"sn-success\">The email address" +
					"<strong>sampleuser@aim.com</strong> is available.</p>";
		}

		// first check for the "sorry" message
		final String toLowerCase = result.toLowerCase();
		// The "sorry" test runs first, so a reply that contains both words counts as unavailable.
		if (toLowerCase.contains("sorry")) {
			return false;
		}

		// a "Congratulations" message means the screen name is available
		if (toLowerCase.contains("congratulations")) {
			return true;
		}

		// A reply containing neither word, including an empty body, is treated as unavailable.
		return false;
	}



	/**
	 * Fetches the signup page, or parses the simulated file for this page position, then stores
	 * the form, adds the user keys and finally adds the captcha image to pageOut.
	 */
	@Override
	protected void loadRegistrationForm(AbstractEIMRegisterAccount.DefaultPageRegister pageOut) throws IOException,
			ProtocolCodecException, EIMExceptionRegisterAccount
	{
		final OscarRegistrationPage page;

		if (false == hasSimulationFolder())
		{
			IHttpRequestClient requestAim = FactoryHttp.createRequest("GET",
					getRegistrationUrl());
			requestAim.setHeader("Connection", "keep-alive");

			AbstractRegisterAccount.HttpResponseData response = sendRequest(requestAim);
			// first we go on the main registration page.

			page = OscarRegistrationPage.parseString(response.getBody());
		}
		else
		{
			page = OscarRegistrationPage.parseFile(loadSimulationFile(pageOut.getPosition()));
		}

		Form form = page.getRegistrationForm();

		// The form and the captcha link must both be present; if either is missing, the load ends
		// with a RegistrationFormat error before registrationForm is assigned.
		if (null == form)
		{
			throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat,
					"Cannot find form in registration html");
		}

		String captchaUrl = page.getCaptchaUrl();
		if (null == captchaUrl)
		{
			throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat,
					"Cannot find captcha url in registration html");
		}

		URL urlCaptcha = UrlUtil.resolve(captchaUrl, AOL_BASE_URL);

		// Kept for submitForm, which rebuilds the POST from this form.
		this.registrationForm = form;


		// prepare the parameters to build the next page
		prepareFormKeys(form, pageOut);

		Icon captchaIcon;

		if (false == hasSimulationFolder())
		{
			try
			{
				// Only EIMExceptionRegisterAccount is turned into a null icon; IOException and
				// ProtocolCodecException from the download still propagate.
				captchaIcon = downloadCaptcha(urlCaptcha);
			}
			catch (EIMExceptionRegisterAccount ex)
			{
				// when something wrong happen, we don't care so much
				captchaIcon = null;
			}
		}
		else
		{
			captchaIcon = loadSimulatedImage();
		}

		// add the icon in the page
		pageOut.addParam(CAPTCHA_ICON_KEY, captchaIcon);

		if (traceEnabled)
		{
			EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.CREATE_ACCOUNT, "Prepare pageOut: " + pageOut);
		}
	}


	/**
	 * Fetches the captcha image with three extra cookies that are added to the shared collection
	 * for this one request only.
	 */
	private Icon downloadCaptcha(URL urlCaptcha) throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount
	{
		IHttpRequestClient requestAimImage = FactoryHttp.createRequest("GET", urlCaptcha);

		requestAimImage.setHeader("Accept", "image/png,image/*;q=0.8,*/*;q=0.5");


		// the captcha image is requested with these extra cookies, which are removed afterwards
		Cookie
				cookiei = new Cookie("s_cc", "true"),
				cookieii = new Cookie("s_sq", "%5B%5BB%5D%5D"),
				cookieiii = new Cookie("s_vi",
						"[CS]v1|25C33634851D2525-4000013320009F63[CE]");

		cookies.add(cookiei);
		cookies.add(cookieii);
		cookies.add(cookieiii);

		// the response may bring further cookies
		AbstractRegisterAccount.HttpResponseData responseCaptchaImage;
		// The finally block removes the three cookies even when sending fails, so they are not
		// left in the shared collection; cookies the reply brought were merged by sendRequest and
		// remain.
		try
		{
			responseCaptchaImage = sendRequest(requestAimImage);
		}
		finally
		{
			cookies.remove(cookiei);
			cookies.remove(cookieii);
			cookies.remove(cookieiii);
		}

		return responseCaptchaImage.getImage();
	}



	/**
	 * Common path for every request: it sets the keep-alive headers, attaches the session cookies,
	 * executes the request and keeps the reply's cookies.
	 */
	private AbstractRegisterAccount.HttpResponseData sendRequest(IHttpRequestClient req) throws IOException,
			ProtocolCodecException, EIMExceptionRegisterAccount
	{
		req.addHeader("Keep-Alive", "300");
		req.setHeader("Connection", "keep-alive");

		// Attaches the shared cookie collection, so cookies from earlier replies go out with this
		// request.
		req.setCookies(cookies);

		AbstractRegisterAccount.HttpResponseData responseCaptchaImage = executeRequest(req, true);
		// Merges the reply's cookies into the shared collection, which carries the session from
		// the signup page to the availability check, the captcha and the POST.
		cookies.addAll(responseCaptchaImage.getCookies());
		return responseCaptchaImage;
	}




	/**
	 * Retrieve the keys to be used for registration on AIM
	 * @param form the registration form
	 * @param pageOut the page receiving the keys
	 */
	private static void prepareFormKeys(Form form, AbstractEIMRegisterAccount.DefaultPageRegister pageOut)
	{
		// Walks the form nodes in order and adds a key with a null value for each field the user
		// must fill. Unnamed nodes, SKIPPED_TAGS, submit inputs and non-interactive inputs add
		// nothing, and unknown names are only logged.
		Iterator<? extends FormElement> itNode = form.getNodes().iterator();

		while (itNode.hasNext())
		{
			FormElement node = itNode.next();

			String name = node.getName();
			if (null == name)
			{
				EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.CREATE_ACCOUNT,
						"Skip unnamed tag " + node);
				continue;
			}

			if (SKIPPED_TAGS.contains(name))
			{
				if (traceEnabled)
				{
					EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.CREATE_ACCOUNT, "Skip tag " + node);
					// those tags are skipped as already filled
				}
				continue;
			}

			if (node instanceof Input)
			{
				Input input = (Input) node;

				if (input.getType() == Input.InputType.SUBMIT)
				{
					if (traceEnabled)
					{
						EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.CREATE_ACCOUNT,
								"Skip SUBMIT tag " + node);
					}
					continue;
				}

				if (true == input.getType().isInteractive())
				{
					if (DESIRED_SN_TAG.equalsIgnoreCase(name))
					{
						// Desired Screen Name
						pageOut.addParam(USER_ID_KEY, null);

					}
					else if (PASSWORD_TAG.equalsIgnoreCase(name))
					{
						// Password
						pageOut.addParam(PASSWORD_KEY, null);

					}
					else if (VERIFY_PASSWORD_TAG.equalsIgnoreCase(name))
					{
						// Verify Password
						pageOut.addParam(PASSWORD_CONFIRM_KEY, null);

					}
					else if (SECURITY_ANSWER_TAG.equalsIgnoreCase(name))
					{
						// secure answer
						pageOut.addParam(SECURE_ANSWER_KEY, null);

					}
					else if (ZIP_CODE_TAG.equalsIgnoreCase(name))
					{
						// zip code
						pageOut.addParam(POSTAL_CODE_KEY, null);

					}
					else if (DOB_YEAR_TAG.equalsIgnoreCase(name))
					{
						// dob year
						pageOut.addParam(BIRTHDAY_KEY, null);
					}
					else if (WORD_VERIFY_TAG.equalsIgnoreCase(name))
					{
						// word verify code
						pageOut.addParam(CAPTCHA_TEXT_KEY, null);
					}

					else
					{
						EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.CREATE_ACCOUNT,
								"Unknown input tag " + node);
					}
				}
				// else skip
			}
			else if (node instanceof Select)
			{

				if (SECURITY_QUESTION_SELECT_KEY.equalsIgnoreCase(name))
				{
					// security question, use the whatever is detected as select key
					Select select = (Select) node;
					
					// With no options at all, the question becomes a free-text key instead of a
					// choice list.
					if (select.getOptionCount() > 0)
					{
						// list of each question
						Set<String> securityQuestions = select.getValues(true);

						// A single option is kept even if it reads like a prompt. With several,
						// only the first value containing "select" or "choose", in any case, is
						// dropped; for example "Choose a Question", "Pet name", "Home town" leaves
						// the last two.
						if (select.getOptionCount() > 1)
						{
							// removes the first entry like "Choose a Question" or "Select"
							Iterator<String> itsq = securityQuestions.iterator();
							while (itsq.hasNext())
							{
								String csq = itsq.next().toLowerCase();
								if (csq.contains("select") || csq.contains("choose"))
								{
									itsq.remove();
									break;
								}
								// do nothing if no matching, continue
							}
						}

						// Replaces the static key, which buildFormParams later reads to tell a
						// select key from free text.
						securityQuestionKey = new EIMKeyAccountSelect(EIMKeyAccount.Uid.SecureQuestion1, 4,
								securityQuestions);
					}
					else
					{
						// no detectable option, whatever default
						securityQuestionKey = new EIMKeyAccountString(EIMKeyAccount.Uid.SecureQuestion1, 4, 4, 100);
					}

					// Added to the page whichever kind of key was built above.
					pageOut.addParam(securityQuestionKey, null);
				}
				else if (GENDER_SELECT_KEY.equalsIgnoreCase(name))
				{
					// Gender
					pageOut.addParam(GENDER_KEY, null);

				}
				else
				{
					EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.CREATE_ACCOUNT,
							"Unknown select tag " + node);

				}
			}
			else
			{
				EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.CREATE_ACCOUNT, "Unknown tag type " + node);
			}
		}
	}


	/**
	 * Builds the POST parameters by giving each named node of the stored form a value. Hidden
	 * inputs keep their page value or "", submit inputs keep theirs, interactive inputs and
	 * selects take the user's key values, and other nodes are left out.
	 */
	private static HttpListParam buildFormParams(EIMListParamAccount listParams, Form form)
	{
		HttpListParam params = new HttpListParam();

		// Read once because the year, month and day all come from this date; EIMManagerDate turns
		// it into a Calendar.
		Date dob = listParams.getValue(BIRTHDAY_KEY);
		Calendar calendar =  EIMManagerDate.getInstance().getCalendar(dob);


		Iterator<? extends FormElement> itNode = form.getNodes().iterator();
		while (itNode.hasNext())
		{
			FormElement node = itNode.next();

			String name = node.getName();
			if (null == name)
			{
				continue;
			}

			// final form params
			final String value;

			if (node instanceof Input)
			{
				Input input = (Input) node;

				String oldValue = input.getValue();

				if (input.getType().isHidden())
				{
					if (null != oldValue)
					{
						value = oldValue;
					}
					else
					{
						EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.CREATE_ACCOUNT,
								"No value in hidden node " + input);
						value = "";
					}
				}
				else if (Input.InputType.SUBMIT.equals(input.getType()))
				{
					value = oldValue; // whatever it is
				}
				else if (true == input.getType().isInteractive())
				{
					// check the interactive account
					if (SN_CHOICE_TAG.equalsIgnoreCase(name))
					{
						// snChoice
						value = NEW_EMAIL;

					}
					else if (DESIRED_SN_TAG.equalsIgnoreCase(name))
					{
						// Desired Screen Name
						value = listParams.getValue(USER_ID_KEY);

					}
					else if (PASSWORD_TAG.equalsIgnoreCase(name))
					{
						// Password
						value = listParams.getValue(PASSWORD_KEY);

					}
					else if (VERIFY_PASSWORD_TAG.equalsIgnoreCase(name))
					{
						// Verify Password
						value = listParams.getValue(PASSWORD_CONFIRM_KEY);

					}
					else if (SECURITY_ANSWER_TAG.equalsIgnoreCase(name))
					{
						// secure answer
						value = listParams.getValue(SECURE_ANSWER_KEY);

					}
					else if (ZIP_CODE_TAG.equalsIgnoreCase(name))
					{
						// zip code
						value = String.format("%05d", listParams.getValue(POSTAL_CODE_KEY));

					}
					else if (DOB_YEAR_TAG.equalsIgnoreCase(name))
					{
						// dob year
						value = String.valueOf(calendar.get(Calendar.YEAR));
					}
					else if (WORD_VERIFY_TAG.equalsIgnoreCase(name))
					{
						// word verify code
						value = listParams.getValue(CAPTCHA_TEXT_KEY);
					}

					else
					{
						// Unknown interactive inputs are still posted, with an empty value.
						value = "";
						EIMLogger.getInstance().traceWarnFlagged(EIMLogger.LogModule.CREATE_ACCOUNT,
								"Unknonw <input> parameter: " + input, false);
					}
				}
				else
				{
					// skip - continue loop
					continue;
				}
			}
			else if (node instanceof Select)
			{
				Select select = (Select) node;

				// the constructed value
				final String newValue;

				// The day is sent as two digits and the month as 1 to 12 without padding, because
				// Calendar.MONTH starts at 0: a birthday of 5 March gives day "05" and month "3".
				if (DOB_DAY_SELECT_KEY.equalsIgnoreCase(name))
				{
					// day (zero before)
					newValue = String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));

				}
				else if (DOB_MONTH_SELECT_KEY.equalsIgnoreCase(name))
				{
					// month
					newValue = String.valueOf(calendar.get(Calendar.MONTH) + 1);

				}
				else if (SECURITY_QUESTION_SELECT_KEY.equalsIgnoreCase(name))
				{

					// The user's answer is the question text; for a select key the matching
					// option's value is posted, otherwise the text itself is sent.
					String secureQuestiontext = listParams.getValue(securityQuestionKey);

					if (securityQuestionKey instanceof EIMKeyAccountSelect)
					{
						FormOption option = select.findOptionByText(secureQuestiontext);

						if (null == option)
						{
							throw new IllegalStateException("No select item for " + select);
						}
						newValue = option.getValue();
					}
					else
					{
						// insert the security question as freetext
						newValue = secureQuestiontext;
					}

				}
				else if (GENDER_SELECT_KEY.equalsIgnoreCase(name))
				{
					// Gender
					FormOption item = select.findOptionByText(listParams.getValue(GENDER_KEY));

					// A gender text with no matching option cannot be posted, so the build ends
					// with an IllegalStateException.
					if (null == item)
					{
						throw new IllegalStateException("No select item for " + select);
					}
					newValue = item.getValue();

				}
				else
				{
					// Unknown selects are posted with an empty value rather than skipped.
					EIMLogger.getInstance().traceErrFlagged(EIMLogger.LogModule.CREATE_ACCOUNT,
							"Unknown <select> parameter: " + select, false);
					newValue = "";
				}

				value = newValue;
			}
			else
			{
				// Nodes that are neither Input nor Select are logged and left out of the POST.
				EIMLogger.getInstance().traceErr(EIMLogger.LogModule.CREATE_ACCOUNT, "Unknown form node type: " + node);
				continue;
			}

			params.setParam(name, value);
		}

		return params;
	}



	/**
	 * Requires a prior loadRegistrationForm, because it reads registrationForm and the static
	 * securityQuestionKey. It returns normally only when the reply reports success; every other
	 * path throws.
	 */
	@Override
	protected void submitForm(IEIMPageRegister pageIn, AbstractEIMRegisterAccount.DefaultPageRegister pageOut)
			throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount
	{

			EIMListParamAccount listParam = pageIn.getListParam();

			HttpListParam params = buildFormParams(listParam, registrationForm);

			if (traceEnabled)
			{
				EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.CREATE_ACCOUNT,
						"Prepare form params: " + params);
			}

		final AimRegistrationPage page;

		if (false == hasSimulationFolder())
		{

			// The form action, resolved against AOL_BASE_URL, is the POST target.
			IHttpRequestClient requestAim = FactoryHttp.createRequest("POST",
					UrlUtil.resolve(registrationForm.getAction(), AOL_BASE_URL));
			requestAim.setHeader("Content-Type", "application/x-www-form-urlencoded");
			requestAim.setHeader("Connection", "keep-alive");

			// prepare the form
			String paramsInUrl = params.constructQuery();
			// The body is the query string from constructQuery, sent as UTF-8 bytes.
			byte[] paramSend = paramsInUrl.getBytes("UTF-8");



			// send the POST method to AOL
			requestAim.setContentOut(new HttpContentOutSimple(paramSend));
			AbstractRegisterAccount.HttpResponseData response = sendRequest(requestAim);

			// parse the correction
			page = AimRegistrationPage.parseString(response.getBody());

		}
		else
		{
			// In simulation mode, the reply for this page position is read from a file.
			page = AimRegistrationPage.parseFile(loadSimulationFile(pageOut.getPosition()));
		}

		// On success, pageOut receives the chosen user id under a new UserID key and a success
		// description.
		if (page.isSuccess())
		{
			String userText = listParam.getValue(USER_ID_KEY);

			EIMKeyAccountString keyUser = new EIMKeyAccountString(EIMKeyAccount.Uid.UserID,
					2, 3, 16);
			pageOut.addParam(keyUser, userText);

			EIMKeyAccountString keyDescription = new EIMKeyAccountString(EIMKeyAccount.Uid.Description,
					2);
			pageOut.addParam(keyDescription, "Registration succeded :) Congratulation.");

			// create successful
			return;
		}


		// we manage the captcha
		Form form = page.getRegistrationForm();

		// A reply that still holds a form means the post was rejected, so a fresh captcha is
		// fetched for a retry; the error is still thrown below.
		if (null != form)
		{
			// the form came back with an error, so the captcha image has to be downloaded again
			String captchaUrl = page.getCaptchaUrl();

			if (null != captchaUrl)
			{
				try
				{
					if (traceEnabled)
					{
						EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.CREATE_ACCOUNT,
								"Requesting new captcha image ...");
					}

					URL urlCaptcha = UrlUtil.resolve(captchaUrl, AOL_BASE_URL);

					Icon captchaIcon;

					try
					{
						captchaIcon = downloadCaptcha(urlCaptcha);
					}
					catch (EIMExceptionRegisterAccount ex)
					{
						// when something wrong happen, we don't care so much
						captchaIcon = null;
					}

					// The new image goes into pageIn, the page that was just submitted, and
					// notifyParamUpdated is called with it; a validation failure is rethrown as
					// RegistrationFormat.
					pageIn.setParamValue(CAPTCHA_ICON_KEY, captchaIcon);
					notifyParamUpdated(pageIn, CAPTCHA_ICON_KEY, captchaIcon);
				}
				catch (EIMExceptionValidateParam ex)
				{
					throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat,
							"Could not update the captcha param : " + ex.getMessage());
				}
			}
		}

		// Every unsuccessful reply ends here with the page's own error text, after any captcha
		// refresh.
		String error = page.getErrorMessage();
		throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, error);
	}




	private static class AimUserIdKey
			extends EIMKeyAccountString
	{
		/**
		 * validator applied to the name as a full aim.com address
		 */
		private final EIMKeyAccountUserId aimValidator;

		/**
		 * The inner EIMKeyAccountUserId receives the same level as this key.
		 */
		private AimUserIdKey(EIMKeyAccount.Uid uniqueId, int level)
		{
			super(uniqueId, level, 3, 16);
			aimValidator = new EIMKeyAccountUserId(level);
		}

		@Override
		protected void validateImpl(String value) throws EIMExceptionValidateParam
		{
			// original validation
			super.validateImpl(value);

			// validate the name again as a full aim.com address
			aimValidator.validateValue(value + "@aim.com");
		}

		/**
		 * Appends the aim.com validator's description after the base text, so log output for this
		 * key shows both rules.
		 */
		@Override
		protected void toStringEx(StringBuilder sb)
		{
			super.toStringEx(sb);
			sb.append(", and when appended '@aim.com' - ").append(aimValidator);
		}
	}


}
