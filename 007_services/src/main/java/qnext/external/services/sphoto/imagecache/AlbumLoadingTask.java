package qnext.external.services.sphoto.imagecache;

import qnext.external.services.lib.command.core.CommandFactory;
import qnext.external.services.lib.command.core.CommandHost;
import qnext.external.services.lib.command.core.CommandResult;
import qnext.external.services.common.gui.skin.SkinConfig;
import qnext.external.services.lib.command.core.Context;
import qnext.external.services.sphoto.view3.PhotoAlbumPanel;

public class AlbumLoadingTask extends Context
{
	private PhotoAlbumPanel loadingView;

	/**
	 * Shows the views of the loading task (taken from the environment).
	 */
	public interface Display
	{
		public void show(PhotoAlbumPanel view);
	}

	/**
	 * Takes the album configuration that the loads are made from (taken from the environment).
	 */
	public interface ResourceManager
	{
		public void setConfiguration(SkinConfig configuration);
	}

	public Display getDisplay()
	{
		return (Display) getService(Display.class);
	}

	public ResourceManager getResourceManager()
	{
		return (ResourceManager) getService(ResourceManager.class);
	}

	/**
	 * Stops the loading command and lets go of the loading view.
	 */
	public void cancelLoads()
	{
		stop();
		final PhotoAlbumPanel view = loadingView;
		loadingView = null;
		if(null != view)
		{
			view.destroy();
		}
	}

	@Override
	protected CommandFactory createHandler()
	{
		return new LoadingStateHandler(this);
	}

	protected class LoadingStateHandler extends Context.Handler
	{
		public LoadingStateHandler(CommandHost host)
		{
			super(host);
		}
		@Override
		public CommandResult execute()
		{
			// The panel is built only when the base command reports PENDING; each pending execute
			// replaces loadingView with a new panel.
			CommandResult result = super.execute();

			// the loading panel is shown once the task reports the pending state
			if(CommandResult.PENDING == result)
			{
				if(null != loadingView)
				{
					loadingView.destroy();
				}
			 	loadingView = new PhotoAlbumPanel();
				loadingView.setMode(4);
				loadingView.setContext(AlbumLoadingTask.this);

				AlbumLoadingTask.this.getDisplay().show(loadingView);
				loadingView.reload();
			}

			return result;
		}
	}
}
