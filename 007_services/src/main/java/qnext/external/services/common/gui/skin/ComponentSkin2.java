package qnext.external.services.common.gui.skin;

import com.zalrelix.skin.ComponentAttributes;

import java.awt.Color;
import java.awt.Font;

import javax.swing.UIManager;

/**
 * Fonts and colors of the components of the service views: the skin's "Service.*" UIManager
 * entries, else those of the look and feel.
 */
public class ComponentSkin2
{
	private static ComponentAttributes attributes( String prefix , String lafPrefix , boolean bold )
	{
		ComponentAttributes result = new ComponentAttributes();
		Font font = UIManager.getFont( prefix + ".Font" );
		if ( null == font )
		{
			font = UIManager.getFont( lafPrefix + ".font" );
		}
		if ( null != font && bold )
		{
			font = font.deriveFont( Font.BOLD );
		}
		result.setFont( font );
		Color foreground = UIManager.getColor( prefix + ".Foreground" );
		result.setForeground( ( null != foreground ) ? foreground : UIManager.getColor( lafPrefix + ".foreground" ) );
		Color background = UIManager.getColor( prefix + ".Background" );
		result.setBackground( ( null != background ) ? background : UIManager.getColor( lafPrefix + ".background" ) );
		return result;
	}

	/**
	 * Attributes of table cells.
	 */
	public static ComponentAttributes getCellAttributes()
	{
		return attributes( "Service.Cell" , "Table" , false );
	}

	/**
	 * Attributes of plain labels and fields.
	 */
	public static ComponentAttributes getDefaultAttributes()
	{
		return attributes( "Service.Default" , "Label" , false );
	}

	/**
	 * Attributes of highlighted labels: the default ones in bold.
	 */
	public static ComponentAttributes getHighlightAttributes()
	{
		return attributes( "Service.Highlight" , "Label" , true );
	}
}
