package com.zalrelix.explorer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import com.zalrelix.skin.Skin;

/**
 * The view of one desktop item: its icon with its text below, drawn selected or rolled over as
 * its group says. Its text can be edited in place (renaming), which reports the new text to the
 * item's listener.
 */
public class DeskItemView extends JPanel
{
  private static final long serialVersionUID = 1L;

  private final Skin skin;
  private final DeskItemGroupView groupView;
  private final DeskItem item;
  private final int cellWidth;
  private final JLabel label = new JLabel();
  private JTextField editor = null;
  private boolean rollover = false;

  protected DeskItemView(Skin skin, DeskItemGroupView groupView, DeskItem item, int cellWidth)
  {
    super(new BorderLayout());
    this.skin = skin;
    this.groupView = groupView;
    this.item = item;
    this.cellWidth = cellWidth;
    setOpaque(false);
    new DeskItemAdapter(groupView, this);
  }

  public DeskItem getItem()
  {
    return item;
  }

  public DeskItemGroupView getGroupView()
  {
    return groupView;
  }

  /**
   * Builds the icon and text from the item.
   */
  public void build()
  {
    removeAll();
    label.setIcon(item.getIcon());
    label.setText("<html><center>" + escape(item.getText()) + "</center></html>");
    label.setHorizontalAlignment(SwingConstants.CENTER);
    label.setVerticalTextPosition(SwingConstants.BOTTOM);
    label.setHorizontalTextPosition(SwingConstants.CENTER);
    Color text = skin == null ? null : skin.resolveColor("Explorer.Item.Text", null);
    if(text != null) label.setForeground(text);
    setToolTipText(item.getTooltip());
    add(label, BorderLayout.CENTER);
    revalidate();
  }

  private static String escape(String s)
  {
    if(s == null) return "";
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  public Dimension getPreferredSize()
  {
    Dimension d = super.getPreferredSize();
    return new Dimension(cellWidth, Math.max(d.height, cellWidth - 16));
  }

  public boolean isSelected()
  {
    return groupView.isItemSelected(this);
  }

  public void setRollover(boolean rollover)
  {
    this.rollover = rollover;
    repaint();
  }

  public boolean isRollover()
  {
    return rollover;
  }

  /**
   * The group's selection changed; editing ends when this item is no longer selected.
   */
  public void selectionChanged()
  {
    if(!isSelected())
      endEditing();
    else
      groupView.propagateSelection(this);
  }

  public boolean isEditing()
  {
    return editor != null;
  }

  /**
   * Puts a text field with the item's text in place of its label.
   */
  public void startEditing()
  {
    if(editor != null) return;
    editor = new JTextField(item.getText());
    editor.selectAll();
    editor.addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent e)
      {
        if(e.getKeyCode() == KeyEvent.VK_ENTER)
          endEditing();
        else if(e.getKeyCode() == KeyEvent.VK_ESCAPE)
          cancelEditing();
      }
    });
    editor.addFocusListener(new FocusAdapter()
    {
      public void focusLost(FocusEvent e)
      {
        endEditing();
      }
    });
    remove(label);
    add(editor, BorderLayout.SOUTH);
    add(new JLabel(item.getIcon()), BorderLayout.CENTER);
    revalidate();
    repaint();
    editor.requestFocusInWindow();
  }

  /**
   * Ends editing and reports the text to the item's listener when it changed.
   */
  public void endEditing()
  {
    if(editor == null) return;
    String text = editor.getText();
    cancelEditing();
    if(!text.equals(item.getText()) && item.getListener() != null)
      item.getListener().deskItemRenamed(this, text);
  }

  private void cancelEditing()
  {
    if(editor == null) return;
    editor = null;
    build();
    repaint();
  }

  protected void paintComponent(Graphics g)
  {
    if(isSelected() || rollover)
    {
      Color base = skin == null ? new Color(0x3366cc) : skin.getFocusColor();
      g.setColor(new Color(base.getRed(), base.getGreen(), base.getBlue(), isSelected() ? 96 : 40));
      g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);
    }
    super.paintComponent(g);
  }
}
