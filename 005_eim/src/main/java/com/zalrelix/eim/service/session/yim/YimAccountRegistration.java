/*
 * Fetches the registration page over HTTP, or reads a page saved in the simulation folder, and
 * takes its first form that holds a password input. loadRegistrationForm maps each named field of
 * that form to an account key by its name, and offers those keys, plus the captcha icon, on the
 * first page. submitForm builds the posted values from the user's answers, posts them to the
 * form's action and decides the outcome by whether the answer still holds such a form. The two
 * methods share currentForm and fieldKeys, so loadRegistrationForm must run before submitForm.
 * Every request goes through sendRequest, which carries the cookies from one request to the next.
 */
package com.zalrelix.eim.service.session.yim;

import com.zalrelix.comm.filter.codec.ProtocolCodecException;
import com.zalrelix.comm.http.FactoryHttp;
import com.zalrelix.comm.http.HttpListParam;
import com.zalrelix.comm.http.IHttpRequestClient;
import com.zalrelix.comm.http.content.HttpContentOutSimple;
import com.zalrelix.eim.account.AbstractEIMRegisterAccount;
import com.zalrelix.eim.account.AbstractRegisterAccount;
import com.zalrelix.eim.account.BaseRegisterAccount;
import com.zalrelix.eim.account.EIMErrorRegister;
import com.zalrelix.eim.account.EIMExceptionRegisterAccount;
import com.zalrelix.eim.account.EIMExceptionValidateParam;
import com.zalrelix.eim.account.EIMKeyAccount;
import com.zalrelix.eim.account.EIMKeyAccountDate;
import com.zalrelix.eim.account.EIMKeyAccountIcon;
import com.zalrelix.eim.account.EIMKeyAccountSelect;
import com.zalrelix.eim.account.EIMKeyAccountString;
import com.zalrelix.eim.account.EIMListParamAccount;
import com.zalrelix.eim.account.IEIMPageRegister;
import com.zalrelix.eim.account.IEIMRegisterAccount;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.session.ClientSettings;
import com.zalrelix.eim.service.session.SettingsFile;
import com.zalrelix.eim.util.EIMManagerDate;
import com.zalrelix.eim.util.form.Form;
import com.zalrelix.eim.util.form.FormElement;
import com.zalrelix.eim.util.form.FormOption;
import com.zalrelix.eim.util.form.FormParser;
import com.zalrelix.eim.util.form.Input;
import com.zalrelix.eim.util.form.Select;
import com.zalrelix.eim.util.text.EimHtmlDocument;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;

/**
 * Yahoo! account registration through the sign-up form of the Yahoo! registration page (setting
 * "EIMYimUrlAccountCreate"): the fields of the form become the keys of the first page, the
 * captcha image of the page is shown with them, and the filled form is posted back. The service
 * has refused the form when its answer shows the form again; that answer's error text is
 * reported and its new captcha replaces the old one, so the form can be submitted again.
 */
public class YimAccountRegistration extends BaseRegisterAccount {
	private static final EIMLogger.LogModule logCategory = EIMLogger.LogModule.CREATE_ACCOUNT;
	/**
	 * Read once when the class loads, and every trace call below is guarded by it.
	 */
	private static final boolean traceEnabled = EIMLogger.getInstance().canLogInfo(logCategory);

	/**
	 * The user id must begin with a letter, followed by letters, digits, underscores or dots.
	 */
	private static final EIMKeyAccountString userIdKey = new EIMKeyAccountString(EIMKeyAccount.Uid.UserID, 4, 4, 32, Pattern.compile("[A-Za-z][\\w.]*"));
	private static final EIMKeyAccountString passwordKey = new EIMKeyAccountString(EIMKeyAccount.Uid.Password, 68, 6, 32);
	private static final EIMKeyAccountString passwordConfirmKey = new EIMKeyAccountString(EIMKeyAccount.Uid.PasswordConfirm, 68, 6, 32);
	private static final EIMKeyAccountString firstNameKey = new EIMKeyAccountString(EIMKeyAccount.Uid.NameFirst, 4, 1, 32);
	private static final EIMKeyAccountString lastNameKey = new EIMKeyAccountString(EIMKeyAccount.Uid.NameLast, 4, 1, 32);
	private static final EIMKeyAccountSelect genderKey = new EIMKeyAccountSelect(EIMKeyAccount.Uid.Gender, 4, "Male", "Female");
	private static final EIMKeyAccountDate birthdayKey = new EIMKeyAccountDate(EIMKeyAccount.Uid.Birthday, 4, null);
	private static final EIMKeyAccountString postalCodeKey = new EIMKeyAccountString(EIMKeyAccount.Uid.PostalCode, 4, 3, 10);
	private static final EIMKeyAccountString emailKey = new EIMKeyAccountString(EIMKeyAccount.Uid.Email, 4, 0, 80);
	private static final EIMKeyAccountString secureAnswerKey = new EIMKeyAccountString(EIMKeyAccount.Uid.SecureAnswer1, 4, 1, 80);
	private static final EIMKeyAccountString captchaTextKey = new EIMKeyAccountString(EIMKeyAccount.Uid.CaptchaText, 4, 1, 16);
	private static final EIMKeyAccountIcon captchaIconKey = new EIMKeyAccountIcon(3);

	/**
	 * Captures the trimmed text after the first tag whose double-quoted class contains "error", in
	 * any case, up to the next '<'; for example, <span class="form-Error"> Id taken </span> gives
	 * "Id taken".
	 */
	private static final Pattern errorTextPattern = Pattern.compile("class=\"[^\"]*error[^\"]*\"[^>]*>\\s*([^<]+?)\\s*<", Pattern.CASE_INSENSITIVE);

	/** The form of the last page read, posted by submitForm. */
	private Form currentForm;
	/** The key standing for each field of currentForm, by field name. */
	private final Map<String, EIMKeyAccount<?>> fieldKeys = new LinkedHashMap<String, EIMKeyAccount<?>>();

	public static AbstractEIMRegisterAccount createFromFile(File configFile) {
		return new YimAccountRegistration(new SettingsFile(configFile));
	}

	private YimAccountRegistration(ClientSettings settings) {
		super(IEIMRegisterAccount.Uid.YIM, settings, settings.parseChar(ClientSettings.URL_ACCOUNT_CREATE));
	}

	@Override
	protected void loadRegistrationForm(AbstractEIMRegisterAccount.DefaultPageRegister pageOut)
		throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount
	{
		RegistrationPage page;
		// Without a simulation folder the page comes from the registration URL; with one, the
		// saved page for the output page's position is read instead.
		if(false == hasSimulationFolder()) {
			IHttpRequestClient request = FactoryHttp.createRequest("GET", getRegistrationUrl());
			page = RegistrationPage.parse(sendRequest(request).getBody());
		} else page = RegistrationPage.parse(loadSimulatedPage(pageOut.getPosition()));

		Form form = page.getRegistrationForm();
		if(null == form) throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Cannot find form in registration html");
		this.currentForm = form;

		// Cleared so that keys of an earlier load do not carry over; the map is rebuilt from this
		// form only.
		fieldKeys.clear();
		for(FormElement node : form.getNodes()) {
			String name = node.getName();
			if(null == name) continue;
			EIMKeyAccount<?> key = keyOf(node);
			// A field with no key is still posted by buildFormParams, with the value the page
			// gives it.
			if(null == key) {
				if(traceEnabled) EIMLogger.getInstance().traceInfo(logCategory, "Field posted as found: " + node);
				continue;
			}
			// Several fields can share one key, so the key is added to the page only for its first
			// field; for example, "dob_day", "dob_month" and "dob_year" give a single birthday
			// param.
			if(false == fieldKeys.containsValue(key)) pageOut.addParam(key, null);
			fieldKeys.put(name, key);
		}
		if(false == fieldKeys.containsValue(userIdKey) || false == fieldKeys.containsValue(passwordKey)) {
			throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Cannot find the user id and password fields in registration html");
		}

		// Set only when the page has an img whose source contains "captcha".
		if(null != page.getCaptchaUrl()) {
			Icon captcha;
			if(false == hasSimulationFolder()) captcha = fetchCaptcha(page.getCaptchaUrl());
			else captcha = loadSimulatedImage();
			pageOut.addParam(captchaIconKey, captcha);
		}

		if(traceEnabled) EIMLogger.getInstance().traceInfo(logCategory, "Prepare pageOut: " + pageOut);
	}

	@Override
	protected void submitForm(IEIMPageRegister pageIn, AbstractEIMRegisterAccount.DefaultPageRegister pageOut)
		throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount
	{
		// loadRegistrationForm must have run first.
		if(null == currentForm) throw new IllegalStateException("The registration form is not loaded");
		EIMListParamAccount listParam = pageIn.getListParam();
		HttpListParam params = buildFormParams(listParam);
		if(traceEnabled) EIMLogger.getInstance().traceInfo(logCategory, "Prepare form params: " + params);

		String answer;
		if(false == hasSimulationFolder()) {
			// The action is resolved against the registration URL; a form with no action is posted
			// to that URL itself.
			URL action = new URL(getRegistrationUrl(), null == currentForm.getAction() ? "" : currentForm.getAction());
			IHttpRequestClient request = FactoryHttp.createRequest("POST", action);
			request.setHeader("Content-Type", "application/x-www-form-urlencoded");
			// The body is the query string built from the params, as UTF-8 bytes.
			request.setContentOut(new HttpContentOutSimple(params.constructQuery().getBytes("UTF-8")));
			answer = sendRequest(request).getBody();
		} else answer = loadSimulatedPage(pageOut.getPosition());

		RegistrationPage page = RegistrationPage.parse(answer);
		Form form = page.getRegistrationForm();
		// Success is judged only by the answer having no form with a password input.
		if(null == form) {
			// The form is gone: the account exists.
			pageOut.addParam(new EIMKeyAccountString(EIMKeyAccount.Uid.UserID, 2, 4, 32), listParam.getValue(userIdKey));
			pageOut.addParam(new EIMKeyAccountString(EIMKeyAccount.Uid.Description, 2), "Registration succeeded.");
			return;
		}

		// Refused: the form comes back, with a new captcha for the next try.
		this.currentForm = form;
		// A new captcha is fetched only when the answer shows a captcha image and the form has a
		// captcha text field. The new icon replaces the old one on the input page, and listeners
		// are told, so the next try shows it.
		if(null != page.getCaptchaUrl() && fieldKeys.containsValue(captchaTextKey)) {
			Icon captcha = hasSimulationFolder() ? loadSimulatedImage() : fetchCaptcha(page.getCaptchaUrl());
			try {
				pageIn.setParamValue(captchaIconKey, captcha);
				notifyParamUpdated(pageIn, captchaIconKey, captcha);
			} catch(EIMExceptionValidateParam ex) {
				throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Could not update the captcha param : " + ex.getMessage());
			}
		}
		// A refused form always ends in an exception, carrying the page's error text or a fallback
		// message.
		String error = page.getErrorText();
		throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, null != error ? error : "Yahoo! refused the registration form");
	}

	/**
	 * The key for a form field, told by its name; null for fields posted as the page gives them
	 * (hidden ones, buttons, unknown ones).
	 */
	private static EIMKeyAccount<?> keyOf(FormElement node) {
		if(node instanceof Input) {
			Input.InputType type = ((Input)node).getType();
			if(false == type.isInteractive()) return null;
			// The password type is checked before any name rule, so a password input named
			// "password2" or "verify" becomes the confirm key, not the captcha key, while "passwd"
			// becomes the password key.
			if(Input.InputType.PASSWORD == type) return fieldNamed(node, "confirm", "retype", "verify", "2") ? passwordConfirmKey : passwordKey;
		}
		// The rules are tried in order and the first match wins; for example, "lastlogin" becomes
		// the user id key, because "login" is tested before "last".
		String name = node.getName().toLowerCase(Locale.ENGLISH);
		if(name.contains("captcha") || name.contains("cword") || name.contains("verif")) return captchaTextKey;
		if(name.contains("yahooid") || name.contains("user") || name.contains("login")) return userIdKey;
		if(name.contains("first") || name.equals("fn")) return firstNameKey;
		if(name.contains("last") || name.equals("ln")) return lastNameKey;
		if(name.contains("gender") || name.contains("sex")) return genderKey;
		// Year, month and day fields all map to the one birthday key, and buildFormParams splits
		// the date among them.
		if(name.contains("birth") || name.contains("dob") || name.contains("year") || name.contains("month") || name.contains("day")) return birthdayKey;
		if(name.contains("zip") || name.contains("postal")) return postalCodeKey;
		if(name.contains("mail")) return emailKey;
		if(name.contains("answer")) return secureAnswerKey;
		// A question select becomes a key only if it has options, and its choices are taken from
		// the select itself.
		if(name.contains("question") && node instanceof Select && ((Select)node).getOptionCount() > 0) {
			return new EIMKeyAccountSelect(EIMKeyAccount.Uid.SecureQuestion1, 4, ((Select)node).getValues(true));
		}
		return null;
	}

	private static boolean fieldNamed(FormElement node, String... parts) {
		// Matches when the lower-cased name contains any of the parts.
		String name = node.getName().toLowerCase(Locale.ENGLISH);
		for(String part : parts) {
			if(name.contains(part)) return true;
		}
		return false;
	}

	/**
	 * Every named field of the form: the user's value for the fields with a key (a select gets the
	 * value of the option whose text the user chose; birthday fields get the part of the date
	 * their name asks for), the page's own value for the others.
	 */
	private HttpListParam buildFormParams(EIMListParamAccount listParam) throws EIMExceptionRegisterAccount {
		HttpListParam params = new HttpListParam();
		for(FormElement node : currentForm.getNodes()) {
			String name = node.getName();
			if(null == name) continue;
			EIMKeyAccount<?> key = fieldKeys.get(name);
			String value;
			if(null == key) {
				// An unkeyed input posts its own value, an unkeyed select its first option's
				// value, and anything else an empty string.
				if(node instanceof Input) value = ((Input)node).getValue();
				else if(node instanceof Select && ((Select)node).getOptionCount() > 0) value = ((Select)node).getOptionAt(0).getValue();
				else value = null;
			} else if(birthdayKey == key) {
				Date birthday = listParam.getValue(birthdayKey);
				Calendar calendar = EIMManagerDate.getInstance().getCalendar(birthday);
				String lower = name.toLowerCase(Locale.ENGLISH);
				// "day" is tested before "month", and any other name gets the year. For 7 March
				// 1990, "dob_day" gives "7", "dob_month" gives "3" (Calendar months count from 0,
				// hence the +1) and "dob_year" gives "1990"; a field named "birthday" gets "7".
				if(lower.contains("day")) value = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
				else if(lower.contains("month")) value = String.valueOf(calendar.get(Calendar.MONTH) + 1);
				else value = String.valueOf(calendar.get(Calendar.YEAR));
			} else {
				Object keyValue = listParam.getValue(key);
				value = null == keyValue ? null : keyValue.toString();
				if(node instanceof Select && null != value) {
					// The user chose an option's text, but the option's value is what is posted;
					// text the select does not offer is refused as an invalid parameter.
					FormOption option = ((Select)node).findOptionByText(value);
					if(null == option) throw new EIMExceptionRegisterAccount(EIMErrorRegister.InvalidParameter, "No choice '" + value + "' for " + name);
					value = option.getValue();
				} else if(genderKey == key && node instanceof Input) {
					// a radio button per gender: only the chosen one is posted
					String own = ((Input)node).getValue();
					// The radio's value and the user's choice are compared by first letter,
					// ignoring case: for "Female", a radio valued "f" is posted as "f", and the
					// "m" radio is skipped. With no choice, both radios are skipped.
					if(null == own || null == value || false == own.regionMatches(true, 0, value, 0, 1)) continue;
					value = own;
				}
			}
			// Every field not skipped above is posted, with null sent as an empty string.
			params.setParam(name, null == value ? "" : value);
		}
		return params;
	}

	private Icon fetchCaptcha(String captchaUrl) throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount {
		// A relative image source is resolved against the registration URL, and the Accept header
		// asks for PNG first.
		IHttpRequestClient request = FactoryHttp.createRequest("GET", new URL(getRegistrationUrl(), captchaUrl));
		request.setHeader("Accept", "image/png,image/*;q=0.8,*/*;q=0.5");
		Icon captcha = sendRequest(request).getImage();
		// An answer that cannot be read as an image is reported as a format error.
		if(null == captcha) throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Could not read the captcha image");
		return captcha;
	}

	/**
	 * Sends the cookies of the registration and keeps the ones the answer sets.
	 */
	private AbstractRegisterAccount.HttpResponseData sendRequest(IHttpRequestClient request)
		throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount
	{
		// The cookies are sent and then extended with those of the answer, so the page load,
		// captcha fetch and post share one set.
		request.setCookies(cookies);
		AbstractRegisterAccount.HttpResponseData response = executeRequest(request, true);
		cookies.addAll(response.getCookies());
		return response;
	}

	/**
	 * A registration page: its forms, the captcha image (an img whose source names a captcha) and
	 * the error text shown with a refused form.
	 */
	private static final class RegistrationPage extends FormParser {
		private String captchaUrl;
		private String errorText;

		static RegistrationPage parse(String html) throws IOException {
			RegistrationPage page = new RegistrationPage();
			StringReader reader = new StringReader(html);
			try {
				// The parser fills the page's forms and captchaUrl through its tag callbacks; the
				// reader is closed even when parsing fails.
				EimHtmlDocument.DtdParser.getInstance().parse(reader, page, true);
			} finally {
				reader.close();
			}
			// The error text is searched in the raw HTML apart from the parser, and only its first
			// match is kept.
			Matcher matcher = errorTextPattern.matcher(html);
			if(matcher.find()) page.errorText = matcher.group(1);
			return page;
		}

		@Override
		public void handleSimpleTag(javax.swing.text.html.HTML.Tag tag, javax.swing.text.MutableAttributeSet attr, int pos) {
			super.handleSimpleTag(tag, attr, pos);
			// Only the first img whose source contains "captcha", in any case, is kept.
			if(javax.swing.text.html.HTML.Tag.IMG.equals(tag) && null == captchaUrl) {
				Object src = attr.getAttribute(javax.swing.text.html.HTML.Attribute.SRC);
				if(null != src && src.toString().toLowerCase(Locale.ENGLISH).contains("captcha")) captchaUrl = src.toString();
			}
		}

		/**
		 * The form holding a password field, or null when the page has none.
		 */
		Form getRegistrationForm() {
			// Forms are scanned in page order, and the first that holds a password input is
			// returned.
			for(Form form : getForms()) {
				for(FormElement node : form.getNodes()) {
					if(node instanceof Input && Input.InputType.PASSWORD == ((Input)node).getType()) return form;
				}
			}
			return null;
		}

		String getCaptchaUrl() {
			return captchaUrl;
		}

		String getErrorText() {
			return errorText;
		}
	}
}
