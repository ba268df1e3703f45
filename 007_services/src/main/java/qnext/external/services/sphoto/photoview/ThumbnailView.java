/*
 * Shows a list of photo thumbnails as Swing panels inside a scroll pane, in a grid, a single
 * column or a sideways-scrolling strip chosen by layoutMode. The thumbnails Vector holds one
 * ThumbnailBase per container child, in the same order as the item model's photo list, so an index
 * names the same entry in all three. Adding, removing and moving items keeps the three in step,
 * then onSelectionChanged recomputes the container's preferred size from the bottom of the last
 * child. Listeners on the last child, the selected panel and the viewport keep the size, the
 * scroll position and each thumbnail's visible flag current until destroy, which removes them and
 * must be the last call.
 */
package qnext.external.services.sphoto.photoview;

import com.zalrelix.skin.InstanceScrollPane;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import qnext.external.services.common.data.interf.DataListener;
import qnext.external.services.common.data.node.DataRecord;
import qnext.external.services.common.gui.SkinnedPanel;
import qnext.external.services.common.gui.items.ItemContainer;
import qnext.external.services.common.gui.table.ui.ViewportDelegateUI;
import qnext.external.services.common.gui.skin.ViewSkin;
import qnext.external.services.common.gui.skin.SkinnedView;
import qnext.external.services.common.gui.skin.SkinPage;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.util.base.MathUtil;
import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.sphoto.album.image.Photo;
import qnext.external.services.sphoto.thumbnail.view.ThumbnailImageComponent;
import qnext.external.services.sphoto.album.ui.view.ViewComponents;
import qnext.external.services.sphoto.transfer2.PhotoFileDropHandler;
import qnext.external.services.sphoto.transfer2.PhotoTransferHandler;
import qnext.external.services.sphoto.view3.ViewerPhotoImage;
import qnext.external.services.sphoto.viewer.ViewerSkin;

public class ThumbnailView extends ItemSelector implements ItemContainer, ItemLayout {

	public static final int DEFAULT_WIDTH = 140;
	/**
	 * The container whose children are the thumbnail panels, laid out by gridLayout; its child
	 * order matches thumbnails.
	 */
	public ThumbnailPanel thumbnailContainer;
	/**
	 * The focused thumbnail: its panel carries selectionFollower and it is kept in view by
	 * scrollToComponent.
	 */
	private ThumbnailBase selectedThumb;
	/**
	 * Thumbnail remembered while the item model reports mode 0; getActiveThumb returns it in that
	 * mode.
	 */
	private ThumbnailBase secondarySelection;
	/**
	 * Thumbnail remembered while the item model reports mode 1; getActiveThumb returns it in that
	 * mode.
	 */
	private ThumbnailBase primarySelection;
	protected ZoomLevel selectionModel = new ZoomLevel();
	/**
	 * Starts at 0, which matches no MODE constant, so the first setLayoutMode call in initUi never
	 * takes its early return.
	 */
	private int layoutMode;
	/**
	 * ThumbnailBase objects at the same indices as thumbnailContainer's children and the model's
	 * photos.
	 */
	protected Vector thumbnails = new Vector();
	/**
	 * The container's current last child, the only component that carries componentListener.
	 */
	protected Component lastComponent = null;
	protected LayoutRefresher componentListener = new LayoutRefresher();
	private ComponentListener selectionFollower = new SelectionFollower();
	private MouseListener mouseHandler;
	private MouseListener viewportMouseHandler;
	private KeyListener keyHandler;
	private FocusListener focusHandler;

	private PhotoSelectionUI panelUI;
	private ChangeListener viewportChangeListener;
	public static final int MODE_VERTICAL = 1, MODE_HORIZONTAL = 2, MODE_GRID = 3;
	private boolean selectable, fixedSize;

	private GridLayoutManager gridLayout;
	/**
	 * One-shot flag: when set, the next onSelectionChanged that changes the preferred size skips
	 * its deferred scroll and clears the flag.
	 */
	private boolean skipScrollAdjust;
	/**
	 * A Photo reporting STATE_FAILED is navigated to without the follow-up scroll adjustment in
	 * onSelectionChanged.
	 */
	private DataListener dataListener = new DataListener() {
		@Override
		public void onDataChanged(Object result) {
			if (result instanceof Photo) {
				Photo p = (Photo)result;
				if (Photo.STATE_FAILED == p.getState()) {
					skipScrollAdjust = true;
					ThumbnailView.this.navigateTo(p);
				}
			}
		}
	};
	/**
	 * True while a bulk highlight loop runs, so flushChanges does not refresh the model once per
	 * thumbnail.
	 */
	private boolean batchUpdating;

	public ThumbnailView(InstanceScrollPane scrollPane, SkinPage skinPage, boolean stretch, boolean selectable) {
		super(skinPage, scrollPane, stretch);
		this.selectable = selectable;
        // Any exception from initUi is printed and swallowed, so the view can be left only partly
        // built.
        try {
            initUi();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
	}

	public int getLayoutMode() {
		return layoutMode;
	}

	/**
	 * Switches among the three layouts: the grid flag and alignment of gridLayout, the scroll bar
	 * policies, each thumbnail's grid offset (reset) and the preferred size (onSelectionChanged)
	 * are all redone. Setting the mode already in use does nothing.
	 */
	public void setLayoutMode(int mode) {

		if (mode == this.layoutMode) {
			return;
		}
		this.layoutMode = mode;

		// gridLayout takes 1 for grid mode and 0 for the two single-axis modes.
		int bUseGridLayout = (mode == MODE_GRID) ? 1 : 0;
		gridLayout.setGridMode(bUseGridLayout);
		int orientation = (mode == MODE_GRID) ? 3 : 0;

		gridLayout.setAlignment(-1, orientation);
		updateScrollPolicy();
		// reset must follow the mode change because computeGridPosition chooses its formula from
		// layoutMode.
		reset();
		onSelectionChanged();

		// Vertical mode gives the selection UI the HORIZONTAL orientation; the other two modes
		// give it VERTICAL.
		if (MODE_VERTICAL == mode) {
			this.panelUI.setOrientation(PhotoSelectionUI.HORIZONTAL);
		}
		else if (MODE_HORIZONTAL == mode) {
			this.panelUI.setOrientation(PhotoSelectionUI.VERTICAL);
		}
		else if (MODE_GRID == mode) {
			this.panelUI.setOrientation(PhotoSelectionUI.VERTICAL);
		}
	}

	public void setSelectable(boolean x) {
		this.selectable = x;
	}

	public boolean isSelectable() {
		return this.selectable;
	}

    /**
     * Order matters here: the container, viewport listener, UI and gridLayout must exist, and
     * mouseHandler must be created, before setLayoutMode runs, since it uses gridLayout and
     * panelUI and updateScrollPolicy re-adds mouseHandler to the scroll bars.
     */
    private void initUi() throws Exception {

    	this.thumbnailContainer = new ThumbnailPanel(this.skinContext.getView());
    	this.thumbnailContainer.setOwner(this);
		this.scrollPane.setViewportView(this.thumbnailContainer);
		JViewport viewport = this.scrollPane.getViewport();

		this.viewportChangeListener = new VisibilityTracker();
		this.scrollPane.getViewport().addChangeListener(this.viewportChangeListener);

		this.panelUI = new PhotoSelectionUI(this);
		this.thumbnailContainer.setUI(this.panelUI);
		viewport.setUI(new ViewportDelegateUI(this.panelUI.getDragHandler()));

		ViewSkin skin = this.skinContext.getView();
		ViewComponents img = (ViewComponents)skin;
		this.gridLayout = new GridLayoutManager(1, img.getHorizontalGap(), img.getVerticalGap(),
				img.getMargin(), this);
		this.thumbnailContainer.setLayout(this.gridLayout);

		// A press on the viewport or a scroll bar pulls keyboard focus back to the thumbnail
		// container through onItemsChanged, so the key handler keeps receiving keys.
		this.mouseHandler = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				ThumbnailView.this.onItemsChanged();
			}
		};
		this.scrollPane.getViewport().addMouseListener(this.mouseHandler);

		this.setLayoutMode(MODE_GRID);

		// A release not consumed elsewhere and made without Ctrl clears the highlight on every
		// thumbnail; with Ctrl held the highlights are kept.
		this.viewportMouseHandler = new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				if (true == e.isConsumed()) {
					return;
				}
	    		boolean ctrlDown = (0 != (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK));
	    		if (false == ctrlDown) {
	    			ThumbnailView.this.setSelectionEnabled(false);
	    		}
			}
		};
		this.scrollPane.getViewport().addMouseListener(this.viewportMouseHandler);

		this.keyHandler = new KeyAdapter(){
			@Override
			public void keyPressed(KeyEvent e) {
				// The view's panel has no focus while the thumbnails have it, so its key listeners
				// are handed the key press here.
				ViewSkin view = ThumbnailView.this.skinContext.getView();
				JComponent viewPanel = (view instanceof SkinnedView) ? ((SkinnedView)view).getPanel() : null;
				if (null == viewPanel) {
					return;
				}
				KeyListener[] listeners = viewPanel.getKeyListeners();
				for (int i = 0; i < listeners.length; ++i) {
					listeners[i].keyPressed(e);
				}
			}
		};
		this.thumbnailContainer.addKeyListener(this.keyHandler);

		// Mirrors the container's keyboard focus onto the focused flag of the selected thumbnail;
		// selectThumb applies the same rule to a newly selected one.
		this.focusHandler = new FocusListener(){
            @Override
            public void focusGained(FocusEvent e) {
                if (null != ThumbnailView.this.selectedThumb) {
                    ThumbnailView.this.selectedThumb.setFocused(true);
                }
            }
            @Override
            public void focusLost(FocusEvent e) {
                if (null != ThumbnailView.this.selectedThumb) {
                    ThumbnailView.this.selectedThumb.setFocused(false);
                }
            }
		};
		this.thumbnailContainer.addFocusListener(this.focusHandler);
    }

	/**
	 * Vertical mode scrolls sideways only and makes the container track the viewport height;
	 * horizontal and grid modes scroll up and down only. Bar policies are set only when they
	 * differ from the current ones.
	 */
	private void updateScrollPolicy() {

		  int horiz = this.scrollPane.getHorizontalScrollBarPolicy();
		  int vert  = this.scrollPane.getVerticalScrollBarPolicy();

		  if (this.layoutMode == MODE_VERTICAL) {
			  if (horiz != JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED) {
				  this.scrollPane.setHorizontalScrollBarPolicy(
							JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			  }
	          if (vert != JScrollPane.VERTICAL_SCROLLBAR_NEVER) {
				  this.scrollPane.setVerticalScrollBarPolicy(
							JScrollPane.VERTICAL_SCROLLBAR_NEVER);
	          }
	          this.thumbnailContainer.setTracksViewportHeight(true);
		  }
		  else if (this.layoutMode == MODE_HORIZONTAL) {
			  if (horiz != JScrollPane.HORIZONTAL_SCROLLBAR_NEVER) {
				  this.scrollPane.setHorizontalScrollBarPolicy(
							JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			  }
	          if (vert != JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED) {
				  this.scrollPane.setVerticalScrollBarPolicy(
							JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
	          }
	          this.thumbnailContainer.setTracksViewportHeight(false);
		  }
		  else if (this.layoutMode == MODE_GRID) {
			  if (horiz != JScrollPane.HORIZONTAL_SCROLLBAR_NEVER) {
					  this.scrollPane.setHorizontalScrollBarPolicy(
								JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			  }
	          if (vert != JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED) {
				  this.scrollPane.setVerticalScrollBarPolicy(
							JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
	          }
	          this.thumbnailContainer.setTracksViewportHeight(false);
		  }
		  // Removing before adding keeps each scroll bar from holding mouseHandler twice when the
		  // mode changes more than once.
		  this.scrollPane.getVerticalScrollBar().removeMouseListener(this.mouseHandler);
		  this.scrollPane.getHorizontalScrollBar().removeMouseListener(this.mouseHandler);
		  this.scrollPane.getVerticalScrollBar().addMouseListener(this.mouseHandler);
		  this.scrollPane.getHorizontalScrollBar().addMouseListener(this.mouseHandler);
	}

	/**
	 * Copies only the level from the given model into this view's own ZoomLevel instance; the
	 * passed object is not kept.
	 */
	public void restoreSelection(ZoomLevel lastSelectionModel) {
		this.selectionModel.setLevel(lastSelectionModel.getLevel());
	}

	@Override
	public void onItemsChanged() {
		if (false == this.thumbnailContainer.isFocusOwner()) {
			this.thumbnailContainer.requestFocus();
		}
	}

	public ZoomLevel getSelectionModel() {
		return this.selectionModel;
	}

	@Override
	public void setItemModel(PhotoViewPanel x) {
		super.setItemModel(x);
		x.installPopup(this.scrollPane.getViewport());
		x.installPopup(this.thumbnailContainer);

		PhotoTransferHandler h;
		if (x.isMultiSelect()) {
			h = new PhotoFileDropHandler(x);
		}
		else {
			h = new PhotoTransferHandler();
		}
		this.thumbnailContainer.setTransferHandler(h);
        this.scrollPane.getViewport().setTransferHandler(h);
	}

	/**
	 * Records thumb as the primary or secondary selection for the model's current mode even when
	 * it is already the focused one. Otherwise the selection follower moves from the old panel to
	 * the new one, and the new panel is scrolled into view at its nearest edge; null clears the
	 * focus.
	 */
	protected void selectThumb(ThumbnailBase thumb) {
		if (1 == this.itemModel.getMode() &&
			this.primarySelection != thumb) {
			this.primarySelection = thumb;
		}
		else if (0 == this.itemModel.getMode() &&
				this.secondarySelection != thumb) {
			this.secondarySelection = thumb;
		}
		if (this.selectedThumb == thumb) {
			return;
		}
		if (null != this.selectedThumb) {
			this.selectedThumb.setFocused(false);
			this.selectedThumb.getPanel().removeComponentListener(this.selectionFollower);
		}
		this.selectedThumb = thumb;
		if (null != this.selectedThumb) {
			// The focused look is shown only while the container itself owns focus, matching
			// focusHandler.
			if (this.thumbnailContainer.isFocusOwner()) {
				this.selectedThumb.setFocused(true);
			}
			this.selectedThumb.getPanel().addComponentListener(this.selectionFollower);
			JComponent c = this.selectedThumb.getPanel();
			this.scrollToComponent(c, false);
		}
	}

	public ThumbnailBase getSelectedThumb() {
		return this.selectedThumb;
	}

	/**
	 * Picks the remembered selection for the model's mode, 1 or 0; any other mode falls back to
	 * the focused thumbnail.
	 */
	private ThumbnailBase getActiveThumb() {
		if (1 == this.itemModel.getMode()) {
			return this.primarySelection;
		}
		else if (0 == this.itemModel.getMode()) {
			return this.secondarySelection;
		}
		else {
			return this.selectedThumb;
		}
	}

	/**
	 * Stores the focused thumbnail as the remembered selection for the given mode; modes other
	 * than 1 and 0 are ignored.
	 */
	protected void rememberSelection(int mode) {
		if (1 == mode) {
			this.primarySelection = this.selectedThumb;
		}
		else if (0 == mode) {
			this.secondarySelection = this.selectedThumb;
		}
	}

	@Override
	public Object getFocusedItem() {
		return this.findItemFor(this.selectedThumb);
	}

	@Override
    public Object getAnchorItem() {
		return this.findItemFor(this.getActiveThumb());
	}

	public GridLayoutManager getGridLayout() {

		return this.gridLayout;
	}

	/**
	 * Finds the thumbnail's index by identity and returns the photo at the same index in the
	 * model, relying on both lists being in step; returns null when the thumbnail is not in the
	 * view.
	 */
	private Object findItemFor(ThumbnailBase thumb) {
		List photos = this.itemModel.getPhotos();
		int len = this.thumbnails.size();
		for (int i = 0; i < len; ++i) {
			if (this.getThumb(i) == thumb) {
				return photos.get(i);
			}
		}
		return null;
	}

	@Override
	public void setFocusedItem(Object item) {
		if (item instanceof ViewerPhotoImage) {
			Object x = ((ViewerPhotoImage)item).getViewImage();
			this.selectThumb((ThumbnailBase)x);
		}
    }

    /**
     * The loop does not stop at a match, so if several thumbnails carry an equal record, each is
     * selected in turn and the last one ends up focused.
     */
    public void selectByKey(DataRecord key) {
        for (int i = 0; i < this.thumbnails.size(); ++i) {
        	ThumbnailBase t = (ThumbnailBase)this.thumbnails.get(i);
            if (t.getItemInfo().equals(key)) {
            	this.selectThumb(t);
            }
        }
    }

    public DataListener getDataListener() {
		return this.dataListener;
	}

	@Override
	public void selectItem(Photo p, boolean b) {
		int index = this.itemModel.getPhotos().indexOf(p);
		if (-1 == index) {
			return;
		}
		ThumbnailBase t = this.getThumb(index);
		((ThumbnailImageComponent)t).setMirrored(b);
	}

    /**
     * Walks from the end, so the indices come out in descending order; for example, checked
     * thumbnails at 1 and 4 give [4, 1].
     */
    public List collectIndicesByState(boolean checked) {
        List al = new LinkedList();
        for (int i = this.thumbnails.size() - 1; i >= 0; --i) {
            if (checked == this.getThumb(i).isChecked()) {
                al.add(new Integer(i));
            }
        }
        return al;
    }

    @Override
    public void repaintItems() {
    	for (int i = this.thumbnails.size() -1; i >= 0; --i) {
    		ThumbnailBase selectBase = this.getThumb(i);
    		if (selectBase.isHighlighted()) {
    			selectBase.setChecked(!selectBase.isChecked());
    		}
    	}
    }

    @Override
    public void setSelectionLocked(boolean b) {
        for (int i = this.thumbnails.size() - 1; i >= 0; --i) {
    		ThumbnailBase selectBase = this.getThumb(i);
        	selectBase.setChecked(b);
        }
    }

    /**
     * Sorts the caller's list in place before use; its elements must be Integers and valid
     * indices.
     */
    public void setSelectedAt(List indices, boolean b) {
        Collections.sort(indices);
        for (Iterator i = indices.iterator(); i.hasNext();) {
        	Integer idx = (Integer)i.next();
        	ThumbnailBase selectBase = this.getThumb(idx.intValue());
			selectBase.setChecked(b);
        }
    }

    @Override
    public void selectIndex(int idx, boolean b) {
    	ThumbnailBase t = this.getThumb(idx);
    	t.setChecked(b);
    }



	@Override
	public void clearItems() {
		this.thumbnailContainer.removeAll();
		this.thumbnails.clear();
		this.updateLastComponent();
		this.onSelectionChanged();
		this.thumbnailContainer.revalidate();
		this.thumbnailContainer.repaint();
	}

	@Override
	public void ensureVisible(int idx) {

		this.thumbnailContainer.remove(idx);
		this.thumbnails.remove(idx);
		this.updateLastComponent();
		this.onSelectionChanged();
		this.thumbnailContainer.revalidate();
		this.thumbnailContainer.repaint();
	}

    @Override
    public void removeItems(final List indices) {

    	Collections.sort(indices);

        int offset = 0;
        int selIdx = -1;
        while (0 < indices.size()) {
        	Integer idx = (Integer)indices.remove(0);
        	this.thumbnailContainer.remove(idx.intValue() - offset);
        	ThumbnailBase t = (ThumbnailBase)this.thumbnails.remove(idx.intValue() - offset);
    		// selIdx is the position the focused thumbnail had when it was removed; later removals
    		// are at higher positions, so it stays valid.
    		if (this.getSelectedThumb() == t) {
				selIdx = idx.intValue() - offset;
    		}
        	++offset;
        }

        // Focus moves to the item before the removed focused one, or to the first item: removing a
        // focused item at position 3 focuses position 2. Nothing is focused if the view is now
        // empty.
        if (-1 != selIdx) {
        	int idx = selIdx - 1;

    		if (0 > idx) {
    			idx = 0;
    		}
    		if (idx < this.thumbnailContainer.getComponentCount()) {
				this.selectThumb(this.getThumb(idx));
    		}
        }
		// The size and layout refresh is deferred to a later event so it runs once after the
		// removals and the new focus have settled.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				ThumbnailView.this.updateLastComponent();
				ThumbnailView.this.onSelectionChanged();
				ThumbnailView.this.thumbnailContainer.revalidate();
				ThumbnailView.this.thumbnailContainer.repaint();
			}
		});
	}

    /**
     * The matching indices go to the model's removeIndices in descending order, as
     * collectIndicesByState builds them.
     */
    public void removeByState(boolean checked) {
        List al = this.collectIndicesByState(checked);
        this.itemModel.removeIndices(al);
    }

    @Override
    public void deselectAll() {
    	List indices = this.getSelectedIndices();
    	this.removeItems(indices);
    }


    /**
     * Delegates to the model's removePhotoAt with the same index; the view itself is not changed
     * here.
     */
    public void setPage(int index) {
        this.itemModel.removePhotoAt(index);
    }

    @Override
    public void setIndexFocused(int idx, boolean b) {

        if (idx < (0) || idx > this.thumbnailContainer.getComponentCount() - 1) {
            return;
        }
        ThumbnailBase t = this.getThumb(idx);
        t.setHighlighted(b);
    }


    /**
     * collect all checked items
     */
    @Override
    public List getItems() {
        // Steps the model's photo iterator together with the thumbnail index, so the model must
        // hold at least as many photos as there are thumbnails, or the iterator throws
        // NoSuchElementException.
        List rc = new LinkedList();
        int count = this.thumbnails.size();
        Iterator ite = this.itemModel.getPhotos().iterator();
        for (int i = 0; i < count; ++i) {
        	ThumbnailBase t = this.getThumb(i);
            Object p = ite.next();
            if (t.isChecked()) {
            	rc.add(p);
            }
        }
        return rc;
    }

    /**
     * Returns each thumbnail's record in view order; the Vector is sized first so set can fill
     * every slot by index.
     */
    public List getPositions() {
        Vector rc = new Vector();
        int count = this.thumbnails.size();
        rc.setSize(count);

        DataRecord spi = null;
        for (int i = 0; i < count; ++i) {
        	ThumbnailBase t = this.getThumb(i);
            spi = t.getItemInfo();
            rc.set(i, spi);
        }
        return rc;
    }

    @Override
    public List getSelectedItems() {
        LinkedList al = new LinkedList();
        List photos = this.itemModel.getPhotos();
        int len = this.thumbnails.size();
        for (int i = 0; i < len; ++i) {
        	ThumbnailBase t = this.getThumb(i);
        	if (t.isHighlighted()) {
        		Object p = photos.get(i);
        		al.add(p);
        	}
        }
        return al;
    }

    @Override
    public List getSelectedIndices() {
        LinkedList al = new LinkedList();
        int len = this.thumbnails.size();
        for (int i = 0; i < len; ++i) {
        	ThumbnailBase t = this.getThumb(i);
        	if (t.isHighlighted()) {
        		al.add(new Integer(i));
        	}
        }
        return al;
    }

	/**
	 * Keeps componentListener attached only to the current last child: the old one loses it before
	 * the new one gets it, so moving or resizing the last child recomputes the preferred size
	 * through onSelectionChanged.
	 */
	private void updateLastComponent() {
		int count = this.thumbnailContainer.getComponentCount();
		Component last = null;
		if (0 < count) {
			last = this.thumbnailContainer.getComponent(count - 1);
		}
		if (last == this.lastComponent) {
			return;
		}
		if (null != this.lastComponent) {
			this.lastComponent.removeComponentListener(this.componentListener);
			this.lastComponent = null;
		}
		if (null != last) {
			this.lastComponent = last;
			last.addComponentListener(this.componentListener);
		}
	}

	/**
	 * Swaps the first thumbnail whose record equals tt's record for tt's view image at the same
	 * index, and moves the focus, follower listener and remembered selections from the old
	 * thumbnail to the new one. If no record matches, nothing changes.
	 */
	public void replaceItem(ViewerPhotoImage tt) {
		for (int i = 0; i < this.thumbnails.size(); ++i) {
			ThumbnailBase t = (ThumbnailBase)this.thumbnails.get(i);
			DataRecord spi = tt.getDataItem();
			if (!t.getItemInfo().equals(spi)) {
				continue;
			}
			ThumbnailBase toolkit = (ThumbnailBase)tt.getViewImage();
			toolkit.installListeners();
	        JComponent c = toolkit.getPanel();
			this.thumbnailContainer.remove(i);
			this.thumbnailContainer.add(c, i);
			this.thumbnails.setElementAt(toolkit, i);
			if (this.selectedThumb == t) {
				t.getPanel().removeComponentListener(this.selectionFollower);
				c.addComponentListener(this.selectionFollower);
				this.selectedThumb = toolkit;
			}
			if (this.primarySelection == t) {
				this.primarySelection = toolkit;
			}
			if (this.secondarySelection == t) {
				this.secondarySelection = toolkit;
			}
			c.setVisible(true);
			this.updateLastComponent();
			this.onSelectionChanged();
			this.thumbnailContainer.revalidate();
			this.thumbnailContainer.repaint();
			return;
		}
	}

    /**
     * Divides base by width and adds the remainder times index: base 7, width 3, index 2 gives 2 +
     * 1 * 2 = 4. A width of zero throws IllegalArgumentException.
     */
    private static int computeLinearIndex(int base, int width, int index) {
    	if (width == 0) {
    		throw new java.lang.IllegalArgumentException(
    				"Y count of thumnails can not be 0");
    	}
    	return (int)Math.floor(base / width) + (base % width) * index;
    }

    /**
     * origin holds the column and row counts from getOrigin. Grid mode fills rows left to right:
     * with 4 columns, idx 6 is column 2, row 1. The other two modes fill columns top to bottom:
     * with 3 rows, idx 7 is column 2, row 1. Any other mode throws IllegalStateException.
     */
    private static Point computeGridPosition(int idx, int total,
    		Point origin, int mode)  {
    	Point offset = null;
    	switch (mode) {
    	case MODE_HORIZONTAL :
        	offset = new Point(idx / origin.y, idx % origin.y);
        	break;
    	case MODE_VERTICAL :
        	offset = new Point(idx / origin.y, idx % origin.y);
        	break;
    	case MODE_GRID :
        	offset = new Point(idx % origin.x, idx / origin.x);
        	break;
    	default :
        	throw new IllegalStateException(
        			"Thumbnails orientation is not set correctly");
    	}
        return offset;
    }

    /**
     * Returns the column and row counts as (x, y), sized from the first thumbnail plus the skin
     * gaps; an empty view gives (0, 0).
     */
    public Point getOrigin() {

    	int count = this.thumbnails.size();
    	if (0 == count) {
    		return new Point(0, 0);
    	}
    	ThumbnailBase t = (ThumbnailBase)this.thumbnails.elementAt(0);
    	Dimension itemSize = new Dimension(t.getViewWidth(),
    			t.getViewHeight());
    	ViewComponents skin = (ViewComponents)this.skinContext.getView();
    	int wg = skin.getHorizontalGap();
    	int hg = skin.getVerticalGap();

		// Grid mode fits whole cells across the container width: width 620 with 140-wide items and
		// a 10 gap gives 4 columns, and 10 items need (10 + 3) / 4 = 3 rows. At least one column
		// is kept, and a zero item width divides by 1.
		if (this.layoutMode == MODE_GRID) {
    		Dimension viewSize = this.thumbnailContainer.getSize();

            int itemWidth = (0 == itemSize.width) ? (1) : (itemSize.width + wg);
            int xcount = (int)Math.floor((double)viewSize.width / itemWidth);

            xcount = Math.max(xcount, 1);
            int ycount = (count + xcount - 1) / xcount;

			return new Point(xcount, ycount);
		}

        ViewSkin viewSkin = this.skinContext.getView();
        Dimension viewSize;
		// The single-axis modes measure the viewer's main splitter when the skin is a ViewerSkin,
		// and the container otherwise.
		if (viewSkin instanceof ViewerSkin) {
			viewSize = ((ViewerSkin)viewSkin).getMainSplitter().getSize();
		}
		else {
			viewSize = this.thumbnailContainer.getSize();
		}
    	int xcount = 0;
    	int ycount = 0;
		// Horizontal mode is one column holding every item; vertical mode fits whole rows into the
		// height and rounds the column count up, in the same way as grid mode does across.
		if (MODE_HORIZONTAL == this.layoutMode) {
	        xcount = 1;
	        ycount = count;
		}
		else {
            int itemHeight = (0 == itemSize.height) ? (1) : (itemSize.height + hg);
            ycount = (int)Math.floor((double)viewSize.height / itemHeight);
            ycount = Math.max(ycount, 1);
            xcount = (count + ycount - 1) / ycount;
        }

		return new Point(xcount, ycount);
    }

	/**
	 * Gives each thumbnail its grid offset for the current mode. The empty-view return matters:
	 * getOrigin returns zero counts only when there are no items, so computeGridPosition never
	 * divides by zero here.
	 */
	public void reset() {
		int count = this.thumbnails.size();
		if (0 == count) {
			return;
		}
		Point origin = this.getOrigin();
		for (int i = 0; i < count; ++i) {
			ThumbnailBase t = (ThumbnailBase)this.thumbnails.elementAt(i);
	    	Point p = computeGridPosition(i, count, origin, this.layoutMode);
	    	t.setOffset(p);
		}
	}

	@Override
	public void moveItems(List photos, int idx) {

		if (-1 == idx) {
			idx = this.thumbnailContainer.getComponentCount();
		}
		int gap = 0;
		for (ListIterator i = photos.listIterator(); i.hasNext();) {
			ThumbnailBase t = null;
			Object x = i.next();
			if (x instanceof Photo) {
				//create the photo panel
				Photo p = (Photo)x;
				File f = new File(p.getUrl());
				t = new ThumbnailImageComponent((ViewComponents)this.skinContext.getView(),
						this, f, p);
				t.installListeners();
				idx = MathUtil.clamp(0,
						this.thumbnailContainer.getComponentCount(), idx);
				int parentIdx = idx;
				// Inserting at the end is passed to the container as -1, which appends, and the
				// list is appended to match.
				if (idx == this.thumbnailContainer.getComponentCount()) {
					parentIdx = -1;
				}
				this.thumbnailContainer.add(t.getPanel(), parentIdx);
				if (-1 == parentIdx) {
					this.thumbnails.add(t);
				}
				else {
					this.thumbnails.insertElementAt(t, idx);
				}
			}
			else if (x instanceof ViewerPhotoImage) {
				t = (ThumbnailBase)((ViewerPhotoImage)x).getViewImage();
				t.installListeners();
				JComponent thumbnail = t.getPanel();
				this.thumbnailContainer.add(thumbnail, idx);
				this.thumbnails.insertElementAt(t, idx);
				thumbnail.setVisible(true);
			}
			//compute the offset of the component.
			this.reset();
			boolean moveFocus = false;
			// In grid mode the first item of the batch takes focus and both remembered selections;
			// in the other modes only an item placed at index 0 does.
			if (ThumbnailView.MODE_GRID == this.layoutMode) {
				moveFocus = (0 == gap);
			}
			else {
				moveFocus = (0 == idx);
			}
			if (moveFocus) {
				this.selectThumb(t);
	            this.secondarySelection = t;
	            this.primarySelection = t;
			}
			++gap;
			++idx;
		}
        this.updateLastComponent();
		this.thumbnailContainer.revalidate();
		this.thumbnailContainer.repaint();
	}


	/**
	 * Builds the container's preferred size for the given layout, or returns null when the last
	 * child sits at the origin with zero height and so has not yet been laid out. Horizontal mode
	 * is 120 wide and stacks all children: 3 of height 100 with a 10 gap give 320.
	 */
	Dimension computeViewportSize(int layout) {
    	int externalHeight = 0;
        if (null != this.lastComponent) {
        	Point l = this.lastComponent.getLocation();
        	Dimension d = this.lastComponent.getSize();
        	externalHeight = l.y + (int)d.getHeight();
        	externalHeight = (0 == externalHeight) ? (-1) : externalHeight;
        }
        if (0 <= externalHeight) {
            ViewComponents img = (ViewComponents)this.skinContext.getView();

            int count = this.thumbnailContainer.getComponentCount();
            int width = 0;
            int height = 0;
        	if (layout == ThumbnailView.MODE_HORIZONTAL) {
        		width = 120;
        		if (0 != count) {
        			height = this.thumbnailContainer.getComponent(0).getHeight() * count + img.getVerticalGap() * (count - 1);
            	}
        		else {
        			height = this.thumbnailContainer.getParent().getHeight();
            	}
        	}
        	else if (layout == ThumbnailView.MODE_GRID) {
        		// Grid height is the bottom edge of the last child plus one vertical gap; the
        		// width is left at 0.
        		height = externalHeight + img.getVerticalGap();
        		width = 0;
        	}
        	else if (layout == ThumbnailView.MODE_VERTICAL) {
    			height = this.thumbnailContainer.getParent().getHeight();
            	if (0 != count) {
                	ViewSkin skin = this.skinContext.getView();
                	Dimension viewSize;
        			if (skin instanceof ViewerSkin) {
        				viewSize = ((ViewerSkin)skin).getMainSplitter().getSize();
        			}
        			else {
        				viewSize = this.thumbnailContainer.getSize();
        			}
        			// Rows per column come from the view height: 500 high with 140-high children
        			// and a 10 gap gives 3 rows; 7 items then need 3 columns, and with a 10
        			// horizontal gap the width is 140 * 3 + 10 * 2 = 440. A zero row count is
        			// taken as 1.
        			int vcount = viewSize.height / (this.thumbnailContainer.getComponent(0).getHeight() + img.getVerticalGap());
        			vcount = (int)Math.ceil((float)count / ((0 == vcount) ? (1) : vcount));
        			width = this.thumbnailContainer.getComponent(0).getWidth() * vcount + img.getHorizontalGap() * (vcount - 1);
            	}
        		else {
        			width = this.thumbnailContainer.getParent().getWidth();
            	}
        	}
        	else {
    			height = this.thumbnailContainer.getParent().getHeight();
    			width = this.thumbnailContainer.getParent().getWidth();
        	}
        	return new Dimension(width, height);
        }
        return null;
	}

	@Override
	public void onSelectionChanged() {

        Dimension originSize = this.thumbnailContainer.getPreferredSize();
		Dimension destSize = this.computeViewportSize(this.layoutMode);
		if (null == destSize) {
			return;
		}
        if (originSize.equals(destSize)) {
        	return;
        }
    	this.thumbnailContainer.setPreferredSize(destSize);
    	this.thumbnailContainer.revalidate();

    	// Otherwise the deferred scroll brings the active thumbnail into view.
    	if (false == this.skipScrollAdjust) {
          	// Deferred until after revalidate has laid out the thumbnails, so panel positions are
          	// current. The panel may be destroyed before this runs, hence the destroyState check.
          	SwingUtilities.invokeLater(new Runnable() {
    			public void run() {
    				if (ThumbnailView.this.destroyState == 1) {
    					return;
    				}
            		ThumbnailBase t = ThumbnailView.this.getActiveThumb();
            		if (null == t) {
            			return;
            		}
            		JComponent c = t.getPanel();
            		ThumbnailView.this.scrollToComponent(c, true);
            	}
        	});
    	}
    	else {
    		this.skipScrollAdjust = false;
    	}
	}

	@Override
	public void insertItems(final List srcSelection, final int startIdx) {

		// Moves the thumbnails at the listed indices, taken to be ascending, next to startIdx,
		// which must name an existing child; anything else returns without change. Removal runs
		// from the last listed index down, so earlier indices stay valid, and al.add(0, t)
		// restores their original order.
		if (null == srcSelection || 1 > srcSelection.size() ||
     		0 > startIdx || startIdx > (this.thumbnailContainer.getComponentCount() - 1)) {
			return;
		}
		int offset = 0;
	    Vector al = new Vector();
        ThumbnailBase selection = null;

        boolean down = true;
        for (int i = srcSelection.size() - 1; i > -1; --i) {
        	int idx = ((Integer)srcSelection.get(i)).intValue();
        	if (idx > -1 && idx < this.thumbnailContainer.getComponentCount()) {
                if (null != this.thumbnailContainer.getComponent(idx)) {
                    ThumbnailBase t = (ThumbnailBase)this.thumbnails.remove(idx);
                    if (t == this.getSelectedThumb()) {
                        selection = t;
                        this.selectThumb(null);
                    }
    	        	this.thumbnailContainer.remove(idx);
    	        	al.add(0, t);
    	        	// offset counts moved items that sat before startIdx; down stays true only if
    	        	// every moved item did.
    	        	if (idx < startIdx) {
    	        		++offset;
    	    		}
    	        	else {
    	        		down = false;
    	        	}
                }
            }
        }

	    int size = al.size();
        // When all moved items came from before the target they land after it: moving [1, 2] to 5
        // gives 5 - 2 + 1 = 4, just after the former item 5, now at 3. Otherwise they land before
        // it: moving [6] to 2 inserts at 2.
        int idx = startIdx - offset + ((true == down) ? 1 : 0);

        for (int i = 0; i < size; ++i) {
        	ThumbnailBase t = (ThumbnailBase)al.elementAt(i);
        	this.thumbnailContainer.add(t.getPanel(), idx);
           	this.thumbnails.add(idx, t);
        	t.setHighlighted(true);
    		++idx;
        }
        // The model's photo list is moved the same way so indices stay in step, and the focus
        // cleared during removal is restored afterwards, which also scrolls to it.
        this.itemModel.movePhotos(srcSelection, startIdx);
        if (null != selection) {
            this.selectThumb(selection);
        }
        this.updateLastComponent();
        this.thumbnailContainer.revalidate();
	}

	/**
	 * True for grid and horizontal modes, which scroll up and down; vertical mode scrolls
	 * sideways.
	 */
	boolean isVertical() {
		return (MODE_GRID == this.layoutMode || MODE_HORIZONTAL == this.layoutMode);
	}

	JScrollBar getScrollBar() {
		if (this.isVertical()) {
			return this.scrollPane.getVerticalScrollBar();
		}
		return this.scrollPane.getHorizontalScrollBar();
	}

	/**
	 * Returns early when the component already lies inside the visible range with a skin gap at
	 * each end. Otherwise, with extent 500, size 140 and gap 10, available is 350: for loc 1000,
	 * top puts the value at 650 (the component ends one gap before the far edge), or at 825 in
	 * horizontal mode; without top the nearer of the two edges is used, giving loc - 10 or loc -
	 * 350.
	 */
	public void scrollToComponent(Component c, boolean top) {
		JScrollBar sb = this.getScrollBar();
		final boolean isVert = this.isVertical();
		int loc = isVert ? c.getY() : c.getX();
		int extend = sb.getModel().getExtent();
		int value = sb.getValue();
		final int spacing = isVert ? ((ViewComponents)this.skinContext.getView()).getVerticalGap() : ((ViewComponents)this.skinContext.getView()).getHorizontalGap();
		final int size = isVert ? c.getHeight() : c.getWidth();
		if (value + spacing <= loc && loc <= (value + extend - size - spacing)) {
			//no need to scroll;
			return;
		}
	    final int available = extend - size - spacing;
		if (top) {
			loc = (layoutMode == MODE_HORIZONTAL) ? (loc - available / 2) :
				(loc - available);
		}
		else {
			loc = (Math.abs(value + spacing - loc) < Math.abs(value + extend - size - spacing - loc)) ?
				(loc - spacing) : (loc - available);
		}
		sb.setValue(loc);
	}


	/**
	 * A SkinnedPanel whose owner is a ThumbnailBase answers directly; any other component is
	 * matched by position among the container's children. A null component is logged and gives
	 * null.
	 */
	protected ThumbnailBase findThumbFor(Component c) {
		if (null == c) {
			DebugLog.log("Invalid input component!!!", DebugLog.LogLevel.ERROR, true);
			return null;
		}
//		1, c is a container, search the real component.
		if (c instanceof SkinnedPanel) {
			Object x = ((SkinnedPanel)c).getOwner();
			if (x instanceof ThumbnailBase) {
				return ((ThumbnailBase)x);
			}
		}
//		2, find the index in the container.
		int count = this.thumbnailContainer.getComponentCount();
		for (int i = 0; i < count; ++i) {
			if (c.equals(this.thumbnailContainer.getComponent(i))) {
				return ((ThumbnailBase)thumbnails.get(i));
			}
		}
		return null;
	}

	protected ThumbnailBase getThumb(int idx) {
		return (ThumbnailBase)this.thumbnails.get(idx);
	}

	/**
	 * A point on no child, or outside the container, finds no thumbnail and gives null.
	 */
	protected ThumbnailBase thumbAt(Point pt) {

		Component c = this.thumbnailContainer.getComponentAt(pt);
		if (null == c) {
			return null;
		}
		return this.findThumbFor(c);
	}

	protected int indexOfComponent(Component c) {
		if (null == c) {
			DebugLog.log("Invalid input component!!!", DebugLog.LogLevel.ERROR, true);
			return -1;
		}
		int count = this.thumbnailContainer.getComponentCount();
		for (int i = 0; i < count; ++i) {
			if (c.equals(this.thumbnailContainer.getComponent(i))) {
				return i;
			}
		}
		return -1;
	}

	public Point getViewPosition() {
		return this.panelUI.getDragPoint();
	}

	@Override
	public int indexAt(Point pt) {
		if (null == pt) {
			return -1;
		}
		Component c = this.thumbnailContainer.getComponentAt(pt);
		if (null == c) {
			return -1;
		}
		int count = this.thumbnailContainer.getComponentCount();
		for (int i = 0; i < count; ++i) {
			if (this.thumbnailContainer.getComponent(i) == c) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 0 while live, 1 once destroy has begun; deferred work in onSelectionChanged checks it before
	 * touching the view.
	 */
	private int destroyState = 0;

	/**
	 * A second call returns at once once destroyState is 1. Deferred work checks the same flag.
	 */
	@Override
	public void destroy() {
		// The flag is tested again inside the lock so that only one of two concurrent callers runs
		// the tear-down.
		if (destroyState == 0) {
			synchronized (this) {
				if (destroyState == 0) {
					destroyState = 1;
				} else {
					return;
				}
			}
		}
		else if (destroyState == 1) {
			return;
		}
		
		// Undoes what initUi and setItemModel installed, then empties the container and destroys
		// each thumbnail, which must all be Disposable, before the base class tears down.
		this.scrollPane.getVerticalScrollBar().removeMouseListener(this.mouseHandler);
		this.scrollPane.getHorizontalScrollBar().removeMouseListener(this.mouseHandler);
	    this.scrollPane.getViewport().removeMouseListener(this.mouseHandler);
		this.scrollPane.getViewport().removeMouseListener(this.viewportMouseHandler);
	    this.scrollPane.getViewport().setUI(null);
		this.scrollPane.getViewport().removeChangeListener(this.viewportChangeListener);
        this.thumbnailContainer.removeKeyListener(this.keyHandler);
        this.thumbnailContainer.removeFocusListener(this.focusHandler);
        this.thumbnailContainer.setTransferHandler(null);
        this.scrollPane.getViewport().setTransferHandler(null);
        this.thumbnailContainer.setUI(null);
        this.thumbnailContainer.setOwner(null);

        this.thumbnailContainer.setLayout(null);
        
		this.itemModel.uninstallPopup(this.scrollPane.getViewport());
		this.itemModel.uninstallPopup(this.thumbnailContainer);
		this.thumbnailContainer.removeAll();
		
		this.thumbnailContainer.setOwner(null);
        
	    for (int i = 0; i < this.thumbnails.size(); ++i) {
	    	((Disposable)this.thumbnails.get(i)).destroy();
	    }
	    
	    super.destroy();
	}
	
	@Override
	public void setEditable(boolean x) {
		this.thumbnailContainer.setEnabled(x);
	}
	
	@Override
	public boolean isKeyEnabled() {
		return (this.thumbnailContainer.isEnabled());
	}

	/**
	 * Refreshes the model unless a bulk loop is running; those loops call this once after clearing
	 * batchUpdating.
	 */
	public void flushChanges() {
		if (false == this.batchUpdating) {
			this.itemModel.onRefresh();
		}
	}
	
	@Override
	public void setSelectionEnabled(boolean b) {
		
		this.batchUpdating = true;
		int count = this.thumbnails.size();
		for (int i = 0; i < count; ++i) {
			ThumbnailBase t = this.getThumb(i);
			t.setHighlighted(b);
		}
		this.batchUpdating = false;
		this.flushChanges();
	}

	/**
	 * Like setSelectionEnabled, but the given thumbnail keeps its current highlight.
	 */
	public void setEnabledExcept(boolean b, ThumbnailBase except) {
		
		this.batchUpdating = true;
		int count = this.thumbnails.size();
		for (int i = 0; i < count; ++i) {
			ThumbnailBase t = this.getThumb(i);
			if (t != except) {
				t.setHighlighted(b);
			}
		}
		this.batchUpdating = false;
		this.flushChanges();
	}

	
	public boolean isFixedSize() {
		return this.fixedSize;
	}

	public void setFixedSize(boolean b) {
		this.fixedSize = b;
	}

	/**
	 * Returns the first thumbnail whose record equals spi, or null if none does.
	 */
	public ThumbnailBase findThumb(DataRecord spi) {
	    int count = this.thumbnails.size();
	    for (int i = 0; i < count; ++i) {
	    	ThumbnailBase t = this.getThumb(i);
	        if (t.getItemInfo().equals(spi)) {
	            return t;
	        }
	    }
		return null;
	}
	
	/**
	 * Highlights the inclusive run of thumbnails from whichever of t1 and t2 comes first to the
	 * other. If the second is never found, the run continues to the end; if neither is found,
	 * nothing changes. When t1 equals t2 only that one is highlighted.
	 */
	public void selectPair(ThumbnailBase t1, ThumbnailBase t2) {
	    int count = this.thumbnails.size();
	    
	    ThumbnailBase begin = null;
	    ThumbnailBase end = null;
	    for (int i = 0; i < count; ++i) {
	    	ThumbnailBase t = this.getThumb(i);
	    	if (null == begin) {
		    	if (t1.equals(t)) {

		    		begin = t1;
		    		end = t2;
		    		begin.setHighlighted(true);
		        }
		    	if (t2.equals(t)) {

		    		begin = t2;
		    		end = t1;
		    		begin.setHighlighted(true);
		        }
	    	}
	    	
	    	if (null != begin) {
	    		t.setHighlighted(true);
	    		if (null != end && end.equals(t)) {
	    			break;
	    		}
	    	}
	    }
	}

	/**
	 * Applies the shared ZoomLevel to every thumbnail, then recomputes the preferred size for the
	 * new dimensions.
	 */
	public void refreshThumbs() {

	    int count = this.thumbnails.size();
	    for (int i = 0; i < count; ++i) {
	    	ThumbnailBase t = this.getThumb(i);
	    	t.setDimensions(this.selectionModel);
	    }

		this.onSelectionChanged();
		this.thumbnailContainer.revalidate();
		this.thumbnailContainer.repaint();
	}


    /**
     * Runs on each viewport change, so scrolling keeps every thumbnail's visible flag current.
     */
    private class VisibilityTracker implements ChangeListener {

        public void stateChanged(ChangeEvent e) {

        	JScrollBar sb = ThumbnailView.this.getScrollBar();
            //tell every thumbnail whether it lies within the visible range.
            for (int i = 0; i < thumbnailContainer.getComponentCount(); ++i) {
            	ThumbnailBase thumb = getThumb(i);
            	Component c = thumb.getPanel();
            	boolean isVert = ThumbnailView.this.isVertical();
            	int loc = isVert ? c.getY() : c.getX();
        		int extend = sb.getModel().getExtent();
        		int value = sb.getValue();
        		boolean visible = true;
        		// A thumbnail counts as visible when any part of it overlaps the viewport, edges
        		// included: with value 300, extent 500 and size 140, leading edges from 160 to 800
        		// qualify.
        		if (value - (isVert ? c.getHeight() : c.getWidth()) <= loc && loc <= value + extend) {
        			visible = true;
        		}
        		else {
        			visible = false;
        		}
        		thumb.propagateState(visible);
            }
        }
    }

    /**
     * Attached only to the focused thumbnail's panel, so a relayout that moves it scrolls it back
     * into view.
     */
    private class SelectionFollower implements ComponentListener {

        public void componentHidden(ComponentEvent e) {
        }

        public void componentMoved(ComponentEvent e) {
    		ThumbnailBase t = ThumbnailView.this.getSelectedThumb();
    		if (null == t) {
    			return;
    		}
    		JComponent c = t.getPanel();
    		ThumbnailView.this.scrollToComponent(c, true);
        }

        public void componentResized(ComponentEvent e) {
        }

        public void componentShown(ComponentEvent e) {
        }
    }

    /**
     * Attached only to the container's last child, whose bottom edge fixes the grid height, so its
     * moving or resizing recomputes the preferred size.
     */
    protected class LayoutRefresher extends ComponentAdapter {

        @Override
        public void componentMoved(ComponentEvent e) {
        	ThumbnailView.this.onSelectionChanged();
        }

        @Override
        public void componentResized(ComponentEvent e) {
        	ThumbnailView.this.onSelectionChanged();
        }
    }
}
