/*
 * Drives XMPP in-band account registration as a series of pages. connect opens a
 * RegisterConnection, whose opened callback requests the registration form; the reply's field
 * names become a form page. doRegisterPage turns the filled page into attribute pairs and
 * createAccount submits them. A success reply yields a finish page and closes the connection,
 * while an error reply is reported through notifyError. Each request gets its own
 * RegisterResponseHandler, filtered on the request's packet id, which removes itself on the first
 * matching reply. With a simulation folder no network is used, and fixed start and finish pages
 * are produced.
 */
package com.zalrelix.eim.service.xmpp.register;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.account.AbstractEIMRegisterAccount;
import com.zalrelix.eim.account.EIMErrorRegister;
import com.zalrelix.eim.account.EIMKeyAccount;
import com.zalrelix.eim.account.EIMKeyAccountString;
import com.zalrelix.eim.account.EIMListParamAccount;
import com.zalrelix.eim.account.IEIMPageRegister;
import com.zalrelix.eim.account.IEIMRegisterAccount;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.service.xmpp.EIMXmppPropertiesConnection;
import com.zalrelix.eim.service.xmpp.XmppProperties;
import com.zalrelix.eim.service.xmpp.XmppSettings;
import com.zalrelix.eim.service.xmpp.chat.AbstractXmppConnection;
import com.zalrelix.eim.service.xmpp.chat.AccountException;
import com.zalrelix.eim.service.xmpp.chat.PacketListener;
import com.zalrelix.eim.service.xmpp.chat.filter.AndFilter;
import com.zalrelix.eim.service.xmpp.chat.outgoing.OutgoingPacket;
import com.zalrelix.eim.service.xmpp.chat.filter.PacketTypeFilter;
import com.zalrelix.eim.service.xmpp.error.IQ;
import com.zalrelix.eim.service.xmpp.error.RegistrationPacket;
import com.zalrelix.eim.service.xmpp.error.Stanza;
import com.zalrelix.eim.service.xmpp.request.AuthStage;
import com.zalrelix.eim.util.PropertyParser;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class XmppRegisterAccount extends AbstractEIMRegisterAccount {
  private static final EIMLogger log = EIMLogger.getInstance();
  /**
   * Evaluated once at class load; gates the >>> and <<< dumps of the stanzas sent and received.
   */
  private static final boolean logEnabled = log.canLogInfo(LogModule.XMPP_REGISTER);
  /**
   * Keys of the page parameters; each pairs with one form field name, matched by
   * showRegistrationForm when building a page and read back by doRegisterPage when sending.
   */
  private static final EIMKeyAccountString userNameKey = new EIMKeyAccountString(EIMKeyAccount.Uid.UserID, 4);
  private static final EIMKeyAccountString passwordKey = new EIMKeyAccountString(EIMKeyAccount.Uid.Password, 4);
  private static final EIMKeyAccountString nickKey = new EIMKeyAccountString(EIMKeyAccount.Uid.NameNick, 4);
  private static final EIMKeyAccountString firstNameKey = new EIMKeyAccountString(EIMKeyAccount.Uid.NameFirst, 4);
  private static final EIMKeyAccountString lastNameKey = new EIMKeyAccountString(EIMKeyAccount.Uid.NameLast, 4);
  private static final EIMKeyAccountString emailKey = new EIMKeyAccountString(EIMKeyAccount.Uid.Email, 4);
  private static final EIMKeyAccountString cityKey = new EIMKeyAccountString(EIMKeyAccount.Uid.City, 4);
  private static final EIMKeyAccountString phoneKey = new EIMKeyAccountString(EIMKeyAccount.Uid.PhoneNo, 4);
  private static final EIMKeyAccountString zipKey = new EIMKeyAccountString(EIMKeyAccount.Uid.PostalCode, 4);
  private static final EIMKeyAccountString addressKey = new EIMKeyAccountString(EIMKeyAccount.Uid.Address, 4);
  private static final EIMKeyAccountString fullNameKey = new EIMKeyAccountString(EIMKeyAccount.Uid.NameFull, 4);
  private static final EIMKeyAccountString urlKey = new EIMKeyAccountString(EIMKeyAccount.Uid.WebURL, 4);
  private static final EIMKeyAccountString stateKey = new EIMKeyAccountString(EIMKeyAccount.Uid.Region, 4);
  private static final String usernameAttr = "username";
  private static final String passwordAttr = "password";
  private static final String nickAttr = "nick";
  private static final String firstAttr = "first";
  private static final String lastAttr = "last";
  private static final String emailAttr = "email";
  private static final String zipAttr = "zip";
  private static final String phoneAttr = "phone";
  private static final String cityAttr = "city";
  private static final String addressAttr = "address";
  private static final String urlAttr = "url";
  private static final String nameAttr = "name";
  private static final String stateAttr = "state";
  /**
   * Null until the first connect outside simulation; each later connect closes the old connection
   * before replacing it.
   */
  private AbstractXmppConnection connection;
  /**
   * Index given to the next page built from a server reply; connect resets it to 0, and it rises
   * after each form or finish page is made.
   */
  private int pageIndex;

  /**
   * Builds the account from a configuration file read as XmppProperties.
   */
  public static AbstractEIMRegisterAccount fromFile(File configFile) {
    XmppProperties properties = new XmppProperties(configFile);
    return new XmppRegisterAccount(properties);
  }

  protected XmppRegisterAccount(PropertyParser properties) {
    this(IEIMRegisterAccount.Uid.XMPP, "XMPP registration", properties);
  }

  /**
   * For the services that register through XMPP in-band registration too.
   */
  protected XmppRegisterAccount(IEIMRegisterAccount.Uid uid, String description, PropertyParser properties) {
    super(uid, description, properties);
  }

  @Override
  protected PropertiesConnection createConnection() {
      return new EIMXmppPropertiesConnection(true, true, true);
  }

  @Override
  protected void connect(IPropertiesConnection connection) {
    this.pageIndex = 0;
      // Simulation: no connection is opened, a start page with empty user name and password is
      // produced at once, and doRegisterPage later answers with a finish page.
      if (hasSimulationFolder()) {
          DefaultPageRegister page = new DefaultPageRegister(0, true, "Start page");
          page.addParam(userNameKey, null);
          page.addParam(passwordKey, null);
          notifyPageReceived(page);
          return;
      }

    // Requires the properties to be XmppSettings; any other type fails here with a
    // ClassCastException.
    long writeTimeout = ((XmppSettings)this.properties).getWriteTimeout();
    // Here connection is the method parameter, which hides the field, so the settings object
    // passed by the caller goes into the configuration.
    com.zalrelix.eim.service.xmpp.chat.OutgoingPacket config = new com.zalrelix.eim.service.xmpp.chat.OutgoingPacket(connection, null, writeTimeout);
    // A connection of an earlier start is closed before the field takes the new one.
    closeConnection();
    this.connection = new RegisterConnection(config);

    try {
      // The request for the form is not sent here but from RegisterConnection.onConnectionOpened.
      this.connection.connect();
    } catch (EIMExceptionNet e) {
        log.traceWarn(LogModule.XMPP_REGISTER, "Cannot connect to XMPP because of net exception : " + e.getMessage());
      // Network failures reach the caller as an unchecked IllegalStateException that keeps the
      // original cause.
      throw new IllegalStateException("Cannot connect to XMPP", e);
    }
  }

  /**
   * Asks the server for the registration form. The listener is added before sending, so a handler
   * is already in place when the reply arrives; its filter is keyed on this packet's id.
   */
  private void sendRegistration() {
    RegistrationPacket registration = new RegistrationPacket();
    registration.setTo(this.connection.getServerName());
    OutgoingPacket outgoingPacket = new OutgoingPacket(registration.getPacketId());
    // Action 0 is ActionCode.ACTION_FORM, so a success reply becomes a form page.
    this.connection.addPacketListener(new RegisterResponseHandler(new ActionCode(0)), outgoingPacket);
    if(logEnabled) {
      log.traceInfo(LogModule.XMPP_REGISTER, ">>> " + registration.toXml());
    }

    this.connection.sendPacket(registration);
  }

  @Override
  protected void doRegisterPage(IEIMPageRegister page) throws IllegalStateException {
      // Simulation: any submitted page is answered with a finish page numbered 1, without checking
      // its values.
      if(hasSimulationFolder()) {
          DefaultPageRegister defaultPage = new DefaultPageRegister(1, false, "Finish page");
          defaultPage.addParam(new EIMKeyAccountString(EIMKeyAccount.Uid.Description, 2), "Registration succeded :) Congratulation.");
          notifyPageReceived(defaultPage);
          return;
      }
    EIMListParamAccount params = page.getListParam();
    // Only the user name is checked; a null password is put into the map as it is, which HashMap
    // allows.
    String userID = params.getValue(userNameKey);
    if(userID == null) {
      throw new IllegalArgumentException("User name can not be null");
    } else {
      // Optional fields are added only when set, so the map holds just what the user filled in;
      // e.g. user name u1, a password and an email give three entries.
      Map<String, String> attributes = new HashMap<>();
      attributes.put("username", userID);
      attributes.put("password", params.getValue(passwordKey));
      if(params.getValue(nickKey) != null) {
        attributes.put("nick", params.getValue(nickKey));
      }

      if(params.getValue(firstNameKey) != null) {
        attributes.put("first", params.getValue(firstNameKey));
      }

      if(params.getValue(lastNameKey) != null) {
        attributes.put("last", params.getValue(lastNameKey));
      }

      if(params.getValue(emailKey) != null) {
        attributes.put("email", params.getValue(emailKey));
      }

      if(params.getValue(phoneKey) != null) {
        attributes.put("phone", params.getValue(phoneKey));
      }

      if(params.getValue(zipKey) != null) {
        attributes.put("zip", params.getValue(zipKey));
      }

      if(params.getValue(cityKey) != null) {
        attributes.put("city", params.getValue(cityKey));
      }

      if(params.getValue(addressKey) != null) {
        attributes.put("address", params.getValue(addressKey));
      }

      if(params.getValue(urlKey) != null) {
        attributes.put("url", params.getValue(urlKey));
      }

      if(params.getValue(fullNameKey) != null) {
        attributes.put("name", params.getValue(fullNameKey));
      }

      if(params.getValue(stateKey) != null) {
        attributes.put("state", params.getValue(stateKey));
      }

      try {
        // createAccount only sends the request; the outcome arrives later through
        // RegisterResponseHandler, so returning normally does not mean the account exists.
        this.createAccount(attributes);
      } catch (AccountException e) {

          log.traceWarn(LogModule.XMPP_REGISTER, "Cannot create XMPP account because of exception : " + e.getMessage());
        // Wrapped as unchecked to match this method's throws clause.
        throw new IllegalStateException("Cannot create account", e);
      }
    }
  }

  /**
   * Sends the filled fields as a set-type registration IQ. Its handler's filter requires both this
   * request's packet id and an IQ stanza, and action 1 (ACTION_FINISH) makes a success reply
   * finish the registration. Requires connect to have run outside simulation, since the connection
   * field is null otherwise.
   */
  public void createAccount(Map<String, String> info) throws AccountException {
      RegistrationPacket registration = new RegistrationPacket();
      registration.setType(IQ.IQType.SET);
      registration.setTo(this.connection.getServerName());
      registration.setFields(info);
      if(logEnabled) {
        log.traceInfo(LogModule.XMPP_REGISTER, ">>> " + registration.toXml());
      }

      AndFilter packetFilter = new AndFilter(new OutgoingPacket(registration.getPacketId()), new PacketTypeFilter(IQ.class));
      this.connection.addPacketListener(new RegisterResponseHandler(new ActionCode(1)), packetFilter);
      this.connection.sendPacket(registration);
  }

  @Override
  protected void doCancel() {
    closeConnection();
  }

  /**
   * Closes the registration connection, if one was opened: like a client that signs off, it sends
   * an unavailable presence and closes the session, then releases the handler and the sender. An
   * error reply leaves the connection open, so the page can be submitted again.
   */
  private void closeConnection() {
    if (this.connection != null) {
      this.connection.sendUnavailablePresence();
      this.connection.disconnect();
    }
  }

  /**
   * Handles the reply to one request: the ActionCode decides what a success reply means, while an
   * error reply is handled the same way for both actions.
   */
  private class RegisterResponseHandler implements PacketListener {
    private final ActionCode action;

    public RegisterResponseHandler(ActionCode action) {
      this.action = action;
    }

    /**
     * Maps the stanza's error code to a register error: 406 to InvalidParameter, 409 to
     * AlredyRegistered, and any other code to Unknown, with the raw XML as the log text.
     */
    private void handleError(IQ registration) {
      String message;
        EIMErrorRegister error;
      switch(registration.getError().getCode()) {
      case 406:
          error = EIMErrorRegister.InvalidParameter;
          message = "Server reported Error 406: NOT-ACCEPTABLE. \nYou haven\'t provided all of the requested information during registration.";
          break;
      case 409:
          error = EIMErrorRegister.AlredyRegistered;
          message = "Server reported Error 409: CONFLICT. \nThe desired username is already in use by another entity or you neglected to provide all of the required information.";
          break;
      default:
          error = EIMErrorRegister.Unknown;
          message = registration.toXml();
          break;
      }

      // The error is reported before it is logged, and no page is produced for it.
      XmppRegisterAccount.this.notifyError(error, null);
      log.traceWarnFlagged(LogModule.XMPP_REGISTER, message, false);
    }

    public void finishRegistration() {
      // pageIndex++ passes on the current value and then raises it; e.g. after a form page
      // numbered 0, the finish page gets 1.
      DefaultPageRegister lastPage = new DefaultPageRegister(pageIndex++, false, "Finish");
      lastPage.addParam(new EIMKeyAccountString(EIMKeyAccount.Uid.Description, 2), "Registration succeded");
      // The account is created: the connection is not needed anymore.
      XmppRegisterAccount.this.closeConnection();
      XmppRegisterAccount.this.notifyPageReceived(lastPage);
    }

    public void onPacket(Stanza stanza) {
      // Removed first, so each handler reacts to at most one reply even if another stanza matching
      // its filter arrives.
      XmppRegisterAccount.this.connection.removePacketListener(this);
      // Precondition: the stanza passed in is an IQ; the cast relies on it.
      if(((IQ)stanza).getType() == IQ.IQType.ERROR) {
        this.handleError((IQ)stanza);
          return;
      }

        if (logEnabled) {
            log.traceInfo(LogModule.XMPP_REGISTER, "<<< " + stanza.toXml());
        }

        // A success reply is dispatched by action: 0 builds the form page from the reply, 1
        // finishes, and any other value is only logged, with no page announced.
        switch (this.action.getAction()) {
            case ActionCode.ACTION_FORM: {
                RegistrationPacket registrationForm = (RegistrationPacket) stanza;
                this.showRegistrationForm((RegistrationPacket) stanza);
                break;
            }
            case ActionCode.ACTION_FINISH: {
                this.finishRegistration();
                break;
            }
            default:
                log.traceWarn(LogModule.XMPP_REGISTER, "Receive packet with unknown action: " + this.action.getAction());
        }
    }

    /**
     * Builds a page from the reply's field names, matched case-insensitively to the account keys,
     * each with an empty value; names without a key are logged and left out. For example, fields
     * username, password and x-color give a page with two parameters and one warning. Parameter
     * order follows the key set of the reply's field map.
     */
    private void showRegistrationForm(RegistrationPacket registrationPacket) {
      Set<String> formFields = registrationPacket.getFields().keySet();
      // The read-only view keeps the loop from changing the reply's field map.
      formFields = Collections.unmodifiableSet(formFields);
        if (formFields != null) {
            String title = registrationPacket.getTitle();
            // A reply without a title gets a fixed default title.
            if (title == null) {
                title = "XMPP Register Page";
            }

          DefaultPageRegister registrationPage = new DefaultPageRegister(pageIndex++, true, title);
            Iterator iterator = formFields.iterator();

            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                if ("username".equalsIgnoreCase(key)) {
                    registrationPage.addParam(XmppRegisterAccount.userNameKey, null);
                } else if ("password".equalsIgnoreCase(key)) {
                    registrationPage.addParam(XmppRegisterAccount.passwordKey, null);
                } else if ("nick".equalsIgnoreCase(key)) {
                    registrationPage.addParam(XmppRegisterAccount.nickKey, null);
                } else if ("first".equalsIgnoreCase(key)) {
                    registrationPage.addParam(XmppRegisterAccount.firstNameKey, null);
                } else if ("last".equalsIgnoreCase(key)) {
                    registrationPage.addParam(XmppRegisterAccount.lastNameKey, null);
                } else if ("email".equalsIgnoreCase(key)) {
                    registrationPage.addParam(XmppRegisterAccount.emailKey, null);
                } else if ("phone".equalsIgnoreCase(key)) {
                    registrationPage.addParam(XmppRegisterAccount.phoneKey, null);
                } else if ("zip".equalsIgnoreCase(key)) {
                    registrationPage.addParam(XmppRegisterAccount.zipKey, null);
                } else if ("city".equalsIgnoreCase(key)) {
                    registrationPage.addParam(XmppRegisterAccount.cityKey, null);
                } else if ("address".equalsIgnoreCase(key)) {
                    registrationPage.addParam(XmppRegisterAccount.addressKey, null);
                } else if ("name".equalsIgnoreCase(key)) {
                    registrationPage.addParam(XmppRegisterAccount.fullNameKey, null);
                } else if ("url".equalsIgnoreCase(key)) {
                    registrationPage.addParam(XmppRegisterAccount.urlKey, null);
                } else if ("state".equalsIgnoreCase(key)) {
                    registrationPage.addParam(XmppRegisterAccount.stateKey, null);
                } else {
                    log.traceWarn(LogModule.XMPP_REGISTER, "Unhandled registration form attribute: " + key);
                }
            }

            XmppRegisterAccount.this.notifyPageReceived(registrationPage);
        } else {
            log.traceWarn(LogModule.XMPP_REGISTER, "Server return no form filed for account registration: ");
        }

    }
  }

  /**
   * Connection used only for registration: it does not authenticate, its opened callback starts
   * the flow by requesting the form, and connected and closed events are ignored.
   */
  private class RegisterConnection extends AbstractXmppConnection {
    public RegisterConnection(com.zalrelix.eim.service.xmpp.chat.OutgoingPacket config) {
      super(config);
    }

    @Override
    protected void onConnectionOpened() {
      XmppRegisterAccount.this.sendRegistration();
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onClosed() {
    }

    @Override
    public boolean isAuthenticationEnabled() {
      // Registration runs without logging in, because the account being registered does not exist
      // yet.
      return false;
    }
  }
}
