package qnext.external.services.common.gui.skin;

import com.zalrelix.skin.ComponentBounds;
import com.zalrelix.skin.FrameBorder;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.util.StringTokenizer;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import qnext.services.api.ConfigurationAPI;

/**
 * Helpers over the skin framework (com.zalrelix.skin) for the service panels: skin values read
 * with defaults, borders, and components that services add to skin windows themselves.
 */
public final class SkinHelper
{
	private SkinHelper()
	{
	}

	/**
	 * The skin of the configuration's skin API, or the current skin where the API has none yet.
	 */
	public static Skin ensureSkin(ConfigurationAPI api)
	{
		Skin skin = (null == api.skin) ? null : api.skin.getSkin();
		return (null == skin) ? Skin.getCurrent() : skin;
	}

	/**
	 * Lets the skin place a component that a service created itself: where its bounds come out
	 * zero it takes its preferred size, and a container places the skin components added to it
	 * by their frame bounds.
	 */
	public static void makeQueryable(InstanceQuery query)
	{
		ComponentBounds bounds = query.getFrameComponent().getBounds();
		bounds.setAdjustZeroWidth(true);
		bounds.setAdjustZeroHeight(true);
		query.getFrameComponent().setSkinBounded(true);

		Component component = query.getBaseComponent();
		// A scroll pane keeps its own layout for its viewport and bars.
		if (!(component instanceof Container) || component instanceof JScrollPane)
			return;

		final Container container = (Container) component;
		final SkinLayout layout = new SkinLayout();
		container.setLayout(layout);
		for (int i = 0; i < container.getComponentCount(); i++)
			place(layout, container.getComponent(i));
		container.addContainerListener(new ContainerAdapter()
		{
			public void componentAdded(ContainerEvent e)
			{
				if (container.getLayout() == layout)
					place(layout, e.getChild());
			}
		});
	}

	private static void place(SkinLayout layout, Component child)
	{
		if (child instanceof InstanceQuery)
			layout.addLayoutComponent(child, ((InstanceQuery) child).getFrameComponent().getBounds());
	}

	/**
	 * Places the component inside its parent with the given inset on the top, left and right;
	 * its height stays as the skin gives it.
	 */
	public static void setContentInset(InstanceQuery query, Insets inset)
	{
		ComponentBounds bounds = query.getFrameComponent().getBounds();
		bounds.setX(String.valueOf(inset.left));
		bounds.setY(String.valueOf(inset.top));
		bounds.setWidth("width-" + (inset.left + inset.right));
	}

	/**
	 * Runs the work on the event dispatch thread, after the events already posted.
	 */
	public static void invoke(Runnable work)
	{
		SwingUtilities.invokeLater(work);
	}

	/**
	 * The width of the text in the component's font.
	 */
	public static int getStringWidth(Component component, String text)
	{
		return component.getFontMetrics(component.getFont()).stringWidth(text);
	}

	/**
	 * The skin's border of that key; a key the skin lacks gives an empty border.
	 */
	public static FrameBorder getBorder(Skin skin, String key)
	{
		return skin.findBorder(key);
	}

	/**
	 * The skin's border of that key, or null when the skin defines none (the skin answers an
	 * unknown key with an empty border without colour).
	 */
	public static FrameBorder getFrameBorder(Skin skin, String key)
	{
		FrameBorder border = skin.findBorder(key);
		Insets insets = border.getInsets();
		boolean empty = null == border.getColor()
			&& (null == insets || (insets.top == 0 && insets.left == 0 && insets.bottom == 0 && insets.right == 0));
		return empty ? null : border;
	}

	/**
	 * The skin's colour of that key, or the look and feel's label colour.
	 */
	public static Color getColor(Skin skin, String key)
	{
		return skin.resolveColor(key, UIManager.getColor("Label.foreground"));
	}

	/**
	 * The skin's number of that key, or the default.
	 */
	public static int getInt(Skin skin, String key, int def)
	{
		return skin.findIntegerTableEntry(key, def);
	}

	/**
	 * As getInt, for a component that may not have a skin yet (then the default).
	 */
	public static int readInt(Skin skin, String key, int def)
	{
		return (null == skin) ? def : getInt(skin, key, def);
	}

	/**
	 * The size that the skin configures under key + "." + platform code, as "width,height" (or
	 * "widthxheight"), or the default.
	 */
	public static Dimension getDimension(Skin skin, String key, int platformCode, Dimension def)
	{
		if (null == skin)
			return def;
		String name = key + "." + platformCode;
		String value = skin.findConstant(name);
		if (null == value)
			value = skin.getProperty(name);
		if (null == value)
			return def;
		StringTokenizer st = new StringTokenizer(value, ",xX ");
		try
		{
			return new Dimension(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
		}
		catch (RuntimeException e)
		{
			return def;
		}
	}
}
