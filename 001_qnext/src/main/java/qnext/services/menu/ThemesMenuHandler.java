/*
 * Builds the themes popup menu and switches the client's theme when an item in it is picked.
 * getThemeHeaders scans the themes folder under the base path once, loading each jar through the
 * application's theme manager. After that first scan it asks the theme manager for its headers
 * instead of reading the disk again. populateThemeMenu turns the sorted headers into menu items,
 * each carrying its Theme in a client property under the "theme" key, with this handler registered
 * as their listener. actionPerformed reads that property back, derives the theme name from the
 * jar's file name and applies it through the shared ClientContext.
 */
package qnext.services.menu;

import com.zalrelix.skin.BackgroundImageSettings;
import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.MenuHost;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinPopupMenu;
import com.zalrelix.skin.theme.Theme;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import qnext.client.server.ClientContext;
import qnext.services.api.BaseAPI;

public final class ThemesMenuHandler implements ActionListener {
    /**
     * Client property key linking each menu item to the Theme it selects; written in
     * populateThemeMenu and read back in actionPerformed.
     */
    private static final String THEME_KEY = "theme";
    /**
     * Theme names that populateThemeMenu keeps out of the regular item list: "default" gets its
     * own None item at the top, and "static" is the theme setThemeImage applies.
     */
    public static final String DEFAULT_THEME = "default";

    public static final String STATIC_THEME = "static";
    private ClientContext server;
    /**
     * Set after the first scan even when the directory could not be listed, so later calls go to
     * the theme manager rather than the disk.
     */
    private boolean themesLoaded = false;

    public ThemesMenuHandler(ClientContext server) {
        this.server = server;
    }

    private InstanceMenuItem createMenuItem(JComponent menu, ActionListener listener, String key, int index) {
        // Passes "???" as the second argument; populateThemeMenu calls setText itself on each
        // regular theme item afterwards.
        return server.skin.skinMenu.constructMenuItem(key, "???", listener, menu, index);
    }

    public Theme[] getThemeHeaders() {
        if (themesLoaded)
            return server.application.getThemeManager().getThemeHeaders();
        ArrayList foundThemes = new ArrayList();
        try {
            File dir = new File(server.getBasePath() + "resources/themes/");
            // listFiles gives null when the path is not a listable directory, and the null check
            // below turns that into an empty result.
            File names[] = dir.listFiles();
            // Load every theme jar found in the themes directory
            if (names != null) {
                for (int i = 0; i < names.length; i++) {
                    if (names[i].isFile() && names[i].getAbsolutePath().endsWith(".jar")) {
                        // A jar that fails to load is logged and skipped, so the remaining jars
                        // are still loaded.
                        try {
                            foundThemes.add(server.application.getThemeManager().loadTheme(names[i].getAbsolutePath(), true));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        themesLoaded = true;
        // Copies into a typed array; with no jars found the result is an empty array, not null.
        Theme retVal[] = new Theme[foundThemes.size()];
        foundThemes.toArray(retVal);
        return retVal;
    }

    public void setThemeImage(String backgroundImage) {
        // Applies the "static" theme with the given image as its background, then calls
        // writeConfiguration through a BaseAPI bound to this context.
        BackgroundImageSettings settings = new BackgroundImageSettings();
        settings.setBackgroundMode(0);
        settings.setBackgroundImage(backgroundImage);
        server.applyTheme(STATIC_THEME, settings);
        BaseAPI api = new BaseAPI();
        api.setServer(server);
        api.writeConfiguration();
    }

    /**
     * Matches on the description name, ignoring case; the first match wins, and null comes back
     * when nothing matches, e.g. findTheme(themes, "DEFAULT") finds a theme named "default".
     */
    public Theme findTheme(Theme[] themes, String themeName) {
        for (int i = 0; i < themes.length; i++)
            if (themeName.equalsIgnoreCase(themes[i].getDescription().getName()))
                return themes[i];
        return null;
    }

    private boolean isCurrentTheme(Theme theme) {
        return theme.getDescription().getName().equalsIgnoreCase(server.getCurrentTheme().getDescription().getName());
    }

    private void populateThemeMenu(JComponent menu, ActionListener listener) {
        Theme themes[] = getThemeHeaders();
        // Sorts by Theme's natural ordering, so both the menu order and the 2+i indexes below
        // follow that ordering.
        Arrays.sort(themes);

        ImageIcon icon16 = Skin.findImage("Menu.Themes.Item", true);
        ImageIcon iconSel16 = Skin.findImage("Menu.Themes.Item.Selected", true);

        // The None item always comes first at index 1 and selects the "default" theme; its client
        // property is null if no theme of that name was loaded.
        InstanceMenuItem item = createMenuItem(menu, listener, "Menu.Themes.None", 1);
        item.putClientProperty(THEME_KEY, findTheme(themes, DEFAULT_THEME));
        item.setIcon(icon16);
        if (DEFAULT_THEME.equalsIgnoreCase(server.getCurrentTheme().getDescription().getName()))
            item.setIcon(iconSel16);
        server.skin.skinMenu.addSeparator(menu);
        // Indexes use the position i in the sorted array, so skipped "static" and "default"
        // entries leave their numbers unused; if the sorted array is [blue, default, red] the two
        // items get 2 and 4.
        for (int i = 0; i < themes.length; i++) {
            if (!(STATIC_THEME.equalsIgnoreCase(themes[i].getDescription().getName()))
                && !(DEFAULT_THEME.equalsIgnoreCase(themes[i].getDescription().getName()))) {
                item = createMenuItem(menu, listener, "Menu.Themes.Item", 2+i);
                // Remember which theme this menu item selects
                item.putClientProperty(THEME_KEY, themes[i]);
                // Assign the Menu Item some text
                item.setText(themes[i].getDescription().getName());
                item.setIcon(icon16);
                // The selected icon marks the theme whose name matches the current theme's name,
                // compared ignoring case.
                if (isCurrentTheme(themes[i]))
                    item.setIcon(iconSel16);
            }
        }
    }

    /**
     * Returns a filled popup for the caller to place, while performThemeMenu builds the same
     * content and shows it itself; each call rebuilds the items, so the selected icon follows the
     * current theme.
     */
    public SkinPopupMenu buildThemeMenu() {
        SkinPopupMenu m = new SkinPopupMenu();
        server.skin.skinMenu.initializePopup(m);
        populateThemeMenu(m, this);
        return m;
    }

    public void performThemeMenu(JComponent invoker) {
        SkinPopupMenu popup = new SkinPopupMenu();
        server.skin.skinMenu.initializePopup(popup);
        populateThemeMenu(popup, this);

        new MenuHost(invoker, popup);
        // Shows the popup at x 0, just at the invoker's bottom edge (its height minus one).
        popup.show(invoker, 0, invoker.getHeight() - 1);
    }

    public void actionPerformed(ActionEvent event) {
        InstanceMenuItem item = (InstanceMenuItem)event.getSource();
        Theme theme = (Theme)item.getClientProperty(THEME_KEY);
        // The theme is applied by its jar's file name without extension, e.g.
        // ".../themes/blue.jar" becomes "blue"; null background settings are passed here, unlike
        // in setThemeImage.
        String name = new File(theme.getJar()).getName();
        name = name.substring(0,name.lastIndexOf('.'));
        server.applyTheme(name, (BackgroundImageSettings) null);
        server.refreshTheme();
    }
}
