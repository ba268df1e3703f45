package qnext.external.services.sphoto.photoview;

import com.zalrelix.skin.InstancePanel;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.plaf.PanelUI;

import qnext.external.services.common.data.Properties;
import qnext.external.services.common.data.interf.PropertyListener;
import qnext.external.services.common.data.node.DataRecord;
import qnext.external.services.common.data.ref.CachedValue;
import qnext.external.services.common.gui.SkinnedPanel;
import qnext.external.services.lib.async.task.result.AsyncResult;
import qnext.external.services.lib.command.core.BaseCommand;
import qnext.external.services.lib.command.core.CommandFactory;
import qnext.external.services.lib.command.core.CommandResult;
import qnext.external.services.lib.command.core.Event;
import qnext.external.services.lib.image.ImageId;
import qnext.external.services.lib.image.ImageUtils;
import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.sphoto.album.Photo;
import qnext.external.services.sphoto.album.ui.view.ViewComponents;
import qnext.external.services.sphoto.core.gui.PhotoDisplay;
import qnext.external.services.sphoto.listener.EventSink;
import qnext.external.services.sphoto.view2.RoiImageView;
import qnext.external.services.sphoto.listener.PhotoListener;
import qnext.external.services.sphoto.pyramid.IndexRange;
import qnext.external.services.sphoto.pyramid.TileImageHolder;
import qnext.external.services.sphoto.view3.ImageGeometry;
import qnext.external.services.sphoto.viewer2.ViewerSession;

/**
 * The view of one photo (its item) painted on a skin panel of its own. Its geometry (cropModel)
 * follows the item's properties. A binder connects its output (setOutSelectView), where it asks
 * for images of the photo (ImageId regions at a scale), and its input (getInUpdateView), where
 * the images come back; the last image state is cached and handed to onDataReady. Subclasses
 * paint in onPaint.
 */
public abstract class PhotoView extends Event implements PhotoDisplay, Disposable
{
	/**
	 * Told when the item of a view was updated (for example its image was loaded).
	 */
	public interface ItemUpdateListener
	{
		public void itemUpdated(Object item, boolean removed);
	}

	protected ViewComponents skin;
	protected Photo item;
	/** Size, rotation and pyramid of the photo, read from the item's properties. */
	protected ImageGeometry cropModel = new ImageGeometry();
	/** Shows the resolution level reached; optional. */
	protected SelectionCallback statusView;
	/** Shows how far the tiles of the current image have come in; optional. */
	protected SelectionHandler controller;
	/** The tile range of the last state received. */
	protected IndexRange range;
	/** Told when the item's image was loaded; a thumbnail sets one that refreshes its host. */
	protected ItemUpdateListener itemListener;

	private SkinnedPanel panel;
	private EventSink outSelectView;
	private final PhotoListener inUpdateView = new UpdateView();
	private CachedValue cachedData;
	private ImageId image;
	private Dimension imageSize;
	private Dimension requestedSize;
	private int destroyState = 0;

	private final PropertyListener propertyListener = new PropertyListener()
	{
		public void onChanged(Properties properties)
		{
			applyProperties();
		}
	};

	/** The panels the paint UI is installed on (its own, a slide show's), repainted with the view. */
	private final Map paintedOn = Collections.synchronizedMap(new WeakHashMap());

	/** Paints the view (onPaint) on its panel, or on another panel it is installed on. */
	private final PanelUI paintUI = new PanelUI()
	{
		@Override
		public void installUI(JComponent c)
		{
			paintedOn.put(c, Boolean.TRUE);
		}

		@Override
		public void uninstallUI(JComponent c)
		{
			paintedOn.remove(c);
		}

		@Override
		public void paint(Graphics g, JComponent c)
		{
			JComponent own = getPanel();
			if (c != own && false == c.getSize().equals(own.getSize()))
				own.setSize(c.getSize());
			onPaint(g);
		}
	};

	private final ComponentListener resizeListener = new ComponentAdapter()
	{
		@Override
		public void componentResized(ComponentEvent e)
		{
			handleResize(getPanel().getSize());
		}
	};

	public PhotoView(ViewComponents skin, Photo item)
	{
		this.skin = skin;
		this.item = item;
		if (null != item)
		{
			item.addListener(propertyListener);
			cropModel.applyConfig(item, true);
		}
	}

	/**
	 * Reads the geometry from the item's properties again and, once it is known, asks for an image
	 * of the current size.
	 */
	private void applyProperties()
	{
		if (1 == destroyState)
			return;
		boolean hadSize = cropModel.hasSize();
		cropModel.applyConfig(item, true);
		onAfterLayout();
		if (false == hadSize && cropModel.hasSize() && null != panel)
		{
			requestedSize = null;
			handleResize(panel.getSize());
		}
	}

	/** The panel the photo is painted on; built on first use. */
	public synchronized JComponent getPanel()
	{
		if (null == panel)
		{
			panel = new SkinnedPanel(this)
			{
				private static final long serialVersionUID = 1L;

				/** A change of look and feel keeps the view painting its photo. */
				@Override
				public void updateUI()
				{
					setUI(paintUI);
				}
			};
			panel.addComponentListener(resizeListener);
			onPanelChanged(panel);
		}
		return panel;
	}

	public JComponent getComponent()
	{
		return getPanel();
	}

	/** The UI that paints this view, to put on another panel. */
	public PanelUI getPaintUI()
	{
		return paintUI;
	}

	public ImageGeometry getCropModel()
	{
		return cropModel;
	}

	/** Width over height of the photo. */
	public double getAspectRatio()
	{
		return cropModel.getScale();
	}

	public ViewComponents getSkin()
	{
		return skin;
	}

	/** The record of the photo's data node (see getItemInfo). */
	public DataRecord getItem()
	{
		return getItemInfo();
	}

	/** The record of the photo's data node. */
	public DataRecord getItemInfo()
	{
		return item.getInfo();
	}

	public String getItemName()
	{
		return item.getName();
	}

	public void setEnabled(boolean enabled)
	{
		getPanel().setEnabled(enabled);
	}

	public void setStatusView(SelectionCallback statusView)
	{
		this.statusView = statusView;
	}

	public void setProgressView(SelectionHandler controller)
	{
		this.controller = controller;
	}

	/**
	 * The size images are asked for in place of the panel's size; null goes back to the panel's.
	 */
	public void setImageSize(Dimension size)
	{
		this.imageSize = size;
		requestedSize = null;
		if (null != panel)
			handleResize(panel.getSize());
	}

	/** False until the item's properties give the photo's size. */
	public boolean isPendingLoad()
	{
		return false == cropModel.hasSize();
	}

	/** The last image state received, while it is still held. */
	public TileImageHolder getCachedData()
	{
		CachedValue data = cachedData;
		return (null == data) ? null : (TileImageHolder) data.get();
	}

	/**
	 * A valid cached state is held strongly; an invalid one (of a view out of sight) may be
	 * collected and is asked for again when needed.
	 */
	public void setCacheValid(boolean valid)
	{
		CachedValue data = cachedData;
		if (null != data)
			data.setValid(valid);
	}

	public void setOutSelectView(EventSink out)
	{
		this.outSelectView = out;
	}

	public EventSink getOutSelectView()
	{
		return outSelectView;
	}

	public PhotoListener getInUpdateView()
	{
		return inUpdateView;
	}

	/** Asks the output for the image region; nothing is asked without an output. */
	public void setImage(ImageId image)
	{
		this.image = image;
		EventSink out = outSelectView;
		if (null != out && null != image)
			out.request(new AsyncResult(new ImageId[] {image}));
	}

	/** Asks for the image unless it is the one asked for last; true when it asked. */
	public boolean updateImageIfNeeded(ImageId image)
	{
		if (null != image && image.equals(this.image))
			return false;
		setImage(image);
		return true;
	}

	/** Forgets the image asked for last, so the next one is asked for in any case. */
	public void clearImage()
	{
		this.image = null;
	}

	/**
	 * Asks for the whole photo fitted into size (scale: its longer side in pixels).
	 */
	public void requestScaledImage(Dimension size)
	{
		if (false == cropModel.hasSize())
			return;
		int scale = ImageUtils.computeRegionIndex(size.width, size.height, cropModel.getPixelWidth(),
				cropModel.getPixelHeight());
		requestWhole(scale);
	}

	/**
	 * Asks for the whole photo large enough to cover size; the part beyond it is cut off when it
	 * is painted.
	 */
	public void requestCroppedImage(Dimension size)
	{
		if (false == cropModel.hasSize() || 0 >= size.width || 0 >= size.height)
			return;
		int width = cropModel.getPixelWidth();
		int height = cropModel.getPixelHeight();
		double factor = Math.max((double) size.width / width, (double) size.height / height);
		requestWhole((int) Math.round(factor * Math.max(width, height)));
	}

	private void requestWhole(int scale)
	{
		if (0 >= scale)
			return;
		Rectangle2D.Double bounds = cropModel.getNormalizedBounds();
		updateImageIfNeeded(new ImageId(new Rectangle2D.Double(bounds.x, bounds.y, bounds.width, bounds.height), scale));
	}

	/**
	 * Called with the panel's size (when it changes, and by painting views without data): a new
	 * size, or one not asked for yet, goes to onResized (the set image size in its place).
	 */
	protected void handleResize(Dimension size)
	{
		if (null == size || (size.equals(requestedSize) && null != image))
			return;
		requestedSize = new Dimension(size);
		onResized((null != imageSize) ? imageSize : size);
	}

	public void requestRepaint()
	{
		Object[] panels;
		synchronized (paintedOn)
		{
			panels = paintedOn.keySet().toArray();
		}
		for (int i = 0; i < panels.length; ++i)
			((JComponent) panels[i]).repaint();
	}

	/** Called once the panel is built. */
	protected void onPanelChanged(InstancePanel newPanel)
	{
		newPanel.setOpaque(false);
	}

	/** Called with the new size of the panel; repaints it. */
	protected void onResized(Dimension newSize)
	{
		requestRepaint();
	}

	/** Called after the item's properties (size, rotation) changed; repaints the panel. */
	public void onAfterLayout()
	{
		requestRepaint();
	}

	public abstract void onPaint(Graphics g);

	/** Called with each image state or tile received. */
	public abstract void onDataReady(TileImageHolder data);

	@Override
	protected CommandFactory createHandler()
	{
		return new ViewCommand();
	}

	@Override
	public void destroy()
	{
		if (0 == destroyState)
		{
			synchronized (this)
			{
				if (0 == destroyState)
					destroyState = 1;
				else
					return;
			}
		}
		else if (1 == destroyState)
		{
			return;
		}
		super.destroy();
		if (null != item)
			item.removeListener(propertyListener);
		if (null != panel)
			panel.removeComponentListener(resizeListener);
		outSelectView = null;
		cachedData = null;
		statusView = null;
		controller = null;
	}

	/**
	 * Opening (activate) points the output at the photo's node and asks for the image of the
	 * current size; each update (refresh) asks again.
	 */
	private class ViewCommand extends BaseCommand
	{
		ViewCommand()
		{
			super(PhotoView.this);
		}

		@Override
		public CommandResult doOpen()
		{
			// Without an output from the binder, a tile view of the context's node tree serves it.
			if (null == outSelectView)
			{
				RoiImageView tiles = new RoiImageView();
				tiles.setContext(getContext());
				tiles.setOutUpdateRepresentation(inUpdateView);
				outSelectView = (EventSink) tiles.getInSelectRepresentation();
			}
			EventSink out = outSelectView;
			if (null != out && null != item)
				out.setSubTree(item.getDuid());
			request();
			return super.doOpen();
		}

		@Override
		public CommandResult doUpdate()
		{
			request();
			return super.doUpdate();
		}

		private void request()
		{
			image = null;
			requestedSize = null;
			handleResize(getPanel().getSize());
			requestRepaint();
		}
	}

	/**
	 * Takes the image states (TileImageHolder[]) sent back: a state of the whole image is cached,
	 * a single tile is only handed on.
	 */
	private class UpdateView implements PhotoListener
	{
		public void onChange(AsyncResult result)
		{
			if (1 == destroyState || null == result || false == (result.getValue() instanceof TileImageHolder[]))
				return;
			TileImageHolder[] states = (TileImageHolder[]) result.getValue();
			for (int i = 0; i < states.length; ++i)
			{
				TileImageHolder state = states[i];
				if (null == state)
					continue;
				if (false == (state instanceof ViewerSession))
				{
					CachedValue data = new CachedValue(state);
					data.setValid(true);
					cachedData = data;
				}
				onDataReady(state);
			}
		}
	}
}
