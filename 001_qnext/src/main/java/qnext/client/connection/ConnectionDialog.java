/*
 * Builds the skin window in a private constructor, looks up its controls and fills them from the
 * ProxySettings object that getInstance returns. editSettings runs construction, the blocking show
 * and dispose inside Toolbox.invokeAndWait and passes the confirmed flag out through a one-element
 * array. While the window is shown, the skin calls parseAction for its buttons; it validates the
 * fields and writes them back into that same ProxySettings object, setting confirmed only on an ok
 * that passed the checks.
 */
package qnext.client.connection;

import java.awt.Color;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceComboBox;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstancePassword;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.StatusControl;
import com.zalrelix.utility.Toolbox;

import qnext.client.proxy.ProxySettings;
import qnext.client.server.ClientContext;

/**
 * Edits how the client reaches the Internet (the Connection item of the main menu), from the skin
 * window "CONNECTION": whether a proxy is used, its type, host and port, and the account it
 * authenticates with (user, password, NTLM host). OK checks the values and puts them into the
 * proxy settings; the caller saves and applies them.
 */
public class ConnectionDialog implements ApplicationCallback
{
   private final ClientContext context;
   private final ProxySettings proxy;
   private SkinDialog dialog = null;
   private InstanceCheckBox activeBox;
   private InstanceComboBox typeBox;
   private InstanceTextField hostField;
   private InstanceTextField portField;
   private InstanceCheckBox authenticateBox;
   private InstanceTextField usernameField;
   private InstancePassword passwordField;
   private InstanceTextField ntlmHostField;
   private StatusControl statusControl;
   /**
    * Stays false on cancel, on closing the window and on a failed check; editSettings reads it
    * only after the window was hidden.
    */
   private boolean confirmed = false;

   private ConnectionDialog(ClientContext context) throws Exception
   {
      this.context = context;
      this.proxy = ProxySettings.getInstance();
      dialog = new SkinDialog(context.skin, this, context.getMainFrame(), "CONNECTION", true, null);
      activeBox = (InstanceCheckBox)find("CONNECTION.active", InstanceCheckBox.class);
      typeBox = (InstanceComboBox)find("CONNECTION.type", InstanceComboBox.class);
      hostField = (InstanceTextField)find("CONNECTION.host", InstanceTextField.class);
      portField = (InstanceTextField)find("CONNECTION.port", InstanceTextField.class);
      authenticateBox = (InstanceCheckBox)find("CONNECTION.authenticate", InstanceCheckBox.class);
      usernameField = (InstanceTextField)find("CONNECTION.username", InstanceTextField.class);
      passwordField = (InstancePassword)find("CONNECTION.password", InstancePassword.class);
      ntlmHostField = (InstanceTextField)find("CONNECTION.ntlmhost", InstanceTextField.class);
      statusControl = new StatusControl((InstanceLabel)find("CONNECTION.status", InstanceLabel.class));
      // Identity 2 is the one the host and port errors in parseAction pass to setTimedStatus; new
      // Color(128,0,0) is given as the default colour.
      statusControl.registerIdentity(2, "error", context.skin.resolveColor("Status.Error.Color", new Color(128,0,0)));

      // The entries follow ProxySettings.TYPE_HTTP (0) and TYPE_SOCKS (1)
      typeBox.addItem(context.skin.findStringTableEntry("connection.type.http"));
      typeBox.addItem(context.skin.findStringTableEntry("connection.type.socks"));
      activeBox.setSelected(proxy.isProxyActive());
      // Any type other than TYPE_SOCKS selects index 0, the HTTP entry.
      typeBox.setSelectedIndex(proxy.getProxyType() == ProxySettings.TYPE_SOCKS ? 1 : 0);
      hostField.setText(proxy.getHost() == null ? "" : proxy.getHost());
      // A stored port of 0 or less shows as an empty field, not as "0".
      portField.setText(proxy.getPort() > 0 ? Integer.toString(proxy.getPort()) : "");
      authenticateBox.setSelected(proxy.isAuthenticate());
      usernameField.setText(proxy.getUsername() == null ? "" : proxy.getUsername());
      passwordField.setText(proxy.getPassword() == null ? "" : proxy.getPassword());
      ntlmHostField.setText(proxy.getNtlmHost() == null ? "" : proxy.getNtlmHost());
   }

   private InstanceQuery find(String name, Class type) throws Exception
   {
      return dialog.getSkinContentPane().findComponent(name, type, true);
   }

   /**
    * Shows the dialog and waits for it to close.
    *
    * @return true when the user confirmed new settings, which are then in ProxySettings
    */
   public static boolean editSettings(final ClientContext context)
   {
      // An array, because the anonymous Runnable cannot assign a local variable; it stays false
      // when the constructor throws.
      final boolean[] result = { false };
      // Construction, display, dispose and the read of confirmed all run inside this Runnable, so
      // result[0] is returned only after invokeAndWait has returned.
      Toolbox.invokeAndWait(new Runnable()
      {
         public void run()
         {
            try
            {
               ConnectionDialog d = new ConnectionDialog(context);
               d.dialog.setVisible(true);
               // A new ConnectionDialog and window are built on each call; this one is released
               // once hidden.
               d.dialog.dispose();
               result[0] = d.confirmed;
            }
            catch (Exception exc)
            {
               // An exception from a find, for instance when the window lacks a component, is
               // printed and editSettings returns false.
               exc.printStackTrace();
            }
         }
      });
      return result[0];
   }

   /**
    * "ok" applies valid values and closes; "cancel" closes without a change.
    */
   public void parseAction(InstanceQuery query, String[] values, int count)
   {
      // values[2] carries the button's action name; shorter action arrays are ignored.
      if (count < 3)
      {
         return;
      }
      if (values[2].equalsIgnoreCase("cancel"))
      {
         dialog.setVisible(false);
         return;
      }
      // Any other action leaves the dialog open and the settings untouched.
      if (!values[2].equalsIgnoreCase("ok"))
      {
         return;
      }
      String host = hostField.getText().trim();
      // -1 marks a port that is empty or not a number; for instance "80a" fails to parse and keeps
      // -1.
      int port = -1;
      try
      {
         port = Integer.parseInt(portField.getText().trim());
      }
      catch (NumberFormatException exc)
      {
         // checked below
      }
      // Host and port are required only while the proxy is on; with it off, blank or bad values
      // pass, so the proxy can be switched off without clearing the fields.
      if (activeBox.isSelected())
      {
         if (host.length() == 0)
         {
            statusControl.setTimedStatus(2, context.skin.findStringTableEntry("connection.error.host"));
            return;
         }
         // Outside the TCP port range 1 to 65535, for instance "0" or "70000", the port error
         // shows and the dialog stays open.
         if (port < 1 || port > 65535)
         {
            statusControl.setTimedStatus(2, context.skin.findStringTableEntry("connection.error.port"));
            return;
         }
      }
      proxy.setProxyActive(activeBox.isSelected());
      proxy.setProxyType(typeBox.getSelectedIndex() == 1 ? ProxySettings.TYPE_SOCKS : ProxySettings.TYPE_HTTP);
      proxy.setHost(host);
      // A bad port can only reach this point with the proxy off; it leaves the stored port
      // unchanged, while the host is overwritten even with an empty string.
      if (port > 0 && port <= 65535)
      {
         proxy.setPort(port);
      }
      proxy.setAuthenticate(authenticateBox.isSelected());
      proxy.setUsername(usernameField.getText().trim());
      // The password is stored as typed, not trimmed like the other text fields.
      proxy.setPassword(new String(passwordField.getPassword()));
      proxy.setNtlmHost(ntlmHostField.getText().trim());
      // Set just before hiding, so editSettings reports true only for this path.
      confirmed = true;
      dialog.setVisible(false);
   }
}
