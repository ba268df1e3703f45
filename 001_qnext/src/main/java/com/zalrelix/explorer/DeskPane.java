package com.zalrelix.explorer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import com.zalrelix.skin.Skin;

/**
 * The explorer's work area: a title, a tool bar, the side bar with the options of the shown
 * content, and the content itself, which is shown for a path of the registry.
 */
public class DeskPane
{
  /**
   * The side bar: the panel holding the options.
   */
  public static class Sidebar
  {
    private final JPanel component = new JPanel(new BorderLayout());

    public JComponent getComponent()
    {
      return component;
    }

    public JPanel getContainer()
    {
      return component;
    }
  }

  private final Skin skin;
  private final JPanel component = new JPanel(new BorderLayout());
  private final JPanel top = new JPanel(new BorderLayout());
  private final JLabel title = new JLabel();
  private final JPanel toolbar = new JPanel(new BorderLayout());
  private final Sidebar sidebar = new Sidebar();
  private final JPanel contentHolder = new JPanel(new BorderLayout());
  private final PathRegistry registry = new PathRegistry();
  private Component content = null;
  private String[] activePath = null;

  /**
   * @param showSidebar false leaves the side bar out
   */
  public DeskPane(Skin skin, boolean showSidebar)
  {
    this.skin = skin;
    component.setOpaque(false);
    top.setOpaque(false);
    toolbar.setOpaque(false);
    contentHolder.setOpaque(false);
    sidebar.getComponent().setOpaque(false);
    title.setFont(title.getFont().deriveFont(Font.BOLD, title.getFont().getSize2D() + 4f));
    title.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
    java.awt.Color color = skin == null ? null : skin.resolveColor("Explorer.Title", null);
    if(color != null)
      title.setForeground(color);
    top.add(title, BorderLayout.CENTER);
    top.add(toolbar, BorderLayout.EAST);
    component.add(top, BorderLayout.NORTH);
    component.add(contentHolder, BorderLayout.CENTER);
    if(showSidebar)
      component.add(sidebar.getComponent(), BorderLayout.WEST);
  }

  public JComponent getComponent()
  {
    return component;
  }

  public JComponent getToolbar()
  {
    return toolbar;
  }

  public Sidebar getSidebar()
  {
    return sidebar;
  }

  public PathRegistry getRegistry()
  {
    return registry;
  }

  public Component getDeskPaneContent()
  {
    return content;
  }

  public void setTitle(String text)
  {
    title.setText(text);
  }

  public String[] getActivePath()
  {
    return activePath;
  }

  public boolean isActivePath(String[] path)
  {
    return path != null && java.util.Arrays.equals(path, activePath);
  }

  /**
   * Shows the content for the path (null for a content without a path). A desk item collection
   * view scrolls.
   *
   * @param force show it even when the path is the active one
   */
  public void setContent(JComponent newContent, String[] path, boolean force)
  {
    if(!force && path != null && isActivePath(path) && content != null)
      return;
    tellContentListener(content, false);
    contentHolder.removeAll();
    Component shown = newContent;
    if(newContent instanceof DeskItemCollectionView)
    {
      JScrollPane scroll = new JScrollPane(newContent);
      scroll.setOpaque(false);
      scroll.getViewport().setOpaque(false);
      scroll.setBorder(null);
      shown = scroll;
    }
    contentHolder.add(shown, BorderLayout.CENTER);
    content = newContent;
    activePath = path;
    tellContentListener(content, true);
    contentHolder.revalidate();
    contentHolder.repaint();
  }

  /**
   * Tells the listener of a collection's view (IDeskItemContentListener) that the collection is
   * shown, or taken off the desk.
   */
  private static void tellContentListener(Component view, boolean shown)
  {
    if(!(view instanceof DeskItemCollectionView))
      return;
    DeskItemCollection collection = ((DeskItemCollectionView)view).getCollection();
    IDeskItemContentListener listener = collection.getListener();
    if(listener != null && shown)
      listener.contentAdded(collection);
    else if(listener != null)
      listener.contentRemoved(collection);
  }
}
