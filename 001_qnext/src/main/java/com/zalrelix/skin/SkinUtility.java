package com.zalrelix.skin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * Makes components from the skin's templates outside of a window description, builds a
 * window's described content into a panel of the application, and reaches the application's
 * file choosers.
 */
public class SkinUtility {

   private final Skin skin;

   SkinUtility(Skin skin) {
      this.skin = skin;
   }

   public SkinMenu getSkinMenu() {
      return skin.skinMenu;
   }

   // ------------------------------------------------------------------ components from templates

   public InstanceLabel createTemplateLabel() {
      return createTemplateLabel("Default.Label");
   }

   public InstanceLabel createTemplateLabel(String template) {
      return new InstanceLabel(null,skin.findTemplate(template),new FrameLabel(),null);
   }

   public InstanceButton createTemplateButton() {
      return new InstanceButton(null,skin.findTemplate("Default.Button"),new FrameComponent(),null);
   }

   public InstanceCheckBox createTemplateCheckBox() {
      InstanceCheckBox box = new InstanceCheckBox(null,skin.findTemplate("Default.CheckBox"),new FrameComponent(),null);
      box.setOpaque(false);
      return box;
   }

   public InstanceComboBox createTemplateComboBox() {
      return new InstanceComboBox(null,skin.findTemplate("Default.ComboBox"),new FrameComponent(),null);
   }

   public InstanceImage createTemplateImage() {
      return new InstanceImage(null,skin.findTemplate("Default.Image"),new FrameComponent(),null);
   }

   public InstancePanel createTemplatePanel() {
      InstancePanel panel = new InstancePanel(null,skin.findTemplate("Default.Panel"),new FramePanel(),null);
      panel.setOpaque(false);
      return panel;
   }

   public InstanceTextField createTemplateTextField() {
      return new InstanceTextField(null,skin.findTemplate("Default.TextField"),new FrameComponent(),null);
   }

   public InstanceToolIcon createTemplateToolIcon(String template) {
      return new InstanceToolIcon(null,skin.findTemplate(template),new FrameComponent(),null);
   }

   public InstanceScrollPane createTemplateScrollPane(String template) {
      return new InstanceScrollPane(null,skin.findTemplate(template),new FrameComponent(),null);
   }

   /**
    * @param transparent let the parent show through the scroll pane and its viewport
    */
   public InstanceScrollPane createTemplateScrollPane(String template, boolean transparent) {
      InstanceScrollPane pane = createTemplateScrollPane(template);
      if (transparent) {
         pane.setOpaque(false);
         pane.getViewport().setOpaque(false);
      }
      return pane;
   }

   /**
    * @param vertical one pane above the other instead of side by side
    */
   public InstanceSplitter createTemplateSplitter(boolean vertical) {
      InstanceSplitter splitter = new InstanceSplitter(null,skin.findTemplate("Default.Splitter"),new FrameComponent(),null);
      splitter.setOrientation(vertical ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT);
      splitter.setBorder(null);
      return splitter;
   }

   /**
    * A list, inside a scroll pane when scrolled (the scroll pane is returned then).
    */
   public JComponent createTemplateList(boolean scrolled) {
      InstanceList list = new InstanceList(null,skin.findTemplate("Default.List"),new FrameComponent(),null);
      return scrolled ? wrap(list) : list;
   }

   /**
    * A table, inside a scroll pane when scrolled (the scroll pane is returned then).
    */
   public JComponent createTemplateTable(boolean scrolled) {
      InstanceTable table = new InstanceTable(null,skin.findTemplate("Default.Table"),new FrameComponent(),null);
      return scrolled ? wrap(table) : table;
   }

   /**
    * A tree, inside a scroll pane when scrolled (the scroll pane is returned then).
    */
   public JComponent createTemplateTree(boolean scrolled) {
      FrameTree frame = new FrameTree();
      InstanceTree tree = new InstanceTree(null,skin.findTemplate("Default.Tree"),frame,null);
      if (!scrolled) {
         return tree;
      }
      InstanceScrollPane pane = wrap(tree);
      frame.setScrollPane(pane);
      return pane;
   }

   /**
    * A text area, or a styled text pane, inside a scroll pane when scrolled.
    */
   public JComponent createTemplateTextEdit(boolean scrolled, boolean styled) {
      ComponentTemplate template = skin.findTemplate("Default.TextEdit");
      JComponent edit = styled ? (JComponent)new InstanceTextPane(null,template,new FrameComponent(),null)
         : (JComponent)new InstanceTextEdit(null,template,new FrameComponent(),null);
      return scrolled ? wrap(edit) : edit;
   }

   private InstanceScrollPane wrap(JComponent c) {
      InstanceScrollPane pane = createTemplateScrollPane("Default.ScrollPane");
      pane.setViewportView(c);
      return pane;
   }

   // ------------------------------------------------------------------ child windows

   /**
    * True when the skin describes a window of that id.
    */
   public boolean frameExists(String id) {
      return skin.findWindow(id) != null;
   }

   /**
    * Builds the described window of that id into the panel, as the content of the frame. The
    * window's components are then found through the returned SkinWindow, and through the frame's
    * content pane under their names followed by "." and the client id, which keeps the content of
    * several clients apart.
    */
   public SkinWindow addChildTemplate(SkinFrame frame, Object owner, String id, Container panel, int clientId) {
      ApplicationCallback callback = owner instanceof ApplicationCallback ? (ApplicationCallback)owner : null;
      SkinWindow child;
      try {
         child = new SkinWindow(frame,skin,id,callback);
      } catch (SkinException exc) {
         throw new IllegalArgumentException(exc.getMessage(),exc);
      }
      child.putClientProperty("SkinUtility.clientId",Integer.valueOf(clientId));
      if (frame != null && frame.getSkinContentPane() != null) {
         frame.getSkinContentPane().addComponents(child,"." + clientId);
      }
      child.setOpaque(false);
      panel.setLayout(new java.awt.BorderLayout());
      panel.add(child,java.awt.BorderLayout.CENTER);
      panel.validate();
      return child;
   }

   /**
    * Takes the component out of the frame's window again.
    */
   public void removeChildTemplate(SkinFrame frame, Component component) {
      if (component == null) {
         return;
      }
      Container parent = component.getParent();
      if (parent != null) {
         parent.remove(component);
         parent.validate();
         parent.repaint();
      }
      if (component instanceof SkinWindow) {
         ((SkinWindow)component).release();
      }
   }

   // ------------------------------------------------------------------ choosers

   public String browseForFolder(int windowReference, JFrame owner, String title, String rootFolder) {
      return skin.getBridge() == null ? null : skin.getBridge().browseForFolder(windowReference,owner,title,rootFolder);
   }

   public String[] getOpenFileName(int windowReference, JFrame owner, String title, String initialFolder, String initialFile, String[] filters, int activeFilter, boolean multiSelect, boolean dereference) {
      return skin.getBridge() == null ? null : skin.getBridge().getOpenFileName(windowReference,owner,title,initialFolder,initialFile,filters,activeFilter,multiSelect,dereference);
   }

   public String getSaveFileName(int windowReference, JFrame owner, String title, String initialFolder, String initialFile, String[] filters, int activeFilter) {
      return skin.getBridge() == null ? null : skin.getBridge().getSaveFileName(windowReference,owner,title,initialFolder,initialFile,filters,activeFilter);
   }

   // ------------------------------------------------------------------ static helpers

   /**
    * An icon holding a copy of the image, fully loaded.
    */
   public static ImageIcon createImageIcon(Image image) {
      ImageIcon loaded = new ImageIcon(image);
      int w = loaded.getIconWidth();
      int h = loaded.getIconHeight();
      if (w <= 0 || h <= 0) {
         return loaded;
      }
      BufferedImage copy = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
      java.awt.Graphics g = copy.createGraphics();
      g.drawImage(loaded.getImage(),0,0,null);
      g.dispose();
      return new ImageIcon(copy);
   }

   /**
    * Fits an open pop-up to the items it holds now.
    */
   public static void resetPopup(JPopupMenu popup) {
      popup.invalidate();
      popup.pack();
      popup.revalidate();
      popup.repaint();
   }

}
