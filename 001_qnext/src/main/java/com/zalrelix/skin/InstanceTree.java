package com.zalrelix.skin;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.UIManager;

/**
 * A JTree that a skin window builds from a template.
 */
public class InstanceTree extends JTree implements InstanceQuery {

   private static final long serialVersionUID = 1L;

   private final SkinFrame skinFrame;
   private final ComponentTemplate componentTemplate;
   private final FrameComponent frameComponent;
   private Color selectionBackground = UIManager.getColor("Tree.selectionBackground");
   private final java.util.ArrayList toggleDisabled = new java.util.ArrayList();
   private boolean constantWidth = false;

   public InstanceTree(SkinFrame frame, ComponentTemplate template, FrameComponent frameComponent, Insets insets) {
      // An empty tree until the owner sets its model (JTree's own default holds sample nodes).
      super(new javax.swing.tree.DefaultTreeModel(new javax.swing.tree.DefaultMutableTreeNode()));
      this.skinFrame = frame;
      this.componentTemplate = template;
      this.frameComponent = frameComponent == null ? new FrameTree() : frameComponent;
      if (template != null) {
         setName(template.getName());
      }
      if (insets != null && (insets.top | insets.left | insets.bottom | insets.right) != 0) {
         setBorder(javax.swing.BorderFactory.createEmptyBorder(insets.top,insets.left,insets.bottom,insets.right));
      }
      this.frameComponent.realizeComponent(frame == null ? Skin.getCurrent() : frame.getSkin(),this,template);
      if (template instanceof ComponentTree && ((ComponentTree)template).getRowHeight() > 0) {
         setRowHeight(((ComponentTree)template).getRowHeight());
      }
   }

   public ComponentTemplate getComponentTemplate() {
      return componentTemplate;
   }

   public FrameComponent getFrameComponent() {
      return frameComponent;
   }

   public JComponent getBaseComponent() {
      return InstanceSupport.getBaseComponent(this);
   }

   public ComponentBounds getComponentBounds() {
      return frameComponent.getBounds();
   }

   public SkinFrame getSkinFrame() {
      return skinFrame;
   }

   /**
    * The color the rows of the tree are painted with when selected.
    */
   public Color getSelectionBackground() {
      return selectionBackground;
   }

   public void setSelectionBackground(Color color) {
      selectionBackground = color;
      repaint();
   }

   /**
    * Rows whose node holds a user object of this class are not expanded or collapsed by a
    * double click (the program still can).
    */
   public void disableToggleByClass(Class type) {
      toggleDisabled.add(type);
   }

   protected void processMouseEvent(java.awt.event.MouseEvent e) {
      int clicks = getToggleClickCount();
      javax.swing.tree.TreePath path = getPathForLocation(e.getX(),e.getY());
      Object node = path == null ? null : path.getLastPathComponent();
      Object user = node instanceof javax.swing.tree.DefaultMutableTreeNode ? ((javax.swing.tree.DefaultMutableTreeNode)node).getUserObject() : null;
      boolean disabled = false;
      for (int i = 0; user != null && i < toggleDisabled.size(); i++) {
         disabled |= ((Class)toggleDisabled.get(i)).isInstance(user);
      }
      if (disabled) {
         setToggleClickCount(0);
      }
      try {
         super.processMouseEvent(e);
      } finally {
         if (disabled) {
            setToggleClickCount(clicks);
         }
      }
   }

   /**
    * With a constant width the tree is as wide as its viewport and rows fill that width.
    */
   public void setConstantWidth(boolean constant) {
      constantWidth = constant;
      revalidate();
   }

   public boolean getScrollableTracksViewportWidth() {
      return constantWidth || super.getScrollableTracksViewportWidth();
   }

   /**
    * Measures every row again, after what the renderer shows has changed size.
    */
   public void updateSize() {
      if (getUI() instanceof javax.swing.plaf.basic.BasicTreeUI) {
         javax.swing.plaf.basic.BasicTreeUI ui = (javax.swing.plaf.basic.BasicTreeUI)getUI();
         ui.setLeftChildIndent(ui.getLeftChildIndent());
      }
      revalidate();
      repaint();
   }

   /**
    * Rows are measured against the width the tree shows, so they are measured again when it
    * changes.
    */
   public void setBounds(int x, int y, int width, int height) {
      boolean resized = width != getWidth();
      super.setBounds(x,y,width,height);
      if (resized) {
         updateSize();
      }
   }

   /**
    * The row that has the keyboard focus (the lead selection while the tree has the focus), or -1.
    */
   public int getContainerFocusedItem() {
      return hasFocus() ? getLeadSelectionRow() : -1;
   }

}
