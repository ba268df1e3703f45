package com.zalrelix.skin;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A loaded skin: the description (skin.xml) of the windows, component templates, borders, images,
 * colours, constants and properties of the user interface, plus the string table of the current
 * language. Windows are built from it by id (see SkinWindow).
 *
 * The description is read from a directory or a class-path folder. Its root element is
 * &lt;skin name=".." description=".."&gt; holding &lt;property&gt;, &lt;constant&gt;, &lt;color&gt;,
 * &lt;image&gt;, &lt;border&gt;, &lt;template&gt;, &lt;subskin&gt;, &lt;state&gt; and &lt;window&gt; elements.
 */
public class Skin {

   /** Watches Swing repaints made off the event thread and reports them to its listeners. */
   public static final SkinRepaintManager repaintManager = new SkinRepaintManager();

   private static String applicationName = "Qnext";
   private static Logger log = Logger.getLogger("skin");
   private static Hashtable translateLanguage = null;
   private static ComponentOrientation orientation = ComponentOrientation.LEFT_TO_RIGHT;
   private static Skin current = null;
   private static final Hashtable imageCache = new Hashtable();

   public final SkinMenu skinMenu;
   public final SkinUtility utility;
   public final SkinAudio audio = new SkinAudio();

   private final ApplicationBridge bridge;
   private final String base;
   private String name = "";
   private String description = "";
   private final Properties properties = new Properties();
   private final Hashtable constants = new Hashtable();
   private final Hashtable colors = new Hashtable();
   private final Hashtable images = new Hashtable();
   private final Hashtable imageBases = new Hashtable();
   private final Hashtable borders = new Hashtable();
   private final Hashtable templates = new Hashtable();
   private final Hashtable windows = new Hashtable();
   private final Hashtable stateActions = new Hashtable();
   private final ArrayList subskins = new ArrayList();
   private Hashtable stringTable = new Hashtable();

   /**
    * Loads base + "skin.xml", where base is a directory path or a class-path folder ending in '/'.
    * The newest skin is the one the static image lookup uses.
    */
   public Skin(ApplicationBridge bridge, String base) throws SkinException {
      this.bridge = bridge;
      this.base = base.endsWith("/") || base.endsWith(File.separator) ? base : base + "/";
      skinMenu = new SkinMenu(this);
      utility = new SkinUtility(this);
      load(this.base + "skin.xml");
      current = this;
      TranslucentPopupFactory.install();
   }

   // ------------------------------------------------------------------ static services

   public static void setApplicationName(String name) {
      applicationName = name;
   }

   public static String getApplicationName() {
      return applicationName;
   }

   public static void setLog(Logger logger) {
      log = logger;
   }

   public static Logger getLog() {
      return log;
   }

   /**
    * The table (a translation) that findStringTableEntry consults before the skin's own language.
    */
   public static void setTranslateLanguage(Hashtable table) {
      translateLanguage = table;
   }

   public static void initComponentOrientation(Locale locale) {
      orientation = ComponentOrientation.getOrientation(locale);
   }

   public static ComponentOrientation getComponentOrientation() {
      return orientation;
   }

   /**
    * Drops what was read from the desktop (fonts, rendering hints), so it is read again.
    */
   public static void resetDesktopProperties() {
      imageCache.clear();
      if (current != null) {
         SkinWindow.repaintAll();
      }
   }

   public static Skin getCurrent() {
      return current;
   }

   /** Makes the skin the one the static image lookup uses again (after another was loaded to be looked at). */
   public static void setCurrent(Skin skin) {
      current = skin;
   }

   /**
    * Reports to the repaint manager's listeners (type 0) when called off the event thread.
    */
   public static void validateThread() {
      if (!SwingUtilities.isEventDispatchThread()) {
         repaintManager.trap(0);
      }
   }

   /**
    * Turns on anti-aliased text and shapes.
    */
   public static void prepareGraphics(Graphics g) {
      if (g instanceof Graphics2D) {
         Graphics2D g2 = (Graphics2D)g;
         Map hints = (Map)Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
         if (hints != null) {
            g2.addRenderingHints(hints);
         } else {
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
         }
         g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
      }
   }

   /**
    * The image the current skin declares under the key, or null when it declares none.
    */
   public static ImageIcon findImage(String key) {
      return findImage(key,true);
   }

   /**
    * @param cached false loads a fresh copy instead of the shared one
    */
   public static ImageIcon findImage(String key, boolean cached) {
      if (current == null || key == null) {
         return null;
      }
      return current.loadImage(key,cached);
   }

   public static ImageIcon findImage(byte[] data) {
      if (data == null) {
         return null;
      }
      ImageIcon icon = new ImageIcon(data);
      return icon.getIconWidth() > 0 ? icon : null;
   }

   // ------------------------------------------------------------------ instance

   public String getName() {
      return name;
   }

   public String getDescription() {
      return description;
   }

   public ApplicationBridge getBridge() {
      return bridge;
   }

   public Skin getSkin() {
      return this;
   }

   public SkinUtility getUtility() {
      return utility;
   }

   public String getProperty(String key) {
      return properties.getProperty(key);
   }

   public Subskin[] getSubskins() {
      return (Subskin[])subskins.toArray(new Subskin[subskins.size()]);
   }

   /**
    * Sets the strings of the current language. A key of the translate language is taken from it
    * first; keys missing from both fall back to the key itself.
    */
   public void setStringTable(Hashtable table) {
      stringTable = table == null ? new Hashtable() : table;
   }

   public String findStringTableEntry(String key) {
      String value = findStringTableEntry(key, true);
      return (value == null) ? key : value;
   }

   /**
    * The string table entry of key; a missing entry gives null when nullIfMissing, else the key.
    */
   public String findStringTableEntry(String key, boolean nullIfMissing) {
      Object value = translateLanguage == null ? null : translateLanguage.get(key);
      if (value == null) {
         value = stringTable.get(key);
      }
      if (value == null) {
         log.log(Level.FINE,"String not found: " + key);
         return nullIfMissing ? null : key;
      }
      return value.toString();
   }

   /**
    * The string table entry read as a number, or def when missing or not a number.
    */
   public int findIntegerTableEntry(String key, int def) {
      Object value = translateLanguage == null ? null : translateLanguage.get(key);
      if (value == null) {
         value = stringTable.get(key);
      }
      if (value == null) {
         return findConstantInteger(key,def);
      }
      try {
         return Integer.parseInt(value.toString().trim());
      } catch (NumberFormatException exc) {
         return def;
      }
   }

   /**
    * Adds the entries of the table to the string table, replacing entries of the same key.
    */
   public void addStrings(Hashtable table) {
      if (table != null) {
         stringTable.putAll(table);
      }
   }

   public String findConstant(String key) {
      return (String)constants.get(key);
   }

   public int findConstantInteger(String key, int def) {
      String value = findConstant(key);
      if (value == null) {
         return def;
      }
      try {
         return Integer.parseInt(value.trim());
      } catch (NumberFormatException exc) {
         return def;
      }
   }

   public boolean resolveBoolean(String key, boolean def) {
      String value = findConstant(key);
      if (value == null) {
         value = getProperty(key);
      }
      return value == null ? def : Boolean.valueOf(value.trim()).booleanValue();
   }

   /**
    * A colour declared under the key, or a literal "#rrggbb"; def otherwise.
    */
   public Color resolveColor(String key, Color def) {
      if (key == null) {
         return def;
      }
      Color c = (Color)colors.get(key);
      if (c != null) {
         return c;
      }
      Color literal = parseColor(key);
      return literal != null ? literal : def;
   }

   /**
    * Sets the colour under the key, as a theme does; null takes the key's colour away.
    */
   public void setColor(String key, Color color) {
      if (color == null) {
         colors.remove(key);
      } else {
         colors.put(key,color);
      }
   }

   public Color getFocusColor() {
      return resolveColor("Color.Focus",UIManager.getColor("textHighlight") != null ? UIManager.getColor("textHighlight") : new Color(0x3366cc));
   }

   /**
    * Frames the area (a row under the mouse) in the focus colour.
    */
   public void paintRolloverFocus(Graphics g, int x, int y, int width, int height) {
      if (width <= 0 || height <= 0) {
         return;
      }
      Color old = g.getColor();
      g.setColor(getFocusColor());
      g.drawRect(x,y,width - 1,height - 1);
      g.setColor(old);
   }

   public FrameBorder findBorder(String key) {
      FrameBorder border = (FrameBorder)borders.get(key);
      return border != null ? border : new FrameBorder(key,new java.awt.Insets(0,0,0,0),null);
   }

   /**
    * The template of that name; an unknown name gives a plain template of that name.
    */
   public ComponentTemplate findTemplate(String key) {
      ComponentTemplate template = (ComponentTemplate)templates.get(key);
      return template != null ? template : new ComponentTemplate(key,null);
   }

   /**
    * The description of the window of that id, or null.
    */
   public Element findWindow(String id) {
      return (Element)windows.get(id);
   }

   /**
    * Runs the actions the skin binds to a state string such as "MainConsole=normal": each names a
    * component and a property it takes ("visible", "enabled").
    */
   public void performStateAction(String state) {
      ArrayList actions = (ArrayList)stateActions.get(state.toLowerCase());
      if (actions == null) {
         return;
      }
      for (int i = 0; i < actions.size(); i++) {
         String[] action = (String[])actions.get(i);
         SkinWindow.applyStateAction(action[0],action[1],action[2]);
      }
   }

   /**
    * Applies the actions the skin binds to a state string to one frame's components (a frame
    * shown later catches up with the states in force); the names of the components changed are
    * added to changes.
    */
   public void synchronizeState(SkinFrame frame, ArrayList changes, String state) {
      ArrayList actions = (ArrayList)stateActions.get(state.toLowerCase());
      SkinWindow window = frame.getSkinContentPane();
      if (actions == null || window == null) {
         return;
      }
      for (int i = 0; i < actions.size(); i++) {
         String[] action = (String[])actions.get(i);
         window.applyStateAction(action[0],action[1],action[2],changes);
      }
   }

   /**
    * As performStateAction(state), on the components of that frame's window only.
    */
   public void performStateAction(SkinFrame frame, String state) {
      if (frame != null) {
         synchronizeState(frame,new ArrayList(),state);
      }
   }

   // ------------------------------------------------------------------ loading

   ImageIcon loadImage(String key, boolean cached) {
      Element image = (Element)images.get(key);
      if (image == null) {
         return null;
      }
      String cacheKey = base + key;
      if (cached) {
         ImageIcon icon = (ImageIcon)imageCache.get(cacheKey);
         if (icon != null) {
            return icon;
         }
      }
      ImageIcon icon = null;
      String src = image.getAttribute("src");
      if (src.length() > 0) {
         URL url = locate((String)imageBases.get(key),src);
         if (url != null) {
            icon = new ImageIcon(url);
            if (icon.getIconWidth() <= 0) {
               icon = null;
            }
         }
      }
      if (icon == null) {
         // Art that is not there is a plain box of the declared size, so its control can be found:
         // of the entry's colour ("#rrggbb", a state's icon), else grey
         int w = Math.max(1,intAttribute(image,"width",16));
         int h = Math.max(1,intAttribute(image,"height",16));
         BufferedImage blank = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
         Graphics g = blank.getGraphics();
         Color fill = parseColor(image.getAttribute("color"));
         g.setColor(fill != null ? fill : Color.LIGHT_GRAY);
         g.fillRect(0,0,w,h);
         g.setColor(Color.GRAY);
         g.drawRect(0,0,w - 1,h - 1);
         g.dispose();
         icon = new ImageIcon(blank);
      }
      if (cached) {
         imageCache.put(cacheKey,icon);
      }
      return icon;
   }

   /**
    * A file of the skin, as a URL: from the skin directory or the class path.
    */
   public URL locate(String path) {
      return locate(base,path);
   }

   private URL locate(String base, String path) {
      try {
         File file = new File(base + path);
         if (file.isFile()) {
            return file.toURI().toURL();
         }
      } catch (Exception exc) {
         // not a file
      }
      String resource = base + path;
      if (resource.startsWith("/")) {
         resource = resource.substring(1);
      }
      return Skin.class.getClassLoader().getResource(resource);
   }

   private void load(String path) throws SkinException {
      InputStream in = null;
      try {
         File file = new File(path);
         if (file.isFile()) {
            try {
               in = new FileInputStream(file);
            } catch (java.io.IOException exc) {
               throw new SkinException("Skin description unreadable: " + path);
            }
         } else {
            String resource = path.startsWith("/") ? path.substring(1) : path;
            in = Skin.class.getClassLoader().getResourceAsStream(resource);
         }
         if (in == null) {
            throw new SkinException("Skin description not found: " + path);
         }
         Element root = merge(in,base);
         name = root.getAttribute("name");
         description = root.getAttribute("description");
      } finally {
         if (in != null) {
            try {
               in.close();
            } catch (Exception exc) {
               // ignore
            }
         }
      }
   }

   /**
    * Adds what a skin description holds (windows, templates, images...) to this skin. Images of
    * an extension are found relative to its own base.
    */
   public Element merge(InputStream in, String imageBase) throws SkinException {
      try {
         Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
         Element root = doc.getDocumentElement();
         NodeList nodes = root.getChildNodes();
         for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (!(node instanceof Element)) {
               continue;
            }
            Element e = (Element)node;
            String tag = e.getTagName();
            String key = e.getAttribute("key");
            if (tag.equals("property")) {
               properties.setProperty(key,e.getAttribute("value"));
            } else if (tag.equals("constant")) {
               constants.put(key,e.getAttribute("value"));
            } else if (tag.equals("color")) {
               Color c = parseColor(e.getAttribute("value"));
               if (c != null) {
                  colors.put(key,c);
               }
            } else if (tag.equals("image")) {
               images.put(key,e);
               imageBases.put(key,imageBase);
            } else if (tag.equals("border")) {
               borders.put(key,new FrameBorder(key,
                  new java.awt.Insets(intAttribute(e,"top",0),intAttribute(e,"left",0),intAttribute(e,"bottom",0),intAttribute(e,"right",0)),
                  resolveColor(e.getAttribute("color"),null)));
            } else if (tag.equals("template")) {
               templates.put(e.getAttribute("name"),ComponentTemplate.create(this,e));
            } else if (tag.equals("sound")) {
               if (e.getAttribute("src").length() > 0) {
                  audio.audioFiles.put(key,locate(imageBase,e.getAttribute("src")));
               }
            } else if (tag.equals("subskin")) {
               subskins.add(new Subskin(e.getAttribute("id"),e.getAttribute("name")));
            } else if (tag.equals("state")) {
               String state = e.getAttribute("value").toLowerCase();
               ArrayList list = (ArrayList)stateActions.get(state);
               if (list == null) {
                  list = new ArrayList();
                  stateActions.put(state,list);
               }
               list.add(new String[] { e.getAttribute("component"),e.getAttribute("property"),e.getAttribute("set") });
            } else if (tag.equals("window")) {
               windows.put(e.getAttribute("id"),e);
            }
         }
         return root;
      } catch (Exception exc) {
         throw new SkinException("Skin description unreadable (" + exc + ")");
      }
   }

   static int intAttribute(Element e, String name, int def) {
      String value = e.getAttribute(name);
      if (value == null || value.length() == 0) {
         return def;
      }
      try {
         return Integer.parseInt(value.trim());
      } catch (NumberFormatException exc) {
         return def;
      }
   }

   static Color parseColor(String value) {
      if (value == null || !value.startsWith("#")) {
         return null;
      }
      try {
         return new Color(Integer.parseInt(value.substring(1),16));
      } catch (NumberFormatException exc) {
         return null;
      }
   }

   /**
    * The repaint manager that the skin installs: it reports each repaint requested off the event
    * thread (type 1) and each trapped call of validateThread (type 0) to its listeners.
    */
   public static final class SkinRepaintManager extends RepaintManager {

      private final ArrayList listeners = new ArrayList();
      private boolean installed = false;

      public synchronized void addListener(IllegalThreadListener listener) {
         listeners.add(listener);
         if (!installed) {
            installed = true;
            RepaintManager.setCurrentManager(this);
         }
      }

      public synchronized void removeListener(IllegalThreadListener listener) {
         listeners.remove(listener);
      }

      void trap(int type) {
         Object[] all;
         synchronized (this) {
            all = listeners.toArray();
         }
         for (int i = 0; i < all.length; i++) {
            ((IllegalThreadListener)all[i]).operationTrapped(type);
         }
      }

      @Override
      public void addDirtyRegion(javax.swing.JComponent c, int x, int y, int w, int h) {
         if (!SwingUtilities.isEventDispatchThread()) {
            trap(1);
         }
         super.addDirtyRegion(c,x,y,w,h);
      }

   }

   /**
    * The skin's sounds. Sounds play through the Java sound system; close releases the lines that
    * are open.
    */
   public static final class SkinAudio {

      /** The sound files the skin names. */
      public final com.zalrelix.audio.AudioFileManager audioFiles = new com.zalrelix.audio.AudioFileManager();

      private final ArrayList open = new ArrayList();

      public synchronized void play(URL sound) {
         if (sound == null) {
            return;
         }
         try {
            final javax.sound.sampled.Clip clip = javax.sound.sampled.AudioSystem.getClip();
            javax.sound.sampled.AudioInputStream stream = javax.sound.sampled.AudioSystem.getAudioInputStream(sound);
            try {
               clip.open(stream);
            } finally {
               stream.close();
            }
            clip.addLineListener(new javax.sound.sampled.LineListener() {
               public void update(javax.sound.sampled.LineEvent event) {
                  if (event.getType() == javax.sound.sampled.LineEvent.Type.STOP) {
                     synchronized (SkinAudio.this) {
                        open.remove(clip);
                     }
                     clip.close();
                  }
               }
            });
            open.add(clip);
            clip.start();
         } catch (Exception exc) {
            // A machine without sound plays nothing
         }
      }

      public synchronized void close() {
         Object[] all = open.toArray();
         open.clear();
         for (int i = 0; i < all.length; i++) {
            ((javax.sound.sampled.Clip)all[i]).close();
         }
      }

   }

}
