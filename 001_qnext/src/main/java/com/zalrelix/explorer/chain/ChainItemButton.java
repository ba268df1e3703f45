/*
 * Makes a chain item's component as a skinned image button with no fill and no focus. Its border
 * is a line of per-side widths in the skin's "Chain.Border" colour, or gray when that colour does
 * not resolve, with an empty margin inside it.
 */
package com.zalrelix.explorer.chain;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

import com.zalrelix.skin.FrameComponent;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.Skin;

/**
 * A chain item shown as an image button, with a line border of the given widths (top, left,
 * bottom, right) and space around its image.
 */
public class ChainItemButton extends ChainItem
{
  private final String template;
  private final ImageIcon icon;
  private final int margin;
  private final int[] border;
  private final String tooltip;

  public ChainItemButton(IChainItemListener listener, int id, String template, ImageIcon icon, int margin, int[] border, String tooltip)
  {
    super(listener, id);
    this.template = template;
    this.icon = icon;
    this.margin = margin;
    // A null border becomes four zero widths, so no line is drawn.
    this.border = border == null ? new int[4] : border;
    this.tooltip = tooltip;
  }

  protected JComponent createComponent(Skin skin)
  {
    // The skin is used without a null check, so a skin must be given.
    InstanceButton button = new InstanceButton(null, skin.findTemplate(template), new FrameComponent(), null);
    button.setIcon(icon);
    button.setToolTipText(tooltip);
    button.setContentAreaFilled(false);
    button.setFocusable(false);
    java.awt.Color line = skin.resolveColor("Chain.Border", java.awt.Color.GRAY);
    button.setBorder(BorderFactory.createCompoundBorder(
      BorderFactory.createMatteBorder(border[0], border[1], border[2], border[3], line),
      BorderFactory.createEmptyBorder(margin, margin, margin, margin)));
    return button;
  }
}
