package com.zalrelix.skin;

import javax.swing.JComponent;

/**
 * Supplies the content of a control pane that a skin names by identifier.
 */
public interface SkinControlPaneBridge {

   JComponent getControlPane(String identifier);

}
