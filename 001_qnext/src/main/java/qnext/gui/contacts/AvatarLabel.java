package qnext.gui.contacts;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * The avatar of a contact cell: the contact's picture at the top of the cell, with a gap to the
 * name beside it.
 */
public class AvatarLabel extends JLabel
{
  private static final long serialVersionUID = 1L;

  public AvatarLabel()
  {
    setHorizontalAlignment(SwingConstants.CENTER);
    setVerticalAlignment(SwingConstants.TOP);
    setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 4));
  }
}
