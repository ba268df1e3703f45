package qnext.client.server;

import qnext.client.AppProperties;

/**
 * The presets the user chose that the windows are built with: the theme (colours and background
 * of the skin) kept in the setting "theme" when it was applied. initialize applies it again at the
 * start, before the main window is built.
 */
public class PresetManager {

   private final ClientContext context;

   public PresetManager(ClientContext context) {
      this.context = context;
   }

   public void initialize() {
      String theme = AppProperties.getProperty("theme",null);
      if (theme != null && theme.length() > 0) {
         context.applyTheme(theme,null);
      }
   }

}
