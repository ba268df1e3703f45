/*
 * Keeps a photo view's toolbar buttons in step with its photo panel: bindButtons and installPopup
 * fetch the buttons from the skin page's view, update enables them from the panel's photo count,
 * view type and zoom limits, and disableButtons turns them all off. A button the view does not
 * supply stays null and is skipped. update and the popup listener both read photoPanel, so it must
 * be set before either runs. destroy detaches the popup listener at most once.
 */
package qnext.external.services.sphoto.photoview;

import com.zalrelix.skin.SkinPopupMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.AbstractButton;

import qnext.external.services.common.gui.skin.SkinnedView;
import qnext.external.services.common.gui.skin.SkinPage;
import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.sphoto.album.ui.view.ViewComponents;

public class PhotoActionBinder implements PhotoActionHost, Disposable
{

	/** Protected/Virtual members */
	protected SkinPage skin;
	protected PhotoViewPanel photoPanel;
	
	/** local members */
	private ViewComponents buttonProvider;

	private AbstractButton popupButton, previousButton, nextButton, deleteButton, extraButton;
	private ActionListener popupListener;

	private int destroyState = 0;
	
	public PhotoActionBinder(SkinPage context)
	{
		this.skin = context;
		// The page's view must be a ViewComponents, or this cast throws before any button can be
		// fetched.
		this.buttonProvider = (ViewComponents)context.getView();
	}

	public PhotoViewPanel  getItemModel()
	{
		return photoPanel;
	}

	/** 
	 * Enables the buttons according to the photos shown and the zoom level.
	 */
	public void update()
	{
		List list = photoPanel.getPhotos();
		int selectCount = 0;
		// A null photo list counts as empty, so every button below ends up disabled.
		int size = list != null? list.size(): 0;
		
		selectCount = photoPanel.getSelectedPhotos().size();
		selectCount = selectCount > 0? 1: 0;
		
		// Next and delete also need a thumbnail view with photos; next then follows the selection
		// model's canZoomIn, while delete follows canZoomOut.
		boolean result = (photoPanel.getCurrentView() instanceof ThumbnailView) && (0 < size);
		boolean nextResult = result && photoPanel.getView().getSelectionModel().canZoomIn();
		boolean previousResult = result && photoPanel.getView().getSelectionModel().canZoomOut();
		
		if (null != nextButton)
			nextButton.setEnabled(nextResult);
			
		if (null != deleteButton)
			deleteButton.setEnabled(previousResult);

		if(null != previousButton)
			previousButton.setEnabled((0 < size));

		if(null != popupButton)
			popupButton.setEnabled((0 < size));
		
		boolean butValue = (0 < size);
		
		if(null != extraButton)
			extraButton.setEnabled(butValue);

	}
	
	protected void disableButtons()
	{
		if (null != nextButton)
			nextButton.setEnabled(false);
			
		if (null != deleteButton)
			deleteButton.setEnabled(false);

		if(null != previousButton)
			previousButton.setEnabled(false);

		if (null != extraButton)
		{
			extraButton.setEnabled(false);
		}
		
		if(null != popupButton)
			popupButton.setEnabled(false);
	}
	
	protected void bindButtons() throws Exception
	{
		previousButton = buttonProvider.getPreviousButton();
		nextButton = buttonProvider.getNextButton();
		deleteButton =  buttonProvider.getDeleteButton();
		
		// Only a SkinnedView provides the extra button; otherwise it stays null and update()
		// and disableButtons() skip it.
		if(this.buttonProvider instanceof SkinnedView) {
			extraButton = ((SkinnedView) this.buttonProvider).getExtraButton();
		}
	}
	
	/**
	 * Attaches a listener to the popup button that shows the size menu below it.
	 */
	public void installPopup()
	{
		if(this.buttonProvider instanceof SkinnedView) {
			popupButton = ((SkinnedView) this.buttonProvider).getPopupButton();
		}

		// Without a SkinnedView, or when it returns no popup button, nothing is attached.
		if(null == popupButton) {
				return;
		}

		// One listener instance is kept so destroy can remove exactly the object that was added.
		if(null == popupListener)
		{
			popupListener = new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					// A new menu is built on every click, styled by the skin, filled with the
					// panel's size items and refreshed, then shown just below the button's bottom
					// edge.
					SkinPopupMenu menu = new SkinPopupMenu();
					
					skin.getSkinApi().getUtility().getSkinMenu().initializePopup(menu);

					photoPanel.addSizeMenuItems(menu);
					photoPanel.updateSizeMenuItems();
					
					menu.show(popupButton, 0, popupButton.getHeight());
					
					return;
				}
			};
		}
		
		popupButton.addActionListener(popupListener);
	}
	
	public void destroy()
	{
		// The unlocked check lets later calls return without the lock; the second check under the
		// lock lets only the first caller set the state to 1 and go on to remove the listener.
		if (destroyState == 0)
		{
			synchronized (this)
			{
				if (destroyState == 0)
					destroyState = 1;
				else
					return;
			}
		} else if (destroyState == 1)
			return;
	
		if(null != popupButton)
		{
			popupButton.removeActionListener(popupListener);
		}
	}
}
