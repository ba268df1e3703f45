/*
 * Builds the skinned window that hosts the messenger-account explorer and hands it to an
 * EIMManager, which fills the content panel. Construction must run on the skin thread, and the
 * whole frame is built before the hide listener is attached. A build failure finishes startup and
 * rethrows. Hiding the window, by any route, finishes startup. The manager reaches the panel and
 * the window through the protected getters, so buildFrame sets both before it creates the manager.
 */
package qnext.client.explorer.eim;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinApplication;
import com.zalrelix.skin.SkinFrame;
import com.zalrelix.skin.SkinFrameAdapter;

import java.awt.BorderLayout;
import java.awt.Toolkit;

import qnext.client.explorer.Explorer;
import qnext.client.server.ClientContext;

public final class EIMFrame implements ApplicationCallback
{

	/*
	 * ====================================================================================
	 * Data Members
	 * ====================================================================================
	 */

	private SkinApplication skinApplication = null;
	private ClientContext context;
	private InstancePanel contentPanel;

	/*
	 * ====================================================================================
	 * Main Methods
	 * ====================================================================================
	 */

	public EIMFrame(final ClientContext context)
	{
		Skin.validateThread();
		this.context = context;
		// A build failure is rethrown, so a partly built frame is never used. Startup goes on as
		// when the window is hidden.
		try
		{
			buildFrame();
		}
		catch (final Exception e)
		{
			context.startup.finalizeStartup();
			throw new IllegalStateException("Could not build the explorer window", e);
		}

		// Attached only after a successful build, so a failed build finishes startup once, in the
		// catch above.
		skinApplication.addSkinFrameListener(new SkinFrameAdapter()
		{
			@Override
			public boolean windowHide()
			{
				EIMFrame.this.context.startup.finalizeStartup();
				return true;
			}
		});
	}

	public void show()
	{
		Skin.validateThread();
		if (skinApplication != null)
		{
			skinApplication.setVisible(true);
			skinApplication.toFront();
		}
	}

	/*
	 * ====================================================================================
	 * Application Callback
	 * ====================================================================================
	 */

	public void parseAction(final InstanceQuery query, final String[] params, final int length)
	{
		// Skin actions sent to this frame are not acted on; only the calling thread is checked.
		Skin.validateThread();
	}

	protected InstancePanel getContentPanel()
	{
		return contentPanel;
	}

	protected SkinFrame getSkinFrame()
	{
		return skinApplication;
	}

	/*
	 * ====================================================================================
	 * Support Methods
	 * ====================================================================================
	 */

	private void buildFrame() throws Exception
	{
		skinApplication = new SkinApplication();
		skinApplication.initializeSkin(context.skin, this, "EIMPANE", true, true);
		skinApplication.setIconImage(Toolkit.getDefaultToolkit().createImage(getClass().getResource("/qnext/resources/xml/main.png")));
		// The handle is looked up by the title that initializeSkin gave the window.
		final int windowHandle = context.windowManager.getWindowHandle(skinApplication.getTitle());
		context.windowManager.setControlMenu(windowHandle, true, false);

		// -----------------------
		// Build basic framework
		// -----------------------

		contentPanel = (InstancePanel) skinApplication.getSkinContentPane().findComponent("EIMPANE.content");
		contentPanel.setLayout(new BorderLayout());

		final Explorer explorer = new Explorer(context);
		// The manager is not stored: it registers itself with the explorer's chain, path registry
		// and options, and it needs contentPanel already set.
		new EIMManager(context, this, explorer);
	}

}
