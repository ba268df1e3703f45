package qnext.gui.contacts;

import com.zalrelix.skin.Skin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows an avatar inside a border of the given width, scaled down to fit: the user's own in the
 * account area (interactive, so a click picks another), a contact's in the contact list and its
 * properties. An animated avatar drawn in a tree cell repaints the tree it is drawn in, since the
 * cell itself is never shown on screen. Without an avatar the empty label shows, or the skin's
 * default avatar.
 */
public class AvatarPanel extends JPanel
{
  private static final long serialVersionUID = 1L;

  private final JComponent observer;
  private final Skin skin;
  private final int borderWidth;
  private Icon avatar = null;
  private boolean defaultImage = false;
  private boolean ownNode = false;
  private boolean interactive;
  private JLabel emptyLabel = null;
  private MouseListener avatarListener = null;

  /**
   * @param tree the tree the panel is drawn in as a cell, or null when it is shown itself
   * @param skin the skin of the default avatar and the border colours
   * @param borderWidth the width of the border around the avatar
   * @param interactive whether clicks go to the avatar listener
   */
  public AvatarPanel(JComponent tree, Skin skin, int borderWidth, boolean interactive)
  {
    super(new BorderLayout());
    this.observer = tree;
    this.skin = skin;
    this.borderWidth = Math.max(0, borderWidth);
    this.interactive = interactive;
    setOpaque(false);
    addMouseListener(new MouseAdapter()
      {
        public void mouseClicked(MouseEvent e)
        {
          if (AvatarPanel.this.interactive && avatarListener != null)
            avatarListener.mouseClicked(e);
        }

        public void mousePressed(MouseEvent e)
        {
          if (AvatarPanel.this.interactive && avatarListener != null)
            avatarListener.mousePressed(e);
        }

        public void mouseReleased(MouseEvent e)
        {
          if (AvatarPanel.this.interactive && avatarListener != null)
            avatarListener.mouseReleased(e);
        }
      });
    updateCursor();
  }

  public void setInteractive(boolean interactive)
  {
    this.interactive = interactive;
    updateCursor();
  }

  private void updateCursor()
  {
    setCursor(interactive ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
  }

  /**
   * Where the clicks on an interactive panel go.
   */
  public void setAvatarListener(MouseListener listener)
  {
    this.avatarListener = listener;
  }

  /**
   * The label shown in place of a missing avatar.
   */
  public void setEmptyLabel(JLabel label)
  {
    if (emptyLabel != null)
      remove(emptyLabel);
    emptyLabel = label;
    if (label != null)
      add(label, BorderLayout.CENTER);
    updateEmptyLabel();
  }

  public void setAvatar(Icon icon)
  {
    this.avatar = icon;
    if (icon instanceof ImageIcon)
      ((ImageIcon)icon).setImageObserver(observer != null ? observer : this);
    updateEmptyLabel();
    repaint();
  }

  /**
   * Show the skin's default avatar in place of the one set.
   */
  public void setDefaultImage(boolean defaultImage)
  {
    this.defaultImage = defaultImage;
    updateEmptyLabel();
  }

  /**
   * The user's own entry gets the focus colour as its border.
   */
  public void setOwnNode(boolean ownNode)
  {
    this.ownNode = ownNode;
  }

  private void updateEmptyLabel()
  {
    if (emptyLabel != null)
      emptyLabel.setVisible(getShownIcon() == null);
  }

  private Icon getShownIcon()
  {
    if (avatar != null && !defaultImage)
      return avatar;
    if (defaultImage || emptyLabel == null)
      return Skin.findImage("Image.Friends.Contact.Avatar");
    return null;
  }

  public Dimension getPreferredSize()
  {
    if (isPreferredSizeSet())
      return super.getPreferredSize();
    Icon icon = getShownIcon();
    Insets insets = getInsets();
    int extra = 2 * borderWidth;
    if (icon == null)
    {
      Dimension d = super.getPreferredSize();
      return new Dimension(d.width + extra, d.height + extra);
    }
    return new Dimension(icon.getIconWidth() + extra + insets.left + insets.right,
        icon.getIconHeight() + extra + insets.top + insets.bottom);
  }

  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    Insets insets = getInsets();
    int x = insets.left;
    int y = insets.top;
    int w = getWidth() - insets.left - insets.right;
    int h = getHeight() - insets.top - insets.bottom;
    if (borderWidth > 0)
    {
      Color border = ownNode ? skin.resolveColor("Color.Focus", Color.BLUE) : skin.resolveColor("Chain.Border", Color.GRAY);
      g.setColor(border);
      for (int i = 0; i < borderWidth; i++)
        g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
    }
    Icon icon = getShownIcon();
    if (icon == null)
      return;
    int aw = w - 2 * borderWidth;
    int ah = h - 2 * borderWidth;
    int iw = icon.getIconWidth();
    int ih = icon.getIconHeight();
    if (aw <= 0 || ah <= 0 || iw <= 0 || ih <= 0)
      return;
    double scale = Math.min(1.0, Math.min((double)aw / iw, (double)ah / ih));
    int sw = (int)Math.round(iw * scale);
    int sh = (int)Math.round(ih * scale);
    int ix = x + borderWidth + (aw - sw) / 2;
    int iy = y + borderWidth + (ah - sh) / 2;
    if (scale >= 1.0 || !(icon instanceof ImageIcon))
    {
      icon.paintIcon(this, g, ix, iy);
      return;
    }
    Graphics2D g2 = (Graphics2D)g.create();
    try
    {
      g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      ImageIcon image = (ImageIcon)icon;
      g2.drawImage(image.getImage(), ix, iy, sw, sh, image.getImageObserver() != null ? image.getImageObserver() : this);
    }
    finally
    {
      g2.dispose();
    }
  }
}
