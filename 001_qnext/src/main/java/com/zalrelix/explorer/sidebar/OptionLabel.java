package com.zalrelix.explorer.sidebar;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * An entry of the side bar: plain text, or an option with an id that its listener receives when
 * it is clicked. The selected option shows in bold.
 */
public class OptionLabel extends JLabel
{
  private static final long serialVersionUID = 1L;

  private final IOptionListener listener;
  private final int id;
  private boolean selected = false;

  public OptionLabel(IOptionListener listener, int id, String text, Icon icon)
  {
    super(text, icon, LEADING);
    this.listener = listener;
    this.id = id;
    if(listener != null)
    {
      setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      addMouseListener(new MouseAdapter()
      {
        public void mouseClicked(MouseEvent e)
        {
          OptionLabel.this.listener.optionSelected(OptionLabel.this);
        }
      });
    }
  }

  public int getID()
  {
    return id;
  }

  public boolean isOption()
  {
    return listener != null;
  }

  public boolean isSelected()
  {
    return selected;
  }

  public void setSelected(boolean selected)
  {
    this.selected = selected;
    setFont(getFont().deriveFont(selected ? java.awt.Font.BOLD : java.awt.Font.PLAIN));
  }
}
