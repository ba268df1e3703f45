/*
 * A header panel for a group: a skin label with the group's text and an image beside it, arranged
 * by DeskItemLabelLayout. build() must run before the panel is sized, because getPreferredSize
 * asks the created label for its height at the parent's inner width.
 */
package com.zalrelix.explorer;

import com.zalrelix.skin.FrameLabel;
import com.zalrelix.skin.InstanceImage;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.Skin;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class DeskItemLabel extends JPanel
{
  private Skin skin;
  private String text;
  private boolean wrap;
  private Dimension preferredSize = new Dimension();
  private InstanceLabel label;

  protected DeskItemLabel(Skin skinner, String text, boolean wrap, boolean showIcon)
  {
    skin = skinner;

    this.text = text;

    this.wrap = wrap;

    setOpaque(false);

    setLayout(new DeskItemLabelLayout(showIcon));
  }

  public Dimension getPreferredSize()
  {
    if((text != null) && (getParent() != null))
    {
      Dimension size = getParent().getSize();

      Insets insets = getParent().getInsets();

      int width = (size.width - (insets.left + insets.right));

      // The height comes from the label laid out at the parent's inner width, and the width is
      // then set to that full inner width.
      preferredSize = label.calculateMinimumWidth(width);

      preferredSize.width = width;

      return preferredSize;
    }
    else
    {
      // Without text or a parent, the header takes 1 by 0 and so adds no height.
      preferredSize.width = 1;
      preferredSize.height = 0;
    }

    return preferredSize;
  }

  protected void build()
  {
    removeAll();

    label = skin.utility.createTemplateLabel();

    label.setText((text == null) ? "" : text);

    ((FrameLabel)label.getFrameComponent()).setWrap(wrap);

    // DeskItemLabelLayout subtracts this 4-pixel top and 12-pixel bottom border when it centers
    // the image.
    label.setBorder(BorderFactory.createEmptyBorder(4, 0, 12, 0));

    InstanceImage image = skin.utility.createTemplateImage();

    image.setIcon(Skin.findImage("Image.Explorer.Share.Line"));

    add(label);

    add(image);
  }



}
