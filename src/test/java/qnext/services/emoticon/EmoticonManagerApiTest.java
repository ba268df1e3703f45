/*
 * Builds an emoticon jar in a temporary base folder, or leaves it out, and registers its path
 * among the context's loaded files. Both tests then run EmoticonManager.convertTextToEmoticons on
 * a JTextPane. They check the text it leaves and the style name on each emoticon character.
 */
package qnext.services.emoticon;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyledDocument;

import org.junit.Test;

import qnext.client.server.ClientContext;

public class EmoticonManagerApiTest {

   /**
    * Always creates resources/emoticons under the base; with installed false the folder stays
    * empty, while the jar's path is still registered below.
    */
   private static ClientContext contextWithSet(File base, boolean installed) throws Exception {
      File folder = new File(base, "resources/emoticons");
      folder.mkdirs();
      File jar = new File(folder, "emoticon.jar");
      if (installed) {
         ByteArrayOutputStream png = new ByteArrayOutputStream();
         ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", png);
         try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("emoticons.properties"));
            // Each line maps an image to its space-separated tags: smile.png takes ":)" and ":-)",
            // wink.png takes ";)". The bytes are ISO-8859-1, the encoding properties use when read
            // from a stream.
            out.write("smile.png=:) :-)\nwink.png=;)\n".getBytes("ISO-8859-1"));
            out.putNextEntry(new JarEntry("smile.png"));
            out.write(png.toByteArray());
            out.putNextEntry(new JarEntry("wink.png"));
            out.write(png.toByteArray());
         }
      }
      ClientContext context = new ClientContext(null, null, null, base.getPath() + File.separator, null);
      // The path is registered whether or not the jar was written, so the second test meets a
      // registered but absent file.
      context.getLoadedFiles().add(context.getBasePath() + "resources/emoticons/emoticon.jar");
      return context;
   }

   /**
    * The emoticon conversion is checked through the style name (NameAttribute) of the character
    * element at the offset.
    */
   private static String styleAt(JTextPane pane, int offset) {
      StyledDocument doc = pane.getStyledDocument();
      return (String)doc.getCharacterElement(offset).getAttributes().getAttribute(AttributeSet.NameAttribute);
   }

   @Test
   public void tagsAfterStartBecomeEmoticonCharactersNamedForExport() throws Exception {
      File base = Files.createTempDirectory("emo").toFile();
      EmoticonManager manager = contextWithSet(base, true).getEmoticonManager();
      JTextPane pane = new JTextPane();
      pane.setText(";) old\nnew :-) and ;)");
      // start is 7, the length of ";) old\n", so the ";)" at offset 0 lies before it and must stay
      // plain text.
      int start = pane.getText().indexOf("new");

      manager.convertTextToEmoticons("MSN", pane, start);

      String text = pane.getStyledDocument().getText(0, pane.getStyledDocument().getLength());
      // Each tag from start on becomes one '#' character: ":-)" (three characters) and ";)" (two)
      // both shrink to one.
      assertEquals(";) old\nnew # and #", text);
      // The style name is the "MSN" prefix plus the tag as typed, so ":-)" keeps its own form
      // rather than smile's first tag ":)".
      assertEquals(EmoticonManager.getPrefix("MSN") + ":-)", styleAt(pane, text.indexOf('#')));
      assertEquals(EmoticonManager.getPrefix("MSN") + ";)", styleAt(pane, text.lastIndexOf('#')));
   }

   @Test
   public void withoutTheEmoticonSetTextStaysAsItIs() throws Exception {
      File base = Files.createTempDirectory("emo").toFile();
      EmoticonManager manager = contextWithSet(base, false).getEmoticonManager();
      JTextPane pane = new JTextPane();
      pane.setText("hi :)");

      // With no jar at the registered path, ":)" from offset 0 stays as typed.
      manager.convertTextToEmoticons("MSN", pane, 0);

      assertEquals("hi :)", pane.getStyledDocument().getText(0, pane.getStyledDocument().getLength()));
   }
}
