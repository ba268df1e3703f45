/*
 * Builds a text label from a skin template and adds helpers for wrapped sizing, hyperlink colours
 * and an underline. Unlike the other instance components it defaults to a FrameLabel and reads the
 * template's text attribute itself through the skin's string table. Painting goes through
 * Skin.prepareGraphics and then the normal label painting, with the underline drawn on top when it
 * is enabled.
 */
package com.zalrelix.skin;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A JLabel that a skin window builds from a template.
 */
public class InstanceLabel extends JLabel implements InstanceQuery {

   private static final long serialVersionUID = 1L;

   private final SkinFrame skinFrame;
   private final ComponentTemplate componentTemplate;
   private final FrameComponent frameComponent;

   public InstanceLabel(SkinFrame frame, ComponentTemplate template, FrameComponent frameComponent, Insets insets) {
      this.skinFrame = frame;
      this.componentTemplate = template;
      // With the FrameLabel default, setJustification can pass the alignment on unless the caller
      // supplied another kind of frame component.
      this.frameComponent = frameComponent == null ? new FrameLabel() : frameComponent;
      if (template != null) {
         setName(template.getName());
      }
      if (insets != null && (insets.top | insets.left | insets.bottom | insets.right) != 0) {
         setBorder(javax.swing.BorderFactory.createEmptyBorder(insets.top,insets.left,insets.bottom,insets.right));
      }
      this.frameComponent.realizeComponent(frame == null ? Skin.getCurrent() : frame.getSkin(),this,template);
      String text = template == null ? null : template.getAttribute("text");
      if (text != null) {
         // With both a frame and a skin, the attribute is a key for findStringTableEntry; without
         // either, the raw attribute becomes the text. A template with no text attribute leaves
         // the text unchanged.
         setText(frame == null || frame.getSkin() == null ? text : frame.getSkin().findStringTableEntry(text));
      }
      InstanceSupport.applyImage(this,template);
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

   private Color[] hyperlinkColors = null;
   private boolean underlineNormalHyperlink = false;

   /**
    * The size the label needs when its text is wrapped to fit within the width: the widest line
    * (never above the width) and the height of all lines, icon and insets included.
    */
   public Dimension calculateMinimumWidth(int width) {
      java.awt.FontMetrics fm = getFontMetrics(getFont());
      Insets in = getInsets();
      int iconWidth = getIcon() == null ? 0 : getIcon().getIconWidth() + getIconTextGap();
      int iconHeight = getIcon() == null ? 0 : getIcon().getIconHeight();
      // The width left for text after the insets and the icon with its gap, kept at 1 or more so a
      // tiny width still leaves some room.
      int available = Math.max(1,width - in.left - in.right - iconWidth);
      String text = getText() == null ? "" : getText();
      int lines = 0;
      int widest = 0;
      java.util.StringTokenizer paragraphs = new java.util.StringTokenizer(text,"\n",false);
      // StringTokenizer skips empty tokens, so text made only of newlines counts as one line,
      // empty text counts as none, and blank lines between paragraphs add nothing.
      if (!paragraphs.hasMoreTokens()) {
         lines = text.length() == 0 ? 0 : 1;
      }
      while (paragraphs.hasMoreTokens()) {
         String line = "";
         java.util.StringTokenizer words = new java.util.StringTokenizer(paragraphs.nextToken()," ");
         while (words.hasMoreTokens()) {
            String word = words.nextToken();
            String candidate = line.length() == 0 ? word : line + " " + word;
            // Words join the line while it fits, and the first word of a line is always taken, so
            // a word wider than the room stays on a line of its own. With 10-pixel characters and
            // 40 pixels of room, "aa bb" breaks after "aa", giving a widest line of 20 and two
            // lines.
            if (line.length() > 0 && fm.stringWidth(candidate) > available) {
               widest = Math.max(widest,fm.stringWidth(line));
               lines++;
               line = word;
            } else {
               line = candidate;
            }
         }
         widest = Math.max(widest,fm.stringWidth(line));
         lines++;
      }
      // The width is clamped to both the room and the given width, so an overlong word cannot
      // widen the result.
      int w = Math.min(width,Math.min(widest,available) + iconWidth + in.left + in.right);
      int h = Math.max(lines * fm.getHeight(),iconHeight) + in.top + in.bottom;
      return new Dimension(w,h);
   }

   /**
    * Colours of a label used as a hyperlink: normal, rollover and pressed.
    */
   public void setHyperlinkColors(Color[] colors) {
      hyperlinkColors = colors;
      // Only the first colour is applied here, and only when it is present and non-null.
      if (colors != null && colors.length > 0 && colors[0] != null) {
         setForeground(colors[0]);
      }
   }

   public void setUnderlineNormalHyperlink(boolean underline) {
      underlineNormalHyperlink = underline;
      repaint();
   }

   public void setJustification(int justification) {
      setHorizontalAlignment(justification);
      if (getFrameComponent() instanceof FrameLabel) {
         ((FrameLabel)getFrameComponent()).setJustification(justification);
      }
   }

   @Override
   protected void paintComponent(java.awt.Graphics g) {
      Skin.prepareGraphics(g);
      super.paintComponent(g);
      if (underlineNormalHyperlink && getText() != null && getText().length() > 0) {
         java.awt.FontMetrics fm = g.getFontMetrics();
         Insets in = getInsets();
         int textWidth = fm.stringWidth(getText());
         int x = in.left + (getIcon() == null ? 0 : getIcon().getIconWidth() + getIconTextGap());
         if (getHorizontalAlignment() == CENTER) {
            // Centring uses the whole width and ignores insets and icon; LEFT and LEADING keep the
            // left-edge position computed above.
            x = (getWidth() - textWidth) / 2;
         } else if (getHorizontalAlignment() == RIGHT || getHorizontalAlignment() == TRAILING) {
            x = getWidth() - in.right - textWidth;
         }
         // One pixel below the baseline of vertically centred text: a height of 20, ascent 12 and
         // descent 3 give 29/2 + 1 = 15.
         int y = (getHeight() + fm.getAscent() - fm.getDescent()) / 2 + 1;
         g.setColor(getForeground());
         g.drawLine(x,y,x + textWidth,y);
      }
   }

}
