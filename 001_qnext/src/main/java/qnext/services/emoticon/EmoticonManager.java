package qnext.services.emoticon;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.ImageIcon;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import qnext.client.server.ClientContext;

/**
 * Holds the emoticons of the emoticon sets the client has loaded and puts their images in place
 * of their tags in message text.
 * <p/>
 * An emoticon set is a jar under <i>resources/emoticons/</i> of the installation, listed in the
 * context's loaded files. Its <i>emoticons.properties</i> names each image of the jar with the
 * tags, separated by spaces, that stand for it. Sets that are not installed give no emoticons,
 * and text is then left as it is.
 * <p/>
 * An emoticon in a text pane is a '#' character whose named style is the prefix of the protocol
 * followed by the emoticon's tag, and whose icon is the emoticon's image.
 */
public final class EmoticonManager 
{
  /** Folder of the emoticon sets, under the installation */
  private static final String EMOTICON_FOLDER = "resources/emoticons/";
  
  /** Index of an emoticon set */
  private static final String INDEX_ENTRY = "emoticons.properties";
  
  /** Context whose loaded files list the emoticon sets */
  private final ClientContext context;
  
  /** Emoticons loaded, longest tag first */
  private final List emoticons = new ArrayList();
  
  /** Emoticon sets read so far */
  private final List loadedSets = new ArrayList();
  
  /**
   * Creates the emoticon manager of a context
   * 
   * @param context Client context
   */
  public EmoticonManager(ClientContext context)
  { this.context = context; }
  
  /**
   * Returns the style name prefix marking an emoticon in text of a protocol
   * 
   * @param protocol Protocol name
   * 
   * @return Style name prefix
   */
  public static String getPrefix(String protocol)
  { return("emoticon." + protocol + "."); }
  
  /* Returns the emoticons of the loaded sets, longest tag first */
  private synchronized Emoticon[] getEmoticons()
  {
    loadSets();
    return((Emoticon[])emoticons.toArray(new Emoticon[emoticons.size()]));
  }
  
  /**
   * Replaces each emoticon tag in the text of a pane, from an offset to the end, with the
   * emoticon's image.
   * 
   * @param protocol Protocol name the text belongs to
   * @param pane Text pane
   * @param start Offset to start from
   */
  public void convertTextToEmoticons(String protocol, JTextPane pane, int start)
  {
    Emoticon[] list = getEmoticons();
    
    if (list.length == 0)
      return;
    
    StyledDocument doc = pane.getStyledDocument();
    
    try
    {
      int offset = Math.max(0, start);
      String text = doc.getText(offset, doc.getLength() - offset);
      int i = 0;
      
      while (i < text.length())
      {
        Emoticon match = null;
        
        for (int j=0; (j < list.length) && (match == null); j++)
        {
          if (text.startsWith(list[j].getTag(), i))
            match = list[j];
        }
        
        if (match == null)
        {
          offset++;
          i++;
          continue;
        }
        
        // Replace the tag with one character carrying the emoticon's style
        
        doc.remove(offset, match.getTag().length());
        doc.insertString(offset, "#", getStyle(pane, protocol, match));
        offset++;
        i += match.getTag().length();
      }
    }
    catch (BadLocationException exc)
    {
      // The text changed while converting: what is left stays as text
    }
  }
  
  /* Returns the named style of an emoticon in a pane, adding it on first use */
  private Style getStyle(JTextPane pane, String protocol, Emoticon emoticon)
  {
    String name = getPrefix(protocol) + emoticon.getTag();
    Style style = pane.getStyle(name);
    
    if (style == null)
    {
      style = pane.addStyle(name, null);
      StyleConstants.setIcon(style, emoticon.getIcon());
    }
    
    return(style);
  }
  
  /* Reads the emoticon sets among the loaded files not read yet */
  private void loadSets()
  {
    Object[] files = context.getLoadedFiles().toArray();
    
    for (int i=0; i<files.length; i++)
    {
      String path = (String)files[i];
      
      if ((path.indexOf(EMOTICON_FOLDER) < 0) || loadedSets.contains(path))
        continue;
      
      loadedSets.add(path);
      
      if (new File(path).isFile())
        loadSet(path);
    }
  }
  
  /* Reads the emoticons of one set */
  private void loadSet(String path)
  {
    try
    {
      JarFile jar = new JarFile(path);
      
      try
      {
        JarEntry index = jar.getJarEntry(INDEX_ENTRY);
        
        if (index == null)
          return;
        
        Properties images = new Properties();
        InputStream in = jar.getInputStream(index);
        
        try
        {
          images.load(in);
        }
        finally
        {
          in.close();
        }
        
        for (Enumeration e = images.propertyNames(); e.hasMoreElements(); )
        {
          String image = (String)e.nextElement();
          JarEntry entry = jar.getJarEntry(image);
          
          if (entry == null)
            continue;
          
          InputStream data = jar.getInputStream(entry);
          ImageIcon icon;
          
          try
          {
            icon = new ImageIcon(data.readAllBytes());
          }
          finally
          {
            data.close();
          }
          
          for (StringTokenizer tags = new StringTokenizer(images.getProperty(image)); tags.hasMoreTokens(); )
            add(new Emoticon(tags.nextToken(), icon));
        }
      }
      finally
      {
        jar.close();
      }
    }
    catch (Exception exc)
    {
      // A damaged set gives no emoticons
    }
  }
  
  /* Adds an emoticon, keeping longer tags first so they match before their own beginnings */
  private void add(Emoticon emoticon)
  {
    int i = 0;
    
    while ((i < emoticons.size()) && (((Emoticon)emoticons.get(i)).getTag().length() >= emoticon.getTag().length()))
      i++;
    
    emoticons.add(i, emoticon);
  }
}
