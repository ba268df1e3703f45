/*
 * Writes an EmoticonRegistry holding one added jar into a UTF-8 buffer, checks the exact XML text,
 * then parses the same bytes to show the text is well formed.
 */
package qnext.client.user;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;

import org.junit.Test;

import qnext.client.server.ClientContext;

/**
 * The emoticon sets are written into the settings file as XML that can be read back.
 */
public class ShellEmoticonRegistryTest {

   @Test
   public void writesEachFileAsAWellFormedElement() throws Exception {
      ClientContext context = new ClientContext(null,null,null,"","");
      EmoticonRegistry registry = new EmoticonRegistry();
      registry.addFile("extra.jar");
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      OutputStreamWriter out = new OutputStreamWriter(bytes,"utf-8");
      // The expected text lists the added extra.jar before emoticon.jar, which the registry writes
      // although only extra.jar was added.
      registry.writeEmoticons(context,out,1);
      // Closing the writer flushes it, so the buffer holds all the text before it is read.
      out.close();
      String xml = bytes.toString("utf-8");
      assertEquals("\t<emoticons>\n\t\t<file>extra.jar</file>\n\t\t<file>emoticon.jar</file>\n\t</emoticons>\n",xml);
      // and it parses
      javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
         .parse(new java.io.ByteArrayInputStream(bytes.toByteArray()));
   }

}
