/*
 * Registers a new account with a web signup service by overriding the base class's registration
 * steps. loadRegistrationForm downloads and parses the signup page, turns its form fields into
 * account parameter keys and fetches a captcha image. validateParam, updateParam and
 * updateParamKey answer follow-up requests: whether a user id is available, a fresh captcha, and
 * the region list for the chosen country. submitForm packs every value into a '$'-separated,
 * percent-encoded signup cookie, sends it, and reads the outcome from the cookie the server
 * returns. loadRegistrationForm stores the parsed SignupData and form on the instance and the
 * security question key in a static field, so it must run before the other steps. When a
 * simulation folder exists, local files and images replace every network call.
 */
package com.zalrelix.eim.service.msn.account;

import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.filter.codec.ProtocolCodecException;
import com.zalrelix.comm.http.Cookie;
import com.zalrelix.comm.http.FactoryHttp;
import com.zalrelix.comm.http.IHttpClient;
import com.zalrelix.comm.http.IHttpRequestClient;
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
import com.zalrelix.eim.service.msn.MsnProperties;
import com.zalrelix.eim.service.msn.MsnSettings;
import com.zalrelix.eim.util.EIMCollectionUtil;
import com.zalrelix.eim.util.EIMManagerDate;
import com.zalrelix.eim.util.FileUtils;
import com.zalrelix.eim.util.JavaVersion;
import com.zalrelix.eim.util.EIMStringUtil;
import com.zalrelix.eim.util.UrlUtil;
import com.zalrelix.eim.util.form.Form;
import com.zalrelix.eim.util.form.FormElement;
import com.zalrelix.eim.util.form.FormOption;
import com.zalrelix.eim.util.form.Input;
import com.zalrelix.eim.util.form.Select;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.Icon;

public class MsnRegisterAccount extends BaseRegisterAccount {
	private static EIMLogger.LogModule logCategory = EIMLogger.LogModule.CREATE_ACCOUNT;
	/**
	 * Evaluated once when the class loads, so changing the log level later does not turn tracing
	 * on or off for this class.
	 */
	private static final boolean expr0_TraceEnabled = EIMLogger.getInstance().canLogInfo(logCategory);
	
	/**
	 * Appended to each signup URL below, with '?' or '&' as the URL needs; if it were empty the
	 * ternaries would drop the joining character too.
	 */
	private static final String queryParams = "rollrs=12&lic=1";
	
	private static final String liveSignupHost = "https://signup.live.com";
	/**
	 * With the current queryParams this resolves to the signup host, the path "/signup.aspx", then
	 * "?" followed by queryParams.
	 */
	public static final String signupUrl = liveSignupHost + "/signup.aspx" + (queryParams.length() > 0?("?" + queryParams):"");
	/**
	 * {0} is a MessageFormat placeholder; the query parameters follow behind "&" because the URL
	 * already has a query.
	 */
	private static final String regionDataUrl = liveSignupHost + "/regiondata.aspx?sunx={0}" + (queryParams.length() > 0?("&" + queryParams):"");
	/**
	 * Formatted by checkDomainAvailable with user id, domain and the current epoch milliseconds as
	 * {0}, {1} and {2}.
	 */
	private static final String checkAvailUrl = liveSignupHost + "/checkavail.aspx?chkavail={0}@{1}&tk={2}" + (queryParams.length() > 0?("&" + queryParams):"");
	/**
	 * queryParams comes before "sutk={0}", so the joining '&' goes after it; submitForm fills {0}
	 * with the current epoch milliseconds.
	 */
	private static final String createUrl = liveSignupHost + "/create.aspx?" + (queryParams.length() > 0?(queryParams + "&"):"") + "sutk={0}";
	/**
	 * Has no host of its own: buildCaptchaUrl fills {0} with the host from the parsed page's
	 * captcha data, then id, config and a timestamp.
	 */
	private static final String hipImageUrl = "{0}/hipImageDirect.srf?id={1}&config={2}&tk={3}";
	
	/**
	 * Name of the cookie that carries the packed registration values to the server and carries the
	 * result back.
	 */
	private static final String signupCookieName = "signupdata";
	
	/**
	 * Used only as the anchor for getResourceAsStream, so the script files are looked up next to
	 * SignupData's package.
	 */
	private static final Class resourceClass = new SignupData().getClass();
	private static final String regionDataScript = "MSN_RegisterAccount_RegionData.js";
	private static final String encryptScript = "MSN_RegisterAccount_Encrypt.js";
	
	
	private static final String userIdPatternText = "[\\w._-]+";
	/**
	 * Letters, digits, underscore, dot and dash; the class of allowed characters is fixed by the
	 * pattern, while length limits come from the key's other arguments.
	 */
	private static final Pattern userIdPattern = Pattern.compile(userIdPatternText, Pattern.UNICODE_CASE);
	private static final String wordPatternText = "\\w+";
	private static final Pattern wordPattern = Pattern.compile(wordPatternText, Pattern.UNICODE_CASE);
	
	private static final EIMKeyAccountString userIdKey = 
		new EIMKeyAccountString(
			EIMKeyAccount.Uid.UserID,
			36,
			1,
			40,
			userIdPattern);
	private static final EIMKeyAccountSelect domainKey =
		new EIMKeyAccountSelect(
			EIMKeyAccount.Uid.Domain,
			4,
			"live.com",
			"hotmail.com");
	private static final EIMKeyAccountString passwordKey =
		new EIMKeyAccountString(
			EIMKeyAccount.Uid.Password,
			68,
			6,
			16);
	private static final EIMKeyAccountString passwordConfirmKey =
		new EIMKeyAccountString(
			EIMKeyAccount.Uid.PasswordConfirm,
			68,
			6,
			16);
	/**
	 * Not final and static: fillFormFields picks a select or a free-text key depending on the
	 * page, and buildSignupValue reads whichever was set last, shared by all instances.
	 */
	private static EIMKeyAccount<String> secureQuestionKey;
	private static final EIMKeyAccountString secureAnswerKey =
		new EIMKeyAccountString(
			EIMKeyAccount.Uid.SecureAnswer1,
			4,
			5,
			80);
	private static final EIMKeyAccountString firstNameKey =
		new EIMKeyAccountString(
			EIMKeyAccount.Uid.NameFirst,
			4,
			1,
			20);
	private static final EIMKeyAccountString lastNameKey =
		new EIMKeyAccountString(
			EIMKeyAccount.Uid.NameLast,
			4,
			1,
			20);
	private static final EIMKeyAccountSelect genderKey =
		new EIMKeyAccountSelect(
			EIMKeyAccount.Uid.Gender,
			4,
			"Male", "Female");
	private static final EIMKeyAccountDate birthdayKey =
		new EIMKeyAccountDate(
			EIMKeyAccount.Uid.Birthday,
			4,
			null);
	private static final EIMKeyAccountString countryKey =
		new EIMKeyAccountString(
			EIMKeyAccount.Uid.Country,
			4);
	private static final EIMKeyAccountSelect regionKey =
		new EIMKeyAccountSelect(
			EIMKeyAccount.Uid.Region,
			22,
			"Select 'Country' and update");
	private static final EIMKeyAccountString postalCodeKey =
		new EIMKeyAccountString(
			EIMKeyAccount.Uid.PostalCode,
			4);
	private static final EIMKeyAccountIcon captchaIconKey =
		new EIMKeyAccountIcon(
			10);
	private static final EIMKeyAccountString captchaTextKey =
		new EIMKeyAccountString(
			EIMKeyAccount.Uid.CaptchaText,
			4,
			8,
			8,
			wordPattern);
	
	/**
	 * HTML name attributes of the signup form, compared case-insensitively in fillFormFields to
	 * decide which parameter key each field becomes.
	 */
	private static final String userIdFieldName = "imembernamelive";
	private static final String domainFieldName = "idomain";
	private static final String passwordFieldName = "iPwd";
	private static final String retypePasswordFieldName = "iRetypePwd";
	private static final String secureQuestionFieldName = "iSQ";
	private static final String secureAnswerFieldName = "iSA";
	private static final String firstNameFieldName = "iFirstName";
	private static final String lastNameFieldName = "iLastName";
	private static final String genderFieldName = "profile_gender";
	private static final String birthYearFieldName = "iBirthYear";
	private static final String hipFieldName = "iHIP";
	
	/**
	 * Form fields that are expected but produce no parameter; listing them here only keeps
	 * fillFormFields from warning about them.
	 */
	private static final Set<String> knownTagNames =
		EIMCollectionUtil.setOf(
			new String[] {
				"isug1", "isug2", "isug3",
				"imembernameeasi", "iAltEmail"
			});
	/**
	 * Element ids of unnamed tags that fillFormFields skips without a warning.
	 */
	private static final Set<String> optionalTagNames =
		EIMCollectionUtil.setOf(
				new String[] {
					"iOptinEmail"
				});
	
	
	/**
	 * Computed once at class load; the constructor refuses to build an instance when this is true
	 * and no simulation folder exists.
	 */
	private static final boolean requiresJava6 = JavaVersion.isAtLeast(new int[] {1, 6, 0, 0}) == -1;
	
	/**
	 * Both are set together by loadRegistrationForm and read later by fetchCaptcha,
	 * getRegionsForCountry and submitForm; they stay null until the form has been loaded.
	 */
	private SignupData signupData;
	private Form currentForm;
	
	/**
	 * Private: instances come from fromFile. The base URL handed to the base class is the
	 * account-creation URL taken from the settings.
	 */
	private MsnRegisterAccount(MsnSettings settings) {
		super(IEIMRegisterAccount.Uid.MSN, settings, settings.parseUrl(MsnSettings.URL_ACCOUNT_CREATE).toString());
		// Simulation runs skip the Java version check.
		if(false == hasSimulationFolder() && requiresJava6) throw new IllegalStateException("Registering in MSN is possibvle only in Java 1.6 or more");
	}

	/**
	 * Reads the service settings from the given properties file and wraps them in a new
	 * registration object.
	 */
	public static AbstractEIMRegisterAccount fromFile(File propertiesFile) {
		MsnProperties properties = new MsnProperties(propertiesFile);
		return new MsnRegisterAccount(properties);
	}

	/**
	 * Only the user id can be checked remotely: it is sent with the domain already chosen on the
	 * same page. Returns null when the id is free and InvalidParameter when it is taken; any other
	 * key throws IllegalArgumentException.
	 */
	@Override
	protected <T> EIMErrorRegister validateParam(
		IEIMPageRegister pageIn,
		EIMKeyAccount<T> paramKeyToValidate,
		T paramValueToValidate)
	throws
		IOException,
		ProtocolCodecException,
		EIMExceptionRegisterAccount
	{
		if(expr0_TraceEnabled) EIMLogger.getInstance().traceInfo(logCategory, "Request validate param: " + paramKeyToValidate + " value=" + paramValueToValidate);
		EIMErrorRegister error;
		if(userIdKey.equals(paramKeyToValidate)) {
			EIMListParamAccount _listParam = pageIn.getListParam();
			// The domain must be filled in before the user id is validated; an empty or null
			// domain makes checkDomainAvailable throw.
			String _domain = _listParam.getValue(domainKey);
			boolean _valid = checkDomainAvailable((String)paramValueToValidate, _domain);
			error = _valid?null:EIMErrorRegister.InvalidParameter;
		} else {
			throw new IllegalArgumentException("This parameter cannot be validated remotely : " + paramKeyToValidate);
		}
		return error;
	}
	
	/**
	 * Asks the server whether userId@domain can be registered and reads the answer from a cookie
	 * named CheckAvail in the response. The answer is not taken from the response body.
	 */
	private boolean checkDomainAvailable(String userId, String domain) throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount {
		if(null == domain || domain.length() == 0) {
			throw new EIMExceptionRegisterAccount(EIMErrorRegister.InvalidParameter, "No DOMAIN is set in order to validate the WindowsLiveID");
		}
		boolean available;
		Cookie cookie = null;
		if(false == hasSimulationFolder()) {
			// The timestamp makes each availability URL unique.
			long utcCurrentDateTime = (new Date()).getTime();
			URL url = UrlUtil.resolve(
					MessageFormat.format(checkAvailUrl, userId, domain, String.valueOf(utcCurrentDateTime)),
					liveSignupHost
				);
			IHttpRequestClient httpRequest = FactoryHttp.createRequest("GET", url);
			// cookiePolicyNone keeps the session's stored cookies unchanged; the CheckAvail cookie
			// is read directly from this response only.
			AbstractRegisterAccount.HttpResponseData httpResponse = sendRequest(httpRequest, true, cookiePolicyNone);
			Collection<Cookie> cookies = httpResponse.getCookies();
			for(Cookie cookieIt : cookies) {
				if(("CheckAvail").equalsIgnoreCase(cookieIt.getName())) {
					cookie = cookieIt;
					break;
				}
			}
		} else {
			// Simulation always answers Error_1006, which the mapping below treats as available.
			String str = "CheckAvail=Error_1006";
			String[] strParts = str.split("=");
			cookie = new Cookie(strParts[0], strParts[1]);
		}
		// A response without the CheckAvail cookie cannot be interpreted and is reported as a
		// format error, not as unavailable.
		if(cookie == null) throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Could not parse validation response, no response cookie available");
		String code = cookie.getValue();
		// Mapping of result codes: Error_1006 and Error_6 mean available, Error_1002, Error_1003
		// and Error_1004 mean taken, and any other value throws a RegistrationFormat exception.
		if(("Error_1006").equalsIgnoreCase(code)) {
			available = true;
		} else if(("Error_6").equalsIgnoreCase(code)) {
			available = true;
		} else if(("Error_1002").equalsIgnoreCase(code)
				||("Error_1003").equalsIgnoreCase(code)
				||("Error_1004").equalsIgnoreCase(code)) {
			available = false;
		} else throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Could not parse validation response, response cookie unknown value : " + code);
		return available;
	}

	/**
	 * Supports only the captcha icon: it returns a newly downloaded image; any other key throws
	 * IllegalArgumentException.
	 */
	@Override
	protected <T> T updateParam(
		IEIMPageRegister pageIn,
		EIMKeyAccount<T> paramKeyToUpdate)
	throws
		IOException,
		ProtocolCodecException,
		EIMExceptionRegisterAccount
	{
		if(expr0_TraceEnabled) EIMLogger.getInstance().traceInfo(logCategory, "Request update param: " + paramKeyToUpdate);
		T updateValue;
		if(captchaIconKey.equals(paramKeyToUpdate)) {
			updateValue = (T)fetchCaptcha();
		} else throw new IllegalArgumentException("This parameter cannot be updated remotely : " + paramKeyToUpdate);
		return updateValue;
	}

	/**
	 * Supports only the region key: it rebuilds the key as a select whose choices are the region
	 * names of the country currently set on the page.
	 */
	@Override
	protected <T> EIMKeyAccount<T> updateParamKey(
		IEIMPageRegister pageIn,
		EIMKeyAccount<T> paramKeyToUpdate)
	throws
		IOException,
		ProtocolCodecException,
		EIMExceptionRegisterAccount
	{
		if(expr0_TraceEnabled) EIMLogger.getInstance().traceInfo(logCategory, "Request update param key: " + paramKeyToUpdate);
		EIMKeyAccount<T> updateParam;
		if(regionKey.equals(paramKeyToUpdate)) {
			EIMListParamAccount _listParam = pageIn.getListParam();
			String _country = _listParam.getValue(countryKey);
			// Throws when no country is set or the name is unknown; see getRegionsForCountry.
			Map<String, String> regions = getRegionsForCountry(_country);
			int _flags = 22;
			Set<String> regionNames = null;
			if(null != regions && regions.size() > 0) {
				// The region names are the map's values; the keys are region ids that
				// buildSignupValue later looks up by name.
				regionNames = new HashSet<String>(regions.size());
				regionNames.addAll(regions.values());
			} else {
				// A country without regions still gets a region key, built with bit 1 added to the
				// flags (22 becomes 23) and with no choices.
				_flags |= 1;
			}
			if(null != regionNames) {
				updateParam = (EIMKeyAccount<T>)new EIMKeyAccountSelect(
						regionKey.getUid(),
						_flags,
						regionNames);
			} else {
				updateParam = (EIMKeyAccount<T>)new EIMKeyAccountSelect(
						regionKey.getUid(),
						_flags);
			}
		} else throw new IllegalArgumentException("This parameter key cannot be updated remotely : " + paramKeyToUpdate);
		return updateParam;
	}
	
	/**
	 * Downloads a fresh captcha using the captcha data parsed from the last loaded page, so
	 * loadRegistrationForm must have run first. A null image becomes a RegistrationFormat
	 * exception.
	 */
	private Icon fetchCaptcha() throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount {
		Icon captcha;
		if(false == hasSimulationFolder()) {
			URL url = buildCaptchaUrl(signupData);
			IHttpRequestClient httpRequest = FactoryHttp.createRequest("GET", url);
			httpRequest.setHeader("Accept", "image/png,image/*;q=0.8,*/*;q=0.5");
			// cookiePolicyReplace swaps in any cookie the image server sends under an existing
			// name and keeps the rest of the session's cookies.
			AbstractRegisterAccount.HttpResponseData httpResponse = sendRequest(httpRequest, true, cookiePolicyReplace);
			captcha = httpResponse.getImage();
		} else {
			captcha = loadSimulatedImage();
		}
		if(null == captcha) throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Could not update capcha");
		return captcha;
	}

	/**
	 * Maps a country name to its id through a linear scan of signupData.countries, then returns
	 * that id's region map of ids to names. An unknown name or id throws IllegalArgumentException;
	 * a null or empty name throws NullPointerException.
	 */
	private Map<String, String> getRegionsForCountry(
		String regionsFor)
	{
		String regionsForId = null;
		if(null != regionsFor && regionsFor.length() != 0) {
			// Names are compared case-sensitively with equals, so the name must match the choice
			// offered by the country select exactly.
			for(SignupData.CountryEntry entry : signupData.countries) {
				if(regionsFor.equals(entry.name)) {
					regionsForId = entry.id;
					break;
				}
			}
			if(null == regionsForId) throw new IllegalArgumentException("No country id found for this country name : " + regionsFor);
			
			SignupData.RegionEntry curRegion = signupData.regions.get(regionsForId);
			if(null == curRegion) throw new IllegalArgumentException("No region data found for this country id : " + regionsForId);
			return curRegion.regions;
		} else throw new NullPointerException("Paramet 'country' should be defined in order to update the parameter 'region'");
	}
	
	/**
	 * First step of a registration: fetches and checks the signup page, records its data for the
	 * later steps, and fills pageOut with the form's fields, the captcha image, the country list,
	 * region and postal code.
	 */
	@Override
	protected void loadRegistrationForm(AbstractEIMRegisterAccount.DefaultPageRegister pageOut)
		throws
			IOException,
			ProtocolCodecException,
			EIMExceptionRegisterAccount
	{
		SignupPage signupPage;
		if(false == hasSimulationFolder()) {
			URL url = getBaseUrl();
			IHttpRequestClient httpRequest = FactoryHttp.createRequest("GET", url);
			// cookiePolicyReset discards all cookies from any earlier attempt, so each form load
			// starts a new cookie session.
			AbstractRegisterAccount.HttpResponseData httpResponse = sendRequest(httpRequest, true, cookiePolicyReset);
			signupPage = SignupPage.parse(httpResponse.getBody());
			
		} else signupPage = SignupPage.parseRegion(loadSimulatedPage(pageOut.getPosition()));
		
		Form signUpForm = signupPage.getForm();
		if(null == signUpForm) throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Cannot find form in registration html");
		if(false == signupPage.hasCaptcha()) throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Cannot find captcha in registration html");
		
		// This local variable shadows the field until it is stored below, so the checks run before
		// any state is replaced.
		SignupData signupData = signupPage.getSignupData();
		if(null == signupData.hip) throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Cannot find SingUp.Hip object in registration html (needed for the captcha URL)");
		// key and randomNum feed the password encryption and ski goes into the signup cookie; all
		// three are required before anything is stored.
		if(null == signupData.key || null == signupData.randomNum || null == signupData.ski) throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Cannot find the key and/or randomNum and/or SKI variables in registration html");
		if(null == signupData.countries) throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Cannot find SingUp.CountryData object in registration html");
		
		
		// Stored only after every check has passed; a failed load leaves the previous form and
		// data in place.
		this.signupData = signupData;
		this.currentForm = signUpForm;
		
		// Adds the keys for fields found in the HTML and sets the static secureQuestionKey used
		// later by the signup cookie.
		fillFormFields(signUpForm, pageOut);
		
		
		Icon captcha;
		if(false == hasSimulationFolder()) {
			// Uses cookiePolicyAdd, so cookies set by the captcha server are kept alongside those
			// from the signup page.
			captcha = fetchCaptchaImage(buildCaptchaUrl(signupData));
		} else captcha = loadSimulatedImage();
		pageOut.addParam(captchaIconKey, captcha);
		
		// The country key is rebuilt as a select whose choices are the names parsed from the page;
		// it replaces the plain string countryKey on the page.
		Set<String> countries = new HashSet<String>(signupData.countries.size());
		for(SignupData.CountryEntry entry : signupData.countries) {
			countries.add(entry.name);
		}
		
		EIMKeyAccountSelect updatedCountryKey =
			new EIMKeyAccountSelect(
				countryKey.getUid(),
				4,
				countries);
		pageOut.addParam(updatedCountryKey, null);
		
		
		String regionDataScriptContent;
		if(false == hasSimulationFolder()) {
			// Looks for the region script as a class resource first, then in the resource
			// directory relative to the working directory; if neither exists an IOGeneral
			// exception is thrown.
			InputStream stream = resourceClass.getResourceAsStream(regionDataScript);
			if(null == stream) {
				try {
					stream = new FileInputStream(new File("resource/libraries/eim/service/msn/account", regionDataScript));
				} catch(FileNotFoundException error) {
					throw new EIMExceptionRegisterAccount(EIMErrorRegister.IOGeneral, "Cannot final the RegionData file neither in the jar nor in a file", error);
				}
			}
			regionDataScriptContent = EIMStringUtil.utf8String(FileUtils.readStream(stream));

		} else regionDataScriptContent = EIMStringUtil.utf8String(FileUtils.readFile(getSimulationFile("Page1_RegionData.txt")));
		// signupData.regions is checked only after the region script has been handed to the page.
		signupPage.setRegionScript(regionDataScriptContent);
		
		
		if(null == signupData.regions) throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Cannot create SingUp.RegionData object in registration/region html");
		
		// Region starts with the placeholder key; its real choices come from updateParamKey once a
		// country has been selected.
		pageOut.addParam(regionKey, null);
		
		pageOut.addParam(postalCodeKey, null);
		
		if(expr0_TraceEnabled) EIMLogger.getInstance().traceInfo(logCategory, "Prepare pageOut: " + pageOut);
	}

	/**
	 * Downloads an image with cookiePolicyAdd; unlike fetchCaptcha it returns null instead of
	 * throwing when there is no image.
	 */
	private Icon fetchCaptchaImage(URL url) throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount {
		Icon captcha;
		IHttpRequestClient httpRequest = FactoryHttp.createRequest("GET", url);
		httpRequest.setHeader("Accept", "image/png,image/*;q=0.8,*/*;q=0.5");
		AbstractRegisterAccount.HttpResponseData httpResponse = sendRequest(httpRequest, true, cookiePolicyAdd);
		captcha = httpResponse.getImage();
		return captcha;
	}
	
	/**
	 * Sends the filled-in page as a signup cookie and reads the result from the cookie that comes
	 * back. On success it adds the full login id and a message to pageOut and returns; on failure
	 * it fetches a new captcha when online, then throws an exception chosen by the response.
	 */
	@Override
	protected void submitForm(IEIMPageRegister pageIn, AbstractEIMRegisterAccount.DefaultPageRegister pageOut)
	throws
		IOException,
		ProtocolCodecException,
		EIMExceptionRegisterAccount
	{
		EIMListParamAccount listParam = pageIn.getListParam();
		Cookie signupCookie = null;
		if(false == hasSimulationFolder()) {
			//Get signup cookie ...
			long utcCurrentDateTime = (new Date()).getTime();
			URL url = UrlUtil.resolve(
					MessageFormat.format(createUrl, String.valueOf(utcCurrentDateTime)),
					liveSignupHost
				);
			IHttpRequestClient httpRequest = FactoryHttp.createRequest("GET", url);
			// The secure question select from the stored form is needed to turn the chosen
			// question text back into its option value.
			httpRequest.addCookie(SignupCookie.createSignupCookie(signupCookieName, listParam, (Select)currentForm.findElement(secureQuestionFieldName), signupData));
			// cookiePolicyNone keeps the session's stored cookies unchanged; the result cookie is
			// taken straight from this response.
			AbstractRegisterAccount.HttpResponseData httpResponse = sendRequest(httpRequest, true, cookiePolicyNone);
			Collection<Cookie> cookies = httpResponse.getCookies();
			for(Cookie cookieIt : cookies) {
				if((signupCookieName).equalsIgnoreCase(cookieIt.getName())) {
					signupCookie = cookieIt;
					break;
				}
			}
		} else {
			// The cookie is built and discarded so that simulation runs the same parameter checks
			// and raises the same exceptions as a real submission.
			SignupCookie.createSignupCookie(signupCookieName, listParam, (Select)currentForm.findElement(secureQuestionFieldName), signupData);
			String str = EIMStringUtil.utf8String(FileUtils.readFile(getSimulationFile("Page2.txt")));
			String[] strParts = str.split("=");
			// The simulation file must contain exactly one '=' with the signup cookie name before
			// it, for example "signupdata=loginurl~...".
			if(strParts.length != 2 || false == (signupCookieName).equalsIgnoreCase(strParts[0])) throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Invalid simulation file");
			signupCookie = new Cookie(strParts[0], strParts[1]);
		}
		if(null == signupCookie) throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Cannot find the needed signup cookie");
		
		
		//Analyse signup cookie ... 
		
		String cookieValue = EIMStringUtil.percentDecode(signupCookie.getValue());
		// The decoded value is split on '~' and its first part selects the outcome: "loginurl"
		// means success, and "error" or "errorredirect" mean failure.
		String[] cookieValueParts = cookieValue.split("~");
		if(cookieValueParts.length < 1) throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Signup cookie value invalid format : " + cookieValue);
		String responsePart = cookieValueParts[0];
		
		EIMExceptionRegisterAccount failError = null;
		// Success: the user id and domain are read back from the submitted page and joined as
		// "user@domain" for the result page.
		if(("loginurl").equalsIgnoreCase(responsePart)) {
			// These local keys shadow the static ones and carry different flags.
			EIMKeyAccountString userIdKey = new EIMKeyAccountString(EIMKeyAccount.Uid.UserID, 2);
			EIMKeyAccountString domainKey = new EIMKeyAccountString(EIMKeyAccount.Uid.Domain, 2);
			String userIdValue = listParam.getValue(userIdKey);
			String domainValue = listParam.getValue(domainKey);
			pageOut.addParam(userIdKey, joinLoginId(userIdValue, domainValue));
			pageOut.addParam(new EIMKeyAccountString(EIMKeyAccount.Uid.Description, 2), "Registration succeded :) Congratulations.");
			return;
		} else {
			// Any failure invalidates the captcha, so a new image is fetched and pushed into
			// pageIn before the exception is thrown.
			if(false == hasSimulationFolder()) {
				try {
					if(expr0_TraceEnabled) EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.CREATE_ACCOUNT, "Requesting new captcha image ...");
					Icon newCaptcha = fetchCaptcha();
					pageIn.setParamValue(captchaIconKey, newCaptcha);
					notifyParamUpdated(pageIn, captchaIconKey, newCaptcha);
				} catch(EIMExceptionValidateParam error) {
					throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Could not update the captcha param : " + error.getMessage());
				}
			}
			if(("error").equalsIgnoreCase(responsePart)) {
				if(cookieValueParts.length > 1) {
					String errorCode = cookieValueParts[1];
					// Error codes are matched by substring: a second part containing "1033" is a
					// captcha mismatch, and one containing "1002" or "1077" means the id is
					// unavailable; other codes report the whole decoded value.
					if(errorCode.contains("1033")) {
						failError = new EIMExceptionRegisterAccount(EIMErrorRegister.InvalidParameter, "Could not register because of wrong captcha word");
					} else if(errorCode.contains("1002") || errorCode.contains("1077")) {
						failError = new EIMExceptionRegisterAccount(EIMErrorRegister.InvalidParameter, "Could not register because this UID is not available Windows Live ID");
					} else {
						failError = new EIMExceptionRegisterAccount(EIMErrorRegister.InvalidParameter, "Could not register : " + cookieValue);
					}
				} else failError = new EIMExceptionRegisterAccount(EIMErrorRegister.InvalidParameter, "Could not register : " + cookieValue);
			} else if(("errorredirect").equalsIgnoreCase(responsePart)) {
				failError = new EIMExceptionRegisterAccount(EIMErrorRegister.InvalidParameter, "Could not register : " + cookieValue);
			} else failError = new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Signup cookie value invalid responsePart : " + responsePart);
		}
		// Every non-success branch reaches this throw; only the "loginurl" branch returns
		// normally.
		throw failError;
	}
	
	private static final boolean alwaysOn = true;
	private static final boolean alwaysOff = false;
	
	/**
	 * How sendRequest merges the cookies of a response into the session's stored cookies: None
	 * ignores them, Add appends them, Replace first removes stored cookies that share a name with
	 * a received one, and Reset keeps only the received ones.
	 */
	private static final int cookiePolicyNone = 0;
	private static final int cookiePolicyAdd = 1;
	private static final int cookiePolicyReplace = 2;
/**
 * Reset all cookies. In order to add one cookie, reset then add ...
 */
	private static final int cookiePolicyReset = 3;

	/**
	 * Every HTTP call of this class passes through here: it picks a client, sends the stored
	 * session cookies, runs the request and merges the response cookies by the given policy.
	 * Example with Replace: stored {A=1, B=2} and received {B=3} give {A=1, B=3}; Add would give
	 * {A=1, B=2, B=3}.
	 */
	private AbstractRegisterAccount.HttpResponseData sendRequest(IHttpRequestClient httpRequest, boolean connectionClose, int cookiesHandle)
		throws
			IOException,
			ProtocolCodecException,
			EIMExceptionRegisterAccount
	{
		IHttpClient httpClient;
		URL proxyBaseUrl = getBaseUrl();
		URL requestUrl = httpRequest.getUrl();
		// Host is compared case-insensitively and port by URL.getPort, which is -1 when the URL
		// names no port, so an explicit default port and an omitted one count as different.
		boolean isBaseRequest = requestUrl.getHost().equalsIgnoreCase(proxyBaseUrl.getHost()) && requestUrl.getPort() == proxyBaseUrl.getPort();
		
		if(true == isBaseRequest) {
			httpClient = this.httpClient;
		} else {
			PropertiesConnection proxyInfo = getConnection();
			// Requests to other hosts get a new client that uses the same timeout and proxy as the
			// shared one.
			httpClient = FactoryHttp.createClient(createConnectionProperties(httpRequest.getUrl(), proxyInfo.getTimeOutMs(), proxyInfo.getProxy()));
		}
		httpRequest.setHeader("Connection", "keep-alive");
		httpRequest.setHeader("Accept-Language", "en-us");
		
		// All stored cookies are sent with every request, whatever host it goes to.
		if(false == cookies.isEmpty()) httpRequest.addCookies(cookies);
		
		AbstractRegisterAccount.HttpResponseData httpResponse;
		try {
			httpResponse = executeRequest(httpClient, httpRequest, connectionClose);
		} finally {
			// Only the temporary client is closed, even when the request throws; the shared client
			// stays open for later calls.
			if(httpClient != this.httpClient)  httpClient.closeConnection();
		}
		Collection<Cookie> receivedCookies = httpResponse.getCookies();
		// A response with no cookies leaves the stored set untouched under every policy, even
		// Reset.
		if(receivedCookies.size() > 0 && cookiePolicyNone != cookiesHandle) {
			if(cookiePolicyAdd == cookiesHandle) {
				cookies.addAll(receivedCookies);
			} else if(cookiePolicyReplace == cookiesHandle) {
				// Matching is by exact, case-sensitive name; the domain and path of a cookie are
				// not compared.
				for(Iterator<Cookie> iterator = cookies.iterator();iterator.hasNext();) {
					Cookie _cookie = iterator.next();
					boolean match = false;
					for(Cookie _receivedCookie : receivedCookies) {
						if(_receivedCookie.getName().equals(_cookie.getName())) {
							match = true;
							break;
						}
					}
					if(match == true) iterator.remove();
				}
				cookies.addAll(receivedCookies);
			} else if(cookiePolicyReset == cookiesHandle) {
				cookies.clear();
				cookies.addAll(receivedCookies);
			} else throw new IllegalArgumentException("invalid responce cookis policy : " + cookiesHandle);
		}
		return httpResponse;
	}
	
	/**
	 * The base passed to resolve is empty, so the host must come from signupData.hip.host inside
	 * the formatted string.
	 */
	private static URL buildCaptchaUrl(SignupData signupData) throws MalformedURLException {
		long utcCurrentDateTime = (new Date()).getTime();
		return UrlUtil.resolve(
				MessageFormat.format(hipImageUrl, signupData.hip.host, signupData.hip.id, signupData.hip.config, String.valueOf(utcCurrentDateTime)),
				""
			);
	}
	
	/**
	 * Walks the form elements in order and adds a parameter key for each one it recognises.
	 * Interactive inputs become string, date or gender keys; the domain and secure question
	 * selects become select keys. Unknown names are logged as warnings and otherwise ignored.
	 */
	private static void fillFormFields(Form signUpForm, AbstractEIMRegisterAccount.DefaultPageRegister pageOut) {
		List<FormElement> nodes = signUpForm.getNodes();
		boolean genderKeyPushed = false;
		for(FormElement node : nodes) {
			String nodeName = node.getName();
			// Unnamed elements cannot become parameters; they are skipped, with a warning unless
			// their id is listed in optionalTagNames.
			if(null == nodeName) {
				if(null == node.getId() || false == optionalTagNames.contains(node.getId())) {
					EIMLogger.getInstance().traceWarn(logCategory, "Skip unnamed tag " + node);
				}
				continue;
			}
			
			if(node instanceof Input) {
				Input inputNode = (Input)node;
				// Only interactive input types are considered, so hidden or other non-interactive
				// inputs never add a parameter.
				if(true == inputNode.getType().isInteractive()) {
					if((userIdFieldName).equalsIgnoreCase(nodeName)) pageOut.addParam(userIdKey, null);
					else if((passwordFieldName).equalsIgnoreCase(nodeName)) pageOut.addParam(passwordKey, null);
					else if((retypePasswordFieldName).equalsIgnoreCase(nodeName)) pageOut.addParam(passwordConfirmKey, null);
					else if((secureAnswerFieldName).equalsIgnoreCase(nodeName)) pageOut.addParam(secureAnswerKey, null);
					else if((firstNameFieldName).equalsIgnoreCase(nodeName)) pageOut.addParam(firstNameKey, null);
					else if((lastNameFieldName).equalsIgnoreCase(nodeName)) pageOut.addParam(lastNameKey, null);
					else if((genderFieldName).equalsIgnoreCase(nodeName)) {
						// When several inputs share the gender name, only the first one adds
						// genderKey, so it appears once on the page.
						if(false == genderKeyPushed) {
							genderKeyPushed = true;
							pageOut.addParam(genderKey, null);
						}
					} else if((birthYearFieldName).equalsIgnoreCase(nodeName)) pageOut.addParam(birthdayKey, null);
					else if((hipFieldName).equalsIgnoreCase(nodeName)) pageOut.addParam(captchaTextKey, null);
					else if(false == knownTagNames.contains(nodeName)) EIMLogger.getInstance().traceWarn(logCategory, "Unknown input tag " + node);
				}
			} else if(node instanceof Select) {
				Select selectNode = (Select)node;
				if((domainFieldName).equalsIgnoreCase(nodeName)) {
					EIMKeyAccountSelect selectValue;
					// The domain choices come from the page's options when there are any, and
					// otherwise from the built-in domainKey.
					if(selectNode.getOptionCount() > 0) {
						selectValue = new EIMKeyAccountSelect(EIMKeyAccount.Uid.Domain, 4, selectNode.getValues(true));
					} else selectValue = domainKey;
					pageOut.addParam(selectValue, null);
				} else if((secureQuestionFieldName).equalsIgnoreCase(nodeName)) {
					if(selectNode.getOptionCount() > 0) {
						Set<String> values = selectNode.getValues(true);
						// Removes at most one option whose lowercase text contains "select" or
						// "choose". For example, with {"Select one", "Pet name", "City"} only
						// "Select one" is dropped. A lone option is kept even if it matches.
						if(selectNode.getOptionCount() > 1) {
							for(Iterator<String> iterator = values.iterator();iterator.hasNext();) {
								String val = iterator.next().toLowerCase();
								boolean match = val.contains("select") || val.contains("choose");
								if(match == true) {
									iterator.remove();
									break;
								}
							}
						}
						secureQuestionKey = new EIMKeyAccountSelect(EIMKeyAccount.Uid.SecureQuestion1, 4, values);
					} else secureQuestionKey = new EIMKeyAccountString(EIMKeyAccount.Uid.SecureQuestion1, 4, 4, 100);
					pageOut.addParam(secureQuestionKey, null);
				} else if(false == knownTagNames.contains(nodeName)) EIMLogger.getInstance().traceWarn(logCategory, "Unknown select tag " + node);
			} else EIMLogger.getInstance().traceWarn(logCategory, "Unknown tag type " + node);
		}
	}

	/**
	 * Joins the two values with '@'; a null value becomes the text "null".
	 */
	private static String joinLoginId(String userId, String domain) {
		return userId + '@' + domain;
	}
	
	/**
	 * Builds the outgoing signup cookie: the page's values in a fixed order, separated by '$',
	 * then percent-encoded as the cookie value.
	 */
	private static class SignupCookie extends Cookie {
	
		private static final char separator = '$';
		
		private SignupCookie(String cookieName, String cookieValue) {
			super(cookieName, cookieValue);
		}
		
		/**
		 * Throws EIMExceptionRegisterAccount for a missing region or postal code and for script
		 * failures, and IllegalArgumentException or IllegalStateException for values that are not
		 * found in the parsed page data.
		 */
		public static SignupCookie createSignupCookie(
			String cookieName,
			EIMListParamAccount listParam,
			Select securityQuestions,
			SignupData signupData
		) throws
			EIMExceptionRegisterAccount
		{
			String cookieValue = EIMStringUtil.percentEncode(buildSignupValue(listParam, securityQuestions, signupData));
			return new SignupCookie(cookieName, cookieValue);
		}
		
		private static String buildSignupValue(
			EIMListParamAccount listParam,
			Select securityQuestionsForm,
			SignupData signupData
		) throws
			EIMExceptionRegisterAccount
		{
			StringBuilder stringBuilder = new StringBuilder();
			
			//handle == sunx
			appendField(stringBuilder, joinLoginId(listParam.getValue(userIdKey), listParam.getValue(domainKey)), true);
			
			//handle == altEmail0|snx2, forgot email
			appendField(stringBuilder, null, true);

			//handle == sunx3, sunx4, secret question and answer
			String secretQuestion = listParam.getValue(secureQuestionKey);
			String secretQuestionValue;
			// A select question is sent as the option's value attribute, found by its displayed
			// text; a free-text question is sent as typed.
			if(secureQuestionKey instanceof EIMKeyAccountSelect) {
				FormOption secretQuestionOption = securityQuestionsForm.findOptionByText(secretQuestion);
				if(null == secretQuestionOption) throw new IllegalStateException("No select item for " + securityQuestionsForm);
				secretQuestionValue = secretQuestionOption.getValue();
			} else {
				secretQuestionValue = secretQuestion;
			}
			
			String secretAnswer = listParam.getValue(secureAnswerKey);
			
			//handle == sunx5, pwd, password
			String password = listParam.getValue(passwordKey);
			// The secret answer is passed to the script as the salt.
			String passwordEncrypted = encryptPassword(signupData.key, signupData.randomNum, password, secretAnswer);

			// The question and encrypted password are appended only after both have been computed,
			// so a failing encryption adds nothing.
			appendField(stringBuilder, secretQuestionValue, true);
			appendField(stringBuilder, passwordEncrypted, true);
			
			//handle == SKI
			appendField(stringBuilder, signupData.ski, true);
			
			//captcha text
			appendField(stringBuilder, listParam.getValue(captchaTextKey), true);
			
			//handle == sunx10, Country-Id
			String country = listParam.getValue(countryKey);
			String countryId = null;
			// Same case-sensitive name-to-id lookup as getRegionsForCountry, repeated because this
			// nested class has no access to the instance method.
			for(SignupData.CountryEntry entry : signupData.countries) {
				if(country.equals(entry.name)) {
					countryId = entry.id;
					break;
				}
			}
			if(null == countryId) throw new IllegalArgumentException("No country id found for this country name : " + country);
			appendField(stringBuilder, countryId, true);
			
			//handle == sunx11, sunx12
			String region = null;
			String postalCode = null;
			SignupData.RegionEntry regionData = signupData.regions.get(countryId);
			if(null == regionData) throw new IllegalArgumentException("No region data found for this country id : " + countryId);
			// A region is required only when the country has a region map; the chosen name is
			// turned back into its id by a linear scan of that map.
			if(null != regionData.regions) {
				String regionName = listParam.getValue(regionKey);
				if(null == regionName || regionName.length() == 0) throw new EIMExceptionRegisterAccount(EIMErrorRegister.InvalidParameter, "No regionName specified for country : " + country);
				for(Map.Entry<String, String> regionEntry : regionData.regions.entrySet()) {
					if(regionEntry.getValue().equals(regionName)) {
						region = regionEntry.getKey();
						break;
					}
				}
				if(null == region) throw new EIMExceptionRegisterAccount(EIMErrorRegister.InvalidParameter, "No regionId found for that regionName : " + regionName);
			}
			// Postal code is required only when the country's region data says so; otherwise the
			// field is sent empty.
			if(regionData.postalRequired) {
				// The cast to Object selects String.valueOf(Object), so the value is converted to
				// text whatever its type.
				postalCode = (null != listParam.getValue(postalCodeKey))?String.valueOf((Object)listParam.getValue(postalCodeKey)):null;
				if(null == postalCode || postalCode.length() == 0) throw new EIMExceptionRegisterAccount(EIMErrorRegister.InvalidParameter, "No postalCode specified for country : " + country);
			}
			appendField(stringBuilder, region, true);
			appendField(stringBuilder, postalCode, true);
			
			//handle == birthyear_locked, birth year 
			Date birthDate = listParam.getValue(birthdayKey);
			EIMManagerDate dateManager = EIMManagerDate.getInstance();
			Calendar birthDateCal = dateManager.getCalendar(birthDate);
			// Only the calendar year of the birth date is sent; day and month are dropped.
			appendIntField(stringBuilder, birthDateCal.get(Calendar.YEAR), true);
			
			//handle == genderlocked, gender
			String gender = listParam.getValue(genderKey);
			int genderCode;
			// Only the exact text "Male" maps to 'm'; anything else, including null, is sent as
			// 'f'.
			if(("Male").equals(gender)) {
				genderCode = 'm';
			} else genderCode = 'f';
			appendCharField(stringBuilder, (char)genderCode, true);
			
			//handle == fn, ln, first name, last name
			String firstName = listParam.getValue(firstNameKey);
			String lastName = listParam.getValue(lastNameKey);
			appendField(stringBuilder, firstName, true);
			appendField(stringBuilder, lastName, true);
			
			//handle == lc, Language Code
			appendField(stringBuilder, "120", true);
			
			//handle == isMobile, 0
			appendCharField(stringBuilder, '0', true);
			
			//handle == tp, last field without separator
			appendCharField(stringBuilder, '1', false);
			
			// The raw, unencoded value; createSignupCookie percent-encodes it.
			return stringBuilder.toString();
		}
		
		/**
		 * A null field is written as an empty string, so field positions stay fixed.
		 */
		private static void appendField(StringBuilder stringBuilder, String field, boolean addSeparator) {
			stringBuilder.append(field != null?field:"");
			if(addSeparator) stringBuilder.append(separator);
		}
		
		private static void appendCharField(StringBuilder stringBuilder, char field, boolean addSeparator) {
			stringBuilder.append(field);
			if(addSeparator) stringBuilder.append(separator);
		}
		
		private static void appendIntField(StringBuilder stringBuilder, int field, boolean addSeparator) {
			stringBuilder.append(field);
			if(addSeparator) stringBuilder.append(separator);
		}
		
		/**
		 * Encrypts the password with the page's key and random number, using the secret answer as
		 * salt.
		 */
		private static String encryptPassword(String key, String randomNum, String password, String secretAnswer) throws EIMExceptionRegisterAccount {
			return PasswordEncryptor.encryptPasswordWithSalt(key, randomNum, password, secretAnswer);
		}
	}
	
	//calls JavaScript functions through javax.script, which requires Java 6.
	private static class PasswordEncryptor {
		
		/**
		 * Same lookup order as the region script: first a class resource next to SignupData, then
		 * a file under the resource directory. The caller must close the returned reader.
		 */
		private static InputStreamReader openEncryptScript() throws EIMExceptionRegisterAccount {
			InputStream stream = resourceClass.getResourceAsStream(encryptScript);
			if(null == stream) {
				try {
					stream = new FileInputStream(new File("resource/libraries/eim/service/msn/account", encryptScript));
				} catch(FileNotFoundException error) {
					throw new EIMExceptionRegisterAccount(EIMErrorRegister.IOGeneral, "Cannot final the PasswordEncrypt file neither in the jar nor in a file", error);
				}
			}
			return new InputStreamReader(stream);
		}
		
		public static String encryptPassword(String encryptKey, String encryptRandomNum, String password)
		throws
			EIMExceptionRegisterAccount
		{
			return runEncryptScript(encryptKey, encryptRandomNum, password, null);
		}
		
		/**
		 * Entry point used by the signup cookie; the salt is passed through to the script
		 * unchanged.
		 */
		public static String encryptPasswordWithSalt(String encryptKey, String encryptRandomNum, String password, String passwordSalt)
		throws
			EIMExceptionRegisterAccount
		{
			return runEncryptScript(encryptKey, encryptRandomNum, password, passwordSalt);
		}
		
		/**
		 * Evaluates the encrypt script in a new JavaScript engine on every call and then calls its
		 * "encrypt" function. The javax.script types are reached only through reflection, so a
		 * missing class becomes ClassNotFoundException, wrapped in IllegalStateException. An
		 * exception thrown by the script becomes a RegistrationFormat error.
		 */
		private static String runEncryptScript(String encryptKey, String encryptRandomNum, String password, String passwordSalt)
		throws
			EIMExceptionRegisterAccount
		{
			String result;
			try {
				Class scriptManagerClass = Class.forName("javax.script.ScriptEngineManager");
				Object scriptManagerInstance = scriptManagerClass.newInstance();
				java.lang.reflect.Method methodEngine = scriptManagerClass.getDeclaredMethod("getEngineByName", String.class);
				// A fresh manager and engine are created each time, so no script state is kept
				// between calls.
				Object scriptEngineInstance = methodEngine.invoke(scriptManagerInstance, "JavaScript");
				
				Class scriptEngineClass = Class.forName("javax.script.ScriptEngine");
				java.lang.reflect.Method methodEval = scriptEngineClass.getDeclaredMethod("eval", Reader.class);
				InputStreamReader scriptReader = PasswordEncryptor.openEncryptScript();
				try {
					// The reader is closed after evaluation even when eval fails, and an error
					// while closing is ignored.
					methodEval.invoke(scriptEngineInstance, scriptReader);
				} finally {
					try {
						scriptReader.close();
					} catch(IOException closeError) {
						// nothing more can be done with the script reader
					}
				}
				
				Class invocableClass = Class.forName("javax.script.Invocable");
				java.lang.reflect.Method methodFunction = invocableClass.getDeclaredMethod("invokeFunction", String.class, Object[].class);
				
				// The salted branch wraps the five script arguments in one Object array to match
				// invokeFunction's (String, Object[]) signature, with "pwdsa" as the mode.
				if(null != passwordSalt) {
					result = (String)methodFunction.invoke(scriptEngineInstance, "encrypt", new Object[] { encryptKey, encryptRandomNum, password, passwordSalt, "pwdsa"});
	
				} else {
					result = (String)methodFunction.invoke(scriptEngineInstance, "encrypt", encryptKey, encryptRandomNum, password, null, "pwd");
				}
		
			} catch(ClassNotFoundException error) {
				// Reflection lookup failures mean the scripting API or the method cannot be
				// reached and are rethrown unchecked.
				throw new IllegalStateException(error);
				
			} catch(IllegalAccessException error) {
				throw new IllegalStateException(error);
				
			} catch(InstantiationException error) {
				throw new IllegalStateException(error);
				
			} catch(NoSuchMethodException error) {
				throw new IllegalStateException(error);
				
			} catch(java.lang.reflect.InvocationTargetException error) {
				throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Error in invoking the JavaScript", error);
			}
			return result;
		}
	}
	
}
