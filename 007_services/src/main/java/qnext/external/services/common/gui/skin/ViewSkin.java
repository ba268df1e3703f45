package qnext.external.services.common.gui.skin;

import com.zalrelix.skin.ComponentAttributes;
import com.zalrelix.skin.ComponentBounds;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.SkinFrame;

import java.awt.Color;
import java.awt.Font;

import javax.swing.UIManager;

import qnext.services.api.SkinAPI;

/**
 * Fonts and colors of the components of the service views: the skin's "Service.*" UIManager
 * entries, else those of the look and feel; and the skin API and window of a view.
 */
public class ViewSkin
{
	/**
	 * The skin API of the view; a view sets it when it is set up.
	 */
	protected SkinAPI skinApi;

	public SkinAPI getSkinApi()
	{
		return skinApi;
	}

	/**
	 * The window of the view: the window of the plug-in's panel (window 2 of the skin API).
	 */
	public SkinFrame getSkinFrame()
	{
		return ( null == skinApi ) ? null : skinApi.getSkinFrame( 2 );
	}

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
	 * Places a skin component by bounds expressions over its parent's size (see ComponentBounds).
	 */
	public static void setBounds( InstanceQuery component , String x , String y , String width , String height )
	{
		component.getFrameComponent().setBounds( new ComponentBounds( x , y , width , height ) );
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
