/*
 * Builds a skin window's Swing content from the skin's window element and keeps its components
 * findable. The constructor reads the size limits, title, sizeable flag and background, then build
 * walks the nested component elements and creates a frame and an instance for each. Each instance
 * is recorded by name, and by tag when it has one; lookups, state actions and addComponents all
 * work on these tables. Every window that builds without error joins a static list until release,
 * and the static helpers act on a snapshot of that list. performAction splits an action string on
 * colons and sends it to the callback, or else to the skin's bridge.
 */
package com.zalrelix.skin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The content of a skin window, built from the window description of that id in the skin:
 * &lt;window id=".." title=".." width=".." height=".." minwidth.. maxwidth..&gt; holding
 * &lt;component name=".." type=".." template=".." x=".." y=".." width=".." height=".."
 * border=".." scroll="true" tag=".."&gt; elements, nested for containers. The components are found
 * again by name (findComponent) or tag (findTaggedComponent); their actions go to the window's
 * ApplicationCallback, or to the skin's ApplicationBridge when there is none.
 */
public class SkinWindow extends JPanel implements SkinFrame {

   private static final long serialVersionUID = 1L;

   /**
    * Shared by all windows and guarded by synchronizing on the list itself; the constructor adds
    * to it and release removes from it.
    */
   private static final ArrayList windows = new ArrayList();

   private final SkinFrame owner;
   private final Skin skin;
   private final String id;
   private final ApplicationCallback callback;
   /**
    * Keyed by template name, holding the inner component even when it was wrapped in a scroll
    * pane; a repeated name replaces the earlier entry.
    */
   private final Hashtable components = new Hashtable();
   /**
    * Keyed by the tag attribute; like components, a repeated tag keeps only the last component.
    */
   private final Hashtable tagged = new Hashtable();
   private final Hashtable loaders = new Hashtable();
   /**
    * Passed as the fallback when the description has no width or height.
    */
   private Dimension defaultSize = new Dimension(240,320);
   private Dimension minSize = null;
   private Dimension maxSize = null;
   private String title = "";
   /**
    * Zero means no handle, as hasNativeWindowHandle checks.
    */
   private int nativeHandle = 0;
   private boolean sizeable = true;

   public SkinWindow(SkinFrame owner, Skin skin, String id, ApplicationCallback callback) throws SkinException {
      // The superclass must be built before the description is read, so it gets a plain layout
      // here, which is replaced once the described size is known.
      super(new SkinLayout());
      this.owner = owner;
      this.skin = skin;
      this.id = id;
      this.callback = callback;
      setName(id);
      Element description = skin.findWindow(id);
      if (description == null) {
         // Thrown before build and before registration, so a missing description leaves nothing in
         // the shared list.
         throw new SkinException("No window " + id + " in skin " + skin.getName());
      }
      defaultSize = new Dimension(Skin.intAttribute(description,"width",defaultSize.width),Skin.intAttribute(description,"height",defaultSize.height));
      ((SkinLayout)getLayout()).invalidateLayout(this);
      // The new layout carries the described default size.
      setLayout(new SkinLayout(defaultSize));
      // Limits are set only when minwidth or maxwidth is present; the other axis falls back to the
      // given default, so minwidth="100" alone gives 100 by 0.
      if (description.getAttribute("minwidth").length() > 0) {
         minSize = new Dimension(Skin.intAttribute(description,"minwidth",0),Skin.intAttribute(description,"minheight",0));
      }
      if (description.getAttribute("maxwidth").length() > 0) {
         maxSize = new Dimension(Skin.intAttribute(description,"maxwidth",Integer.MAX_VALUE),Skin.intAttribute(description,"maxheight",Integer.MAX_VALUE));
      }
      String t = description.getAttribute("title");
      // The attribute is a string table key, not the title text itself.
      title = t.length() == 0 ? "" : skin.findStringTableEntry(t);
      // Only the exact lowercase "false" turns resizing off.
      sizeable = !"false".equals(description.getAttribute("sizeable"));
      java.awt.Color background = skin.resolveColor(description.getAttribute("background"),null);
      if (background != null) {
         setBackground(background);
      }
      // Registration follows build, so a SkinException from a nested component leaves the window
      // out of the shared list.
      build(description,this);
      synchronized (windows) {
         windows.add(this);
      }
   }

   // ------------------------------------------------------------------ building

   private void build(Element parentElement, Container parent) throws SkinException {
      NodeList nodes = parentElement.getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++) {
         Node node = nodes.item(i);
         // Text, comments and elements of other names between the components are skipped.
         if (!(node instanceof Element) || !((Element)node).getTagName().equals("component")) {
            continue;
         }
         Element e = (Element)node;
         ComponentTemplate template = ComponentTemplate.create(skin,e);
         FrameComponent frame = createFrame(template.getType());
         // The four attributes go to ComponentBounds as raw strings.
         frame.setBounds(new ComponentBounds(e.getAttribute("x"),e.getAttribute("y"),e.getAttribute("width"),e.getAttribute("height")));
         if (e.getAttribute("border").length() > 0) {
            frame.setBorderName(e.getAttribute("border"));
         }
         JComponent c = createComponent(template,frame);
         // Only the exact value "false" hides the component.
         if (e.getAttribute("visible").equals("false")) {
            c.setVisible(false);
         }
         JComponent placed = c;
         if (e.getAttribute("scroll").equals("true")) {
            // The wrapper uses the skin's Default.ScrollPane template and a plain frame, and its
            // border is cleared; a tree frame is given the wrapper.
            InstanceScrollPane scroll = new InstanceScrollPane(this,skin.findTemplate("Default.ScrollPane"),new FrameComponent(),null);
            scroll.setViewportView(c);
            scroll.setBorder(null);
            if (frame instanceof FrameTree) {
               ((FrameTree)frame).setScrollPane(scroll);
            }
            placed = scroll;
         }
         // The frame receives the parent together with the placed component, which is the scroll
         // pane when one was made and the component otherwise.
         frame.realizeParent(parent,placed);
         // The name is registered after placement, so a lookup returns the inner component and not
         // its scroll pane.
         components.put(template.getName(),c);
         if (e.getAttribute("tag").length() > 0) {
            tagged.put(e.getAttribute("tag"),c);
         }
         // Every JComponent is a Container, so in practice only scroll-pane components skip this
         // step; nested elements are built into the component itself.
         if (c instanceof Container && !(c instanceof JScrollPane)) {
            build(e,c);
         }
      }
   }

   /**
    * Only label, panel, toolbox, tab and tree get a frame of their own kind; any other type gets a
    * plain FrameComponent.
    */
   static FrameComponent createFrame(String type) {
      if (type.equals("label")) {
         return new FrameLabel();
      }
      if (type.equals("panel") || type.equals("toolbox")) {
         return new FramePanel();
      }
      if (type.equals("tab")) {
         return new FrameTab();
      }
      if (type.equals("tree")) {
         return new FrameTree();
      }
      return new FrameComponent();
   }

   /**
    * A component of the template's type, belonging to this window.
    */
   public JComponent createComponent(ComponentTemplate template, FrameComponent frame) {
      // Each known type gets its instance class, with null insets. The type "panel" and any
      // unknown type fall through to the panel below.
      String type = template.getType();
      Insets none = null;
      if (type.equals("label")) return new InstanceLabel(this,template,frame,none);
      if (type.equals("image")) return new InstanceImage(this,template,frame,none);
      if (type.equals("button")) return new InstanceButton(this,template,frame,none);
      if (type.equals("toolicon")) return new InstanceToolIcon(this,template,frame,none);
      if (type.equals("toggleicon")) return new InstanceToggleIcon(this,template,frame,none);
      if (type.equals("checkbox")) return new InstanceCheckBox(this,template,frame,none);
      if (type.equals("combobox")) return new InstanceComboBox(this,template,frame,none);
      if (type.equals("list")) return new InstanceList(this,template,frame,none);
      if (type.equals("menu")) return new InstanceMenu(this,template,frame,none);
      if (type.equals("menuitem")) return new InstanceMenuItem(this,template,frame,none);
      if (type.equals("password")) return new InstancePassword(this,template,frame,none);
      if (type.equals("textfield")) return new InstanceTextField(this,template,frame,none);
      if (type.equals("textedit")) return new InstanceTextEdit(this,template,frame,none);
      if (type.equals("textpane")) return new InstanceTextPane(this,template,frame,none);
      if (type.equals("scrollpane")) return new InstanceScrollPane(this,template,frame,none);
      if (type.equals("slider")) return new InstanceSlider(this,template,frame,none);
      if (type.equals("splitter")) return new InstanceSplitter(this,template,frame,none);
      if (type.equals("tab")) return new InstanceTab(this,template,frame,none);
      if (type.equals("table")) return new InstanceTable(this,template,frame,none);
      if (type.equals("tree")) return new InstanceTree(this,template,frame,none);
      if (type.equals("toolbox")) return new InstanceToolBox(this,template,frame,none);
      // The fallback panel lays out its children with a SkinLayout and is transparent when its
      // template has no background.
      InstancePanel panel = new InstancePanel(this,template,frame,none);
      panel.setLayout(new SkinLayout());
      if (template.getAttributes().getBackground() == null) {
         panel.setOpaque(false);
      }
      return panel;
   }

   // ------------------------------------------------------------------ lookup

   public String getId() {
      return id;
   }

   public InstanceQuery findComponent(String name) {
      // Returns null for an unknown name.
      return (InstanceQuery)components.get(name);
   }

   /**
    * The named component when it is of the given class, else null.
    */
   public InstanceQuery findComponent(String name, Class type) {
      InstanceQuery q = findComponent(name);
      // isInstance is false for null, so a missing name and a component of the wrong class both
      // give null.
      return type.isInstance(q) ? q : null;
   }

   /**
    * As findComponent; with required set, a component that is missing or of another class
    * throws.
    */
   public InstanceQuery findComponent(String name, Class type, boolean required) throws SkinException {
      InstanceQuery q = findComponent(name,type);
      // Without required, a miss just returns null.
      if (q == null && required) {
         throw new SkinException("Window " + id + " has no " + type.getName() + " named " + name);
      }
      return q;
   }

   public InstanceQuery findTaggedComponent(String tag) {
      return (InstanceQuery)tagged.get(tag);
   }

   /**
    * Makes the components of a window built into this one findable here too, each name followed
    * by the suffix.
    */
   void addComponents(SkinWindow child, String suffix) {
      // Only names are copied, not tags: a child component "ok" with suffix "_2" is found here as
      // "ok_2", replacing any entry already under that key.
      for (java.util.Enumeration e = child.components.keys(); e.hasMoreElements();) {
         Object name = e.nextElement();
         components.put(name + suffix,child.components.get(name));
      }
   }

   /**
    * Registers what builds the content of a component the application fills itself.
    */
   public void addLoader(String name, Object loader) {
      // Hashtable refuses null values, so a null loader is taken to mean removing the entry.
      if (loader == null) {
         loaders.remove(name);
      } else {
         loaders.put(name,loader);
      }
   }

   public Object getLoader(String name) {
      return loaders.get(name);
   }

   public Container getContentContainer() {
      return this;
   }

   /**
    * Sends a component's action to the window's callback; without one, "application" actions go
    * to the skin's bridge.
    */
   public void performAction(InstanceQuery query, String action) {
      // StringTokenizer drops empty tokens, so "application::close" gives the two values
      // "application" and "close".
      StringTokenizer st = new StringTokenizer(action,":");
      String[] values = new String[st.countTokens()];
      for (int i = 0; i < values.length; i++) {
         values[i] = st.nextToken();
      }
      // When the window has a callback, it receives every action, whatever its first token.
      if (callback != null) {
         callback.parseAction(query,values,values.length);
         return;
      }
      ApplicationBridge bridge = skin.getBridge();
      // Without a callback, only actions of at least two tokens whose first token is "application"
      // (in any case) reach the bridge; anything else is dropped.
      if (bridge == null || values.length < 2 || !values[0].equalsIgnoreCase("application")) {
         return;
      }
      if (values[1].equalsIgnoreCase("close")) {
         bridge.applicationClose();
      } else if (values[1].equalsIgnoreCase("restart")) {
         bridge.applicationRestart();
      } else if (values[1].equalsIgnoreCase("browser")) {
         // Browser and resource commands get the full token array: for "application:browser:x"
         // that is three values, with the argument at index 2.
         bridge.applicationBrowser(values,values.length);
      } else if (values[1].equalsIgnoreCase("resource")) {
         bridge.applicationResource(values,values.length);
      } else {
         // Any other second token goes to the bridge as a generic command.
         bridge.handleCommand(query,values,values.length);
      }
   }

   // ------------------------------------------------------------------ sizes and native handle

   public Dimension getDefaultFrameSize() {
      // A copy is returned so callers cannot change the stored size.
      return new Dimension(defaultSize);
   }

   public Dimension getMinFrameSize() {
      // Null means the description set no limit.
      return minSize == null ? null : new Dimension(minSize);
   }

   public Dimension getMaxFrameSize() {
      return maxSize == null ? null : new Dimension(maxSize);
   }

   public String getTitle() {
      return title;
   }

   /**
    * Sets the title shown by the window this content belongs to.
    */
   public void setTitle(String title) {
      // The title is stored even before the panel is in a window; only a Frame or Dialog ancestor
      // shows it.
      this.title = title;
      Window w = SwingUtilities.getWindowAncestor(this);
      if (w instanceof java.awt.Frame) {
         ((java.awt.Frame)w).setTitle(title);
      } else if (w instanceof java.awt.Dialog) {
         ((java.awt.Dialog)w).setTitle(title);
      }
   }

   public boolean isSizeable() {
      return sizeable;
   }

   /**
    * As with setTitle, only a Frame or Dialog ancestor is changed; before that the flag is only
    * stored.
    */
   public void setSizeable(boolean sizeable) {
      this.sizeable = sizeable;
      Window w = SwingUtilities.getWindowAncestor(this);
      if (w instanceof java.awt.Frame) {
         ((java.awt.Frame)w).setResizable(sizeable);
      } else if (w instanceof java.awt.Dialog) {
         ((java.awt.Dialog)w).setResizable(sizeable);
      }
   }

   /**
    * Lays the components out again for the current size.
    */
   public void resizeComponents() {
      // revalidate only queues a layout pass, and repaint follows it.
      revalidate();
      repaint();
   }

   /**
    * Lays out again only the given part of the window.
    */
   public void resizeComponents(Component part) {
      if (part == null) {
         resizeComponents();
         return;
      }
      // Unlike the whole-window form, the part's subtree is validated at once, within the call.
      part.invalidate();
      part.validate();
      part.repaint();
   }

   public int getNativeWindowHandle() {
      return nativeHandle;
   }

   public boolean hasNativeWindowHandle() {
      return nativeHandle != 0;
   }

   public void setNativeWindowHandle(int handle) {
      nativeHandle = handle;
   }

   public void clearNativeWindowHandle() {
      nativeHandle = 0;
   }

   // ------------------------------------------------------------------ SkinFrame

   public Skin getSkin() {
      return skin;
   }

   public SkinWindow getSkinContentPane() {
      return this;
   }

   public JFrame getFrame() {
      // The request goes up to an owner that is another frame; otherwise the result is this
      // panel's own window, or null when that window is not a JFrame.
      if (owner != null && owner != this) {
         return owner.getFrame();
      }
      Window w = SwingUtilities.getWindowAncestor(this);
      return w instanceof JFrame ? (JFrame)w : null;
   }

   public void addSkinFrameListener(SkinFrameListener listener) {
      // Without a distinct owner, the listener is not recorded anywhere.
      if (owner != null && owner != this) {
         owner.addSkinFrameListener(listener);
      }
   }

   public void removeSkinFrameListener(SkinFrameListener listener) {
      if (owner != null && owner != this) {
         owner.removeSkinFrameListener(listener);
      }
   }

   /**
    * Forgets the window, so state actions no longer reach it.
    */
   public void release() {
      // Once removed, the static applyStateAction and repaintAll no longer reach this window.
      synchronized (windows) {
         windows.remove(this);
      }
   }

   // ------------------------------------------------------------------ static helpers

   /**
    * The skin window the component belongs to, or null.
    */
   public static SkinWindow getSkinFrame(Component component) {
      // Walks up the parents, starting from the component itself.
      Component c = component;
      while (c != null) {
         if (c instanceof SkinWindow) {
            return (SkinWindow)c;
         }
         // This also finds a window whose content pane is a SkinWindow, starting from the window
         // itself.
         if (c instanceof javax.swing.RootPaneContainer && ((javax.swing.RootPaneContainer)c).getContentPane() instanceof SkinWindow) {
            return (SkinWindow)((javax.swing.RootPaneContainer)c).getContentPane();
         }
         // A popup menu is not a child of what opened it, so the walk jumps to its invoker; this
         // lets a menu item find its window.
         c = c instanceof javax.swing.JPopupMenu ? ((javax.swing.JPopupMenu)c).getInvoker() : c.getParent();
      }
      return null;
   }

   /**
    * Fits the window of the component to what its content asks for, in width, height or both.
    */
   public static void updateSizedWindow(Component component, boolean width, boolean height) {
      // The component may be the window itself or any component inside one.
      Window w = component instanceof Window ? (Window)component : SwingUtilities.getWindowAncestor(component);
      if (w == null) {
         return;
      }
      Dimension current = w.getSize();
      // pack is used only to learn the preferred size; the axis not chosen is put back. Current
      // 400x300, packed 250x500, width only gives 250x300.
      w.pack();
      Dimension packed = w.getSize();
      w.setSize(width ? packed.width : current.width,height ? packed.height : current.height);
      w.validate();
   }

   /**
    * Sets a property ("visible" or "enabled") of the component of that name, in every window.
    */
   static void applyStateAction(String name, String property, String value) {
      Object[] all;
      synchronized (windows) {
         // A snapshot is taken so the windows are changed without holding the lock, and a release
         // during the loop cannot disturb it.
         all = windows.toArray();
      }
      for (int i = 0; i < all.length; i++) {
         ((SkinWindow)all[i]).applyStateAction(name,property,value,null);
      }
   }

   /**
    * Applies one state action to this window's component of that name, if it has one, and adds
    * the name to changes (when given).
    */
   void applyStateAction(String name, String property, String value, java.util.List changes) {
      // Only "true" in any case turns the property on; any other value, null included, turns it
      // off.
      boolean on = Boolean.valueOf(value).booleanValue();
      Object c = components.get(name);
      if (c instanceof JComponent) {
         if (property.equalsIgnoreCase("visible")) {
            ((JComponent)c).setVisible(on);
         } else if (property.equalsIgnoreCase("enabled")) {
            ((JComponent)c).setEnabled(on);
         }
         // The name is recorded whenever the component exists, even when the property is neither
         // visible nor enabled.
         if (changes != null) {
            changes.add(name);
         }
      }
   }

   /**
    * Uses the same snapshot pattern as applyStateAction.
    */
   static void repaintAll() {
      Object[] all;
      synchronized (windows) {
         all = windows.toArray();
      }
      for (int i = 0; i < all.length; i++) {
         ((SkinWindow)all[i]).repaint();
      }
   }

}
