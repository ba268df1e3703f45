/*
 * Binds photo actions for a thumbnail panel whose photo panel is an anonymous
 * ThumbnailMenuComponent. bindButtons, run from the constructor, installs the popup and creates
 * that menu. The menu makes itself the current photoPanel again whenever it gains focus, and its
 * refreshDisplay calls this panel's update. destroy proceeds only once and disposes the menu after
 * the superclass cleanup.
 */
package qnext.external.services.sphoto.thumbnail.view;

import qnext.external.services.common.gui.skin.SkinPage;
import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.lib.util.core.dispose.Disposer;
import qnext.external.services.sphoto.photoview.PhotoActionBinder;

/**
 * This class is the base view for thumbnail Panel views. 
 */
public class ThumbnailPanel extends PhotoActionBinder implements Disposable 
{
	private ThumbnailMenuComponent menu;
	
	private int destroyed = 0;

	public ThumbnailPanel(SkinPage skinContext) 
	{
		super(skinContext);
		
		// Exceptions from bindButtons are only printed, so construction still succeeds, possibly
		// with menu left null.
		try
		{
			bindButtons();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void bindButtons() throws Exception
	{
		super.bindButtons();
		photoPanel = menu;
		
		installPopup();
		menu = new ThumbnailMenuComponent(skin, true)
		{
			@Override
			public void onFocus()
			{
				ThumbnailPanel.this.photoPanel = this;
				super.onFocus();
			}
			
			@Override
			public void refreshDisplay()
			{
				ThumbnailPanel.this.update();
			}			
		};
		photoPanel = menu;
	}
	
	public ThumbnailMenuComponent getMenu()
	{
		return menu;
	}
	
	@Override
	public void destroy()
	{
		// The unlocked check returns quickly on repeat calls, and the recheck under the lock lets
		// only one of two racing callers go on.
		if (0 == destroyed)
		{
			synchronized (this)
			{
				if (0 == destroyed)
					destroyed = 1;
				else
					return;
			}
		}
		else if (1 == destroyed)
		{
			return;
		}
		
		super.destroy();
		
		// The menu is wrapped in a one-element array for Disposer.disposeAll.
		Object[] array = {menu};
		Disposer.disposeAll(array);
	}
}
