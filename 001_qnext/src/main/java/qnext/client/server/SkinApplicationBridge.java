/*
 * Implements the skin library's ApplicationBridge by forwarding skin requests to the client
 * context. It covers application close and restart, native window handle registration and styling,
 * opening URLs and resources, and turning skin command arguments into client actions. Two state
 * strings, the selected friend and the main console window state, back skin conditions. File and
 * folder choosing go to the native API when NativeLink reports support and otherwise to Swing
 * chooser dialogs. Several entry points call Skin.validateThread before acting, and the restart
 * path needs peer threads terminated before shutdown.
 */
package qnext.client.server;

import com.zalrelix.common.dialog.choosers.file.FileChooserDialog;
import com.zalrelix.common.dialog.choosers.folder.FolderChooserDialog;
import com.zalrelix.common.dialog.util.RegularExpressionFileFilter;
import com.zalrelix.dependent.NativeLink;
import com.zalrelix.skin.ApplicationBridge;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinControlPaneBridge;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinFrame;
import com.zalrelix.skin.SkinRegisteredFrame;
import com.zalrelix.skin.SkinRegistry;
import com.zalrelix.skin.SkinWindow;
import com.zalrelix.utility.Toolbox;

import java.awt.Component;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.border.Border;

import qnext.client.explorer.Home;
import qnext.client.implement.PeerNodeMenu;
import qnext.client.user.PeerNode;
import qnext.services.api.SkinAPI;

public class SkinApplicationBridge implements ApplicationBridge
{
    /**
     * Static counter shared by all bridges, bumped on each title-based lookup so every temporary
     * window title differs, e.g. the first is "java_dialog_frame_dynamic_register.1000".
     */
    static int windowTitleCounter = 1000;
    /**
     * Pairs of whole-URL placeholder and string table key; applicationBrowser compares the
     * placeholder ignoring case and replaces the URL with the table entry.
     */
    private static String[][] urlPlaceholders =
        {
            { "%QNURL_SKINCHOOSER%", "URLSC" },
            { "%QNURL_DICTIONARY%", "URLDC" },
            { "%QNURL_SERVER_NEWS%", "URLSU" },
            { "%QNURL_CONTENTS%", "URLQC" },
            { "%QNURL_README%", "URLRM" },
            { "%QNURL_QNEXT%", "URLQN" },
            { "%QNURL_AD%", "URLSA" },
            { "%QNURL_FIREWALL%", "URLFW" },
            { "%QNURL_PASSWORD%", "URLPW" },
            { "%QNURL_PRIVACY%", "URLPR" },
        };

    private ClientContext app = null;

    /** The themes the client found (ThemesMenuHandler). */
    private final com.zalrelix.skin.theme.ThemeManager themeManager = new com.zalrelix.skin.theme.ThemeManager();

    public com.zalrelix.skin.theme.ThemeManager getThemeManager()
    {
        return themeManager;
    }

    public SkinApplicationBridge(ClientContext app)
    {
        this.app = app;
    }

    public void applicationClose()
    {
        Skin.validateThread();
        app.shutdown(false);
        System.exit(0);
    }

    public void applicationRestart()
    {
        // Hides the UI and terminates all peer threads, waits up to 600 ms, then shuts down with
        // restart requested and exits.
        Skin.validateThread();
        app.home.hideApplication();
        app.peerThreads.terminateAll();
        // wait needs this object's monitor, hence the synchronized block; an interrupt just ends
        // the pause early.
        synchronized (this)
        {
            try { wait(600); } catch (InterruptedException ex) { }
        }
        app.shutdown(true);
        System.exit(0);
    }

    public void runAction(ActionTask.Action action)
    {
        new ActionTask(app, action).execute();
    }

    public void disableDialogSizing(SkinDialog d)
    {

        // Only proceeds when Toolbox.getOS() returns 1.
        if (Toolbox.getOS() != 1)
            return;
        // Registers the dialog temporarily to get a native handle, ORs bit 0x80 into the style
        // read with the same flag, marks the pane non-sizeable, then unregisters.
        app.windowRegistry.registerWindow(d, d.getSkinContentPane());
        int hnd = d.getSkinContentPane().getNativeWindowHandle();
        int x = app.nativeApi.getWindowStyle(hnd, true);
        app.nativeApi.setWindowStyle(hnd, true, x | 0x80);
        d.getSkinContentPane().setSizeable(false);
        app.windowRegistry.unregisterWindow(d, d.getSkinContentPane());
    }

    /**
     * Joins args from index 2 onward with ':', e.g. {"a","b","qn","room"} with count 4 gives
     * "qn:room"; with count 2 or less the URL stays empty.
     */
    public void applicationBrowser(String[] args, int count)
    {
        String url = "";
        for (int i = 2; i < count; i++)
        {
            url += args[i];
            if (i < (count - 1))
                url += ":";
        }
        for (int i = 0; i < urlPlaceholders.length; i++)
        {
            if (url.equalsIgnoreCase(urlPlaceholders[i][0]))
            {
                String replace = app.stringTable.findStringTableEntry(urlPlaceholders[i][1]);
                url = replace;
                break;
            }
        }
        // URLs starting with "qn:" open in the live tab; everything else goes to the native
        // browser.
        if (url.startsWith("qn:"))
        { app.getMainTabs().getLiveURL().connectURL(url); }
        else
            app.nativeApi.activateBrowser(url);
    }

    public void applicationResource(String[] args, int count)
    {
        
        // Same join as applicationBrowser, but with no placeholder lookup.
        String url = "";
        for (int i = 2; i < count; i++)
        {
            url += args[i];
            if (i < (count - 1))
                url += ":";
        }
        app.nativeApi.activateResource(url);
    }

    public void setWindowRegion(SkinWindow wnd, int[][] coords)
    {
        if (wnd.hasNativeWindowHandle())
        {
            app.nativeApi.setWindowRegion(wnd.getNativeWindowHandle(), coords);
        }
    }

    public void flashWindow(SkinWindow wnd, boolean status)
    {
        if (wnd.hasNativeWindowHandle())
        {
            app.nativeApi.flashWindow(wnd.getNativeWindowHandle(), status);
        }
    }

    /**
     * Always false.
     */
    public boolean getMaximizeRect(Rectangle r)
    {
        return false;
    }

    public void unregisterWindow(Component container, SkinWindow wnd)
    {
        if (wnd.hasNativeWindowHandle())
        {
            app.nativeApi.unregisterWindow(wnd.getNativeWindowHandle());
            wnd.clearNativeWindowHandle();
        }
    }

    /**
     * Only windows without a handle are looked up, and only SkinDialog or JFrame containers; any
     * other type leaves hnd at 0, so nothing is registered.
     */
    public void registerWindow(Component container, SkinWindow wnd)
    {
        int hnd = 0;
        if (!wnd.hasNativeWindowHandle())
        {
            // A unique temporary title lets the native side look up the window handle
            if (container instanceof SkinDialog)
            {
                SkinDialog d = (SkinDialog)container;
                String old_title = d.getTitle();
                // The title is swapped to a unique string so the native side can find the window
                // by title, then restored straight after.
                d.setTitleAbsolute("java_dialog_frame_dynamic_register." + (windowTitleCounter++));
                hnd = app.nativeApi.getWindowHandle(d.getTitle());
                d.setTitleAbsolute(old_title);
            }else if (container instanceof JFrame)
            {
                JFrame d = (JFrame)container;
                String old_title = d.getTitle();
                d.setTitle("java_dialog_frame_dynamic_register." + (windowTitleCounter++));
                hnd = app.nativeApi.getWindowHandle(d.getTitle());
                d.setTitle(old_title);
            }
        }
        // Zero means no handle was found, so the window is left unregistered.
        if (hnd != 0)
        {
            wnd.setNativeWindowHandle(hnd);
            app.nativeApi.registerWindow(hnd);
        }
    }

        /**
         * Loads the two language sets, then each jar in resources/layouts through its
         * externals.xml, printing and skipping any that fail, and finally lets every PeerNodeMenu
         * add its own entries.
         */
        public void initializeRegistry(SkinRegistry registry)
    {
        registry.loadLanguage("qnext");
        registry.loadLanguage("size");
        File folder = new File (app.getAppDirectory() + "resources/layouts");

        File[] files = folder.listFiles();
        for (int i = 0; i < files.length; i++)
        {
            if (files[i].getName().endsWith("jar"))
            {
                //Load up JAR file here
                try {
                    SkinRegisteredFrame foobar = new SkinRegisteredFrame("", false, null, files[i].getPath(), "externals.xml", "", true);
                    registry.load(foobar);
                }catch (Exception ex)
                {
                    ex.printStackTrace();
                }

            }
        }
        //need to intialize all the menus
        for (int j = 0; j < app.getMenus().size(); j++)
        {
            PeerNodeMenu p = (PeerNodeMenu)app.getMenus().get(j);
            p.initializeSkinRegistry(registry);
        }
    }



        /**
         * Always two entries: the user tree's selection string, or "SelectedFriend=none" when
         * there is no tree, and "MainConsole=" plus the main window state.
         */
        private String[] getStateStrings()
    {
        String[] states = new String[2];
        if (app.home.getUserTree() != null)
            states[0] = app.home.getUserTree().getSelectionString();
        else
            states[0] = "SelectedFriend=none";
        states[1] = "MainConsole=" + app.home.getWindowStateString();
        return states;
    }

    public void synchronizeState(SkinFrame frame, ArrayList changes)
    {
        String[] states = getStateStrings();
        for (int i = 0; i < states.length; i++)
        {
            app.skinState.synchronizeState(frame, changes, states[i]);
        }
    }

        /**
         * True when the given state equals either current state string, ignoring case.
         */
        public boolean evaluateState(SkinFrame frame, String state)
    {
        String[] states = getStateStrings();
        for (int i = 0; i < states.length; i++)
        {
            if (states[i].equalsIgnoreCase(state))
                return true;
        }
        return false;
    }

        public javax.swing.JFrame getApplicationFrame()
    {
        return app.getMainFrame();
    }


        /**
         * Always null.
         */
        public SkinControlPaneBridge getControlPaneBridge(String identifier){
        return null;
    }

    /**
     * Runs the command on the first menu whose name matches ignoring case; does nothing when the
     * UID has no node or no menu matches.
     */
    private void actionPeerNode(int UID, String peerNodeMenuName, String command)
    {
        PeerNode p = app.getSession().getTree().getRoot().findNode(UID);
        if (p != null)
        {
            MenuList ml = app.getMenus();
            for (int i = 0; i < ml.size(); i++)
            {
                PeerNodeMenu pm = (PeerNodeMenu)ml.get(i);
                if (pm.getName().equalsIgnoreCase(peerNodeMenuName))
                {
                    pm.actionPerformed(p.getUID(), command);
                    return;
                }
            }
        }

    }

    private void actionSelectedFriend(String peerNodeMenuName, String command)
    {
        // Takes the UID of the node currently selected in the user tree.
        int u = app.home.getUserTree().getSelectedNode().getUID();
        actionPeerNode(u, peerNodeMenuName, command);
    }

    /**
     * args[1] picks the group and args[2] the action, with further parameters after; "LIVE" is
     * matched ignoring case and the rest exactly. For example
     * {"x","friend","uid","42","Menu","open"} with num_args 6 calls actionPeerNode(42, "Menu",
     * "open"); unknown or short commands do nothing.
     */
    public void handleCommand(InstanceQuery query, String[] args, int num_args)
    {
        Skin.validateThread();
        if (num_args >= 2)
        {
            if (args[1].equalsIgnoreCase("LIVE"))
            {
                if (num_args >= 3 && args[2].equalsIgnoreCase("show"))
                {
                    // "show" turns live mode off; "share" turns it on, selects tab 0 and shows the
                    // shares.
                    app.setLiveMode(false);
                }else
                    if (num_args >= 3 && args[2].equalsIgnoreCase("share"))
                    {
                        app.setLiveMode(true);
                        app.getMainTabs().setSelectedIndex(0);
                        Home.getInstance().displayShares();
                    }
            }else
                if (args[1].equals("account"))
                {
                    if (num_args >= 3)
                    {
                        if (args[2].equals("settings"))
                        {
                            app.home.editContactSettings();
                        }else
                            if (args[2].equals("properties"))
                            {
                                app.home.editAccountProperties();
                            }
                    }
                }else
                    if (args[1].equals("help"))
                    {
                        if (num_args >= 3)
                        {
                            if (args[2].equals("contents"))
                            {
                                // Pads the array so the placeholder sits at index 2, where
                                // applicationBrowser starts joining.
                                String []new_args = {"","","%QNURL_CONTENTS%"};
                                applicationBrowser(new_args, new_args.length);
                            }
                        }
                    }else
                        if (args[1].equals("friend"))
                        {
                            if (num_args >= 3)
                            {
                                if (args[2].equals("tool"))
                                {
                                    if (num_args >= 4)
                                    {
                                        app.home.getUserTree().selectTool(args[3]);
                                    }
                                }else
                                    if (args[2].equals("peernode"))
                                    {
                                        if (num_args >= 5)
                                        {
                                            actionSelectedFriend(args[3], args[4]);
                                        }
                                    }else
                                        if (args[2].equals("uid"))
                                        {
                                            if (num_args >= 6)
                                            {
                                                // Integer.parseInt throws NumberFormatException for
                                                // a non-numeric UID, and that exception leaves this
                                                // method.
                                                int uid = Integer.parseInt(args[3]);
                                                actionPeerNode(uid, args[4], args[5]);
                                            }
                                        }
                            }
                        }else
                            if (args[1].equals("zone"))
                            {
                                if (num_args >= 3)
                                {
                                    if (args[2].equals("search"))
                                    {
                                        app.search.openSearch();
                                    }else
                                        if (args[2].equals("wizard"))
                                        {
                                            // Passes action code 102 with no argument to the main
                                            // menu.
                                            app.home.getMainMenu().handleMenuAction(102, null);
                                        }
                                }
                            }
        }
    }

    /**
     * Always null.
     */
    public java.lang.Double evaluateExpressionToken(String token, JComponent component, Border border)
    {
      return null;
    }

    public String browseForFolder(int type, JFrame owner, String dialog_title, String root_folder)
    {
        // Without native support a modal Swing folder chooser opens rooted at root_folder; it
        // returns the absolute path, or null when nothing was chosen, and the dialog is disposed
        // either way.
        if (!NativeLink.isNativeFileChooserSupported())
        {
            SkinAPI api = new SkinAPI(app);
            FolderChooserDialog dlg = new FolderChooserDialog(api, owner, null, true, false, false, new File[]{new File(root_folder)}, false);
            dlg.show();
            File f = dlg.getChooser().getSelectedFolder();
            String folder = null;
            if (f != null)
                folder = f.getAbsolutePath();
            dlg.dispose();
            return folder;
        }else
        {
            return app.nativeApi.browseForFolder(type, owner, dialog_title, root_folder);
        }
    }

        /**
         * Turns a ';'-separated wildcard list into one regex: '*' to ".*", '?' to ".?", '.' to an
         * optional literal dot, ';' to '|', and every other character copied as is, e.g.
         * "*.txt;*.log" becomes ".*\.{0,1}txt|.*\.{0,1}log".
         */
        private String wildcardToRegex(String r)
    {
        StringBuffer regex = new StringBuffer();
        for (int i = 0; i < r.length(); i++)
        {
            switch (r.charAt(i))
            {
                case '*':
                    regex.append(".*");
                    break;
                case '?':
                    regex.append(".?");
                    break;
                case '.':
                    regex.append("\\.{0,1}");
                    break;
                case ';':
                    regex.append("|");
                    break;
                default:
                    regex.append(r.charAt(i));
            }
        }
        return regex.toString();
    }

    public String[] getOpenFileName(int options, JFrame owner, String dialog_title, String initial_folder, String initial_filename, String[] filters, int active_filter_index, boolean multi_select, boolean dereference)
    {
        if (!NativeLink.isNativeFileChooserSupported())
        {
            // filters is a flat array of pairs, description at even index and pattern at the next
            // odd index, e.g. {"Text","*.txt"} makes one filter; integer division drops a trailing
            // unpaired entry.
            FileFilter[] new_filters = (filters == null) ? null : new FileFilter[filters.length/2];
            if (new_filters != null)
            {
                for (int i = 0; i < new_filters.length; i++)
                {
                    new_filters[i] = new RegularExpressionFileFilter(wildcardToRegex(filters[(i*2)+1]), filters[(i*2)]);
                }
            }

            SkinAPI api = new SkinAPI(app);
            FileChooserDialog dlg = new FileChooserDialog(api, owner, dialog_title, null, new File(initial_folder), dereference, new_filters, initial_filename);
            dlg.getChooser().setActiveFilter(active_filter_index);
            dlg.getChooser().setFileHidingEnabled(true);
            dlg.show();
            // Null when nothing was chosen, otherwise the absolute path of each selected file.
            File[] chosenFiles = dlg.getChooser().getSelectedFiles();
            String[] selection = null;
            if (chosenFiles != null)
            {
              selection = new String[chosenFiles.length];
              for (int i = 0; i < chosenFiles.length; i++)
              {
                selection[i] = chosenFiles[i].getAbsolutePath();
              }
            }

            dlg.dispose();
            return selection;
        }
        else
            return app.nativeApi.getOpenFileName(options, owner, dialog_title, initial_folder, initial_filename, filters, active_filter_index, multi_select, dereference);
    }

    /**
     * Synchronized on the bridge, so calls run one at a time. The Swing path works like
     * getOpenFileName, but passes the skin state's "save" string where the open dialog passes
     * null, never dereferences, and returns a single path or null.
     */
    public synchronized String getSaveFileName(int options, JFrame owner, String dialog_title, String initial_folder, String initial_filename, String[] filters, int active_filter_index)
    {
        if (!NativeLink.isNativeFileChooserSupported())
        {
            FileFilter[] new_filters = (filters == null) ? null : new FileFilter[filters.length/2];
            if (new_filters != null)
            {
                for (int i = 0; i < new_filters.length; i++)
                {
                    new_filters[i] = new RegularExpressionFileFilter(wildcardToRegex(filters[(i*2)+1]), filters[(i*2)]);
                }
            }

            SkinAPI api = new SkinAPI(app);
            FileChooserDialog dlg = new FileChooserDialog(api, owner, dialog_title, app.skinState.findStringTableEntry("save"), new File(initial_folder), false, new_filters, initial_filename);
            dlg.getChooser().setActiveFilter(active_filter_index);
            dlg.getChooser().setFileHidingEnabled(true);
            dlg.show();
            String result = null;
            File f = dlg.getChooser().getSelectedFile();
            if (f != null)
            {
                result = f.getAbsolutePath();
            }
            dlg.dispose();
            return result;
        }else
            return app.nativeApi.getSaveFileName(options, owner, dialog_title, initial_folder, initial_filename, filters, active_filter_index);
    }


}
