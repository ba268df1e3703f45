/*
 * Builds the splash's DialogModel from an XML description. load parses the root element, sets the
 * model's size and font, then adds each readable image element as an image resource, each text
 * element as a message place and each frame element as a SplashFrame, in document order. Every
 * read goes through open, which looks in the archive first (a directory or a zip file) and falls
 * back to the class loader. Numeric attributes go through intAttribute, so an absent or malformed
 * number takes its default rather than failing the load.
 */
package com.zalrelix.splash;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.zalrelix.skin.SkinRegion;

/**
 * Reads a splash description into a DialogModel. The description and its images are read from
 * the archive given (a jar or a directory) and, when it does not hold them, from the class path.
 *
 * Format: &lt;splash width=".." height=".." font="SansSerif-PLAIN-11"&gt; with &lt;image id=".."
 * src=".."/&gt; (relative to the description), &lt;text id=".." x=".." y=".." color="#rrggbb"
 * align="left|center|right"/&gt; and &lt;frame name=".." image=".." delay="ms" next="index"
 * region="x,y x,y .."/&gt; elements.
 */
public class SkinLoader {

   /**
    * May be null, in which case open reads only from the class path.
    */
   private final String archive;
   private final String description;
   private final DialogModel model;

   public SkinLoader(String archive, String description, DialogModel model) {
      this.archive = archive;
      this.description = description;
      this.model = model;
   }

   public void load() throws Exception {
      // The description's folder, with its trailing slash, so image src paths resolve against it:
      // "skins/splash.xml" gives "skins/", while a bare "splash.xml" gives "" and its images are
      // looked up at the top level.
      String folder = description.lastIndexOf('/') >= 0 ? description.substring(0,description.lastIndexOf('/') + 1) : "";
      InputStream in = open(description);
      Element root;
      // The stream is closed whether or not parsing succeeds; a parse error leaves load before the
      // model is touched.
      try {
         root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
      } finally {
         in.close();
      }
      // Missing or non-numeric width and height fall back to 320 by 200.
      model.setSize(new Dimension(intAttribute(root,"width",320),intAttribute(root,"height",200)));
      // getAttribute returns "" for an absent attribute, so the model's font is replaced only when
      // one is given; Font.decode reads the "family-STYLE-size" form.
      if (root.getAttribute("font").length() > 0) {
         model.setFont(Font.decode(root.getAttribute("font")));
      }
      // getElementsByTagName finds matching elements at any depth below the root, not only direct
      // children.
      NodeList images = root.getElementsByTagName("image");
      for (int i = 0; i < images.getLength(); i++) {
         Element e = (Element)images.item(i);
         Image image = null;
         // Any failure while opening or decoding the image is swallowed; ImageIO.read also returns
         // null for a format it cannot read, and in both cases no resource is stored under that
         // id.
         try {
            InputStream img = open(folder + e.getAttribute("src"));
            try {
               image = ImageIO.read(img);
            } finally {
               img.close();
            }
         } catch (Exception exc) {
            // a missing image leaves the frame blank
         }
         if (image != null) {
            model.putResource(e.getAttribute("id"),new SkinResource(e.getAttribute("id"),image));
         }
      }
      NodeList texts = root.getElementsByTagName("text");
      for (int i = 0; i < texts.getLength(); i++) {
         Element e = (Element)texts.item(i);
         String align = e.getAttribute("align");
         // Any align value other than "center" or "right", including none, gives LEFT.
         int a = align.equals("center") ? SkinResource.CENTER : align.equals("right") ? SkinResource.RIGHT : SkinResource.LEFT;
         Color color = null;
         // The colour is read as hex after "#": "#ff8000" gives red 255, green 128, blue 0.
         // Without "#" it stays null, and SkinPanel paints it black. Malformed hex throws
         // NumberFormatException out of load, unlike the int attributes.
         if (e.getAttribute("color").startsWith("#")) {
            color = new Color(Integer.parseInt(e.getAttribute("color").substring(1),16));
         }
         model.putResource(e.getAttribute("id"),new SkinResource(e.getAttribute("id"),intAttribute(e,"x",0),intAttribute(e,"y",0),color,a));
      }
      NodeList frames = root.getElementsByTagName("frame");
      for (int i = 0; i < frames.getLength(); i++) {
         Element e = (Element)frames.item(i);
         // An empty or absent region attribute gives a null region.
         SkinRegion region = e.getAttribute("region").length() > 0 ? SkinRegion.parse(e.getAttribute("region")) : null;
         // Frames are added in document order, which is the order a frame's next index refers to;
         // delay and next default to 0.
         model.addFrame(new SplashFrame(e.getAttribute("name"),e.getAttribute("image"),intAttribute(e,"delay",0),intAttribute(e,"next",0),region));
      }
   }

   /**
    * The named file of the archive, else of the class path.
    */
   private InputStream open(String name) throws Exception {
      // A null archive skips both archive branches and goes straight to the class path.
      File file = archive == null ? null : new File(archive);
      if (file != null && file.isDirectory()) {
         // Inside a directory the name is a relative path; a missing file falls through to the
         // class path.
         File inside = new File(file,name);
         if (inside.isFile()) {
            return new FileInputStream(inside);
         }
      } else if (file != null && file.isFile()) {
         ZipFile zip = new ZipFile(file);
         try {
            ZipEntry entry = zip.getEntry(name);
            if (entry != null) {
               InputStream in = zip.getInputStream(entry);
               try {
                  // The entry is copied into memory because the zip is closed in the finally
                  // below, before the caller reads the stream.
                  return new java.io.ByteArrayInputStream(in.readAllBytes());
               } finally {
                  in.close();
               }
            }
         } finally {
            zip.close();
         }
      }
      // Reached when the archive lacks the name or its path is neither a file nor a directory;
      // getResourceAsStream gives null when the class path lacks it too.
      InputStream in = SkinLoader.class.getClassLoader().getResourceAsStream(name);
      if (in == null) {
         throw new java.io.FileNotFoundException(name + " (" + archive + ")");
      }
      return in;
   }

   private static int intAttribute(Element e, String name, int def) {
      try {
         // The value is trimmed before parsing, so " 12 " reads as 12, while "12px" or an empty
         // value gives def.
         return e.getAttribute(name).length() == 0 ? def : Integer.parseInt(e.getAttribute(name).trim());
      } catch (NumberFormatException exc) {
         return def;
      }
   }

}
