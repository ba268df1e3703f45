/*
 * Decides once during startup whether to show the messenger-account setup window. When it is
 * enabled, the account's flag is cleared and sent to the server before the window opens, and that
 * window is left to finish startup. Otherwise startup is finished at once.
 */
package qnext.client.explorer.eim;

import com.zalrelix.utility.Toolbox;

import qnext.client.AppProperties;
import qnext.client.server.ClientContext;

public class EIMCheck
{

	/*
	 * ====================================================================================
	 * Main Methods
	 * ====================================================================================
	 */

	public void initializeEIM(final ClientContext context)
	{
		if (isEIMEnabled(context))
		{
			// The page shows once for the account: its configuration tells the server so.
			context.getSession().getUserAccount().setInitEimRequired(false);
			context.getConfiguration().updateServer(true);
			showEIMFrame(context);
		}
		else
		{
			context.startup.finalizeStartup();
		}
	}

	/*
	 * ====================================================================================
	 * Support Methods
	 * ====================================================================================
	 */

	private boolean isEIMEnabled(final ClientContext context)
	{
		// Restricted clients never see the page, whatever the test property or server settings
		// say.
		if (ClientContext.isRestricted())
		{
			return false;
		}

		// The eim_test property forces the page on and is matched case-insensitively; when it is
		// absent it defaults to false and the server settings decide.
		final String setting = AppProperties.getProperty("eim_test", "false");
		if (setting.equalsIgnoreCase("true"))
		{
			return true;
		}

		return context.getConfig().getEimSettings().isEnabled();
	}

	private void showEIMFrame(final ClientContext context)
	{
		Toolbox.invokeAndWait(new Runnable()
		{
			public void run()
			{
				context.startup.hideSplash();
				new EIMFrame(context).show();
			}
		});
	}

}
