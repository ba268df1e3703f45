/*
 * Builds the separator shown between chain items: a label with the given icon, or the text ">"
 * when the icon is null.
 */
package com.zalrelix.explorer.chain;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;

import com.zalrelix.skin.Skin;

/**
 * The image between the items of a chain.
 */
public class ChainItemImage extends ChainItem
{
  private final ImageIcon icon;

  public ChainItemImage(ImageIcon icon)
  {
    // Separators pass no listener and id 0.
    super(null, 0);
    this.icon = icon;
  }

  protected JComponent createComponent(Skin skin)
  {
    return icon == null ? new JLabel(">") : new JLabel(icon);
  }
}
