package qnext.peernode.message;

import java.awt.Color;

import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The character style of a run of chat text: bold, italic, underline, font face, size and color.
 */
public class TextAttributes {

  public boolean bold;
  public boolean italic;
  public boolean underline;
  public String  face;
  public int     size;
  public Color   color;

  public TextAttributes( boolean bold, boolean italic, boolean underline, String face, int size, Color color ) {
    this.bold      = bold;
    this.italic    = italic;
    this.underline = underline;
    this.face      = face;
    this.size      = size;
    this.color     = color;
  }

  public TextAttributes( TextAttributes from ) {
    this( from.bold, from.italic, from.underline, from.face, from.size, from.color );
  }

  /**
   * Takes the style of a document run, with the given color in place of the run's own.
   */
  public void copy( AttributeSet set, Color color ) {
    bold      = StyleConstants.isBold( set );
    italic    = StyleConstants.isItalic( set );
    underline = StyleConstants.isUnderline( set );
    face      = StyleConstants.getFontFamily( set );
    size      = StyleConstants.getFontSize( set );
    this.color = color;
  }

}   // end of class TextAttributes
