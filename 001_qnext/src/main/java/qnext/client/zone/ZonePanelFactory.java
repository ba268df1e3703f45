package qnext.client.zone;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Makes the panels of the live zones: the component each live extension fills and hands to the
 * live zone window (DefaultLiveZoneExtension).
 */
public final class ZonePanelFactory {

   private static final ZonePanelFactory instance = new ZonePanelFactory();

   private ZonePanelFactory() {
   }

   public static ZonePanelFactory getInstance() {
      return instance;
   }

   /**
    * A new, empty panel that lays its content out over its whole area and lets the window's
    * background show through.
    */
   public JPanel createPanel() {
      JPanel panel = new JPanel(new BorderLayout());
      panel.setOpaque(false);
      return panel;
   }
}
