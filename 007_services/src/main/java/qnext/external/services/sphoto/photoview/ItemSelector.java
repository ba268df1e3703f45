package qnext.external.services.sphoto.photoview;

import com.zalrelix.skin.InstanceScrollPane;

import java.util.Iterator;
import java.util.List;

import qnext.external.services.common.gui.items.ItemContainer;
import qnext.external.services.common.gui.skin.SkinPage;
import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.sphoto.album.image.Photo;

/**
 * A view of the photos of a PhotoViewPanel (its item model) shown in a scroll pane of a skin page.
 * Positions are indices into the model's photo list. An item is checked (in use) or not, and
 * highlighted (selected) or not; one item has the focus.
 */
public abstract class ItemSelector implements ItemContainer, Disposable
{
	protected SkinPage skinContext;
	protected InstanceScrollPane scrollPane;
	public PhotoViewPanel itemModel;
	/** Whether several items can be selected at once, by dragging a rectangle over them. */
	protected final boolean multiSelect;

	public ItemSelector(SkinPage skinContext, InstanceScrollPane scrollPane, boolean multiSelect)
	{
		this.skinContext = skinContext;
		this.scrollPane = scrollPane;
		this.multiSelect = multiSelect;
	}

	public SkinPage getSkinContext()
	{
		return skinContext;
	}

	/**
	 * The context the items are loaded in: the skin page (a photo zone gives the image loader).
	 */
	public SkinPage getContext()
	{
		return skinContext;
	}

	public InstanceScrollPane getScrollPane()
	{
		return scrollPane;
	}

	public boolean isMultiSelect()
	{
		return multiSelect;
	}

	public void setItemModel(PhotoViewPanel model)
	{
		this.itemModel = model;
	}

	public PhotoViewPanel getItemModel()
	{
		return itemModel;
	}

	/** The item that has the focus (see getFocusedItem). */
	public Object getItem()
	{
		return getFocusedItem();
	}

	/**
	 * Checks the model's photos that are in items and unchecks the others.
	 */
	public void replaceSelection(List items)
	{
		if (null == items)
			return;
		int index = 0;
		for (Iterator i = itemModel.getPhotos().iterator(); i.hasNext(); ++index)
			selectIndex(index, items.contains(i.next()));
	}

	/**
	 * Highlights (or clears) the model's photos that are in items; others keep their state.
	 */
	public void selectItems(List items, boolean selected)
	{
		if (null == items)
			return;
		List photos = itemModel.getPhotos();
		for (Iterator i = items.iterator(); i.hasNext();)
		{
			int index = photos.indexOf(i.next());
			if (-1 != index)
				setIndexFocused(index, selected);
		}
	}

	/**
	 * Takes a photo that could not be loaded out of the model and so out of this view.
	 */
	public void navigateTo(Photo photo)
	{
		if (null != itemModel)
			itemModel.removePhoto(photo);
	}

	public void destroy()
	{
		itemModel = null;
		scrollPane = null;
		skinContext = null;
	}

	/** Called when the items shown changed; takes the keyboard focus to the view. */
	public abstract void onItemsChanged();

	/** Lays the view out again after its items or their sizes changed. */
	public abstract void onSelectionChanged();

	public abstract Object getFocusedItem();

	/** The item a range selection starts from. */
	public abstract Object getAnchorItem();

	public abstract void setFocusedItem(Object item);

	/** Marks the photo as the one shown elsewhere (for example in the viewer). */
	public abstract void selectItem(Photo photo, boolean selected);

	/** Toggles the checked state of the highlighted items. */
	public abstract void repaintItems();

	/** Checks or unchecks every item. */
	public abstract void setSelectionLocked(boolean checked);

	/** Checks or unchecks the item at index. */
	public abstract void selectIndex(int index, boolean checked);

	/** Removes the view item at index (the model removes its photo). */
	public abstract void ensureVisible(int index);

	/** Removes the highlighted items. */
	public abstract void deselectAll();

	/** Highlights (or clears) the item at index. */
	public abstract void setIndexFocused(int index, boolean selected);

	/** The highlighted items. */
	public abstract List getSelectedItems();

	/** The positions (Integer) of the highlighted items. */
	public abstract List getSelectedIndices();

	public abstract void setEditable(boolean editable);

	public abstract boolean isKeyEnabled();

	/** Highlights (or clears) every item. */
	public abstract void setSelectionEnabled(boolean selected);
}
