/*
 * Runs a three-step account registration wizard against the site's web registration endpoint.
 * buildPage picks the step from the previous page's position. A null page loads the sign-up HTML,
 * harvests the "reg" form and offers profile fields. Position 0 posts the profile and, once
 * validation passes, shows a reCAPTCHA image. Position 1 posts the captcha answer and follows the
 * success redirect to collect session cookies. formParams, svnRevision, challengeId and the
 * inherited cookie jar carry state between steps, so the steps must run in order on one instance;
 * when a simulation folder exists, stored pages replace the main responses.
 */
package com.zalrelix.eim.service.facebook;

import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.filter.codec.ProtocolCodecException;
import com.zalrelix.comm.http.Cookie;
import com.zalrelix.comm.http.FactoryHttp;
import com.zalrelix.comm.http.HttpListParam;
import com.zalrelix.comm.http.IHttpClient;
import com.zalrelix.comm.http.IHttpRequestClient;
import com.zalrelix.comm.http.content.HttpContentOutSimple;
import com.zalrelix.comm.util.NameValuePair;
import com.zalrelix.eim.account.AbstractEIMRegisterAccount;
import com.zalrelix.eim.account.AbstractRegisterAccount;
import com.zalrelix.eim.account.EIMErrorRegister;
import com.zalrelix.eim.account.EIMExceptionRegisterAccount;
import com.zalrelix.eim.account.EIMExceptionValidateParam;
import com.zalrelix.eim.account.EIMKeyAccount;
import com.zalrelix.eim.account.EIMKeyAccountDate;
import com.zalrelix.eim.account.EIMKeyAccountIcon;
import com.zalrelix.eim.account.EIMKeyAccountSelect;
import com.zalrelix.eim.account.EIMKeyAccountString;
import com.zalrelix.eim.account.EIMKeyAccountUserId;
import com.zalrelix.eim.account.IEIMPageRegister;
import com.zalrelix.eim.account.IEIMRegisterAccount;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.service.facebook2.FacebookConfig;
import com.zalrelix.eim.util.EIMManagerDate;
import com.zalrelix.eim.util.UrlUtil;
import com.zalrelix.eim.util.form.Form;
import com.zalrelix.eim.util.form.FormElement;
import com.zalrelix.eim.util.form.FormOption;
import com.zalrelix.eim.util.form.FormParser;
import com.zalrelix.eim.util.form.Input;
import com.zalrelix.eim.util.form.Select;
import com.zalrelix.eim.util.text.EimHtmlDocument.DtdParser;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;

/**
 * Registration state lives in instance fields and is carried from one buildPage call to the next,
 * so each step depends on what the earlier steps stored.
 */
public class FacebookRegisterAccount extends AbstractRegisterAccount {

	private static LogModule logCategory = LogModule.CREATE_ACCOUNT;
	/**
	 * Captures the digits between "svn_rev:" and the next comma; for example "svn_rev:12345,"
	 * yields "12345".
	 */
	private static final Pattern svnRevPattern = Pattern.compile("svn_rev:(\\d+),");
	// Parses the first key and value of the payload object in the response.
	private static final Pattern payloadPattern = Pattern.compile("\"payload\":\\{\"([^\"]+)\":([^,}]+).*\\}", Pattern.DOTALL);
	/**
	 * Accepts at most one whitespace character on each side of the colon; the id may contain only
	 * word characters and hyphens.
	 */
	private static final Pattern challengePattern = Pattern.compile("challenge\\s?:\\s?'([\\w-]+)'");
	private static final Pattern recaptchaReloadPattern = Pattern.compile("Recaptcha\\.finish_reload\\s?\\('([\\w-]+)'");
	/**
	 * The captured URL keeps its JSON escaping, such as "https:\/\/...", which submitFinalPage
	 * strips before requesting it.
	 */
	private static final Pattern redirectPattern = Pattern.compile("\"redirect\":\"([^\"]+)\"");
	/**
	 * Matches inputs whose attribute quotes are backslash-escaped, as they appear when HTML is
	 * embedded in a JSON string; group 1 is the name and group 2 a non-empty value.
	 */
	private static final Pattern hiddenInputPattern = Pattern.compile("<input[^>]*name=\\\\\"([^\"]+)\\\\\"[^>]*value=\\\\\"([^\"]+)\\\\\"[^>]*/>",
			Pattern.DOTALL);
	private static final String facebookHost = "www.facebook.com";
	private static final String facebookUrl = "https://" + facebookHost;
	private static final String recaptchaHost = "api-secure.recaptcha.net";
	private static final String recaptchaUrl = "https://" + recaptchaHost;
	private static final URL facebookBaseUrl = UrlUtil.toUrl(facebookUrl);
	private static final URL registerUrl = UrlUtil.toUrl(facebookUrl + "/ajax/register.php?__a=1");
	/**
	 * Sent as the k parameter on both the challenge and the reload URLs.
	 */
	private static final String recaptchaKey = "YOUR_RECAPTCHA_KEY";
	// All static registration parameters extracted from the HTML in the submitting form.
	private final HttpListParam formParams = new HttpListParam();
	// Revision sent back in the X-SVN-Rev header.
	private String svnRevision;
	/**
	 * Set by fetchCaptcha or fetchReloadedCaptcha and read by downloadCaptchaImage and the reload
	 * URL; it stays null until the first captcha fetch succeeds.
	 */
	private String challengeId;

	/**
	 * Acts as a whitelist for parseFormParams, and buildFormContent addresses entries 4 through 11
	 * by position (firstname through birthday_year), so reordering this list changes which form
	 * fields get the user's values.
	 */
	private static final List<String> formFieldNames = Arrays.asList("charset_test", "locale", "terms", "reg_instance", "firstname", "lastname", "reg_email__",
			"reg_passwd__", "sex", "birthday_month", "birthday_day", "birthday_year", "referrer", "challenge", "md5pass", "captcha_persist_data",
			"captcha_session", "extra_challenge_params", "captcha_response", "ignore", "fb_dtsg", "__a", "recaptcha_type");
	// Browser headers sent with the requests
	private static final List<NameValuePair> defaultHeaders = Arrays.asList(new NameValuePair("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.7) Gecko/20091221 Firefox/3.5.7"), new NameValuePair(
			"Accept-Language", "en-us,en;q=0.5"), new NameValuePair("Accept-Encoding", "gzip,deflate"),
			new NameValuePair("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7"), new NameValuePair("Keep-Alive", "300"), new NameValuePair("Connection",
					"keep-alive"));

	// Parameters keys for registration
	private static final EIMKeyAccountString firstNameKey = new EIMKeyAccountString(EIMKeyAccount.Uid.NameFirst, 4, 2, 30);
	private static final EIMKeyAccountString lastNameKey = new EIMKeyAccountString(EIMKeyAccount.Uid.NameLast, 4, 2, 30);
	private static final EIMKeyAccountUserId userIdKey = new EIMKeyAccountUserId(EIMKeyAccount.Uid.UserID, 4);
	private static final EIMKeyAccountString passwordKey = new EIMKeyAccountString(EIMKeyAccount.Uid.Password, 68, 6, 35);
	private static final EIMKeyAccountSelect genderKey = new EIMKeyAccountSelect(EIMKeyAccount.Uid.Gender, 4, "Female", "Male");
	private static final EIMKeyAccountDate birthdayKey;
	static {
		// Birthday must lie between 100 and 13 years ago.
		Calendar now = Calendar.getInstance();
		// Field 1 is Calendar.YEAR, and roll changes only the year, so maxDate is today's day and
		// month with the year moved back by 13.
		now.roll(1, -13);
		Date maxDate = now.getTime();
		now = Calendar.getInstance();
		now.roll(1, -100);
		Date minDate = now.getTime();
		birthdayKey = new EIMKeyAccountDate(EIMKeyAccount.Uid.Birthday, 4, minDate, maxDate);
	}
	/**
	 * The only key updateParam can refresh remotely.
	 */
	private static final EIMKeyAccountIcon captchaIconKey = new EIMKeyAccountIcon(10);
	private static final EIMKeyAccountString captchaTextKey = new EIMKeyAccountString(EIMKeyAccount.Uid.CaptchaText, 4, 1, 20);

	public static AbstractEIMRegisterAccount create(File folder) {
			FacebookConfig config = new FacebookConfig(folder);
			return new FacebookRegisterAccount(config);
	}

	private FacebookRegisterAccount(FacebookConfig config) {
		super(IEIMRegisterAccount.Uid.FACEBOOK, config, facebookBaseUrl);
	}

	private static String recaptchaChallengeUrl() {
		return recaptchaUrl + "/challenge?k=" + recaptchaKey + "&ajax=1&xcachestop=" + Math.random() + "&";
	}

	/**
	 * Each call builds the page that follows the one passed in: null gives page 0, position 0
	 * gives page 1 and position 1 gives the final page 2, which is built with false where the
	 * earlier pages pass true. Any other position is rejected.
	 */
	@Override
	protected DefaultPageRegister buildPage(IEIMPageRegister registerPage) throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount {
		DefaultPageRegister defaultPage;
		if(registerPage == null) {
			defaultPage = new DefaultPageRegister(0, true,"Account Registration");
			addFirstPageParams(defaultPage);
		}
		else if(registerPage.getPosition() == 0) {
			defaultPage = new DefaultPageRegister(1, true,"Captcha Verification");
			submitCaptchaPage(registerPage, defaultPage);
		}
		else if(registerPage.getPosition() == 1) {
			defaultPage = new DefaultPageRegister(2, false,"Finalization");
			submitFinalPage(registerPage, defaultPage);
		}
		else
			throw new IllegalArgumentException("Invalid page position: " + registerPage.getPosition());
		return defaultPage;
	}

	/**
	 * The GET sends no stored cookies, but sendRequest still saves any cookies the response sets,
	 * so later posts can return them. A missing svn revision only logs a warning, and
	 * setCommonHeaders then leaves out X-SVN-Rev.
	 */
	private void addFirstPageParams(DefaultPageRegister page) throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount {
		String responseBody;
		if(false == hasSimulationFolder()) {
			IHttpRequestClient request = FactoryHttp.createRequest("GET", getBaseUrl());
			request.setHeaders(defaultHeaders);
			request.setHeader("Host", facebookHost);
			request.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			responseBody = sendRequest(request, false).getBody();
		}
		else {
			responseBody = loadSimulatedPage(page.getPosition());
		}
		// Fills formParams from the page's form; every later step posts or reads these values, so
		// this must succeed before submitCaptchaPage runs.
		parseFormParams(responseBody);
		Matcher matcher = svnRevPattern.matcher(responseBody);
		if (matcher.find())
			svnRevision = matcher.group(1);
		else
			EIMLogger.getInstance().traceWarn(logCategory, "Cannot find the svn revision version.");

		// Added with null values so the user supplies them; buildFormContent later reads them back
		// through the same keys.
		page.addParam(firstNameKey, null);
		page.addParam(lastNameKey, null);
		page.addParam(userIdKey,null);
		page.addParam(passwordKey,null);
		page.addParam(genderKey,null);
		page.addParam(birthdayKey,null);
		if (traceEnabled)
			EIMLogger.getInstance().traceInfo(logCategory, "First page has : " + page);
	}


	/**
	 * Posts the profile values with cookies. A "field_validation_succeeded" true payload leads to
	 * a captcha, an "error" key becomes an exception carrying the server's raw value, and any
	 * other or unmatched payload is reported as unknown.
	 */
	private void submitCaptchaPage(IEIMPageRegister registerPage,DefaultPageRegister page) throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount {
		HttpContentOutSimple content = buildFormContent(registerPage);
		String responseBody;
		if(false == hasSimulationFolder()) {
			IHttpRequestClient request = FactoryHttp.createRequest("POST", registerUrl);
			setCommonHeaders(request);
			request.setContentOut(content);
			responseBody = sendRequest(request, true).getBody();
		}
		else {
			responseBody = loadSimulatedPage(page.getPosition());
		}
		Matcher matcher = payloadPattern.matcher(responseBody);
		if (matcher.find()){
			if (matcher.group(1).equalsIgnoreCase("field_validation_succeeded") && matcher.group(2).equalsIgnoreCase("true")){
				// Drops the ignore=captcha entry that parseFormParams added, so the final post no
				// longer carries it.
				formParams.removeParam("ignore");
				Icon captcha;
				if(false == hasSimulationFolder())
					captcha = fetchCaptcha();
				else
					captcha = loadSimulatedImage();
				page.addParam(captchaIconKey, captcha);
				page.addParam(captchaTextKey, null);
			}else if  (matcher.group(1).equalsIgnoreCase("error")){
				String errorMessage = matcher.group(2);
				throw new EIMExceptionRegisterAccount(EIMErrorRegister.InvalidParameter,errorMessage);
			}
			else
				throw new EIMExceptionRegisterAccount(EIMErrorRegister.InvalidParameter,"Unknown response on second step of Account Registration.");
		}
		else
			throw new EIMExceptionRegisterAccount(EIMErrorRegister.InvalidParameter,"Unknown response on second step of Account Registration.");

	}

	/**
	 * Posts every collected form value plus the typed captcha text. A "registration_succeeded"
	 * true payload leads to the redirect. On an "error" payload it refreshes hidden fields and the
	 * captcha before it reports the error.
	 */
	private void submitFinalPage(IEIMPageRegister registerPage,DefaultPageRegister page) throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount {
		String captcha = registerPage.getParamValue(captchaTextKey);
		// recaptcha_challenge_field has already been set by the last captcha fetch, so the answer
		// and its challenge id go out together in one body.
		formParams.setParam("captcha_response", captcha);
		String responseBody;
		if(false == hasSimulationFolder()) {
			IHttpRequestClient request = FactoryHttp.createRequest("POST", registerUrl);
			setCommonHeaders(request);
			byte[] encodedHttpParams = formParams.constructQuery().getBytes("UTF-8");
			request.setContentOut(new HttpContentOutSimple(encodedHttpParams));
			responseBody = sendRequest(request, true).getBody();
		}
		else {
			responseBody = loadSimulatedPage(page.getPosition());
		}
		Matcher matcher = payloadPattern.matcher(responseBody);
		if (matcher.find()){
			if (matcher.group(1).equalsIgnoreCase("registration_succeeded") && matcher.group(2).equalsIgnoreCase("true")){
				// Successful registration. Follow the redirect to collect the session cookies.
				Matcher matcher1 = redirectPattern.matcher(responseBody);
				if (matcher1.find()){
					IHttpRequestClient request = FactoryHttp.createRequest("GET", UrlUtil.toUrl(matcher1.group(1).replace("\\","")));
					request.setHeaders(defaultHeaders);
					request.setHeader("Host", facebookHost);
					request.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
					request.setHeader("Referer", facebookUrl);
					sendRequest(request, true);
					httpClient.closeConnection();
					page.addParam(new EIMKeyAccountString(EIMKeyAccount.Uid.Description, 2), "Congratulations, you have successful"
							+ "lycreated a Facebook account!");
				}
				else
					throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat,"Unknown response on third step of A" + "ccount Registration.");
			}else if  (matcher.group(1).equalsIgnoreCase("error")){
				String errorMessage = matcher.group(2);
				// Each escaped hidden input in the error HTML overwrites or adds the matching
				// entry in formParams, so the retry posts the server's updated tokens.
				Matcher matcher1 = hiddenInputPattern.matcher(responseBody);
				while(matcher1.find())
					formParams.setParam(matcher1.group(1),matcher1.group(2));
				// The value arrives HTML-escaped. "a=1&amp;b=2" becomes "a=1&b=2" before it is
				// appended to recaptcha URLs.
				String challengeParams = formParams.getValue("extra_challenge_params").replace("&amp;", "&");
				formParams.setParam("extra_challenge_params",challengeParams);
				// The new captcha is written into the page and announced through
				// notifyParamUpdated before the error is thrown, so the user sees the message next
				// to a fresh image and can retry this step.
				try{
					if (traceEnabled)
						EIMLogger.getInstance().traceInfo(logCategory, "Requesting new captcha image ...");
					Icon captchaIcon = fetchCaptcha();
					registerPage.setParamValue(captchaIconKey, captchaIcon);
					notifyParamUpdated(registerPage,captchaIconKey,captchaIcon);
				}catch (EIMExceptionValidateParam e){
					throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat,"Could not update the captcha param : "+e.getMessage());
				}
				throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat,errorMessage);
			}
			else
				throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat,"Unknown response on third step of Account Registration.");
		}
		else
			throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat,"Unknown response on third step of Account Registration.");
	}

	/**
	 * Requests to the base host and port reuse the shared httpClient; any other host, such as the
	 * recaptcha host, gets a temporary client built from the service's timeout and proxy and
	 * closed in finally. Ports compare as URL.getPort values, so an implicit port (-1) does not
	 * equal an explicit one.
	 */
	private HttpResponseData sendRequest(IHttpRequestClient request, boolean applyCookies) throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount {
		IHttpClient client;
		URL requestUrl = request.getUrl();
		URL baseUrl = getBaseUrl();
		if (requestUrl.getHost().equalsIgnoreCase(baseUrl.getHost()) && requestUrl.getPort()==baseUrl.getPort()) {
			client = httpClient;
		} else {
			PropertiesConnection serviceConnection = getConnection();
			client = FactoryHttp.createClient(createConnectionProperties(request.getUrl(),  serviceConnection.getTimeOutMs(), serviceConnection.getProxy()));
		}
		HttpResponseData response;
		try {
			// Overrides any earlier timeout with 60000 ms for every request sent through this
			// method.
			request.setTimeOut(60000);
			if (applyCookies)
				request.addCookies(cookies);
			response = executeRequest(client, request, true);
		} finally {
			if (client != httpClient)
				client.closeConnection();
		}
		// Merges cookies by name, ignoring case: a response cookie replaces the stored one of the
		// same name, otherwise it is appended. The break right after remove ends the inner loop at
		// once, so the jar is not iterated after it has changed.
		Collection<Cookie> responseCookies = response.getCookies();
		if (responseCookies != null && responseCookies.size() > 0) {
			for (Cookie cookie : responseCookies) {
				String cookieName = cookie.getName();
				for (Cookie oldCookie : cookies)
					if (cookieName.equalsIgnoreCase(oldCookie.getName())) {
						cookies.remove(oldCookie);
						break;
				}
				cookies.add(cookie);
			}
		}
		return response;
	}

	/**
	 * FormExtractor feeds the HTML to DtdParser with itself as the handler and then looks up the
	 * form named "reg". Only whitelisted names are copied: inputs give their value, or "" when it
	 * is null, and selects give the value of the option at index 1, or "" when there is none.
	 */
	private void parseFormParams(String responseBody) throws IOException, EIMExceptionRegisterAccount {
		final class FormExtractor extends FormParser {

			private static final String formName = "reg";

			FormExtractor(String htmlPageBody) throws IOException {
				StringReader src = new StringReader(htmlPageBody);
				try {
					DtdParser.getInstance().parse(src, this, true);
				} finally {
					src.close();
				}
			}

			final Form getForm() {
				return findForm(formName, false);
			}
		}
		Form form = new FormExtractor(responseBody).getForm();
		if (null == form)
			throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat,"Cannot find the form in the registration html");
		// The double cast turns the raw node list into a list of FormElement; a node of another
		// type would fail in the loop.
		for (FormElement element : (List<FormElement>) (List) form.getNodes()) {
			String fieldName = element.getName();
			if (fieldName != null && formFieldNames.contains(fieldName)) {
				if (element instanceof Input) {
					String value = ((Input) element).getValue();
					formParams.addParam(fieldName, (value == null ? "" : value));
				} else if (element instanceof Select) {
					FormOption firstOption = ((Select) element).getOptionAt(1);
					formParams.addParam(fieldName, (firstOption == null ? "" : firstOption.getValue()));
				}
			}
		}
		// These three entries are appended after the parsed fields whatever the HTML contained.
		formParams.addParam("ignore", "captcha");
		formParams.addParam("fb_dtsg", "");
		formParams.addParam("__a", "1");
		if(traceEnabled)
			EIMLogger.getInstance().traceInfo(LogModule.CREATE_ACCOUNT, "Parse parameters: " + formParams);
	}

	/**
	 * Copies only non-null page values into formParams, so anything the user left empty keeps its
	 * parsed default. Gender maps Female to "1" and Male to "2"; any other text leaves the sex
	 * field unchanged.
	 */
	private HttpContentOutSimple buildFormContent(IEIMPageRegister registerPage) throws IOException{
		String firstNameValue = registerPage.getParamValue(firstNameKey);
		String lastNameValue = registerPage.getParamValue(lastNameKey);
		String userIdValue = registerPage.getParamValue(userIdKey);
		String passwordValue = registerPage.getParamValue(passwordKey);
		String genderValue = registerPage.getParamValue(genderKey);
		Date birthdayValue = registerPage.getParamValue(birthdayKey);
		if (firstNameValue != null) {
			formParams.setParam(formFieldNames.get(4), firstNameValue);
		}
		if (lastNameValue != null) {
			formParams.setParam(formFieldNames.get(5), lastNameValue);
		}
		if (userIdValue != null) {
			formParams.setParam(formFieldNames.get(6), userIdValue);
		}
		if (passwordValue != null) {
			formParams.setParam(formFieldNames.get(7), passwordValue);
		}
		if (genderValue != null) {
			if (genderValue.equalsIgnoreCase("female"))
				formParams.setParam(formFieldNames.get(8), "1");
			else if (genderValue.equalsIgnoreCase("male"))
				formParams.setParam(formFieldNames.get(8), "2");
		}
		if (birthdayValue != null) {
			Calendar cal = EIMManagerDate.getInstance().getCalendar(birthdayValue);
			// Calendar months start at 0, so a March birthday reads as 2 and is sent as 3.
			formParams.setParam(formFieldNames.get(9), cal.get(Calendar.MONTH) + 1);
			formParams.setParam(formFieldNames.get(10), cal.get(Calendar.DAY_OF_MONTH));
			formParams.setParam(formFieldNames.get(11), cal.get(Calendar.YEAR));
		}
		// UTF-8 encoding here matches the charset that setCommonHeaders declares in Content-Type.
		byte[] encodedHttpParams = formParams.constructQuery().getBytes("UTF-8");
		return new HttpContentOutSimple(encodedHttpParams);
	}

	/**
	 * Only the captcha image can be refreshed on request; any other key fails with
	 * IllegalArgumentException.
	 */
	@Override
	protected <T> T updateParam(IEIMPageRegister registerPage, EIMKeyAccount<T> containerKey) throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount {
		if (traceEnabled)
			EIMLogger.getInstance().traceInfo(logCategory, "Request update param: "+containerKey);
		if(captchaIconKey.equals(containerKey))
			return (T)fetchReloadedCaptcha();
		else
			throw new IllegalArgumentException("This parameter cannot be updated remotely : " + containerKey);
	}

	/**
	 * Asks recaptcha to reload the current challenge, so it needs challengeId from an earlier
	 * fetch. The new id replaces challengeId and recaptcha_challenge_field before the image is
	 * downloaded, keeping the image and the posted field in step.
	 */
	private Icon fetchReloadedCaptcha() throws IOException, EIMExceptionRegisterAccount, ProtocolCodecException {
		IHttpRequestClient request = FactoryHttp.createRequest("GET", UrlUtil.toUrl(recaptchaUrl + "/reload?c=" + challengeId + "&k=" + recaptchaKey + "&reason=r&" + "type=image&lang=en&" + formParams.getValue("extra_challenge_params")));
		request.setHeaders(defaultHeaders);
		request.setHeader("Host",recaptchaHost);
		request.setHeader("Accept", "*/*");
		request.setHeader("Referer",facebookUrl);
		// Only the uid cookie is forwarded; the rest of the jar stays off recaptcha requests
		// because sendRequest is called with applyCookies false.
		addCookieByName(request, "uid");
		String responseBody = sendRequest(request, false).getBody();
		Matcher matcher = recaptchaReloadPattern.matcher(responseBody);
		if (matcher.find()){
			challengeId = matcher.group(1);
			formParams.setParam("recaptcha_challenge_field",challengeId);
			return downloadCaptchaImage();
		}
		throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat,"Invalid response from static.ak.fbcdn.net");
	}

	/**
	 * The challenge URL ends in "&", so the stored extra_challenge_params string is appended
	 * directly as further query parameters. Finding no challenge id in the reply raises
	 * RegistrationFormat.
	 */
	private Icon fetchCaptcha() throws IOException, EIMExceptionRegisterAccount, ProtocolCodecException {
		IHttpRequestClient request = FactoryHttp.createRequest("GET", UrlUtil.toUrl(recaptchaChallengeUrl() + formParams.getValue("extra_challenge_params")));
		request.setHeaders(defaultHeaders);
		request.setHeader("Host",recaptchaHost);
		request.setHeader("Accept", "*/*");
		request.setHeader("Referer", facebookUrl);
		addCookieByName(request, "uid");
		String responseBody = sendRequest(request, false).getBody();
		Matcher matcher = challengePattern.matcher(responseBody);
		if (matcher.find()){
			challengeId = matcher.group(1);
			formParams.setParam("recaptcha_challenge_field",challengeId);
			if (traceEnabled)
				EIMLogger.getInstance().traceInfo(logCategory, "Request update param: "+challengeId);
			return downloadCaptchaImage();
		}
		throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat,"Invalid response from static.ak.fbcdn.net");
	}

	/**
	 * Fetches the image for the current challengeId; getImage turns the response body into the
	 * Icon shown on the page.
	 */
	private Icon downloadCaptchaImage() throws IOException, EIMExceptionRegisterAccount, ProtocolCodecException {
		IHttpRequestClient request = FactoryHttp.createRequest("GET", UrlUtil.toUrl(recaptchaUrl + "/image?c=" + challengeId));
		request.setHeaders(defaultHeaders);
		request.setHeader("Host",recaptchaHost);
		request.setHeader("Accept", "image/png,image/*;q=0.8,*/*;q=0.5");
		request.setHeader("Referer",facebookUrl);
		addCookieByName(request, "uid");
		return sendRequest(request, false).getImage();
	}

	/**
	 * Adds only the first stored cookie whose name matches, ignoring case, and adds nothing when
	 * there is no match.
	 */
	private void addCookieByName(IHttpRequestClient request, String name) {
		for (Cookie cookie : cookies)
			if (cookie.getName().equalsIgnoreCase(name)) {
				request.addCookie(cookie);
				break;
			}
	}

	/**
	 * Sets the headers shared by both registration posts. X-SVN-Rev is added only when
	 * addFirstPageParams found a revision.
	 */
	private void setCommonHeaders(IHttpRequestClient request) {
		request.setHeaders(defaultHeaders);
		request.setHeader("Host","www.facebook.com");
		request.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		request.setHeader("Referer",facebookUrl);
		request.setHeader("Pragma", "no-cache");
		request.setHeader("Cache-Control", "no-cache");
		if (svnRevision != null)
			request.setHeader("X-SVN-Rev", svnRevision);
		request.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
	}
}
