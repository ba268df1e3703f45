package qnext.services.emoticon;

import javax.swing.ImageIcon;

/**
 * An emoticon of a loaded emoticon set: the text tag typed for it and the image shown in its
 * place.
 */
public final class Emoticon 
{
  /** Text typed for the emoticon, such as ":)" */
  private final String tag;
  
  /** Image shown in place of the tag */
  private final ImageIcon icon;
  
  /**
   * Creates an emoticon
   * 
   * @param tag Text tag
   * @param icon Image
   */
  public Emoticon(String tag, ImageIcon icon)
  {
    this.tag = tag;
    this.icon = icon;
  }
  
  /**
   * Returns the text tag of the emoticon
   * 
   * @return Tag
   */
  public String getTag()
  { return(tag); }
  
  /**
   * Returns the image of the emoticon
   * 
   * @return Image
   */
  public ImageIcon getIcon()
  { return(icon); }
}
