package qnext.external.services.common.base;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Window;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.JOptionPane;

import qnext.services.api.ClientAPI;

/**
 * The web page of the photo share (the configuration URL "URLHPS", which PhotoModule names for
 * the service), and showing a page in the system browser.
 */
public final class UrlHelper
{
	public static final String PAGE_KEY = "URLHPS";

	private UrlHelper()
	{
	}

	/**
	 * The page of the service, resolved by the client's URL configuration.
	 *
	 * @throws MalformedURLException where the configuration gives no page or no valid one
	 */
	public static URL createUrl(ClientAPI api) throws MalformedURLException
	{
		return new URL(api.getURL(PAGE_KEY));
	}

	/**
	 * Opens url in the system browser. Where that can't be done the address is shown in a message
	 * over owner (or parent where there is no owner), so the user can open it.
	 */
	public static void showUrl(Component parent, Window owner, URL url)
	{
		try
		{
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			{
				Desktop.getDesktop().browse(url.toURI());
				return;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (URISyntaxException e)
		{
			e.printStackTrace();
		}
		catch (UnsupportedOperationException e)
		{
			e.printStackTrace();
		}
		JOptionPane.showMessageDialog(null != owner ? owner : parent, url.toExternalForm());
	}
}
