/*
 * Turns mouse clicks, arrow and paging keys and rubber-band drags on a thumbnail view into
 * highlight and focus changes on its thumbnails, and accepts file drops through a transfer dialog
 * that also paints drop feedback. installUI attaches a key handler, a selection mouse handler, a
 * click filter and, for multi-select views, a DragSelectionSupport covering the thumbnail
 * container and any enclosing viewport; uninstallUI removes the same instances. The mouse and key
 * handlers share anchorItem as the fixed end of Shift range selections. During a rubber-band drag,
 * beginSelection, updateSelection and endSelection track the thumbnails inside the rectangle and
 * keep the prior selection for restoring on cancel.
 */
package qnext.external.services.sphoto.photoview;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.PanelUI;

import qnext.external.services.common.gui.BaseFileTransferDialog;
import qnext.external.services.common.gui.FileDropTarget;
import qnext.external.services.common.gui.select.DragSelectable;
import qnext.external.services.common.gui.select.DragSelectionAdapter;
import qnext.external.services.common.gui.select.DragSelectionSupport;
import qnext.external.services.common.gui.select.MouseFilterAdapter;
import qnext.external.services.common.gui.skin.SkinPage;
import qnext.external.services.lib.ui.swing.InputUtil;
import qnext.external.services.sphoto.thumbnail.view.ThumbnailMenuComponent;
import qnext.external.services.sphoto.zone.PhotoZoneView;
import qnext.external.services.sphoto.zone.PhotoZoneController;
import qnext.external.services.sphoto.slideshow.SlideshowController;

/**
 * Mouse, key and drag-rectangle selection for a ThumbnailView, plus file drops onto it.
 */
public class PhotoSelectionUI extends PanelUI implements FileDropTarget, DragSelectable
{
	/** empty space around each cell when selecting */
	private int cellInset = 10;
	
	public static final int HORIZONTAL = 1;
	public static final int VERTICAL = 2;
	
	/**
	 * Chooses the paging axis for Page Up and Page Down: VERTICAL pages along y, HORIZONTAL along
	 * x.
	 */
	private int orientation = VERTICAL;
				
	private ThumbnailView photoView;
	private SkinPage skin;
	
	 /**
	  * Fixed end of a Shift range; set to the focused thumb on the first Shift action and cleared
	  * by plain and Ctrl-only or modifier-toggle selections.
	  */
	 private ThumbnailBase anchorItem;
	 
	 /** received drag and drop */
	private BaseFileTransferDialog dragHandler;
	 
	 /** We listen to view mouse click */
	private MouseInputListener mouseHandler;
	private KeyListener keyHandler;

	private MouseInputListener clickHandler;

	/** for selection stuff */
	private DragSelectionHandler dragSelection;
	private DragSelectionSupport dragSupport;
	/**
	 * Thumbnails that were inside the drag rectangle at the last update, used to tell which ones
	 * entered or left it.
	 */
	private List selectedItems = new LinkedList();

	/** the view's selected items, saved when a drag selection begins */
	private List savedSelection;
	
	public PhotoSelectionUI(ThumbnailView photoView)
	{
		this.photoView = photoView;
		this.skin = photoView.getSkinContext();
		
		/** receive drag and drop */
		this.dragHandler = new BaseFileTransferDialog(this);
		
		// Handlers are built once here so uninstallUI can remove the very instances installUI
		// added.
		this.clickHandler = new SelectionMouseFilter();
		this.keyHandler = createKeyHandler();
		this.mouseHandler = createMouseHandler();
	}
	
	public void installUI(JComponent c)
	{
		/** listen for drags and drops */
		this.dragHandler.install(c);		
		
		c.addKeyListener(keyHandler);
		
		c.addMouseListener(mouseHandler);
		c.addMouseMotionListener(mouseHandler);
		
		// add the view click listener
		c.addMouseListener(clickHandler);
		c.addMouseMotionListener(clickHandler);
				
		// drag selection
		if(true == this.photoView.multiSelect)
		{
			// When the container sits in a viewport, the viewport becomes a second target, and
			// both it and the component feed property changes to the support.
			this.dragSelection = new DragSelectionHandler();
			this.dragSupport = new DragSelectionSupport(this.dragSelection);
	
			this.dragSupport.addTarget(this.photoView.thumbnailContainer);
		
			Container cntr = this.photoView.thumbnailContainer.getParent();
					
			if(cntr instanceof JViewport)
			{
				this.dragSupport.addTarget(cntr);
				cntr.addPropertyChangeListener(this.dragSupport);
			}
			c.addPropertyChangeListener(this.dragSupport);
		}
		
		// extend
		super.installUI(c);
	}
	
	public void uninstallUI(JComponent c)
	{
		this.dragHandler.uninstall(c);
		
		c.removeKeyListener(keyHandler);
		
		c.removeMouseListener(mouseHandler);
		c.removeMouseMotionListener(mouseHandler);
		
		c.removeMouseListener(clickHandler);
		c.removeMouseMotionListener(clickHandler);
		
		/*
			uninstall selections stuff:
		*/
		if(true == this.photoView.multiSelect)
		{
			Container cntr = this.photoView.thumbnailContainer.getParent();
					
			if(cntr instanceof JViewport)
			{
				cntr.removePropertyChangeListener(this.dragSupport);
			}
			c.removePropertyChangeListener(this.dragSupport);
			
			// Runs only under the same multi-select test that created the support in installUI.
			this.dragSupport.release();
		}
		
		super.uninstallUI(c);
	}
	
	public BaseFileTransferDialog getDragHandler()
	{
		return this.dragHandler;
	}
	
	protected KeyListener createKeyHandler()
	{
		return new KeyNavigationHandler();
	}
	
	protected MouseInputListener createMouseHandler()
	{
		return new MouseSelectionHandler();
	}

	protected void handleKeyNavigation(KeyEvent ev)
	{
		// A null target, from an empty view or from an arrow or paging key with nothing focused,
		// leaves the selection unchanged.
		ThumbnailBase item = findKeyTarget(ev);
		
		if(null == item)
			return;
			
		ThumbnailBase temp = this.photoView.getSelectedThumb();
		
		// Shift selects the range from the anchor to the target, using the focused thumb as anchor
		// the first time; with Ctrl also held the range adds to existing highlights instead of
		// replacing them, and with no focused thumb no range is made.
		if (true == ev.isShiftDown())
		{
			if(null != temp)
			{
				if(null == this.anchorItem)
					this.anchorItem = temp;
		
				if(!ev.isControlDown())
				{
					this.photoView.setSelectionEnabled(false);
				}
				
				this.photoView.selectPair(this.anchorItem, item);
			}
		}
		else if (true == ev.isControlDown())
		{
			// Ctrl alone moves focus without changing any highlight.
			this.anchorItem = null;
		}
		else
		{
			// no SHIFT, or CTRL
			this.photoView.setSelectionEnabled(false);
			this.anchorItem = null;
			item.setHighlighted(true);
		}
			
		// In every branch the target becomes the focused thumb.
		this.photoView.selectThumb(item);
	}
	
	/**
	 * Maps a navigation key to the thumb to focus by scanning thumbs from the focused one in the
	 * key's direction; Home and End jump straight to the first or last thumb.
	 */
	private ThumbnailBase findKeyTarget(KeyEvent ev)
	{
		int itemCount = this.photoView.thumbnailContainer.getComponentCount();
		
		if(0 == itemCount)
			return null;
		
		int sign = 0, dx = 0, dy = 0, next = 0;

		if(KeyEvent.VK_UP == ev.getKeyCode())
		{
			dx = 0; dy = -1;
		}
		else if(KeyEvent.VK_DOWN == ev.getKeyCode())
		{
			dx = 0; dy =  1;
		}
		else if(KeyEvent.VK_LEFT == ev.getKeyCode())
		{
			dx = -1; dy = 0;
		}
		else if(KeyEvent.VK_RIGHT == ev.getKeyCode())
		{
			dx = 1; dy = 0;
		}
		else if(KeyEvent.VK_PAGE_UP == ev.getKeyCode())
		{
			sign = -1;
			
			if(VERTICAL == this.orientation)
			{
				dx = 0; dy = -1;
			}
			else
			{
				dx = -1; dy = 0;				
			}
		}
		else if(KeyEvent.VK_PAGE_DOWN == ev.getKeyCode())
		{
			sign = 1;
			
			if(VERTICAL == this.orientation)
			{
				dx = 0; dy = 1;
			}
			else
			{
				dx = 1; dy = 0;				
			}
		}
		else if(KeyEvent.VK_HOME == ev.getKeyCode())
		{
			return this.photoView.getThumb(0);
		}
		else if(KeyEvent.VK_END == ev.getKeyCode())
		{
			return this.photoView.getThumb(itemCount - 1);
		}
		
		/** scan forward when moving down or right */
		if(0 < dy || (0 == dy && 0 < dx))
		{
			// Down and right, including their paging forms, scan toward higher indices; up and
			// left scan toward lower ones.
			next = 1;
		}
				
		ThumbnailBase match = null;
		int nextCount = 0;		
		ThumbnailBase currItem = this.photoView.getSelectedThumb();
		
		// Arrow and paging keys need a focused thumb to move from.
		if(null == currItem)
			return null;
		
		Component item = currItem.getComponent();
		
		/** get the item position */		
		int x = item.getX(), y = item.getY();
		int currIdx = this.photoView.indexOfComponent(item);
		
		/** the zoom level gives the item width/height */
		ZoomLevel mod = this.photoView.getSelectionModel();
		// The viewport's visible extent and the cell size decide how far a page step must reach.
		Dimension dim =  this.photoView.getScrollPane().getViewport().getExtentSize();
		
		/** scan forward or backward */
		for(int idx = currIdx; 0 <= idx && idx < itemCount;)
		{
			/*
				find the first item that lies in the key's direction,
				offsets smaller than a cell count as zero
			*/
			int _dx, _dy;

			ThumbnailBase match2 = this.photoView.getThumb(idx);
			
			item = match2.getComponent();
			
			_dx = item.getX() - x;
			_dy = item.getY() - y;
			
			// A paging hop is an offset along the paging axis larger than the visible extent minus
			// one cell; e.g. extent height 500 and cell height 128 need more than 372 px.
			boolean bigHop = VERTICAL == this.orientation
				? Math.abs(_dy) > (dim.getHeight() - mod.getHeight())
				: Math.abs(_dx) > (dim.getWidth() - mod.getWidth());				
			
			// Offsets smaller than one cell count as zero and the rest reduce to -1 or 1; e.g.
			// moving right from x=256 with cell width 128, a thumb at x=384 on the same row
			// reduces to (1,0) and matches.
			boolean dxIsZero = Math.abs(_dx) < mod.getWidth();
			
			if(true == dxIsZero)
			{
				_dx = 0;
			}
			
			if(0 < _dx)
			{
				 _dx = 1;
			}

			if(_dx < 0)
			{
				 _dx = -1;
			}
			
			boolean dyIsZero = Math.abs(_dy) < mod.getHeight();
			
			if(true == dyIsZero)
			{
				_dy = 0;
			}
			
			if(0 < _dy)
			{
				 _dy = 1;
			}

			if(_dy < 0)
			{
				 _dy = -1;
			}
				
					 
			// Paging records each scanned index and stops at the first thumb a page away that
			// stays in the same column (vertical) or row (horizontal).
			if(0 != sign)
			{
				nextCount = idx;
				
				if(0 < _dy)
				{
					 _dy = 1;
				}

				if(_dy < 0)
				{
					 _dy = -1;
				}
				
				if(true == bigHop)
				{
					if((VERTICAL == this.orientation && dxIsZero)
						|| (HORIZONTAL == this.orientation && dyIsZero))
					{
						// paging	
						match = match2;
						
						break;
					}
				}
			}

			/** arrow key navigation */
			if(0 == sign && _dx == dx && _dy == dy)
			{
				match = match2;
				break;
			}
			
			if(1 == next)
			{
				idx++;
			}
			else
			{
				idx--;
			}
		}
		
		if(null == match)
		{	
			/*
				Nothing found, fall back to the last scanned item when paging,
				or to the adjacent item
			*/	
			int idx = currIdx;
			
			// Paging with no far-enough thumb lands on the last index the scan reached, which is
			// the first or last thumb.
			if(0 != sign)
			{
				idx = nextCount;
			}
			else if((VERTICAL == this.orientation && 0 == dy)
				|| (HORIZONTAL == this.orientation && 0 != dy))
			{
				// Left or right in a vertical layout, or up or down in a horizontal one, fall back
				// to the neighbouring index; any other arrow miss keeps the focused thumb.
				if(1 == next) 
					idx++;
				else 
					idx--;
			}
			
			// A neighbour past either end leaves match null.
			if(0 <= idx && idx < itemCount)
				match = this.photoView.getThumb(idx);
		}
		
		return match;
	}
		
	public void paint(Graphics g, JComponent c)
	{
		super.paint(g, c);
		
		/**
			This is just to render the item droppable
		*/
		this.dragHandler.paint(g, c);
	}
	
	/**
	 * False for a key-disabled view; otherwise true for a point on no thumb, true on a visible
	 * thumb only when x exceeds its image width, and false on a thumb outside the viewport.
	 */
	public boolean isBeyondItem(Point mousePos)
	{
		if(false == this.photoView.isKeyEnabled())
			return false;
					
		ThumbnailBase item = this.photoView.thumbAt(mousePos);
	
		return (null != item && true == item.isInViewport())
				 ? item.getImageWidth() < mousePos.getX() : (null == item);
	}
	
	public void beginSelection(MouseEvent ev)
	{
		// Without the multi-select modifier or Shift a new drag replaces the current highlights;
		// otherwise it adds to or toggles them.
		if(false == InputUtil.isMultiSelect(ev) 
			&& false == ev.isShiftDown())
		{	
			this.photoView.setSelectionEnabled(false);
		}
		
		this.selectedItems.clear();
		// Kept so endSelection can restore it if the drag is canceled.
		this.savedSelection = this.photoView.getSelectedItems();
	}

	public void updateSelection(MouseEvent ev, 
		Component source, Rectangle bounds)
	{
		// Each update diffs the thumbs inside the rectangle now against those recorded last time,
		// so only thumbs that crossed its edge change.
		List selected = itemsIntersecting(bounds);
		
		/** highlight items newly inside the rectangle */
		for(ThumbnailBase item: (List<ThumbnailBase>) selected)
		{
			if(false == this.selectedItems.contains(item))
			{
				// With the multi-select modifier a thumb toggles on entering and toggles back on
				// leaving; without it, it is highlighted on entering and cleared on leaving.
				if(true == InputUtil.isMultiSelect(ev))
				{
					item.setHighlighted(!item.isHighlighted());
				}
				else
				{
					item.setHighlighted(true);
				}
				this.selectedItems.add(item);
			}
		}
		
		// deselect those no longer selected 
		List listRemoved = null;
		
		for(ThumbnailBase item: (List<ThumbnailBase>) this.selectedItems)
		{
			if(false == selected.contains(item))
			{
				if(true == InputUtil.isMultiSelect(ev))
				{
					item.setHighlighted(!item.isHighlighted());
				}
				else
				{
					item.setHighlighted(false);
				}
				// Removals are collected first because removing from selectedItems inside its own
				// for-each loop would throw ConcurrentModificationException.
				if(null == listRemoved)
					listRemoved = new LinkedList();
					
				listRemoved.add(item);
			}
		}
		
		/** prune the selected list */
		if(null != listRemoved)
		{
			for(Object item: listRemoved)
			{
				this.selectedItems.remove(item);
			}
		}
	}
	
	public void endSelection(MouseEvent ev, boolean canceled)
	{
		// A canceled drag clears every highlight and reselects the saved items.
		if(true == canceled)
		{
			this.photoView.setSelectionEnabled(false);
			this.photoView.selectItems(this.savedSelection, true);		
		}
		
		this.selectedItems.clear();
	}

	public boolean isDragging()
	{
		return this.dragHandler.isDragging();
	}
	
	public List itemsIntersecting(Rectangle bounds)
	{
		List list = new LinkedList();
		
		int itemCount = this.photoView.thumbnailContainer.getComponentCount();
		
		if(0 == itemCount)
			return list;
		
		for(int idx = 0; idx < itemCount; idx++)
		{
			ThumbnailBase item = this.photoView.getThumb(idx);
			Rectangle _bounds = item.getComponent().getBounds();
			
			// Each cell is shrunk by cellInset on every side before the test; e.g. a 100x100 cell
			// at (0,0) is tested as (10,10,80,80), so grazing a cell's edge does not select it.
			_bounds.setBounds((int)_bounds.getX() + this.cellInset,
				(int)_bounds.getY() + this.cellInset,
				(int)_bounds.getWidth() - 2 * this.cellInset,
				(int)_bounds.getHeight() - 2 * this.cellInset );
			
			if(true == bounds.intersects(_bounds))
			{
				list.add(item);
			}
		}
		return list;
	}
	
	public class MouseSelectionHandler implements MouseInputListener
	{
		public void mouseClicked(MouseEvent ev)
		{
			// Popup triggers, key-disabled views and clicks with nothing selected do nothing.
			if(true == ev.isPopupTrigger()
				|| false == photoView.isKeyEnabled())
				return;
			
			if(0 == PhotoSelectionUI.this.photoView.getSelectedItems().size())
				return;
			
			/** double click, or a plain left click when the mode is 1 */
			if ( (1 < ev.getClickCount())
			|| (
				PhotoSelectionUI.this.photoView.itemModel.getMode() == 1
				&& (!ev.isShiftDown() && !InputUtil.isMultiSelect(ev) && 1 == ev.getButton())
				))
			{
				// Mode 0 remembers the selection under 1 first; the cache is then flushed, and the
				// full view opens only when the skin page is a PhotoZoneController.
				if(PhotoSelectionUI.this.photoView.itemModel.getMode() == 0)
					PhotoSelectionUI.this.photoView.rememberSelection(1);

				PhotoSelectionUI.this.photoView.itemModel.flushCache();
			
				if (skin instanceof PhotoZoneController)
				{
					((PhotoZoneView) skin.getView()).showFullView();
				}
			}
			return;
		}
		
		public void mouseEntered(MouseEvent ev)
		{ return; }
		
		public void mouseExited(MouseEvent ev)
		{ return; }
			
		public void mousePressed(MouseEvent ev)
		{
			if(false == photoView.isKeyEnabled())
				return;
				
			// onItemsChanged runs on every press in an enabled view, before any hit test.
			photoView.onItemsChanged();
				
			ThumbnailBase item = photoView.thumbAt(ev.getPoint());
			
			if(null == item)
				return;
			
			boolean multiSelect = InputUtil.isMultiSelect(ev);
			
			if(false == multiSelect && false == ev.isShiftDown()
				&& !item.isHighlighted())
			{
				// A plain press on an unhighlighted thumb makes it the sole selection at once;
				// pressing a highlighted thumb leaves a multi-selection intact until release.
				photoView.setSelectionEnabled(false);
			
				anchorItem = null;
				
				item.setHighlighted(true);
			
				photoView.selectThumb(item);
			}
			return;
		}
					
		public void mouseReleased(MouseEvent ev)
		{ 
			if(false == photoView.isKeyEnabled())
				return;
				
			/** already handled, e.g. by a drag selection */
			if(true == ev.isConsumed())
				return;
			
			ThumbnailBase item = photoView.thumbAt(ev.getPoint());
			
			// Releasing over empty space clears the selection unless the multi-select modifier is
			// held.
			if(null == item)
			{
				if(false == InputUtil.isMultiSelect(ev))
					photoView.setSelectionEnabled(false);
				
				return;
			}
															
			boolean multiSelect = InputUtil.isMultiSelect(ev);		
			ThumbnailBase crItem = photoView.getSelectedThumb();
			
			// On a normal release Shift selects from the anchor to this thumb (adding when the
			// modifier is also held), the modifier alone toggles this thumb, and the released
			// thumb always gets focus.
			if(false == ev.isPopupTrigger())
			{
				if (ev.isShiftDown())
				{
					if(null != crItem)
					{
						if(null == anchorItem)
							anchorItem = crItem;
						
						if(!multiSelect)
						{
							photoView.setSelectionEnabled(false);
						}
						
						photoView.selectPair(anchorItem, item);
					}
				}
				else if (multiSelect)
				{
					item.setHighlighted(!item.isHighlighted());
					
					anchorItem = null;				
				}
								
				photoView.selectThumb(item);
					
				if(false == multiSelect && false == ev.isShiftDown())
				{
					// A plain release clears every other thumb and keeps this one highlighted,
					// even if the press left a group selected.
					photoView.setEnabledExcept(false, item);
					
					item.setHighlighted(true);
					
					anchorItem = null;
				}
			}
			else 
			{
				// A popup release on an unhighlighted thumb without the modifier selects only it;
				// on a highlighted thumb the current group stays.
				boolean selected = item.isHighlighted();
				
				if(!multiSelect && !selected)
				{
					photoView.setEnabledExcept(false, item);
					
					item.setHighlighted(true);
					
					photoView.selectThumb(item);
					
					anchorItem = null;
				}
			}
			return;
		}
		
		public void mouseDragged(MouseEvent ev)
		{ 
			if(false == photoView.isKeyEnabled())
				return;
			
		  	// auto scrolling			
			 if(true == photoView.thumbnailContainer.getAutoscrolls())
			 {		
				// Only real drag events scroll; a zero-sized rectangle at the pointer is brought
				// into view.
				if(ev.getID() != MouseEvent.MOUSE_DRAGGED)
				return;
				
				Point p = ev.getPoint();
				Rectangle vis = new Rectangle(p);
				
				photoView.thumbnailContainer.scrollRectToVisible(vis);			
			 }
			return;
		}
		
		public void mouseMoved(MouseEvent ev)
		{
			return;
		}
	}
		
	public class KeyNavigationHandler extends KeyAdapter
	{
		public void keyPressed(KeyEvent ev)
		{
			if(false == photoView.isKeyEnabled())
				return;
				
			ThumbnailBase item = photoView.getSelectedThumb();
			
			// Enter needs a focused thumb; it flushes the cache, opens the full view through the
			// presenter cast to SlideshowController, and consumes the event.
			if(KeyEvent.VK_ENTER == ev.getKeyCode() && null != item)
			{
				photoView.itemModel.flushCache();

				if (skin instanceof PhotoZoneController)
				{
					((SlideshowController) ((PhotoZoneView) skin.getView()).getPresenter()).showFullView();
				}
				
				ev.consume();
			}
			else if(KeyEvent.VK_DELETE == ev.getKeyCode()
				&& photoView.itemModel instanceof ThumbnailMenuComponent
				&& skin instanceof PhotoZoneController)
			{
				// Delete removes the selected items only for a ThumbnailMenuComponent model on a
				// PhotoZoneController page.
				photoView.itemModel.removeSelected();
			}
			else if(KeyEvent.VK_SPACE == ev.getKeyCode())
			{
				if(null != item)
				{
					// Space highlights the focused thumb, or toggles it when Ctrl is held.
					if(false == ev.isControlDown())
					{
						if(false == item.isHighlighted())
							item.setHighlighted(true);
					}
					else
					{
						item.setHighlighted(!item.isHighlighted());
					}	
				}
			}
			else if(KeyEvent.VK_UP == ev.getKeyCode() 
				|| KeyEvent.VK_DOWN == ev.getKeyCode() 
				|| KeyEvent.VK_LEFT == ev.getKeyCode()
				|| KeyEvent.VK_RIGHT == ev.getKeyCode()
				|| KeyEvent.VK_HOME == ev.getKeyCode()
				|| KeyEvent.VK_END == ev.getKeyCode()
				|| KeyEvent.VK_PAGE_UP == ev.getKeyCode()
				|| KeyEvent.VK_PAGE_DOWN == ev.getKeyCode())
			{
				handleKeyNavigation(ev);
				// Consumed so Swing key bindings do not act on the same key as well.
				ev.consume();
			}
			else if(KeyEvent.VK_A == ev.getKeyCode())
			{
				// Ctrl+A selects all through the presenter, only on a PhotoZoneController page.
				if(ev.isControlDown() && skin instanceof PhotoZoneController)
				{
					((SlideshowController) ((PhotoZoneView) skin.getView()).getPresenter()).selectAll();
				}
			}
		}
							
		public void keyTyped(KeyEvent ev)
		{
			return;
		}
		
		public void keyReleased(KeyEvent ev)
		{
			return;
		}
	}
			
	class SelectionMouseFilter extends MouseFilterAdapter
	{
		@Override
		protected boolean accept(MouseEvent ev)
		{
			if(false == photoView.isKeyEnabled())
				return false;
					
			if(false == super.accept(ev))
				return false;

			ThumbnailBase item = photoView.thumbAt(ev.getPoint());
		
			// Accepts a point on a visible thumb's image or on a thumb outside the viewport, once
			// the base filter passes; while keys are enabled, exactly one of this test and
			// isBeyondItem holds for a point.
			return (null != item && true == item.isInViewport())
				? item.getImageWidth() >= ev.getX() : (null != item);
		}
	}
	
	class DragSelectionHandler extends DragSelectionAdapter
	{
		int anchorIndex = -1;
		// cache the user drag selection
		List initialSelection, baseIndices;
					
		// these are all selected by a drag operation
		List dragIndices = new LinkedList();
		
		DragSelectionHandler()
		{
			super();
			return;
		}
		
		@Override
		protected void selectionStarted(JComponent c)
		{
			// Items are captured to restore on cancel, and indices to skip while moving.
			initialSelection = photoView.getSelectedItems();
			baseIndices = photoView.getSelectedIndices();
			return;
		}
		
		@Override
		protected void selectionFinished(JComponent c)
		{
			clearDragIndices();
		}
		
		@Override
		protected void selectionCanceled(JComponent c)
		{
			// set back the original selection
			clearDragIndices();
			
			photoView.selectItems(initialSelection, true);
			
			return;
		}
				
		@Override
		protected void selectionMoved(JComponent c, Point p)
		{
			// Each move first unfocuses the index focused by the previous move, so at most one
			// drag index is focused at a time.
			clearDragIndices();
				
			// get the target index
			int index = photoView.indexAt(p);
			
			// if is in base selection dont set it
			if(index == -1 || true == baseIndices.contains(new Integer(index)))
				return;
						
			// Reached only for a position on a thumb (not -1) that was not selected when the drag
			// began; contains compares the boxed Integer by value.
			photoView.setIndexFocused(index, true);
			dragIndices.add(new Integer(index));
		}
		
		private void clearDragIndices()
		{
			for(Iterator it = dragIndices.iterator(); it.hasNext();)
			{
				// deselect indices set by the previous call
				Integer index = (Integer) it.next();
				
				photoView.setIndexFocused(index, false);
									
				// Removing through the iterator empties the list while walking it.
				it.remove();
			}
			return;
		}
	}

	/** HORIZONTAL or VERTICAL */
	public void setOrientation(int orientation)
	{
		this.orientation = orientation;
		return;
	}
	
	public Point getDragPoint()
	{
		// The drag handler exists only after installUI ran on a multi-select view.
		return dragSelection.getDragPoint();
	}
}
