/*
 * Registers an ICQ account through the web registration form. loadRegistrationForm fetches the
 * registration page, or reads a saved page in simulation mode, and parses out the form and the
 * captcha URL. It adds an empty account parameter for each recognized field and attaches the
 * captcha image for the user to read. submitForm maps the filled parameters back onto that
 * remembered form, posts them, and parses the result page. The form field is shared state, so
 * loadRegistrationForm must run first. Cookies from each page response accumulate in the inherited
 * cookies collection and go out with later requests.
 */
package com.zalrelix.eim.service.aim;

import com.zalrelix.comm.filter.codec.ProtocolCodecException;
import com.zalrelix.comm.http.FactoryHttp;
import com.zalrelix.comm.http.HttpListParam;
import com.zalrelix.comm.http.IHttpRequestClient;
import com.zalrelix.comm.http.content.HttpContentOutSimple;
import com.zalrelix.eim.account.AbstractEIMRegisterAccount;
import com.zalrelix.eim.account.AbstractEIMRegisterAccount.DefaultPageRegister;
import com.zalrelix.eim.account.EIMErrorRegister;
import com.zalrelix.eim.account.EIMExceptionRegisterAccount;
import com.zalrelix.eim.account.EIMExceptionValidateParam;
import com.zalrelix.eim.account.EIMKeyAccount;
import com.zalrelix.eim.account.EIMKeyAccountIcon;
import com.zalrelix.eim.account.EIMKeyAccountInt;
import com.zalrelix.eim.account.EIMKeyAccountSelect;
import com.zalrelix.eim.account.EIMKeyAccountString;
import com.zalrelix.eim.account.EIMKeyAccountUserId;
import com.zalrelix.eim.account.EIMListParamAccount;
import com.zalrelix.eim.account.IEIMPageRegister;
import com.zalrelix.eim.account.IEIMRegisterAccount;
import com.zalrelix.eim.account.RegisterHttpUtil.HttpResponseData;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.service.oscar.IcqProperties;
import com.zalrelix.eim.service.oscar.IcqSettingKeys;
import com.zalrelix.eim.util.EIMCollectionUtil;
import com.zalrelix.eim.util.UrlUtil;
import com.zalrelix.eim.util.form.Form;
import com.zalrelix.eim.util.form.FormElement;
import com.zalrelix.eim.util.form.FormOption;
import com.zalrelix.eim.util.form.Input;
import com.zalrelix.eim.util.form.Select;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

/**
 * <p>
 * Creator of the ICQ account via web registration.
 * </p>
 * 
 *
 */
public class IcqRegisterAccount extends UrlAccountCreate {

  /**
   * Relative form action and captcha URLs are resolved against this base before they are
   * requested.
   */
  private static final String ICQ_HOME_URL = "https://www.icq.com";
  /**
   * Set by loadRegistrationForm and read by submitForm, so it stays null until the form is loaded;
   * a failed submission that returns a new form replaces it for the retry.
   */
  private Form form;

  public static final String REGISTER_URL = ICQ_HOME_URL + "/register/";

  // //////////////////////////////////////////////////////////////////////////////////////////////
  // Web-page fields
  // //////////////////////////////////////////////////////////////////////////////////////////////
  private static final String NICKNAME_PARAM = "nickname";

  private static final String FIRST_NAME_PARAM = "fname";

  private static final String LAST_NAME_PARAM = "lname";

  private static final String EMAIL_PARAM = "email";

  private static final String GENDER_PARAM = "gender";

  private static final String AGE_PARAM = "age";

  private static final String PASSWORD_PARAM = "password";

  private static final String PASSWORD_CONFIRM_PARAM = "password_confirm";

  private static final String QTYPE_PARAM = "qtype";

  private static final String QA1_PARAM = "qa1";

  private static final String USERQ1_PARAM = "userq1";

  private static final String ANSWER1_PARAM = "answer1";

  private static final String WORD_PARAM = "word";

  private static final String USER_VALUE = "user";

  private static final String CUSTOM_VALUE = "custom";

  /**
   * Tags in this set never become user parameters in applyFormFields, yet buildFormParams still
   * sends qa1 with CUSTOM_VALUE, so the question is taken from the user's own userq1 text.
   */
  private static final Set<String> SKIPPED_TAGS = EIMCollectionUtil.setOf(new String[] { QA1_PARAM });

  // //////////////////////////////////////////////////////////////////////////////////////////////
  // Own parameters
  // //////////////////////////////////////////////////////////////////////////////////////////////

  private static final EIMKeyAccountString NICKNAME_KEY = new EIMKeyAccountString(EIMKeyAccount.Uid.NameNick,
    4, 1, 20);

  private static final EIMKeyAccountString FIRST_NAME_KEY = new EIMKeyAccountString(EIMKeyAccount.Uid.NameFirst,
    5, 1, 20);

  private static final EIMKeyAccountString LAST_NAME_KEY = new EIMKeyAccountString(EIMKeyAccount.Uid.NameLast,
    5, 1, 20);

  private static final EIMKeyAccountUserId EMAIL_KEY = new EIMKeyAccountUserId(4);

  /**
   * buildFormParams looks up the gender option by its visible text, so these choices must match
   * the option texts of the page's gender select.
   */
  private static final EIMKeyAccountSelect GENDER_KEY = new EIMKeyAccountSelect(EIMKeyAccount.Uid.Gender,
    5,
    "Not Specified",
    "Male",
    "Female");

  private static final EIMKeyAccountInt AGE_KEY = new EIMKeyAccountInt(EIMKeyAccount.Uid.Age,
    4,
    13,
    99);

  private static final EIMKeyAccountString PASSWORD_KEY = new EIMKeyAccountString(EIMKeyAccount.Uid.Password,
    68,
    6,
    8,
    WORD_PATTERN);

  private static final EIMKeyAccountString PASSWORD_CONFIRM_KEY = new EIMKeyAccountString(EIMKeyAccount.Uid.PasswordConfirm,
    68,
    6,
    8,
    WORD_PATTERN);

  private static final EIMKeyAccountString SECURE_QUESTION_KEY = new EIMKeyAccountString(EIMKeyAccount.Uid.SecureQuestion1,
    4,
    8,
    60);

  private static final EIMKeyAccountString SECURE_ANSWER_KEY = new EIMKeyAccountString(EIMKeyAccount.Uid.SecureAnswer1,
    4,
    5,
    20);

  /**
   * Holds the captcha image shown to the user; the user's reading of it comes back through
   * CAPTCHA_TEXT_KEY and is posted as the word field.
   */
  private static final EIMKeyAccountIcon CAPTCHA_ICON_KEY = new EIMKeyAccountIcon();

  private static final EIMKeyAccountString CAPTCHA_TEXT_KEY = new EIMKeyAccountString(EIMKeyAccount.Uid.CaptchaText,
    4,
    1,
    10);

  /**
   * The private constructor leaves this as the only way shown to create an instance; it reads the
   * ICQ settings from the given file first.
   */
  public static AbstractEIMRegisterAccount createFromFile(File file) {
    IcqProperties props = new IcqProperties(file);
    return new IcqRegisterAccount(props);
  }

  private IcqRegisterAccount(IcqSettingKeys keys) {
    super(IEIMRegisterAccount.Uid.ICQ, keys);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void loadRegistrationForm(DefaultPageRegister page) throws IOException, ProtocolCodecException,
      EIMExceptionRegisterAccount
  {

    WebRegPage regPage;
    // With a simulation folder, a saved page chosen by the page position replaces the network
    // request, and the parsing path stays the same.
    if (false == hasSimulationFolder()) {
      IHttpRequestClient req = FactoryHttp.createRequest("GET", getRegistrationUrl());
      req.setHeader("Connection", "keep-alive");

      HttpResponseData rsp = executeRequest(req, true);
      // Accumulate cookies from each page.
      cookies.addAll(rsp.getCookies());

      String regHtml = rsp.getBody();
      regPage = WebRegPage.parseString(regHtml);
    } else {
      regPage = WebRegPage.parseFile(loadSimulationFile(page.getPosition()));
    }

    // The form and the captcha URL are both required; if either is missing, the step aborts with a
    // RegistrationFormat error before any parameters are added.
    Form regForm = regPage.getWebRegForm();
    if (null == regForm) {
      throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Cannot find form in registration html");
    }

    String captchaUrl = regPage.getCaptchaUrl();
    if (null == captchaUrl) {
      throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Cannot find captcha url in registration html");
    }

    URL url = UrlUtil.resolve(captchaUrl, ICQ_HOME_URL);

    // To remember the register form;
    form = regForm;

    // Parameters are added in the form's node order, and the captcha icon is added after them.
    applyFormFields(regForm, page);

    Icon icon;
    if (false == hasSimulationFolder()) {
      // The captcha is fetched after the page response's cookies have been stored, so the image
      // request carries the same session cookies.
      icon = fetchCaptcha(url);
    } else {
      icon = loadSimulatedImage();
    }

    page.addParam(CAPTCHA_ICON_KEY, icon);

    if (traceEnabled) {
      EIMLogger.getInstance().traceInfo(LogModule.CREATE_ACCOUNT, "Prepare pageOut: " + page);
    }
  }

  /**
   * Sends the accumulated cookies and an image Accept header, then returns the decoded image from
   * the response; cookies from this response are not added to the collection.
   */
  private Icon fetchCaptcha(URL url) throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount {
    IHttpRequestClient req = FactoryHttp.createRequest("GET", url);
    req.setHeader("Connection", "keep-alive");
    req.setHeader("Accept", "image/png,image/*;q=0.8,*/*;q=0.5");
    req.setCookies(cookies);

    HttpResponseData rsp = executeRequest(req, true);
    return rsp.getImage();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void submitForm(IEIMPageRegister pageIn, DefaultPageRegister pageOut) throws IOException, ProtocolCodecException,
      EIMExceptionRegisterAccount
  {

    // Relies on form having been set by loadRegistrationForm or by a previous failed submission.
    HttpListParam data = buildFormParams(pageIn.getListParam(), form);

    if (traceEnabled) {
      // The form parameters carry the password, so they are not written to the log.
      EIMLogger.getInstance().traceInfo(LogModule.CREATE_ACCOUNT, "Prepare form params");
    }

    IcqRegistrationPage regPage;
    if (false == hasSimulationFolder()) {
      // The body goes to the form's own action URL, resolved against the home URL, and not to the
      // registration URL.
      IHttpRequestClient req = FactoryHttp.createRequest("POST",
        UrlUtil.resolve(form.getAction(), ICQ_HOME_URL));
      req.setHeader("Content-Type", "application/x-www-form-urlencoded");
      req.setHeader("Connection", "keep-alive");
      req.setCookies(cookies);

      String qry = data.constructQuery();
      // constructQuery builds the name=value query from the collected params; it is sent as UTF-8
      // bytes to match the declared urlencoded content type.
      byte[] bytes = qry.getBytes("UTF-8");
      HttpContentOutSimple content = new HttpContentOutSimple(bytes);
      req.setContentOut(content);

      HttpResponseData rsp = executeRequest(req, true);
      // Accumulate cookies from each page.
      cookies.addAll(rsp.getCookies());

      String regHtml = rsp.getBody();
      regPage = IcqRegistrationPage.parseString(regHtml);
    } else {
      // Simulation reads the result page for this output position from a saved file, in place of
      // the POST.
      regPage = IcqRegistrationPage.parseFile(loadSimulationFile(pageOut.getPosition()));
    }

    // Success.
    if (regPage.isSuccess()) {
      Long uin = regPage.getUin();
      // On success the output page carries the new user ID and a description for display.
      pageOut.addParam(new EIMKeyAccountString(EIMKeyAccount.Uid.UserID, 2), String.valueOf(uin));
      pageOut.addParam(new EIMKeyAccountString(EIMKeyAccount.Uid.Description, 2),
        "Registration succeded :) Congratulation.");

      // Failure.
    } else {
      // If the result page shows the form again with a new captcha, the new image is fetched and
      // set on pageIn in place, and listeners are notified, so the user can retry with the other
      // values kept.
      Form newForm = regPage.getWebRegForm();
      if (null != newForm) {

        String captchaUrl = regPage.getCaptchaUrl();
        if (null != captchaUrl) {
          try {
            if (traceEnabled) {
              EIMLogger.getInstance().traceInfo(LogModule.CREATE_ACCOUNT, "Requesting new captcha image ...");
            }

            // Refresh the CAPTCHA.
            Icon icon = fetchCaptcha(UrlUtil.resolve(captchaUrl, ICQ_HOME_URL));
            pageIn.setParamValue(CAPTCHA_ICON_KEY, icon);
            // Notify to refresh the parameter.
            notifyParamUpdated(pageIn, CAPTCHA_ICON_KEY, icon);

            // Remember this form for next retry parameter setting.
            form = newForm;

          } catch (EIMExceptionValidateParam ex) {
            // A validation failure while setting the new icon is rethrown as a registration error.
            throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Could not update the captcha param : "
                + ex.getMessage());
          }
        }
      }

      // The error is thrown even after a successful captcha refresh; the refresh only prepares the
      // next attempt.
      String error = regPage.getErrorMessage();
      throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, error);
    }
  }

  /**
   * Declares which parameters the user must fill: each recognized interactive input and each
   * gender or age select adds its key with a null value. Unnamed, skipped and unknown nodes add
   * nothing, and all but the skipped-tag and submit cases are logged as warnings.
   */
  private static void applyFormFields(Form form, DefaultPageRegister page) {
    // getNodes is cast through a raw List to iterate the nodes as FormElement.
    for (FormElement node : (List<FormElement>) (List) form.getNodes()) {
      String name = node.getName();
      if (null == name) {
        EIMLogger.getInstance().traceWarn(LogModule.CREATE_ACCOUNT, "Skip unnamed tag " + node);
        continue;
      }
      if (SKIPPED_TAGS.contains(name)) {
        if (traceEnabled) {
          EIMLogger.getInstance().traceInfo(LogModule.CREATE_ACCOUNT, "Skip tag " + node);
        }
        continue;
      }
      if (node instanceof Input) {
        Input input = (Input) node;

        if (input.getType() == Input.InputType.SUBMIT) {
          if (traceEnabled) {
            EIMLogger.getInstance().traceInfo(LogModule.CREATE_ACCOUNT, "Skip SUBMIT tag " + node);
          }
          continue;
        }

        // Hidden and other non-interactive inputs add no parameter here; buildFormParams sends
        // their page values itself.
        if (true == input.getType().isInteractive()) {

          if (NICKNAME_PARAM.equalsIgnoreCase(name)) {
            page.addParam(NICKNAME_KEY, null);

          } else if (FIRST_NAME_PARAM.equalsIgnoreCase(name)) {
            page.addParam(FIRST_NAME_KEY, null);

          } else if (LAST_NAME_PARAM.equalsIgnoreCase(name)) {
            page.addParam(LAST_NAME_KEY, null);

          } else if (PASSWORD_PARAM.equalsIgnoreCase(name)) {
            page.addParam(PASSWORD_KEY, null);

          } else if (PASSWORD_CONFIRM_PARAM.equalsIgnoreCase(name)) {
            page.addParam(PASSWORD_CONFIRM_KEY, null);

          } else if (EMAIL_PARAM.equalsIgnoreCase(name)) {
            page.addParam(EMAIL_KEY, null);

          } else if (USERQ1_PARAM.equalsIgnoreCase(name)) {
            page.addParam(SECURE_QUESTION_KEY, null);

          } else if (ANSWER1_PARAM.equalsIgnoreCase(name)) {
            page.addParam(SECURE_ANSWER_KEY, null);

          } else if (WORD_PARAM.equalsIgnoreCase(name)) {
            page.addParam(CAPTCHA_TEXT_KEY, null);

          } else {
            EIMLogger.getInstance().traceWarn(LogModule.CREATE_ACCOUNT, "Unknown input tag " + node);
          }
        }
      } else if (node instanceof Select) {

        // Only the gender and age selects are offered; qa1 was already skipped above, and any
        // other select is logged as unknown.
        if (GENDER_PARAM.equalsIgnoreCase(name)) {
          page.addParam(GENDER_KEY, null);

        } else if (AGE_PARAM.equalsIgnoreCase(name)) {
          page.addParam(AGE_KEY, null);

        } else {
          EIMLogger.getInstance().traceWarn(LogModule.CREATE_ACCOUNT, "Unknown select tag " + node);
        }

      } else {
        EIMLogger.getInstance().traceWarn(LogModule.CREATE_ACCOUNT, "Unknown tag type " + node);
      }
    }
  }

  /**
   * Walks the same node list as applyFormFields and turns each named node into one name/value
   * pair. Values for user fields come from account, hidden inputs repeat the page's own values,
   * and some fields get fixed values.
   */
  private static HttpListParam buildFormParams(EIMListParamAccount account, Form form) {
    HttpListParam data = new HttpListParam();

    // To send data to respective input fields.
    for (FormElement node : (List<FormElement>) (List) form.getNodes()) {

      String name = node.getName();
      // Skip unnamed tags.
      if (null == name) {
        continue;
      }

      String value;
      if (node instanceof Input) {
        Input input = (Input) node;

        String inputVal = input.getValue();

        if (true == input.getType().isHidden()) {
          // qtype is forced to USER_VALUE whatever the page holds, which fits qa1 being sent as
          // custom and the question text coming from userq1.
          if (QTYPE_PARAM.equalsIgnoreCase(name)) {
            value = USER_VALUE;

          } else {
            if (null != inputVal) {
              value = inputVal;
            } else {
              EIMLogger.getInstance().traceWarn(LogModule.CREATE_ACCOUNT, "No value in hidden node " + input);
              // A hidden input without a value is still sent, as an empty string, so the field
              // name stays in the post.
              value = "";
            }
          }

        } else if (Input.InputType.SUBMIT.equals(input.getType())) {
          // The submit button's own value is sent, as a browser does for the clicked button.
          value = inputVal;

        } else if (false == input.getType().isInteractive()) {
          // Inputs that are neither hidden, submit nor interactive are left out of the post.
          continue;

        } else {
          if (NICKNAME_PARAM.equalsIgnoreCase(name)) {
            value = account.getValue(NICKNAME_KEY);

          } else if (FIRST_NAME_PARAM.equalsIgnoreCase(name)) {
            value = account.getValue(FIRST_NAME_KEY);

          } else if (LAST_NAME_PARAM.equalsIgnoreCase(name)) {
            value = account.getValue(LAST_NAME_KEY);

          } else if (PASSWORD_PARAM.equalsIgnoreCase(name)) {
            value = account.getValue(PASSWORD_KEY);

          } else if (PASSWORD_CONFIRM_PARAM.equalsIgnoreCase(name)) {
            value = account.getValue(PASSWORD_CONFIRM_KEY);

          } else if (EMAIL_PARAM.equalsIgnoreCase(name)) {
            value = account.getValue(EMAIL_KEY);

          } else if (USERQ1_PARAM.equalsIgnoreCase(name)) {
            value = account.getValue(SECURE_QUESTION_KEY);

          } else if (ANSWER1_PARAM.equalsIgnoreCase(name)) {
            value = account.getValue(SECURE_ANSWER_KEY);

          } else if (WORD_PARAM.equalsIgnoreCase(name)) {
            value = account.getValue(CAPTCHA_TEXT_KEY);

          } else {
            // An unknown interactive input is sent empty instead of being dropped, so the field
            // name still appears in the post.
            EIMLogger.getInstance().traceWarnFlagged(LogModule.CREATE_ACCOUNT, "Unknonw <input> parameter: " + input, false);
            value = "";
          }
        }

      } else if (node instanceof Select) {
        Select select = (Select) node;

        if (GENDER_PARAM.equalsIgnoreCase(name)) {
          // Find correct value from <option> select list.
          FormOption opt = select.findOptionByText(account.getValue(GENDER_KEY));
          if (null == opt) {
            // An unchecked exception here is not caught in submitForm, so a gender text with no
            // matching option stops the submission.
            throw new IllegalStateException("No select item for " + select);
          }
          value = opt.getValue();

        } else if (AGE_PARAM.equalsIgnoreCase(name)) {
          // The age parameter is sent as its decimal string.
          value = String.valueOf(account.getValue(AGE_KEY));

        } else if (QA1_PARAM.equalsIgnoreCase(name)) {
          // Sends the fixed custom choice for qa1, which pairs with the forced qtype value.
          value = CUSTOM_VALUE;

        } else {
          EIMLogger.getInstance().traceErrFlagged(LogModule.CREATE_ACCOUNT, "Unknown <select> parameter: " + select, false);
          // An unknown select is sent with an empty value and logged as an error, not skipped.
          value = "";
        }

      } else {
        // Nodes that are neither inputs nor selects are logged and left out of the post.
        EIMLogger.getInstance().traceErr(LogModule.CREATE_ACCOUNT, "Unknown form node type: " + node);
        continue;
      }

      // Each named node that was not skipped adds its value under the node's own name.
      data.setParam(name, value);
    }

    return data;

  }
}
