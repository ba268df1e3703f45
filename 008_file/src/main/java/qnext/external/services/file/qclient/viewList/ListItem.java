/*
 * A JLabel that draws its own row content: a main icon, a 10x10 mask icon, a name string and
 * optional type, size and link strings. Callers set each item and its coordinates through the
 * setters, and the next paint draws them all on top of what JLabel paints. The focused flag only
 * changes how the link string is drawn.
 */
package qnext.external.services.file.qclient.viewList;

import com.zalrelix.skin.Skin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.font.TextAttribute;
import java.text.AttributedString;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class ListItem extends JLabel
{
	/**
	 * Either icon may stay null, in which case paint skips it.
	 */
	private	ImageIcon	mainIcon = null;
	private	ImageIcon	maskIcon = null;
	private	String		text;
	private String		typeText = null;
	private String		sizeText = null;
	private String		linkText = null;
	/**
	 * String positions are baselines in the label's own coordinates, as Graphics.drawString
	 * expects them.
	 */
	private int			textX, textY;
	private int			typeTextX, typeTextY;
	private int			sizeTextX, sizeTextY;
	private int			linkTextX, linkTextY;
	private int			mainIconX, mainIconY;
	private int			maskIconX, maskIconY;
	private boolean		focused;
	
	public void setMaskIcon(ImageIcon image, int x, int y)
	{
		maskIcon = image;
		maskIconX = x;
		maskIconY = y;
	}
	
	public boolean getLabelFocused()
	{
		return focused;
	}
	
	public void setLabelFocused(boolean focused)
	{
		this.focused = focused;
	}
	
	public void setTypeText(String text)
	{
		typeText = text;
	}

	public void setSizeText(String text)
	{
		sizeText = text;
	}

	public void setLinkText(String text)
	{
		linkText = text;
	}
	
	/**
	 * Replaces JLabel.setText without calling it, so JLabel's own painting never shows this
	 * string; paint draws it at textX, textY instead.
	 */
	public void setText(String text)
	{
		this.text = text;
	}
	
	public void setTextLocation(int x, int y)
	{
		textX = x;
		textY = y;
	}
	
	public void setTypeTextLocation(int x, int y)
	{
		typeTextX = x;
		typeTextY = y;
	}

	public void setSizeTextLocation(int x, int y)
	{
		sizeTextX = x;
		sizeTextY = y;
	}
	
	public void setLinkTextLocation(int x, int y)
	{
		linkTextX = x;
		linkTextY = y;
	}
	
	public int getLinkTextLocationX()
	{
		return linkTextX;
	}
	
	public void setMainIcon(ImageIcon image, int x, int y)
	{
		mainIcon = image;
		mainIconX = x;
		mainIconY = y;
	}
	
	public void paint(Graphics g)
	{
		Skin.prepareGraphics(g);
		// The label is painted first so that the icons and strings drawn below land on top of its
		// background and border.
		super.paint(g);
		
		if (mainIcon != null)
		{
			g.drawImage(mainIcon.getImage(), mainIconX, mainIconY, mainIcon.getIconWidth(), mainIcon.getIconHeight(), null);
		}
		
		if (maskIcon != null)
		{
			// The mask is always scaled to 10x10, whatever its real size.
			g.drawImage(maskIcon.getImage(), maskIconX, maskIconY, 10, 10, null);
		}
		
		g.drawString(text, textX, textY);
		
		if (typeText != null)
		{
			g.drawString(typeText, typeTextX, typeTextY);
		}

		if (sizeText != null)
		{
			g.drawString(sizeText, sizeTextX, sizeTextY);
		}
		
		if (linkText != null)
		{
			// The link text is drawn last, so setting blue here leaves the other three strings in the
			// inherited color.
			g.setColor(Color.BLUE);
			
			// focused link text is drawn underlined
			if (focused == true)
			{
				// Underlining needs an AttributedString, and the current font is attached so the
				// focused link differs from the plain one only by the line.
				Font font = g.getFont();
				AttributedString as = new AttributedString(linkText);
				as.addAttribute(TextAttribute.FONT, font);
				as.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
				g.drawString(as.getIterator(), linkTextX, linkTextY);
			}
			else
			{
				g.drawString(linkText, linkTextX, linkTextY);
			}
		}
	}
}
