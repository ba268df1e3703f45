/*
 * Holds one desktop entry's data: an id, an icon, display text, a tooltip, optional popup menu
 * text and the listener that receives its events. Only the tooltip can change after construction.
 */
package com.zalrelix.explorer;

import javax.swing.ImageIcon;

public class DeskItem
{
  private int itemId;
  private ImageIcon icon;
  private String tooltip;
  private IDeskItemListener listener;
  /**
   * menuText stays null with the five-argument constructor. DeskItemAdapter then sends context
   * clicks to the listener instead of building a popup.
   */
  private String text, menuText;


  public DeskItem(int id, ImageIcon image,
                  String text, IDeskItemListener listener,
                  String tooltip)
  {
    itemId = id;

    icon = image;

    this.text = text;

    this.listener = listener;

    this.tooltip = tooltip;
  }

  public DeskItem(int id, ImageIcon image,
                  String text, IDeskItemListener listener,
                  String tooltip, String menuText)
  {
    this(id, image, text, listener, tooltip);

    this.menuText = menuText;
  }
  
  public String getMenuText()
  {
    return menuText;
  }

  public int getID()
  {
    return itemId;
  }

  public ImageIcon getIcon()
  {
    return icon;
  }
  
  public String getText()
  {
    return text;
  }

  public IDeskItemListener getListener()
  {
    return listener;
  }

  public String getTooltip()
  {
    return tooltip;
  }

  public void setTooltip(String str)
  {
    tooltip = str;
  }


}
