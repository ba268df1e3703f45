package qnext.external.services.file.qclient.viewList;

import com.zalrelix.skin.Skin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.font.TextAttribute;
import java.text.AttributedString;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * Label that paints up to two icons and four strings at caller-set coordinates on top of its
 * normal JLabel painting.
 */
public class ListItem extends JLabel
{
	private	ImageIcon	mainIcon = null;
	private	ImageIcon	maskIcon = null;
	private	String		text;
	private String		text2 = null;
	private String		text3 = null;
	private String		text4 = null;
	private int			textX, textY;
	private int			text2X, text2Y;
	private int			text3X, text3Y;
	private int			text4X, text4Y;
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
	
	public void setText2(String text)
	{
		text2 = text;
	}

	public void setText3(String text)
	{
		text3 = text;
	}

	public void setText4(String text)
	{
		text4 = text;
	}
	
	public void setText(String text)
	{
		this.text = text;
	}
	
	public void setTextLocation(int x, int y)
	{
		textX = x;
		textY = y;
	}
	
	public void setText2Location(int x, int y)
	{
		text2X = x;
		text2Y = y;
	}

	public void setText3Location(int x, int y)
	{
		text3X = x;
		text3Y = y;
	}
	
	public void setText4Location(int x, int y)
	{
		text4X = x;
		text4Y = y;
	}
	
	public int getText4LocationX()
	{
		return text4X;
	}
	
	public void setMainIcon(ImageIcon image, int x, int y)
	{
		mainIcon = image;
		mainIconX = x;
		mainIconY = y;
	}
	
	/**
	 * Base label paints first, so the custom icons and strings appear above it. setText must be
	 * called before painting, because a null main text makes drawString throw.
	 */
	public void paint(Graphics g)
	{
		Skin.prepareGraphics(g);
		super.paint(g);
		
		if (mainIcon != null)
		{
			g.drawImage(mainIcon.getImage(), mainIconX, mainIconY, mainIcon.getIconWidth(), mainIcon.getIconHeight(), null);
		}
		
		if (maskIcon != null)
		{
			// The mask icon is always scaled to 10x10, whatever its own size.
			g.drawImage(maskIcon.getImage(), maskIconX, maskIconY, 10, 10, null);
		}
		
		g.drawString(text, textX, textY);
		
		if (text2 != null)
		{
			g.drawString(text2, text2X, text2Y);
		}

		if (text3 != null)
		{
			g.drawString(text3, text3X, text3Y);
		}
		
		if (text4 != null)
		{
			// Text4 is drawn last, so setting blue here leaves the other three strings in the
			// inherited color.
			g.setColor(Color.BLUE);
			
			// focused link text is drawn underlined
			if (focused == true)
			{
				// Takes the current font so underlined text matches the plain version's size and
				// face.
				Font font = g.getFont();
				AttributedString as = new AttributedString(text4);
				as.addAttribute(TextAttribute.FONT, font);
				as.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
				g.drawString(as.getIterator(), text4X, text4Y);
			}
			else
			{
				g.drawString(text4, text4X, text4Y);
			}
		}
	}
}
