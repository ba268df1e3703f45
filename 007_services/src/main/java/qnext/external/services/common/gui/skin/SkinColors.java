package qnext.external.services.common.gui.skin;

import java.awt.Color;

import javax.swing.UIManager;

/**
 * Colors of the service views. The skin puts them in the UIManager under "Service.Color.*"; where
 * it has not, the look and feel's own table and control colors stand in.
 */
public class SkinColors
{
	private static Color get( String key , String fallbackKey , Color fallback )
	{
		Color color = UIManager.getColor( key );
		if ( null == color )
		{
			color = UIManager.getColor( fallbackKey );
		}
		return ( null != color ) ? color : fallback;
	}

	public static Color getSelectionBackground()
	{
		return get( "Service.Color.Selection.Background" , "Table.selectionBackground" , new Color( 184 , 207 , 229 ) );
	}

	/**
	 * Background of the row that has the keyboard focus.
	 */
	public static Color getFocusBackground()
	{
		return get( "Service.Color.Focus.Background" , "Table.focusCellBackground" , new Color( 220 , 230 , 240 ) );
	}

	public static Color getLineColor()
	{
		return get( "Service.Color.Line" , "Table.gridColor" , Color.GRAY );
	}

	public static Color getSecondaryLineColor()
	{
		return get( "Service.Color.Line.Secondary" , "controlShadow" , Color.LIGHT_GRAY );
	}
}
