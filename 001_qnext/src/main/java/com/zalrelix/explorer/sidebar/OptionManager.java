package com.zalrelix.explorer.sidebar;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JPanel;

import com.zalrelix.skin.Skin;

/**
 * The side bar of the explorer: a column of texts and options, filled with add and shown by
 * build. select marks the option of that id.
 */
public class OptionManager extends JPanel
{
  private static final long serialVersionUID = 1L;

  private final Skin skin;
  private final ArrayList labels = new ArrayList();

  public OptionManager(Skin skin)
  {
    this.skin = skin;
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setOpaque(false);
    setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
  }

  public void clear()
  {
    labels.clear();
  }

  /**
   * A line of plain text.
   */
  public OptionLabel add(String text)
  {
    return add(null, -1, text, null);
  }

  public OptionLabel add(IOptionListener listener, int id, String text)
  {
    return add(listener, id, text, null);
  }

  public OptionLabel add(IOptionListener listener, int id, String text, Icon icon)
  {
    OptionLabel label = new OptionLabel(listener, id, text, icon);
    Color color = skin == null ? null : skin.resolveColor(listener == null ? "Explorer.Option.Text" : "Explorer.Option.Link", null);
    if(color != null)
      label.setForeground(color);
    labels.add(label);
    return label;
  }

  /**
   * Shows the entries added since the last clear.
   */
  public void build()
  {
    removeAll();
    for(int i = 0; i < labels.size(); i++)
      add((OptionLabel)labels.get(i));
    revalidate();
    repaint();
  }

  /**
   * Marks the option of that id as the selected one.
   */
  public void select(int id)
  {
    for(int i = 0; i < labels.size(); i++)
    {
      OptionLabel label = (OptionLabel)labels.get(i);
      if(label.isOption())
        label.setSelected(label.getID() == id);
    }
  }
}
