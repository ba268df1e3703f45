package qnext.external.services.sphoto.imagecache;

import qnext.external.services.lib.command.core.CommandFactory;
import qnext.external.services.lib.command.core.CommandHost;
import qnext.external.services.lib.command.core.CommandResult;
import qnext.external.services.lib.flow.command.Context;
import qnext.external.services.sphoto.view3.PhotoAlbumPanel;

public class AlbumLoadingTask extends Context
{
	private PhotoAlbumPanel loadingView;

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
			 	loadingView = new PhotoAlbumPanel();
				loadingView.setMode(4);
				loadingView.attachLoader(AlbumLoadingTask.this);

				AlbumLoadingTask.this.getDisplay().show(loadingView);
				loadingView.reload();
			}

			return result;
		}
	}
}
