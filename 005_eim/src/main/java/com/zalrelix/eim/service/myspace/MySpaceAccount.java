/*
 * Runs a three-step account sign-up wizard against the signup web site: buildPage receives the
 * page the user just filled in and returns the next one. Step one fetches the signup form and
 * stores its fields in registrationParams. Step two posts the user's details, parses the captcha
 * form into captchaParams and downloads the captcha image. Step three posts the captcha answer and
 * sorts the reply by searching it for known messages. Every request goes through sendRequest,
 * which merges response cookies into the shared cookie set so the session lasts across steps, and
 * in simulation mode saved pages and images replace network traffic.
 */
package com.zalrelix.eim.service.myspace;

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
import com.zalrelix.eim.service.handler.MySpaceProperties;
import com.zalrelix.eim.util.EIMManagerDate;
import com.zalrelix.eim.util.UrlUtil;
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
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;

public class MySpaceAccount extends AbstractRegisterAccount {
    static private EIMLogger.LogModule debugTopic = EIMLogger.LogModule.CREATE_ACCOUNT;

    //
    // -- Constants -----------------------------------------------------------------------------------------------------------------------
    //

    static final private Pattern requestIdPattern = Pattern.compile ("'\\*id='\\+'(\\d+)'");
    /**
     * Group 1 is the captcha image src exactly as it appears in the HTML, so it may still hold
     * &amp; entities; verifyCaptcha unescapes them.
     */
    static final private Pattern captchaImagePattern =
                        Pattern.compile ("<img id=\"ctl00_ctl00_ctl00_cpMain_cpMain_cpMain_CaptchaX_CaptchaControl_captchaImage\" src=\"([^\"]+)\"");
    static final private String incorrectCaptchaMessage = "Incorrect verification code. Please try again.";
    static final private String confirmEmailMessage = "Please confirm your email address!";
    static final private String emailInUseMessage = "Email is already used by another user.";
    static final private String ineligibleMessage = "We\u2019re sorry. Based on the information you have submitted to us, " +
                                                    "you are ineligible to register on MySpace.";

    /**
     * Browser-like headers applied first to every request; each request then adds its own Host and
     * Accept, and POSTs also add Referer and Content-Type.
     */
    static final private List < NameValuePair > defaultHeaders =
            Arrays.asList (
                    new NameValuePair ("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.7) Gecko/20091221 Firefox/3.5.7"),
                    new NameValuePair ("Accept-Language", "en-us,en;q=0.5"),
                    new NameValuePair ("Accept-Encoding", "gzip,deflate"),
                    new NameValuePair ("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7"),
                    new NameValuePair ("Keep-Alive", "300"),
                    new NameValuePair ("Connection", "keep-alive")
            );

    static final private String formContentType = "application/x-www-form-urlencoded";

    static final private String htmlAcceptHeader = "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8";
    static final private String imageAcceptHeader = "image/png,image/*;q=0.8,*/*;q=0.5";

    /**
     * Host header values: signupHost for page GETs and form POSTs, securityHost for captcha image
     * downloads.
     */
    static final private String signupHost = "signups.myspace.com";
    static final private String securityHost = "security.myspace.com";

    static final private String signupUrlText = "http://signups.myspace.com/index.cfm?fuseaction=signup";
    static final private String captchaPageUrlText = "http://signups.myspace.com/index.cfm?fuseaction=signupy.captcha";

    /**
     * signupUrl is both the GET target of step one and the base URL given to the superclass, which
     * sendRequest compares hosts against; captchaPageUrl is the POST target for both form
     * submissions.
     */
    static final private URL signupUrl = UrlUtil.toUrl (signupUrlText);
    static final private URL captchaPageUrl = UrlUtil.toUrl (captchaPageUrlText);

    //
    // -- Parameter Keys
    //

    static final private EIMKeyAccountUserId userIdKey = new EIMKeyAccountUserId (EIMKeyAccount.Uid.UserID, 4);

    static final private EIMKeyAccountString passwordKey = new EIMKeyAccountString (EIMKeyAccount.Uid.Password, 68, 6, 50);
    /**
     * The pattern ".+ .+" accepts only text with a space between two non-empty parts, e.g. "Ann
     * Lee" but not "Ann".
     */
    static final private EIMKeyAccountString fullNameKey = new EIMKeyAccountString (EIMKeyAccount.Uid.NameFull,
                                                                                    4, 3, 50, Pattern.compile (".+ .+"));
    static final private EIMKeyAccountDate birthdayKey;
    static {
        Calendar cal = Calendar.getInstance();
        // Birthday must lie between 100 and 13 years ago
        cal.roll (Calendar.YEAR, -13);
        Date max = cal.getTime();
        cal = Calendar.getInstance();
        cal.roll (Calendar.YEAR, -100);
        Date min = cal.getTime();
        birthdayKey = new EIMKeyAccountDate (EIMKeyAccount.Uid.Birthday, 4, min, max);
    }

    /**
     * The option texts are mapped to the form codes F and M in verifyCaptcha; matching there
     * ignores case.
     */
    static final private EIMKeyAccountSelect genderKey = new EIMKeyAccountSelect (EIMKeyAccount.Uid.Gender, 4, "Female", "Male");

    static final private EIMKeyAccountIcon captchaImageKey = new EIMKeyAccountIcon (10);
    static final private EIMKeyAccountString captchaTextKey = new EIMKeyAccountString (EIMKeyAccount.Uid.CaptchaText, 4, 1, 20);

    //
    // -- Variables -----------------------------------------------------------------------------------------------------------------------
    //

    private String captchaUrl;
    /**
     * Field values of the signup form: parseFormParams fills the defaults, then verifyCaptcha
     * overwrites the user-entered fields before posting.
     */
    private HttpListParam registrationParams = new HttpListParam();
    /**
     * Field values of the captcha form, plus the user's captcha answer added in
     * submitRegistration.
     */
    private HttpListParam captchaParams = new HttpListParam();
    /**
     * Counts captcha image downloads since the last restart; fetchCaptchaImage uses it to make
     * each download URL after the first one unique.
     */
    private int captchaAttempt = 0;
    /**
     * Set by submitRegistration when the server rejects the account data; buildPage clears it
     * through prepareRestart before sending anything else.
     */
    private boolean restartRequired = false;

    //
    // -- Class creation ------------------------------------------------------------------------------------------------------------------
    //

    static public AbstractEIMRegisterAccount open (File registerFolder) {
        // Only way to create an instance, since the constructor is private; the sign-up properties
        // are built from registerFolder.
        final MySpaceProperties signupProperties = new MySpaceProperties (registerFolder);
        return new MySpaceAccount (signupProperties);
    }

    private MySpaceAccount (MySpaceProperties signupProperties) {
        super (IEIMRegisterAccount.Uid.MYSPACE, signupProperties, signupUrl);
    }

    //
    // -- Virtual overrides ---------------------------------------------------------------------------------------------------------------
    //

    @Override
    protected DefaultPageRegister buildPage (final IEIMPageRegister prevPage)
            throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount {
        DefaultPageRegister page = null;
        // -1 means no page has been shown yet; otherwise the position of the submitted page
        // selects the step: 0 leads to the captcha page, 1 to finalization.
        final int registerPhase = (prevPage == null) ? -1 : prevPage.getPosition();
        switch (registerPhase) {
            // -- first page
            case -1:
                page = new DefaultPageRegister (0, true, "Account Registration");
                loadRegistrationPage (page);
                break;

            // -- second page
            case 0:
                // A restart left pending by a rejected submission (for example the ineligible
                // case, which throws) is done here: a new session and form are loaded into a
                // throwaway page only to refill registrationParams and cookies, while the user's
                // values still come from prevPage.
                if (restartRequired) {
                    prepareRestart();
                    loadRegistrationPage (new DefaultPageRegister (0, true, "Account Registration"));
                }
                page = new DefaultPageRegister (1, true, "Captcha Verification");
                verifyCaptcha (prevPage, page);
                break;

            // -- third page
            case 1:
                // Finalization may instead turn into page 0 again: when the email is already in
                // use, submitRegistration sets restartRequired without throwing, and the user is
                // sent back to a freshly loaded signup form.
                page = new DefaultPageRegister (2, false, "Finalization");
                submitRegistration (prevPage, page);
                if (restartRequired) {
                    prepareRestart();

                    // Start over with the first page
                    page = new DefaultPageRegister (0, true, "Account Registration");
                    loadRegistrationPage (page);
                }
                break;

            default:
                // Any position other than -1, 0 or 1 is rejected.
                throw new IllegalArgumentException ("Invalid page position: " + prevPage.getPosition());
        }
        return page;
    }

    //
    // -- Service methods -----------------------------------------------------------------------------------------------------------------
    //

    /** Prepares restart registration: a fresh registration form and session */
    private void prepareRestart () {
        // Clearing cookies makes the server start a new session, and clearing captchaUrl makes
        // fetchCaptchaImage refuse to run until verifyCaptcha has parsed a new captcha page.
        registrationParams = new HttpListParam();
        captchaParams = new HttpListParam();
        captchaAttempt = 0;
        restartRequired = false;
        cookies.clear();
        captchaUrl = null;
    }

    /**
     * Loads the signup form (from the site or the simulation folder), records its default field
     * values and adds the five user fields, all empty, to the page.
     */
    private void loadRegistrationPage (final DefaultPageRegister page)
            throws IOException, EIMExceptionRegisterAccount, ProtocolCodecException {
        String pageHtml;
        if (hasSimulationFolder() == false) {
            final IHttpRequestClient getRequest = FactoryHttp.createRequest ("GET", signupUrl);
            getRequest.setHeaders (defaultHeaders);
            getRequest.setHeader ("Host", signupHost);
            getRequest.setHeader ("Accept", htmlAcceptHeader);

            // Cookies are sent and collected here, so the session cookies needed by the later
            // POSTs are stored from this first response on.
            final HttpResponseData response = sendRequest (getRequest, true);
            pageHtml = response.getBody();
        } else {
            pageHtml = loadSimulatedPage (page.getPosition());
        }

        // Extract parameters --- field names and values
        parseFormParams (pageHtml, registrationParams);

        // Null values leave these fields for the user to fill in; verifyCaptcha reads them back
        // from the submitted page.
        page.addParam (userIdKey, null);
        page.addParam (passwordKey, null);
        page.addParam (fullNameKey, null);
        page.addParam (birthdayKey, null);
        page.addParam (genderKey, null);

        if (traceEnabled) {
            EIMLogger.getInstance().traceInfo (debugTopic, "First page has : " + page);
        }
    }

    /**
     * Copies the user's values over the parsed form defaults; any value that is null keeps the
     * default from the form.
     */
    private void verifyCaptcha (final IEIMPageRegister prevPage, final DefaultPageRegister page)
            throws IOException, EIMExceptionRegisterAccount, ProtocolCodecException {
        // Set parameters from the page
        final String fullName = prevPage.getParamValue (fullNameKey);
        final String emailUserId = prevPage.getParamValue (userIdKey);
        final String password = prevPage.getParamValue (passwordKey);
        final String gender = prevPage.getParamValue (genderKey);
        final Date birthDate = prevPage.getParamValue (birthdayKey);
        if (fullName != null)
            registrationParams.setParam ("FullName", fullName);

        if (emailUserId != null)
            registrationParams.setParam ("Email", emailUserId);

        if (password != null)
            registrationParams.setParam ("Password", password);

        if (gender != null) {
            // Any other gender text leaves the form's default gender value unchanged.
            if (gender.equalsIgnoreCase ("female")) registrationParams.setParam ("gender", "F");
            else if (gender.equalsIgnoreCase ("male")) registrationParams.setParam ("gender", "M");
        }

        // birth date
        if (birthDate != null) {
            final Calendar cal = EIMManagerDate.getInstance().getCalendar (birthDate);
            registrationParams.setParam ("Day", cal.get (Calendar.DAY_OF_MONTH));
            // Calendar.MONTH is zero-based, so March gives 2 and is posted as Month 3.
            registrationParams.setParam ("Month", cal.get (Calendar.MONTH) + 1);
            registrationParams.setParam ("Year", cal.get (Calendar.YEAR));
        }

        String pageHtml;
        if (hasSimulationFolder() == false) {
            // postForm always posts to captchaPageUrl; the signup URL is only sent as the Referer.
            pageHtml = postForm (registrationParams, signupUrlText);
        } else {
            pageHtml = loadSimulatedPage (page.getPosition());
        }

        // Extract parameters --- field names and values
        parseFormParams (pageHtml, captchaParams);

        // Get captcha information
        final Matcher matcher = captchaImagePattern.matcher (pageHtml);
        if (matcher.find()) {
            // Example: "img.aspx?a=1&amp;b=2" becomes "img.aspx?a=1&b=2", so the URL can be
            // requested directly.
            captchaUrl = matcher.group (1).replace ("&amp;", "&");
        } else {
            throw new EIMExceptionRegisterAccount (EIMErrorRegister.RegistrationFormat, "Unknown response on second step of Account Registration.");
        }

        Icon image;
        // The image is fetched only after captchaUrl is set above, because fetchCaptchaImage
        // throws while it is empty.
        if (hasSimulationFolder() == false)
            image = fetchCaptchaImage();
        else
            image = loadSimulatedImage();

        page.addParam (captchaImageKey, image);
        page.addParam (captchaTextKey, null);
    }

    private void submitRegistration (final IEIMPageRegister prevPage, final DefaultPageRegister page)
            throws IOException, EIMExceptionRegisterAccount, ProtocolCodecException {
        // Checks the reply for the known messages in a fixed order; the first match decides the
        // outcome, and a reply matching none of them is an error.
        final String captchaText = prevPage.getParamValue (captchaTextKey);
        if (captchaText != null)
            captchaParams.setParam ("captchaResponse", captchaText);

        String pageHtml;
        if (hasSimulationFolder() == false) {
            pageHtml = postForm (captchaParams, captchaPageUrlText);
        } else {
            pageHtml = loadSimulatedPage (page.getPosition());
        }

        // Read out result results
        if (pageHtml.contains (incorrectCaptchaMessage)) {
            // For a wrong answer a new image is fetched (captchaAttempt is now above zero, so the
            // URL gets an &r= suffix) and pushed into the previous page, then the exception keeps
            // the user on the captcha page to try again.
            final Icon image;
            if (hasSimulationFolder() == false)
                image = fetchCaptchaImage();
            else
                image = loadSimulatedImage();
            try {
                if (traceEnabled) {
                    EIMLogger.getInstance().traceInfo (debugTopic, "Requesting new captcha image ...");
                }
                prevPage.setParamValue (captchaImageKey, image);
                notifyParamUpdated (prevPage, captchaImageKey, image);
            } catch (EIMExceptionValidateParam ex) {
                throw new EIMExceptionRegisterAccount (EIMErrorRegister.RegistrationFormat,
                                                       "Could not update the captcha param : " + ex.getMessage());
            }
            throw new EIMExceptionRegisterAccount (EIMErrorRegister.RegistrationFormat, incorrectCaptchaMessage);
        } else if (pageHtml.contains (emailInUseMessage)) {
            if (traceEnabled) {
                EIMLogger.getInstance().traceInfo (debugTopic, "Email is already used by another user. Try again.");
            }
            // No exception here: buildPage sees the flag and returns a fresh signup page so the
            // user can enter another email.
            restartRequired = true;
        } else if (pageHtml.contains (ineligibleMessage)) {
            // The flag is set before throwing, so the next submission of page 0 starts a new
            // session in buildPage.
            restartRequired = true;
            throw new EIMExceptionRegisterAccount (EIMErrorRegister.RegistrationFormat,
                    "You are ineligible to register on MySpace, probably because " +
                    "of age restrictions. Change your account information " +
                    "and try again.");
        } else if (pageHtml.contains (confirmEmailMessage)) {
            // Success: the connection is closed and the final page carries only a description text
            // for the user.
            httpClient.closeConnection();
            page.addParam (new EIMKeyAccountString (EIMKeyAccount.Uid.Description, 2),
                           "Congratulations, you have successfully " +
                           "created a MySpace account!");
        } else {
            throw new EIMExceptionRegisterAccount (EIMErrorRegister.RegistrationFormat,
                                                   "Unknown response on third step of registration process.");
        }
    }

    /**
     * Parses the page HTML, finds the form named aspnetForm and copies each named input's value,
     * and each select's option at index 1, into outParams; throws if that form is missing.
     */
    private void parseFormParams (final String pageHtml, final HttpListParam outParams)
            throws IOException, EIMExceptionRegisterAccount {
        class FormExtractor extends FormParser {
            // form in the page load method
            final private static String FORM_NAME = "aspnetForm";

            FormExtractor (final String srcHtml) throws IOException {
                final StringReader reader = new StringReader (srcHtml);
                try {
                    // The DTD parser calls back into this FormParser while reading, so the form
                    // tree is complete when the constructor returns.
                    EimHtmlDocument.DtdParser.getInstance().parse (reader, this, true);
                } finally {
                    reader.close();
                }
            }

            final Form extract() {
                return findForm (FORM_NAME, false);
            }
        }

        // Extract parameters --- field names and values
        final Form form = new FormExtractor (pageHtml).extract();
        if (null != form) {
            // Unnamed elements are skipped, and a missing input value or select option is stored
            // as an empty string so every named field is still posted.
            for (final FormElement object : (List < FormElement >) (List) form.getNodes()) {
                final String name = object.getName();
                if (null == name || name.length() == 0)
                    continue;

                if (object instanceof Input) {
                    final String value = ((Input) object).getValue();
                    outParams.setParam (name, (null == value) ? "" : value);
                } else if (object instanceof Select) {
                    // Suppose value in the first option
                    final FormOption option = ((Select) object).getOptionAt (1);
                    outParams.setParam (name, (null == option) ? "" : option.getValue());
                }
            }
        } else {
            throw new EIMExceptionRegisterAccount (EIMErrorRegister.RegistrationFormat, "Cannot find the form in the registration html");
        }

        // Recover hidden field with 'hpmxRequestId'
        final Matcher matcher = requestIdPattern.matcher (pageHtml);
        // Set after the form fields, so a request id found in the script text is added even though
        // it is not a form field.
        if (matcher.find())
            outParams.setParam ("hpmxRequestId", matcher.group (1));

        if (traceEnabled) {
            EIMLogger.getInstance().traceInfo (debugTopic, "Parse parameters: " + outParams);
        }
    }

    // ----- request handling ------------------

    private HttpResponseData sendRequest (final IHttpRequestClient request, final boolean useCookies)
            throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount {
        final URL requestUrl = request.getUrl();
        final URL profileUrl = getBaseUrl();
        // In general, request has the same fingerprint as the profile url
        final IHttpClient client;
        if (requestUrl.getHost().equalsIgnoreCase (profileUrl.getHost()) && requestUrl.getPort() == profileUrl.getPort()) {
            client = httpClient;
        } else {
            final PropertiesConnection connSettings = getConnection();
            client = FactoryHttp.createClient (createConnectionProperties (request.getUrl(), connSettings.getTimeOutMs(), connSettings.getProxy()));
        }

        try {
            // Every request gets a 60 second timeout, whichever client carries it.
            request.setTimeOut (60 * 1000);
            if (useCookies)
                request.addCookies (cookies);

            final HttpResponseData responseData = executeRequest (client, request, true);

            // Collect cookies ------------------
            final Collection < Cookie > collectCookies = responseData.getCookies();
            // Cookie merge: for each received cookie, the first stored cookie with the same name
            // (ignoring case) is removed and the new one added, e.g. stored SID=a plus received
            // sid=b leaves sid=b.
            if (collectCookies != null && collectCookies.size() > 0) {
                // exchange cookies
                for (final Cookie oldCookie : collectCookies) {
                    final String oldCookieName = oldCookie.getName();
                    for (final Cookie registerCookie : cookies) {
                        if (oldCookieName.equalsIgnoreCase (registerCookie.getName())) {
                            cookies.remove (registerCookie);
                            break;
                        }
                    }

                    // Register the newest cookie
                    cookies.add (oldCookie);
                }
            }

            return responseData;
        } finally {
            // Only the temporary client is closed; httpClient stays open for the next step.
            if (client != httpClient)
                client.closeConnection();
        }
    }

    @Override
    protected <T> T updateParam (final IEIMPageRegister page, final EIMKeyAccount<T> param)
            throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount {
        // Only the captcha image can be refreshed on demand; each fetch increments captchaAttempt,
        // so the server is asked for a different image.
        if (traceEnabled) {
            EIMLogger.getInstance().traceInfo (debugTopic, "Request update param: " + param);
        }

        if (captchaImageKey.equals (param)) {
            Icon newCaptchaImage;
            if (hasSimulationFolder() == false)
                newCaptchaImage = fetchCaptchaImage();
            else
                newCaptchaImage = loadSimulatedImage();

            return (T) newCaptchaImage;
        } else {
            // Any other key is rejected.
            throw new IllegalArgumentException ("This parameter cannot be updated remotely : " + param);
        }
    }

    // ----- additional common methods ---------------

    private String postForm (final HttpListParam httpParams, final String referUrl)
            throws IOException, EIMExceptionRegisterAccount, ProtocolCodecException {
        // The form fields become a query string from constructQuery, posted as UTF-8 bytes with
        // the form content type.
        final byte[] content = httpParams.constructQuery().getBytes ("UTF-8");
        final HttpContentOutSimple body = new HttpContentOutSimple (content);

        // Both form submissions post to captchaPageUrl; only the Referer differs between step two
        // and step three.
        final IHttpRequestClient postRequest = FactoryHttp.createRequest ("POST", captchaPageUrl);
        postRequest.setHeaders (defaultHeaders);
        postRequest.setHeader ("Host", signupHost);
        postRequest.setHeader ("Accept", htmlAcceptHeader);
        postRequest.setHeader ("Referer", referUrl);
        postRequest.setHeader ("Content-Type", formContentType);

        postRequest.setContentOut (body);

        final HttpResponseData response = sendRequest (postRequest, true);
        return response.getBody();
    }

    private Icon fetchCaptchaImage() throws IOException, EIMExceptionRegisterAccount, ProtocolCodecException {
        // Requires a captcha URL parsed by verifyCaptcha; after prepareRestart it is null again.
        if (captchaUrl == null || captchaUrl.length() == 0)
            throw new NullPointerException ("captchaUrl hasn't been initialized");

        URL imageUrl;
        // With captchaUrl "u", the first fetch requests "u", the second "u&r=1", the third
        // "u&r=2".
        if (captchaAttempt == 0) imageUrl = UrlUtil.toUrl (captchaUrl);
        else imageUrl = UrlUtil.toUrl (captchaUrl + "&r=" + captchaAttempt);
        captchaAttempt++;

        final IHttpRequestClient imageRequest = FactoryHttp.createRequest ("GET", imageUrl);

        imageRequest.setHeaders (defaultHeaders);
        // Image requests carry the securityHost Host header and refer to the captcha page; because
        // their host differs from the base URL, sendRequest sends them through a temporary client.
        imageRequest.setHeader ("Host", securityHost);
        imageRequest.setHeader ("Accept", imageAcceptHeader);
        imageRequest.setHeader ("Referer", captchaPageUrlText);

        final HttpResponseData response = sendRequest (imageRequest, true);
        return response.getImage();
    }
}
