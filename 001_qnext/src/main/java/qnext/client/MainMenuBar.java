package qnext.client;

import com.zalrelix.skin.InstanceMenu;
import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinBorder;
import com.zalrelix.skin.SkinMenu;
import com.zalrelix.utility.Toolbox;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import qnext.client.connection.ConnectionDialog;
import qnext.client.dialog.AlertDialog;
import qnext.client.dialog.CloseDialog;
import qnext.client.email.EmailAccountDialog;
import qnext.client.explorer.Home;
import qnext.client.implement.HTTPApplication;
import qnext.client.implement.LiveZonePanel;
import qnext.client.implement.PeerNodeAPI;
import qnext.client.proxy.ProxySettings;
import qnext.client.properties.PropertyRegister;
import qnext.client.server.ClientContext;
import qnext.client.server.MenuList;
import qnext.client.url.OpenUrlDialog;
import qnext.client.user.MailAccount;
import qnext.client.user.PeerNode;
import qnext.services.proxy.LiveZonePanelCalls;

/**
 * Contains all the menus found in the main menu bar.
 * </p><p>
 *
 */
public class MainMenuBar extends JMenuBar
   implements ActionListener, FilenameFilter, PopupMenuListener
{
   /**
    * Client property key used in the language menu
    */
   private static final String LANGUAGE_KEY = "language";
   
   /**
    * Client property key used in the language menu
    */
   private static final String COUNTRY_KEY = "country";
   
   /**
    * Qnext language file matching prefix
    */
   private static final String QNEXT_PREFIX = "qnext.";
   
   /**
    * Qnext language file suffex
    */
   private static final String XML_SUFFIX = ".xml";
   
   /**
    * Share folders menu item id
    */
   public static final int SHARES_ID = 102;
   
   /**
    * Open url menu item id
    */
   public static final int OPEN_ID  = 103;
   
   /**
    * Always on Top item
    */
   public static final int ALWAYS_ON_TOP_ID = 104;
   
   /**
    * File Properties menu item id
    */
   public static final int PROPERTIES_ID = 105;
   
   /**
    * Main close menu item id
    */
   public static final int CLOSE_ID = 106;
   
   /**
    * Edit main account menu item id
    */
   public static final int EDIT_ACCOUNT_ID = 107;
   
   /**
    * Edit contact menu item id
    */
   public static final int EDIT_CONTACT_ID = 108;
   
   /**
    * Sign out / log out menu item id
    */
   public static final int SIGN_OUT_ID = 109;
   
   /**
    * Add MSN IM account menu item id
    */
   private static final int MSN_ID = 120;
   
   /**
    * Add ICQ IM account menu item id
    */
   private static final int ICQ_ID = 121;
   
   /**
    * Add AIM IM account menu item id
    */
   private static final int AIM_ID = 122;
   
   /**
    * Add YahooIM account menu item id
    */
   private static final int YAHOO_IM_ID = 123;
   
   /**
    * Add JabberIM account menu item id
    */
   private static final int JABBER_ID = 124;
   
   /**
    * Add GoogleIM account menu item id
    */
   private static final int GOOGLE_ID = 125;
   
   /**
    * Add ichat account menu item id
    */
   private static final int ICHAT_ID = 126;
   
   /**
    * Add facebook account menu item id
    */
   private static final int FACEBOOK_ID = 127;
   
   /**
    * Add myspace account menu item id
    */
   private static final int MYSPACE_ID = 128;
   
   /**
    * Add Hotmail account menu item id
    */
   private static final int HOTMAIL_ID = 130;
   
   /**
    * Add AOL account menu item id
    */
   private static final int AOL_ID = 131;
   
   /**
    * Add Yahoo account menu item id
    */
   private static final int YAHOO_MAIL_ID = 132;
   
   /**
    * Add GMail account menu item id
    */
   private static final int GMAIL_ID = 133;
   
   /**
    * Add other email account menu item id
    */
   private static final int EMAIL_OTHER_ID = 134;
   
   /**
    * Add qnext friend account menu item id
    */
   private static final int ADD_QNEXT_FRIEND_ID = 140;
   
   /**
    * Show default property editor menu item id
    */
   public static final int OPTIONS_ID = 301;
   
   /**
    * Open search menu item id
    */
   public static final int SEARCH_ID = 302;
   
   /**
    * Feedback menu item id
    */
   public static final int FEEDBACK_ID = 303;
   
   /**
    * Connection settings menu item id
    */
   public static final int CONNECTION_ID = 304;
   
   /**
    * Language item min id
    */
   public static final int LANGUAGE_ITEM_MIN_ID = 1400;
   
   /**
    * Language item max id
    */
   public static final int LANGUAGE_ITEM_MAX_ID = 1499;
   
   /**
    * Translate item min id
    */
   public static final int TRANSLATE_ITEM_MIN_ID = 1500;
   
   /**
    * Translate item max id
    */
   public static final int TRANSLATE_ITEM_MAX_ID = 1599;
   
   /**
    * About qnext menu item id
    */
   public static final int ABOUT_ID = 401;
   
   /**
    * Help contents menu item id
    */
   public static final int CONTENTS_ID = 402;
   
   /**
    * Help readme menu item id
    */
   public static final int README_ID = 403;
   
   /**
    * qnext on the web menu item id
    */
   public static final int QNEXT_ON_WEB_ID = 404;
   
   /**
    * Url open dialog for this menu
    */
   private OpenUrlDialog urlDialog = null;
   
   /**
    * The owner client context
    */
   private ClientContext app;
   
   /**
    * Special properties item to look at determine if the properties event should be enabled or not
    */
   private InstanceMenuItem propertiesItem;

   /**
    * Constructor
    */
   public MainMenuBar(ClientContext app, InstanceQuery config)
   {
      super();
      this.app = app;
      setOpaque(false);
      // The border stays null, so no border is set, when the skin names none or the named border
      // cannot be built. The exception is swallowed so a bad skin entry does not stop the menu bar
      // from being created.
      SkinBorder border = null;
      String res = this.app.skin.getProperty("MainMenu.Border");
      if(res != null)
      {
         try{border = new SkinBorder(this.app.skin.findBorder(res));}
         catch(Exception e){}
      }
      setBorder(border);
      // Menus must be built before the size loop, because the bar's size is summed from the
      // top-level menus added here.
      buildMenus();
      config.getBaseComponent().add(this);
      // The bar is as wide as all top-level menus side by side and as tall as the tallest one. For
      // example, menus of 40x20, 50x22 and 35x20 give 125x22.
      Dimension sz = new Dimension(0, 0);
      for(int i = 0 ; i < getComponentCount() ; i++)
      {
         Dimension temp = getComponent(i).getPreferredSize();
         sz.width += temp.width;
         sz.height = Math.max(temp.height, sz.height);
      }
      config.getBaseComponent().setSize(sz);
      // The computed size is written back into the skin's component bounds, as strings, so the
      // layout description matches the real bar.
      config.getComponentBounds().setWidth(Integer.toString(sz.width));
      config.getComponentBounds().setHeight(Integer.toString(sz.height));
      setLocation(0, 0);
      setSize(config.getBaseComponent().getSize());
      validate();
   }
   
   /**
    * Creates the im menu, each id's is handled in the action event below
    */
   public InstanceMenu createIMMenu()
   {
      InstanceMenu menu = createMenu("Menu.Container.Add.IM");
      createMenuItem(menu, "Menu.Container.Add.IM.MSN", MSN_ID);
      createMenuItem(menu, "Menu.Container.Add.IM.ICQ", ICQ_ID);
      createMenuItem(menu, "Menu.Container.Add.IM.AIM", AIM_ID);
      createMenuItem(menu, "Menu.Container.Add.IM.Yahoo", YAHOO_IM_ID);
      createMenuItem(menu, "Menu.Container.Add.IM.Jabber", JABBER_ID);
      createMenuItem(menu, "Menu.Container.Add.IM.Google", GOOGLE_ID);
      createMenuItem(menu, "Menu.Container.Add.IM.IChat", ICHAT_ID);
      createMenuItem(menu, "Menu.Container.Add.IM.Facebook", FACEBOOK_ID);
      createMenuItem(menu, "Menu.Container.Add.IM.Myspace", MYSPACE_ID);
      return menu;
   }
   
   /**
    * Creates the email menu, each id's is handled in the action event below
    */
   public InstanceMenu createEmailMenu()
   {
      InstanceMenu menu = createMenu("Menu.Container.Add.Email");
      createMenuItem(menu, "Menu.Container.Add.Email.Hotmail", HOTMAIL_ID);
      createMenuItem(menu, "Menu.Container.Add.Email.AOL", AOL_ID);
      createMenuItem(menu, "Menu.Container.Add.Email.Yahoo", YAHOO_MAIL_ID);
      createMenuItem(menu, "Menu.Container.Add.Email.Gmail", GMAIL_ID);
      return menu;
   }
   
   /**
    * Initializes all the top level menus
    */
   private void buildMenus()
   {
      SkinMenu skinMenu = app.skin.skinMenu;
      InstanceMenu frontList = createMenu("Menu.Main.File");
      // Listening on the File popup lets the properties item be enabled or disabled each time that
      // menu opens and closes.
      frontList.getPopupMenu().addPopupMenuListener(this);
      {
         InstanceMenu sub1 = createIMMenu();
         frontList.add(sub1);
         
         InstanceMenu sub2 = createEmailMenu();
         frontList.add(sub2);
         
         skinMenu.addSeparator(frontList);
         
         frontList.add(createMenuItem(frontList, "Menu.Friend.Add.Qnext", ADD_QNEXT_FRIEND_ID));
         frontList.add(createMenuItem(frontList, "Menu.Main.File.Manage.Shares", SHARES_ID));
         frontList.add(createMenuItem(frontList, "Menu.Main.File.Open", OPEN_ID));
         skinMenu.addSeparator(frontList);
         
         frontList.add(createMenuItem(frontList, "Menu.Main.File.Edit.Contact", EDIT_CONTACT_ID));
         frontList.add(createMenuItem(frontList, "Menu.Main.File.Edit.Account", EDIT_ACCOUNT_ID));
         skinMenu.addSeparator(frontList);
         
         // Kept in a field because the popup listener changes its enabled state on every open and
         // close.
         propertiesItem = createMenuItem(frontList, "Menu.Main.File.Properties", PROPERTIES_ID);
         // Starts enabled. popupMenuWillBecomeVisible sets the real state when the menu is shown.
         propertiesItem.setEnabled(true);
         frontList.add(propertiesItem);
         skinMenu.addSeparator(frontList);
         
         frontList.add(createMenuItem(frontList, "Menu.Main.File.Sign", SIGN_OUT_ID));
         frontList.add(createMenuItem(frontList, "Menu.Main.File.Close", CLOSE_ID));
      }
      frontList.setOpaque(false);
      add(frontList);
      
      {
         InstanceMenu sndList = createMenu("Menu.Main.Tools");
         sndList.add(createMenuItem(sndList, "Menu.Main.Tools.Search", SEARCH_ID));
         skinMenu.addSeparator(sndList);
         
         sndList.add(createGamesMenu());
         sndList.add(createExtensionMenu());
         sndList.add(createLanguageMenu());
         skinMenu.addSeparator(sndList);
         
         sndList.add(createMenuItem(sndList, "Menu.Main.Tools.Connection", CONNECTION_ID));
         sndList.add(createMenuItem(sndList, "Menu.Main.Tools.Feedback", FEEDBACK_ID));
         skinMenu.addSeparator(sndList);
         
         sndList.add(createMenuItem(sndList, "Menu.Main.Tools.Options", OPTIONS_ID));
         
         sndList.setOpaque(false);
         add(sndList);
      }
      
      {
         InstanceMenu helpList = createMenu("Menu.Main.Help");
         helpList.add(createMenuItem(helpList, "Menu.Main.Help.QnextOnTheWeb", QNEXT_ON_WEB_ID));
         skinMenu.addSeparator(helpList);
         helpList.add(createMenuItem(helpList, "Menu.Main.Help.About", ABOUT_ID));
         helpList.setOpaque(false);
         add(helpList);
      }
   }
   
   /**
    * Checks to make sure the file is a qnext language file. Files are
    * XML and start with qnext.
    *
    * @param dir - The directory the file is in
    * @param name - The name of the file
    * @return true if name is a language file.
    */
   public boolean accept(File dir, String name)
   {
      // The match ignores case. createLanguageMenu cuts off exactly the prefix and suffix lengths,
      // so it relies on both being present.
      return name.toLowerCase().startsWith(QNEXT_PREFIX) &&
             name.toLowerCase().endsWith(XML_SUFFIX);
   }
   
   /**
    * Creates the games menu
    */
   private InstanceMenu createGamesMenu()
   {
      InstanceMenu menu = createMenu("Menu.Main.Tools.Games");
      app.getInstanceManager().addGameItems(menu, app.getClientUID());
      return menu;
   }
   
   /**
    * Determines if the 2 locales use the same language
    */
   private boolean sameLanguage(Locale l1, Locale l2)
   {
      // Only the language part is compared, so en_US and en_GB count as the same language.
      if(l1.getLanguage().equals(l2.getLanguage())) return true;
      return false;
   }
   
   /**
    * Returns the current translate locale or null if none set
    */
   private Locale getTranslateLocale()
   {
      Locale ret = null;
      String language = AppProperties.getProperty("translate_language", "");
      String country = AppProperties.getProperty("translate_country", "");
      // Only a two-letter language counts as set; empty or other lengths mean no translate locale.
      // A country that is not exactly two letters is dropped, so "fr" with "CAN" gives plain
      // French.
      if(language.length() == 2)
      {
         if(country.length() != 2)
            ret = new Locale(language);
         else
            ret = new Locale(language, country);
      }
      return ret;
   }
   
   /**
    * Creates the translate menu of languages
    */
   private InstanceMenu createTranslateMenu()
   {
      Locale translate = getTranslateLocale();
      String res[][] = app.getTranslatedLanguages();
      // Null when no translated-language list is held. The caller then leaves out the submenu and
      // its separator.
      if(res == null) return null;
      InstanceMenu menu = createMenu("Menu.Main.Tools.Translate.Language");
      for(int i = 0 ; i < res.length ; i++)
      {
         String language = res[i][0];
         String country = res[i][1];
         // An empty country is treated as absent, so no country client property is stored.
         if(country != null && country.length() == 0) country = null;
         Locale locale = country == null ? new Locale(language) : new Locale(language, country);
         // The row index is the id offset, so only the first 100 rows fall inside the translate
         // range tested in handleMenuAction.
         InstanceMenuItem item = createMenuItem(menu, "Menu.Main.Tools.Language.Item", TRANSLATE_ITEM_MIN_ID + i);
         // Names are shown in the translate language when one is set, otherwise in the default
         // locale.
         item.setText(translate != null ? locale.getDisplayName(translate) : locale.getDisplayName());
         item.putClientProperty(LANGUAGE_KEY, language);
         if(country != null)
            item.putClientProperty(COUNTRY_KEY, country);
         if(translate != null && sameLanguage(translate, locale))
            item.setState(true);
      }
      return menu;
   }
   
   /**
    * Creates the language menu
    */
   private InstanceMenu createLanguageMenu()
   {
      InstanceMenu menu = createMenu("Menu.Main.Tools.Language");
      // When a translate locale is set, no installed language gets the check mark; only the
      // translate submenu can hold it.
      Locale translate = getTranslateLocale();
      InstanceMenu sub = createTranslateMenu();
      String filenames[] = null;
      if(sub != null)
      {
         menu.add(sub);
         app.skin.skinMenu.addSeparator(menu);
      }
      File file = new File(app.getInstallDirectory() + "language/");
      filenames = file.list(this);
      // Sorting by file name keeps the menu order, and so each item's id, the same for the same
      // set of files.
      Arrays.sort(filenames);
      for(int i = 0 ; i < filenames.length ; i++)
      {
         // Strip prefix and suffix: "qnext.fr_CA.xml" gives "fr_CA".
         String tempstr = filenames[i].substring(QNEXT_PREFIX.length(), filenames[i].length() - XML_SUFFIX.length());
         String language = tempstr;
         String country = null;
         int index = tempstr.indexOf('_');
         // Requiring index > 0 means a name starting with '_' stays whole as the language. "fr_CA"
         // splits into language "fr" and country "CA".
         if(index > 0)
         {
            country = tempstr.substring(index + 1);
            language = tempstr.substring(0, index);
         }
         // The file named "default" is shown and stored as English.
         if(language.equals("default")) language = "en";
         Locale locale = country == null ? new Locale(language) : new Locale(language, country);
         // Ids start at LANGUAGE_ITEM_MIN_ID by sorted position, so only 100 files fit the range
         // handled in handleMenuAction.
         InstanceMenuItem item = createMenuItem(menu, "Menu.Main.Tools.Language.Item", LANGUAGE_ITEM_MIN_ID + i);
         item.setText(locale.getDisplayName());
         item.putClientProperty(LANGUAGE_KEY, language);
         if(country != null)
            item.putClientProperty(COUNTRY_KEY, country);
         // With no translate locale, the item whose language matches the JVM default locale is
         // checked.
         if(translate == null && sameLanguage(Locale.getDefault(), locale))
            item.setState(true);
         menu.add(item);
      }
      return menu;
   }
   
   /**
    * Creates the extension menu
    */
   private InstanceMenu createExtensionMenu()
   {
      InstanceMenu menu = createMenu("Menu.Main.Tools.Extension");
      MenuList objs = app.getLiveZonePanels();
      for(int i = 0 ; i < objs.size() ; i++)
      {
         // Each panel's menu is built in its own try, so one failing extension does not stop the
         // others from adding their items.
         try
         {
            LiveZonePanelCalls.
               createPanelMenu((LiveZonePanel)objs.get(i), menu);
         }
         catch(Throwable ta)
         {
            ta.printStackTrace();
         }
      }
      // A separator is added only after panel items, so the menu never starts with one.
      if(menu.getMenuComponentCount() > 0)
         app.skin.skinMenu.addSeparator(menu);
      objs = app.getHttpApplications();
      for(int i = 0 ; i < objs.size() ; i++)
      {
         try{((HTTPApplication)objs.get(i)).createMenu(menu);}
         catch(Throwable ta){ta.printStackTrace();}
      }
      return menu;
   }
   
   /**
    * Creates a skinned menu item in the given parent menu
    */
   private InstanceMenuItem createMenuItem(InstanceMenu parent, String key, int id)
   {
      // This menu bar is passed as the listener. actionPerformed casts the event source to
      // InstanceMenuItem.
      return app.skin.skinMenu.
         constructMenuItem(key, "???", this, parent, id);
   }
   
   /**
    * Creates a skinned menu
    */
   private InstanceMenu createMenu(String key)
   {
      return app.skin.skinMenu.constructMenu(key, "???");
   }
   
   /**
    * Processes standard menu events
    */
   public void actionPerformed(ActionEvent evt)
   {
      // The skin maps the clicked item back to the id it was built with, so dispatch is by id.
      int id = app.skin.skinMenu.
         getMenuItemID((InstanceMenuItem)evt.getSource());
      handleMenuAction(id, evt);
   }
   
   /**
    * Displays a confirmation to restart the application when 
    * changing the language.
    *
    * @param language - the language string to add to the restart body
    * @see #handleMenuAction
    */
   public boolean confirmLanguageRestart(String language)
   {
      // Button order matters: index 0 is restart, and only that choice returns true.
      String temporary[] = new String[2];
      temporary[0] = app.skin.findStringTableEntry("restart");
      temporary[1] = app.skin.findStringTableEntry("cancel");
      // "%1" in the alert text is replaced by the chosen item's displayed name.
      String text = Toolbox.replaceAll(app.skin.findStringTableEntry("language.alert"), "%1", language);
      int alert = AlertDialog.doAlert(app, Skin.findImage("Common.Question"),
         "notify", app.getMainFrame(), text,
         app.skin.findStringTableEntry("language.alert.title"), temporary, 1);
      return alert == 0;
   }
   
   /**
    * Determines if the properties menu item should be enabled
    */
   public void popupMenuWillBecomeVisible(PopupMenuEvent evt)
   {
      // Checked each time the File menu opens, so the item follows the register's current state.
      propertiesItem.setEnabled(PropertyRegister.isEnabled());
   }
   
   /**
    * Reset the item.
    */
   public void popupMenuWillBecomeInvisible(PopupMenuEvent evt)
   {
      // On close the item goes back to enabled, the state it was built with.
      propertiesItem.setEnabled(true);
   }
   
   /**
    * Does nothing.
    */
   public void popupMenuCanceled(PopupMenuEvent evt){}
   
   /**
    * Adds a login account
    */
   private void addIMAccount(String type)
   {
      PeerNodeAPI api = PeerNodeAPI.accessPeerNodeAPI(app, "Instant Message");
      api.perform(new Object [] { "addAccount", app.getMainFrame(), type, Boolean.TRUE});
   }
   
   /**
    * Opens the email dialog for an existing account on the event thread
    */
   public void openUserDialog(final MailAccount account)
   {
      Toolbox.invokeLater(new Runnable(){
         public void run()
         {
            EmailAccountDialog emailConfig = new EmailAccountDialog(MainMenuBar.this.app,
               MainMenuBar.this.app.getMainFrame(), account);
            emailConfig.closeDialog();
         }
      });
   }
   
   /**
    * Opens the add email dialog
    */
   public void openDialog(int type)
   {
      EmailAccountDialog dialog = new EmailAccountDialog(app, app.getMainFrame(), type);
      dialog.closeDialog();
   }
   
   /**
    * Implements the handleMenuAction function that is called when the
    * menu action is performed.  This function should be called from inside
    * the actionPerformed call.
    * </p><p>
    */
   public void handleMenuAction(int id, ActionEvent evt)
   {
      // Runs before any branch, so every action passes the skin's thread check.
      Skin.validateThread();
      // The language and translate ranges are tested before the switch because their ids are
      // computed, not constants.
      if(id >= LANGUAGE_ITEM_MIN_ID && id <= LANGUAGE_ITEM_MAX_ID)
      {
         InstanceMenuItem item = (InstanceMenuItem)evt.getSource();
         // Choosing the item that is already checked does nothing.
         if(item.getState()) return;
         String language = (String)item.getClientProperty(LANGUAGE_KEY);
         String country = (String)item.getClientProperty(COUNTRY_KEY);
         if(confirmLanguageRestart(item.getText()) == true)
         {
            // An installed language clears any translate setting and resets orientation. A null
            // country makes updateProperties comment out an existing country line.
            if(AppProperties.updateProperties(ClientContext.getConfigDirectory() +
               "qnext.properties",
               new String[][] { {LANGUAGE_KEY, language}, {COUNTRY_KEY, country},
                                {"translate_language", ""}, {"translate_country", ""},
                                {"orientation_locale", "default"}}) == true)
            {
               // The restart happens only when the file was written; otherwise the choice is
               // dropped.
               app.application.applicationRestart();
            }
         }
      }
      else if(id >= TRANSLATE_ITEM_MIN_ID && id <= TRANSLATE_ITEM_MAX_ID)
      {
         InstanceMenuItem item = (InstanceMenuItem)evt.getSource();
         if(item.getState()) return;
         String language = (String)item.getClientProperty(LANGUAGE_KEY);
         String country = (String)item.getClientProperty(COUNTRY_KEY);
         if(confirmLanguageRestart(item.getText()) == true)
         {
            // Country is written as "" rather than null, so its line is rewritten with an empty
            // value instead of commented out.
            if(AppProperties.updateProperties(ClientContext.getConfigDirectory() +
               "qnext.properties",
               new String[][] { {"translate_language", language}, 
                                {"translate_country", country != null ? country : ""},
                                {"orientation_locale", language}}) == true) // Sets the orientation to the translate language
            {
               app.application.applicationRestart();
            }
         }
      }
      else switch(id)
      {
         case ADD_QNEXT_FRIEND_ID:
         {
            app.mainWindow.getUserTree().showAddFriendDialog((PeerNode)null, (JFrame)null);
            break;
         }
         case SHARES_ID:
         {
            app.showExplorer(true);
            app.getExplorerTabs().setSelectedIndex(0);
            Home.getInstance().displayShares();
            break;
         }
         case OPEN_ID:
         {
            // The URL dialog is created once and reused on later opens.
            if(this.urlDialog == null)
               this.urlDialog = new OpenUrlDialog(app);
            this.urlDialog.show();
            break;
         }
         case ALWAYS_ON_TOP_ID:
         {
            app.mainWindow.setNativeAlwaysOnTop(
               !app.mainWindow.getNativeAlwaysOnTop());
            break;
         }
         case PROPERTIES_ID:
         {
            // Checked again here, because the item is re-enabled whenever the popup closes.
            if(PropertyRegister.isEnabled())
               PropertyRegister.trigger();
            break;
         }
         case CLOSE_ID:
         {
            new CloseDialog(app,
               app.getMainFrame()).confirmClose();
            break;
         }
         case EDIT_ACCOUNT_ID:
         {
            app.mainWindow.editAccountProperties();
            break;
         }
         case EDIT_CONTACT_ID:
         {
            app.mainWindow.editContactSettings();
            break;
         }
         case SIGN_OUT_ID:
         {
            // Auto-login is turned off before the restart, so the restart does not sign the user
            // straight back in.
            app.getSession().getSettings().setAutoLogin(false);
            app.saveSettings();
            app.application.applicationRestart();
            break;
         }
         case MSN_ID:
         {
            addIMAccount("msn");
            break;
         }
         case ICQ_ID:
         {
            addIMAccount("icq");
            break;
         }
         case AIM_ID:
         {
            addIMAccount("aim");
            break;
         }
         case YAHOO_IM_ID:
         {
            addIMAccount("yahoo");
            break;
         }
         case JABBER_ID:
         {
            addIMAccount("jabber");
            break;
         }
         case GOOGLE_ID:
         {
            addIMAccount("google");
            break;
         }
         case ICHAT_ID:
         {
            addIMAccount("ichat");
            break;
         }
         case FACEBOOK_ID:
         {
            addIMAccount("facebook");
            break;
         }
         case MYSPACE_ID:
         {
            addIMAccount("myspace");
            break;
         }
         case HOTMAIL_ID:
         {
            openDialog(2);
            break;
         }
         case AOL_ID:
         {
            openDialog(3);
            break;
         }
         case GMAIL_ID:
         {
            openDialog(1);
            break;
         }
         case YAHOO_MAIL_ID:
         {
            openDialog(5);
            break;
         }
         case EMAIL_OTHER_ID:
         {
            openDialog(4);
            break;
         }
         case OPTIONS_ID:
         {
            app.mainWindow.editOptions();
            break;
         }
         case SEARCH_ID:
         {
            app.search.showSearch();
            break;
         }
         case FEEDBACK_ID:
         {
            new qnext.client.dialog.FeedbackDialog(app).open();
            break;
         }
         case CONNECTION_ID:
         {
            // Proxy settings are enabled, saved and applied by restart only when the connection
            // dialog returns true.
            if(ConnectionDialog.editSettings(app))
            {
               ProxySettings.getInstance().setEnabled(true);
               ProxySettings.getInstance().saveConfig(app, null);
               app.application.applicationRestart();
            }
            break;
         }
         case CONTENTS_ID:
         {
            String urls[] = new String[]{"", "", "%QNURL_CONTENTS%"};
            app.application.applicationBrowser(urls, urls.length);
            break;
         }
         case README_ID:
         {
            String urls[] = new String[]{"", "", "%QNURL_README%"};
            app.application.applicationBrowser(urls, urls.length);
            break;
         }
         case QNEXT_ON_WEB_ID:
         {
            String urls[] = new String[]{"", "", "%QNURL_QNEXT%"};
            app.application.applicationBrowser(urls, urls.length);
            break;
         }
         case ABOUT_ID:
         {
            new qnext.client.about.AboutDialog(app).display();
            break;
         }
      }
   }
}
