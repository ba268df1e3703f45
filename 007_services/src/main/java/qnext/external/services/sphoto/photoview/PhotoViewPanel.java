/*
 * Abstract photo panel that keeps an ordered list of photos in step with a thumbnail view,
 * switches thumbnail sizes, builds popup menus for size and select all/none, loads images from
 * folders and runs a slideshow dialog. Subclasses supply createView, accepts and refreshDisplay,
 * and must call initView after construction, because view and currentView stay null until then.
 * The photo-list mutators lock on the panel. Most of them end in setBusy, which calls
 * onBusyChanged and by default refreshDisplay. destroy releases the slideshow model, dialog,
 * listeners and view, and sets the photo list to null.
 */
package qnext.external.services.sphoto.photoview;

import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.SkinMenu;
import com.zalrelix.skin.SkinPopupMenu;
import com.zalrelix.skin.SkinUtility;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;

import qnext.external.services.common.gui.skin.ViewSkin;
import qnext.external.services.common.gui.skin.SkinnedView;
import qnext.external.services.common.gui.skin.SkinLabels;
import qnext.external.services.common.gui.skin.SkinPage;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.command.core.Context;
import qnext.external.services.lib.app.context.ContextProvider;
import qnext.external.services.lib.fs.listing.DirectoryLister;
import qnext.external.services.lib.image.decoder.ImageDecoders;
import qnext.external.services.lib.files.paths.tags.Resolution;
import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.sphoto.thumbnail.view.ThumbnailMenuComponent;
import qnext.external.services.sphoto.zone.PhotoZoneController;
import qnext.external.services.sphoto.album.ui.view.ViewComponents;
import qnext.external.services.sphoto.dialogs.KPSSlideShowDialog;
import qnext.external.services.sphoto.album.image.Album;
import qnext.external.services.sphoto.album.image.Photo;
import qnext.external.services.sphoto.slideshow.SlideshowController;
import qnext.external.services.sphoto.slideshow.SlideshowPanel;
import qnext.external.services.sphoto.gui.photoview.slideshow.SlideshowModel;

public abstract class PhotoViewPanel implements Disposable
{
    private static final boolean DEBUG = true;
    /**
     * Ordered model of photo objects; the mutators below change it only while holding the panel's
     * monitor, and destroy sets it to null.
     */
    protected LinkedList photos = new LinkedList();
	protected ThumbnailView view;

    private InstanceMenuItem smallThumbsItem, mediumThumbsItem, 
                        largeThumbsItem, hugeThumbsItem ,selectAllItem,selectNoneItem;
    /**
     * Item selector currently shown; setMode assigns the thumbnail view here when a thumbnail mode
     * is chosen.
     */
    protected ItemSelector currentView;
	private final boolean multiSelect;
	protected SkinPage skinContext;
	private KPSSlideShowDialog slideShowDialog = null;
    protected SlideshowModel slideShowModel;
    private SkinnedView slideShowSkin;
    private boolean menuEnabled = true;
	protected boolean busy = false;
    protected File folder;
    private boolean focused;
    private Disposable secondaryDisposable;
	/**
	 * Level 2 has no named constant here; the menu code uses it for large thumbnails.
	 */
	public static final int NO_VIEW = -1;
	public static final int VIEW_SMALL = 0;
	public static final int VIEW_MEDIUM = 1;
	public static final int VIEW_HUGE = 3;
    /**
     * Starts at NO_VIEW so that the first setMode(VIEW_SMALL) from reset is not skipped by the
     * equal-mode check.
     */
    private int mode = NO_VIEW;

    /**
     * Attached to the thumbnail container in initView and removed again in destroy.
     */
    private final FocusListener focusListener = new FocusListener(){
		public void focusGained(FocusEvent event)
		{
			setFocused(true);
			onFocus();
		}

		public void focusLost(FocusEvent event)
		{
            // Focus moving into a combo box keeps the panel marked as focused, so opening a combo
            // box does not count as leaving it.
            if (event.getOppositeComponent() instanceof JComboBox) {
                return;
            }
			setFocused(false);
		}
	};
	
    /**
     * Does not build the view; a subclass must call initView before any method that touches view
     * or currentView.
     */
    public PhotoViewPanel(SkinPage skinContext, boolean multiSelect)
    {
        this.skinContext = skinContext;
		this.multiSelect = multiSelect;
    }
    
    /**
     * Order matters: the view must exist and have this panel as item model before reset, because
     * setMode reads the view's scroll pane and uses currentView.
     */
    protected void initView()
    {
        view = createView();
        view.setItemModel(this);
		view.thumbnailContainer.addFocusListener(focusListener);
        reset();
    }
	
	/**
	 * On a fresh panel the mode is NO_VIEW, so this switches to VIEW_SMALL and makes the thumbnail
	 * view current.
	 */
	public void reset()
	{
		setMode(VIEW_SMALL);
	}
	
    abstract public ThumbnailView createView();
    abstract public boolean accepts(Object photo);

    public void flushCache()
    {
        // The skin context's view must be a ViewComponents, or the cast fails.
        ViewComponents viewComponents = (ViewComponents)skinContext.getView();
        viewComponents.clearCache();
    }

    public int getMode()
    {
        return mode;
    }

    public boolean isMultiSelect()
    {
    	return multiSelect;
    }

    /**
     * Levels 0, 1 and 3 count as thumbnail modes; NO_VIEW and the unnamed level 2 do not.
     */
    private boolean isThumbnailMode()
    {
        return VIEW_SMALL == mode || VIEW_MEDIUM == mode ||
                    VIEW_HUGE == mode;
    }

    /**
     * Returns at once when the mode is unchanged. When it changes, the scroll pane is shown only
     * in a thumbnail mode. When another selector was active, its items, selection and focused item
     * are saved, the thumbnail view becomes current and the full photo list is reloaded into it.
     * The selection is restored with selection events off, followed by one onSelectionChanged.
     * refreshView runs in every changed case, so currentView must be set by then; the first mode
     * chosen must therefore be a thumbnail mode.
     */
    public void setMode(int newMode)
    {
        if(mode == newMode)
            return;

        mode = newMode;

        // save current items and selection
        List items = null, selItems = null;
        Object focused = null;
        boolean thumbs = isThumbnailMode();
        view.getScrollPane().setVisible(thumbs);
        boolean changed = false;
        if(null != currentView && currentView != view)
        {
        	// save items and selection
        	//
            items = getCurrentView().getItems();
        	selItems = getCurrentView().getSelectedItems();
			focused = currentView.getFocusedItem();
			changed = true;
        }

        // activate the thumbnail view
        //
		if(thumbs && currentView != view)
		{
            currentView = view;
            view.onItemsChanged();
        }

		// restore model (items, selection)
		//
		if(changed)
		{
			currentView.clearItems();
			// Reloads every photo, appended in model order, rather than the saved item list.
			currentView.moveItems(photos, -1);
			currentView.setSelectionEnabled(false);
			currentView.replaceSelection(items);
			currentView.selectItems(selItems, true);
			currentView.onSelectionChanged();
			onModeChanged(thumbs);

			// restore focus
			//
			if(null != focused)
				currentView.setFocusedItem(focused);

			currentView.getScrollPane().revalidate();
		}

        refreshView();
    }
    
	public ItemSelector getCurrentView()
	{
		return currentView;
	}

	/**
	 * Returns null when the panel has no skin context.
	 */
	public String resolveLabel(Integer stringID)
	{
		if(null != skinContext)
			return SkinLabels.getString(skinContext.getSkinApi(), stringID);
		return null;
	}

    /**
     * Reads the current size from the selection model's level, not from the mode field. Medium and
     * huge are offered only when this panel is not a ThumbnailMenuComponent. For example, a plain
     * panel at level 0 gets medium, large and huge added to the menu.
     */
    public void addSizeMenuItems(JPopupMenu menu)
    {
        boolean largeThumbs = false == this instanceof ThumbnailMenuComponent;
        boolean thumbs = getCurrentView() instanceof ThumbnailView;
        int curMode = getView().getSelectionModel().getLevel();

        // Menu items are built on the first call only and reused afterwards; each call adds the
        // sizes other than the current one.
        if(null == smallThumbsItem)
		{
            SkinMenu skinMenu = skinContext.getSkinApi().getUtility().getSkinMenu();
			menuListener.panel = this;
			smallThumbsItem = skinMenu.constructMenuItem("Photo.MenuItem.SmallThumbnails", null, menuListener, null, 0);
			mediumThumbsItem = skinMenu.constructMenuItem("Photo.MenuItem.MediumThumbnails", null, menuListener, null, 0);
			largeThumbsItem = skinMenu.constructMenuItem("Photo.MenuItem.LargeThumbnails", null, menuListener, null, 0);
			hugeThumbsItem = skinMenu.constructMenuItem("Photo.MenuItem.HugeThumbnails", null, menuListener, null, 0);
		}
		// size items are left out for menu components outside a photo zone
		if(false == this instanceof ThumbnailMenuComponent || getSkinContext() instanceof PhotoZoneController)
		{
		    if(thumbs)
            {
				if(VIEW_SMALL != curMode)
				{
    	    	    menu.add(smallThumbsItem);
                }
	    	    if(largeThumbs && VIEW_MEDIUM != curMode)
	        	    menu.add(mediumThumbsItem);
				if(2 != curMode)
    			    menu.add(largeThumbsItem);
		        if(largeThumbs && VIEW_HUGE != curMode)
			        menu.add(hugeThumbsItem);
       	    }
			SkinUtility.resetPopup(menu);
		}
    }
    
    /**
     * Does nothing until addSizeMenuItems has built the items. Only the small and large entries
     * are enabled or disabled, according to whether any photos exist.
     */
    public void updateSizeMenuItems()
    {
        if(null == smallThumbsItem)
			return;

        boolean thumbs = getCurrentView() instanceof ThumbnailView;
        int curMode = getView().getSelectionModel().getLevel();

		List photos = getPhotos();
		int photoCount = null == photos ? 0 : photos.size();

		smallThumbsItem.setEnabled(photoCount > 0);
		largeThumbsItem.setEnabled(photoCount > 0);
    }

    /**
     * Builds new items on each call and passes the menu to the skin menu, so the fields point at
     * the latest popup's items, which the action handler matches by identity.
     */
    public void addSelectionMenuItems(JPopupMenu menu)
    {
        SkinMenu skinMenu = skinContext.getSkinApi().getUtility().getSkinMenu();
		menuListener.panel = this;

		selectAllItem = skinMenu.constructMenuItem(
				"Photo.MenuItem.SelectAll", null, menuListener, menu, 0);
		selectNoneItem = skinMenu.constructMenuItem(
				"Photo.MenuItem.SelectNone", null, menuListener, menu, 0);
    }

    /**
     * Requires addSelectionMenuItems to have run first, or the item fields are null. Example: with
     * 5 photos and all 5 selected, Select All is disabled and Select None is enabled.
     */
    public void updateSelectionMenuItems()
    {
		List photos = getPhotos();
		int photoCount = null == photos ? 0 : photos.size();
        List selItems = getSelectedPhotos();
		int selCount = selItems.size();

		selectAllItem.setEnabled(photoCount > 0 && selCount < photoCount);
		selectNoneItem.setEnabled(photoCount > 0 && selCount > 0);
    }

	public void onPopupPrepare() {}
	public void onPopupBuild(JPopupMenu menu) {}

	/**
	 * Also switches the view's editability; showPopup does nothing while the menu is disabled.
	 */
	public void setMenuEnabled(boolean on)
	{
		if(on == menuEnabled)
			return;

		menuEnabled = on;
		getCurrentView().setEditable(menuEnabled);
	}

	/**
	 * One handler per panel serves every menu item. Its panel link is set when menus are built and
	 * cleared in destroy.
	 */
	private static class MenuActionHandler implements ActionListener
	{
            public PhotoViewPanel panel;
		public void actionPerformed(ActionEvent event)
		{
			Object source = event.getSource();
			// Defaults to the current level, so the select all and select none items leave the
			// thumbnail size unchanged.
			int newMode = panel.getView().getSelectionModel().getLevel();
            if(source == panel.smallThumbsItem)
                newMode = VIEW_SMALL;
            else if(source == panel.mediumThumbsItem)
                newMode = VIEW_MEDIUM;
            else if(source == panel.largeThumbsItem)
                newMode = PhotoViewPanel.VIEW_MEDIUM + 1;
            else if(source == panel.hugeThumbsItem)
                newMode = VIEW_HUGE;
            else if(source == panel.selectAllItem)
            {
                // Selection commands go through the presenter of the skin context's view, which
                // must be a SkinnedView whose presenter is a SlideshowController.
                SlideshowController ctrl = (SlideshowController)((SkinnedView)panel.skinContext.getView()).getPresenter();
                ctrl.selectAll();
            }
            else if(source == panel.selectNoneItem)
            {
                SlideshowController ctrl = (SlideshowController)((SkinnedView)panel.skinContext.getView()).getPresenter();
                ctrl.deselectAll();
            }

			// The size change is applied to the thumbnail view, so a non-thumbnail mode is left
			// for VIEW_SMALL first.
			if(false == panel.isThumbnailMode())
				panel.setMode(VIEW_SMALL);

			// apply the new thumbnail size
			if(panel.getView().getSelectionModel().getLevel() != newMode)
			{
                panel.getView().getSelectionModel().setLevel(newMode);
                panel.syncView();
			}

			panel.refreshDisplay();
		}
	}

	// menu
	private final MenuActionHandler menuListener = new MenuActionHandler();

	/**
	 * Checks both press and release because Swing reports the popup trigger on different events on
	 * different platforms.
	 */
	private MouseListener popupMouseListener = new MouseAdapter()
	{
		public void mousePressed(MouseEvent event)
		{
			if(event.isPopupTrigger())
				showPopup(event.getX(), event.getY());
		}

		public void mouseReleased(MouseEvent event)
		{
			if(event.isPopupTrigger())
				showPopup(event.getX(), event.getY());
		}
	};

	/**
	 * Build order: the subclass adds items in onPopupBuild, then the enabled states are updated,
	 * then onPopupPrepare runs. The click point is shifted by the scroll offset along the scroll
	 * axis before the popup is shown over the scroll pane. Example: in a vertical thumbnail view
	 * scrolled to 300, a click at y = 450 shows the popup at y = 150.
	 */
	private void showPopup(int x, int y)
	{
        if(!menuEnabled)
			return;

		SkinPopupMenu popup = new SkinPopupMenu();
		skinContext.getSkinApi().getUtility().getSkinMenu().initializePopup(popup);
	    onPopupBuild(popup);
  
		updateSizeMenuItems();
		updateSelectionMenuItems();
	    onPopupPrepare();

		int vmx = x;
		int vmy = y;
		if(getCurrentView()instanceof ThumbnailView)
		{
			ThumbnailView thumbView = (ThumbnailView)getCurrentView();
			JScrollBar scroller = thumbView.getScrollBar();
			if(thumbView.isVertical())
				vmy = y - scroller.getValue();
			else
				vmx = x - scroller.getValue();
		}
		else
			vmy = y - getCurrentView().getScrollPane().getVerticalScrollBar().getValue();

    	popup.show(getCurrentView().getScrollPane(), vmx, vmy);
    }

	public void installPopup(JComponent component)
	{
		component.addMouseListener(popupMouseListener);
	}

	public void uninstallPopup(JComponent component)
	{
		component.removeMouseListener(popupMouseListener);
	}

    public void onPathChanged(String path)
    {
    	refreshView();
    }

    /**
     * Returns null when the listing fails. Otherwise it returns plain File objects, not Photos,
     * for entries that ImageDecoders accepts by name and that are regular files.
     */
    public static List listImages(File folder)
    {
    	File[] subFiles = DirectoryLister.list(folder, 2);
        	if(null == subFiles)
            	return null;

        List list = new LinkedList();
        for(int f = 0; f < subFiles.length; ++ f)
        {
            if(false == ImageDecoders.isSupported(
                                        subFiles[f].toString()))
            	continue;

            if(false == subFiles[f].isFile())
                continue;

            list.add(subFiles[f]);
        }
        subFiles = null;
        return list;
    }

	/**
	 * Always asks for recursion; lib is only passed down the calls.
	 */
	public List collectImages(List filePaths, Context lib)
	{
		return collectImagesRecursive(filePaths, lib, true);
	}

	/**
	 * Returns null for an empty input list, which the directory branch checks for. A first element
	 * that is not a File only prints a warning, and the cast in the loop then throws. Each
	 * directory is listed and its contents are collected by a nested call. Each supported file
	 * becomes a new Photo built from its name and path, in listing order.
	 */
	public List collectImagesRecursive(List filePaths, Context lib, boolean recursive)
	{
		if(true == filePaths.isEmpty())
	    	return null;

		if(false == (filePaths.get(0) instanceof File))
		{
	    	System.out.println("List must contain File objects!");
		}

		LinkedList images = new LinkedList();
		for(Iterator iter = filePaths.iterator(); iter.hasNext();)
		{
	    	File path = (File)iter.next();
	    
	    	if(path.isDirectory())
	    	{
	    	    List subFiles = new LinkedList();
	    	    File[] folderFiles = path.listFiles();
	    	    if(null != folderFiles)
	    	    {
	    	    	// copy files to temp list, to convert array to list
		    	    for(int i = 0; i < folderFiles.length; ++ i)
	                    subFiles.add(folderFiles[i]);
			    	subFiles = collectImagesRecursive(subFiles, lib, recursive);
			    	if(null != subFiles)
			    		images.addAll(subFiles);
	    	    }
	    	    continue;
	    	}

	        if(ImageDecoders.isSupported(path.getAbsolutePath()))
	        {
	    		String fullPath = path.getPath();
	    		String name = path.getName();
	    		Photo photo = new Photo(name, fullPath);
			    images.add(photo);
            }
		}
		return images;
	}

    /**
     * Clears the model, which sets busy, then turns the folder's image files into Photos and
     * appends them. The skin context must be a ContextProvider for the cast. The reported path is
     * the resolved form when Resolution can resolve the folder, else its plain string.
     */
    public void openFolder(File folder)
    {
        this.folder = folder;
        clearPhotos();
    	
        // get this directory
        File directory = folder;
        List filePaths = listImages( directory);
        if(null != filePaths && filePaths.size() > 0)
        {
            List photos = collectImages(filePaths, ((ContextProvider)skinContext).getContext());
            filePaths = null;
            if(null != photos && photos.size() > 0)
                addPhotos(photos, -1);
        }
        filePaths = null;
        String path;
        if(true == Resolution.isResolvable(folder))
            path = Resolution.resolve(folder);
        else
			path = folder.toString();
        onPathChanged(path);
    }

	public String getFolderPath()
	{
        if(null != folder)
            return folder.getPath();

		return null;
	}

    public void refreshView()
    {
    	currentView.onSelectionChanged();
    }

    /**
     * Refreshes thumbnails only while the thumbnail view is current.
     */
    public void syncView()
    {
		if(currentView != view)
			return;

    	ThumbnailView thumbView = (ThumbnailView)currentView;
        thumbView.refreshThumbs();
    }

    /**
     * Empties both the model and the view's items so they stay in step.
     */
    public void clearPhotos()
    {
        synchronized(this)
        {
            photos.clear();
            currentView.clearItems();
            setBusy(true);
        }
    }

    /**
     * The target index applies to the list after removal. Example: moving 0 to 2 in [A,B,C,D]
     * gives [B,C,A,D]. Only the model changes here.
     */
    public void movePhoto(int from, int to)
    {
        synchronized(this)
        {
            Object photo = photos.get(from);
            photos.remove(from);
            photos.add(to, photo);
            setBusy(true);
        }
    }

    /**
     * Takes sorted Integer positions, removed from last to first so earlier removals do not shift
     * later ones. Out-of-range positions are skipped. posDelta counts the removed items that lay
     * before the target. When every removed item lay before the target, the block goes after the
     * item that was at the target. Example: [A,B,C,D,E] with [0,1] and target 3 gives insPos 3-2+1
     * = 2 and [C,D,A,B,E]. With [1,4] and target 2 it gives insPos 1 and [A,B,E,C,D].
     */
    public void movePhotos(List sourcePos, int targetPos)
    {
		synchronized(this)
		{
            // list needs to be sorted here!
            Vector cutPhotos = new Vector();
            int posDelta = 0;
	        boolean cutBefore = true;
			for(int s = sourcePos.size() - 1; s > -1; --s)
            {
                int sPos = ((Integer)sourcePos.get(s)).intValue();
                if(sPos < 0 || sPos >= photos.size())
                    continue;
                Object photo = photos.remove(sPos);
	        	if(sPos < targetPos)
                    ++ posDelta;
            	else
                	cutBefore = false;
                cutPhotos.add(0, photo); // keep original order
			}
            int insPos = targetPos - posDelta;
            if(cutBefore)
                ++ insPos;

            for(int p = 0; p < cutPhotos.size(); ++p,++insPos)
            {
                Object photo = cutPhotos.elementAt(p);
                photos.add(insPos, photo);
            }
			setBusy(true);
		}
    }

    /**
     * Matches by equals, inserts at pos in the shortened list, and leaves everything unchanged,
     * including busy, when the photo is absent.
     */
    public void movePhotoTo(Photo photo, int pos)
    {
        synchronized(this)
        {
            if(photos.remove(photo))
            {
                photos.add(pos, photo);
                setBusy(true);
            }
        }
    }

    /**
     * Adds an unordered malleable collection of images (a List).
     *
     *  @param photoList    a list of photos
     *  @param insertPos    the insert position, or -1 to append
     */
    public void addPhotos(List photoList, int insertPos)
    {
        if(null == photoList)
		{
            new Exception("Invalid input image list!!!").printStackTrace();
            return;
        }

		synchronized(this)
		{
	        // The caller's list must be a LinkedList. This copy lets the list be restored after it
	        // has been trimmed to the new photos.
	        LinkedList clist = (LinkedList)((LinkedList)photoList).clone();

    	    // remove photos which are already in the photo pool
	        photoList.removeAll(photos); // must use a non-const list
	
   	    	if(-1 == insertPos) // add to the end
            	photos.addAll(photoList);
	    	else
    			photos.addAll(insertPos, photoList);
       		// The view receives only the photos that were not already in the pool. Example: pool
       		// [A,B] plus [B,C] gives pool [A,B,C], the view gets [C], and the caller's list is
       		// back to [B,C].
       		currentView.moveItems(photoList, insertPos);
			photoList.clear();
			photoList.addAll(clist);
            setBusy(true);
        }
    }

    /**
     * Removes the selected objects from the model by equality after clearing the view's selection.
     */
    public void removeSelected()
    {
		synchronized(this)
		{
        	List selIndices = currentView.getSelectedItems();
	        currentView.deselectAll();
			photos.removeAll(selIndices);
            setBusy(true);
		}
    }

    public List getSelectedPhotos()
    {
        return currentView.getSelectedItems();
    }
    
    /**
     * ensureVisible runs before the removal, while the index still refers to the photo. An index
     * outside the list makes the LinkedList throw.
     */
    public void removePhotoAt(int index)
    {
		synchronized(this)
		{
			currentView.ensureVisible(index);
        	photos.remove(index);
            setBusy(true);
		}
    }
    
    /**
     * Calls removePhotoAt while holding the same monitor; Java monitors are reentrant, so this
     * does not block.
     */
    public void removePhoto(Object photo)
    {
		synchronized(this)
		{
            int index = photos.indexOf(photo);
            if(-1 < index)
            {
                removePhotoAt(index);
			}
		}
    }
    /**
     * Removes a collection of objects from the model; objects not in the model are ignored.
     *
     *  @param aList    the list of objects to remove.
     */
    public void removePhotoList(List aList)
    {
    	synchronized(this)
		{
            // Indices are found before the removal, one per object, from its first occurrence, so
            // they match the view's positions before anything is removed.
            List indices = new LinkedList();
            Iterator iter = aList.iterator();
            while(iter.hasNext())
            {
                Object elem = iter.next();
                int index = photos.indexOf(elem);
                if(-1 != index)
                    indices.add(new Integer(index));
            }        
            photos.removeAll(aList);
			getCurrentView().removeItems(indices);
		}
    }

	/**
	 * Sorts the caller's list in place. Each earlier removal shifts later positions down by one,
	 * so the count removed so far is subtracted. Example: [4,1] sorts to [1,4] and removes index
	 * 1, then index 3.
	 */
	public void removeIndices(List indices)
	{
		// sort the indices
		Collections.sort(indices);
		// adjust indices for each others
		int indexOffset = 0;
		for(Iterator iter = indices.iterator(); iter.hasNext(); ++indexOffset)
		{
			Integer removeIndex = (Integer)iter.next();
			removePhotoAt(removeIndex.intValue() - indexOffset);
		}
	}

    /** 
     * Gets a list of photos.
     */
    public List getPhotos()
    {
        // Returns the live model list, not a copy, so callers that change it bypass the panel's
        // lock and the busy notification.
        return photos;
    }
    
    /**
     * Replaces the current photos with the photos of the given album.
     */
    public void loadPhotos(Album album)
    {
        // The album's list goes through addPhotos, so it must be a LinkedList; it is trimmed and
        // then restored there.
        clearPhotos();
        addPhotos(album.getPhotos(), -1);
        setBusy(false);
    }
    
    public void copyPhotosTo(Album album)
    {
        synchronized(this)
		{
            // Hands the album the live model list while the lock is held, then clears the busy
            // flag.
            album.updateChildren(photos);
            setBusy(false);
		}
    }

    /**
     * The dialog is created by the slideshow skin. A failure during its setup is logged, and the
     * dialog is still returned.
     */
    private KPSSlideShowDialog createSlideShowDialog()
    {
        KPSSlideShowDialog slideShowDialog = (KPSSlideShowDialog)
            ((SkinnedView)getSkin()).createComponent(KPSSlideShowDialog.class);

        try
        {
            slideShowDialog.setPhotoViewPanel(this);
            slideShowDialog.jbInit();
        }
        catch(Exception x)
        {
    		DebugLog.logException(x);
        }

        return slideShowDialog;
    }

    // SlideShowDialog / SlideShowPanel
	private Disposable getSecondaryDisposable()
	{
		return null;
	}

    public void onSlideShowRequested()
    {
		playSlideShow(true);
    }

    /**
     * Any earlier slideshow model, skin and dialog are released first. For a selected-only show
     * with fewer than two photos selected, the whole album is played; a single selected photo
     * becomes the starting photo. Example: selecting only C in [A,B,C] plays [A,B,C] starting at
     * C. Lists are shallow copies, so later model edits do not change the running show. Any
     * Throwable is printed and ends the start.
     */
    public void playSlideShow(boolean selectedOnly)
    {
        disposeModels();
        disposeDialogs();

		try
    	{
            Object currentPhoto = null;
            List photoList;

            if(selectedOnly)
            {
                photoList = getSelectedPhotos();
                if(null == photoList || photoList.size() < 2)
                {
            	    if(null != photoList && photoList.size() == 1)
            		    currentPhoto = photoList.get(0);
                    photoList = (List)((LinkedList)getPhotos()).clone();
                }
            }
            else
                photoList = (List)((LinkedList)getPhotos()).clone();

            if(null == photoList || 0 == photoList.size())
            {
				DebugLog.log("Cannot start SlideShow: No photos in the album", DebugLog.LogLevel.WARNING, false);
                return;
            }

			if(null == currentPhoto)
            	currentPhoto = photoList.get(0);

            // The panel switches to the huge thumbnail level before the slideshow is built.
            setMode(VIEW_HUGE);

            ViewSkin skin = getSkin();
            // A dialog is created only when getSkin returns a SlideshowPanel, which the base
            // getSkin does after disposeModels has cleared the old skin.
            if(skin instanceof SlideshowPanel)
                slideShowDialog = createSlideShowDialog();
            slideShowModel = createSlideShowModel();
            slideShowModel.setPhotos(photoList);
            slideShowModel.setCurrentPhoto(currentPhoto);
            if(slideShowDialog != null)
            {
                slideShowDialog.setModel(slideShowModel);
                slideShowDialog.setVisible(true);
            }
        }
        catch(Throwable x)
        {
        	x.printStackTrace();
        }
	}

    protected ViewSkin getSkin()
    {
        // Created lazily. disposeModels destroys it and clears the field, so the next call builds
        // a new one with the current skin API.
        if(null == slideShowSkin)
        {
            slideShowSkin = new SlideshowPanel();
			slideShowSkin.getSkinSetup().setSkinApi(skinContext.getSkinApi());
        }
        return slideShowSkin;
    }

    /**
     * The context is set only when the skin context is a ContextProvider. On an exception the
     * model is null, and playSlideShow's next call then throws into its catch-all.
     */
    protected SlideshowModel createSlideShowModel()
    {
      SlideshowModel model=null;
      try {
      ViewSkin skin = getSkin();
      model = new SlideshowModel(
                                   skin,this);
      if (skinContext instanceof ContextProvider)
        model.setContext(
            ( (ContextProvider) skinContext).
            getContext());
    }
    catch (Exception ex) {
    		DebugLog.logException(ex);
    }
    return model;
    }

    public void startSlideShow()
    {
    	onSlideShowRequested();
    }

	/**
	 * Notifies onBusyChanged on every call, even when the value is unchanged.
	 */
	public void setBusy(boolean b)
	{
		busy = b;
		onBusyChanged();
	}

	public boolean isBusy()
	{
		return busy;
	}

    public ThumbnailView getView()
    {
    	return view;
    }

	/**
	 * Reads positions from the thumbnail view regardless of which selector is current.
	 */
	public List getViewItems()
	{
        return getView().getPositions();
	}

	public SkinPage getSkinContext()
	{
		return skinContext;
	}

    // hook
	public abstract void refreshDisplay();
	/**
	 * These hooks default to a redraw, so a subclass that overrides one must call refreshDisplay
	 * itself if it still wants that redraw.
	 */
	public void onFocus() { refreshDisplay(); }
	public void onModeChanged(boolean thumbs) { refreshDisplay(); }
	public void onBusyChanged() {  refreshDisplay(); }
	public void onRefresh() { refreshDisplay(); }
	/**
	 * Only records the state; onFocus, not this method, triggers the redraw.
	 */
	public void setFocused(boolean val)
	{
        if (focused==val)return;
        focused=val;
	}

    /**
     * Clearing the skin field makes the next getSkin build a new skin with the current skin API.
     */
    public void disposeModels()
    {
        if(null != slideShowModel)
        {
        	slideShowModel.destroy();
			slideShowModel = null;
        }

        if (slideShowSkin != null)
        {
            slideShowSkin.destroy();
            slideShowSkin = null;
        }
    }
    
    public void setTitleFileName(String fileName)
    {
        if (slideShowDialog != null)
            slideShowDialog.setFileNameInTitle(fileName);
    }

	public void disposeDialogs()
    {
		if (null != slideShowDialog)
        {
        	slideShowDialog.destroy();
            slideShowDialog = null;
        }

		if(null != secondaryDisposable)
		{
			secondaryDisposable.destroy();
			secondaryDisposable = null;
		}
    }

    public void closeSlideShow()
    {
    	disposeDialogs();
    }

	/**
	 * The handler's link to this panel is cleared first, so a late menu action cannot reach a
	 * destroyed panel. The focus listener comes off the container before the view is destroyed.
	 * The photo list is set to null afterwards, so any mutator called after destroy throws.
	 */
	public void destroy()
	{
		menuListener.panel = null;
		closeSlideShow();

        disposeModels();
    	view.thumbnailContainer.removeFocusListener(focusListener);
        
		view.destroy();
		photos.clear();
        photos = null;
	}
}
