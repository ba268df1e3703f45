/*
 * Recomputes the panel's preferred size through updatePreferredSize whenever the listened
 * component is resized; the adapter ignores other component events.
 */
package qnext.external.services.file.qclient.viewIcons;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class PanelResizeAdapter extends ComponentAdapter {


   private ViewIconsPanel panel;

   PanelResizeAdapter(ViewIconsPanel viewIconsPanel) {
      panel = viewIconsPanel;
   }

   @Override
   public final void componentResized(ComponentEvent e) {
      panel.updatePreferredSize();
   }

}
