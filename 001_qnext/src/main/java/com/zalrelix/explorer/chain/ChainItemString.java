/*
 * Holds the skin template name, text and tool tip of one clickable chain step, and createComponent
 * turns them into a button in that template's look. The text and tool tip stay readable through
 * their getters.
 */
package com.zalrelix.explorer.chain;

import javax.swing.JComponent;

import com.zalrelix.skin.FrameComponent;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.Skin;

/**
 * A chain item shown as a flat button with text, in the look of its skin template.
 */
public class ChainItemString extends ChainItem
{
  private final String template;
  private final String text;
  private final String tooltip;

  public ChainItemString(IChainItemListener listener, int id, String template, String text, String tooltip)
  {
    super(listener, id);
    this.template = template;
    this.text = text;
    this.tooltip = tooltip;
  }

  public String getText()
  {
    return text;
  }

  public String getTooltip()
  {
    return tooltip;
  }

  protected JComponent createComponent(Skin skin)
  {
    // The template is looked up by name in the given skin each time a component is built, and a
    // fresh FrameComponent gives the button default placement settings.
    InstanceButton button = new InstanceButton(null, skin.findTemplate(template), new FrameComponent(), null);
    button.setText(text);
    button.setToolTipText(tooltip);
    // Without fill, border or focus, the button reads as plain text in the chain rather than as a
    // push button.
    button.setContentAreaFilled(false);
    button.setBorderPainted(false);
    button.setFocusable(false);
    return button;
  }
}
