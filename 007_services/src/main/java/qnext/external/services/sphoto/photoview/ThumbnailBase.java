/*
 * Draws one photo thumbnail inside a host thumbnail view. It paints a cached bordered background,
 * the rotated photo content, an overlay icon and a text label, and it keeps the tooltip, check
 * box, highlight and focus state of the thumbnail's panel. Mouse events on that panel are shifted
 * by the panel's location and redispatched to the host's container, so the container handles
 * clicks and drags for every thumbnail. Rotation is animated by a Swing timer whose ticks call
 * back into actionPerformed, moving currentAngle from previousAngle toward targetAngle. Background
 * images live in a static map shared by all instances, keyed by size, highlight, mirror and movie
 * flag and held through soft references.
 */
package qnext.external.services.sphoto.photoview;

import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;

import qnext.services.api.SkinAPI;
import qnext.external.services.common.gui.SkinnedPanel;
import qnext.external.services.common.gui.skin.ViewSkin;
import qnext.external.services.common.gui.skin.SkinHelper;
import qnext.external.services.common.gui.skin.SkinLabels;
import qnext.external.services.lib.image.ImageRotation;
import qnext.external.services.sphoto.album.Photo;
import qnext.external.services.sphoto.slideshow.AbstractPhotoView;
import qnext.external.services.sphoto.slideshow.PhotoSkinLocale;
import qnext.external.services.sphoto.album.ui.view.ViewComponents;
import qnext.external.services.sphoto.zone.PhotoZoneView;

public abstract class ThumbnailBase
	extends PhotoView
	implements ActionListener
{
	/**
	 * The cached backgrounds have no alpha channel, so paintImage fills each one with the viewport
	 * colour before drawing the border.
	 */
	public static final int IMAGE_TYPE = BufferedImage.TYPE_3BYTE_BGR;
	public static final int CACHE_TYPE = 4;
	private static final String ELLIPSIS = "...";
	
	/**
	 * Maps ImageKey to a SoftReference of a BufferedImage; the collector may clear an entry, and
	 * paintImage then rebuilds it.
	 */
	protected static Map imageCache = new HashMap();
	/**
	 * This is the number of timer ticks per rotation. rotateBy sets it to 1 for a multi-item
	 * selection and to 8 otherwise; because it is static, the last call sets it for every
	 * thumbnail.
	 */
	private static int rotationSteps = 8;
	/**
	 * Set through setTextColor and used by paintLabel; it stays null until it is set.
	 */
	private static Color textColor;
	/**
	 * Measured once from the font metrics of the first labelled paint, then reused by every
	 * instance.
	 */
	private static Rectangle2D ellipsisBounds;
	
	protected Border border;
	protected ZoomLevel dimensions;
	protected boolean highlighted;
	protected boolean focused;
	protected boolean mirrored;
	protected boolean checkBoxVisible;
	protected InstanceCheckBox checkBox;
	protected ThumbnailView host;
	
	/**
	 * Starts at (0,0) and is only stored and returned through getOffset and setOffset.
	 */
	private Point offset;
	/**
	 * True only when the skin is a PhotoZoneView; it makes getViewWidth span the viewport width
	 * instead of the image width.
	 */
	private boolean fitWidth;
	private boolean listenersAdded;
	/**
	 * Becomes true once name, pixel sizes and byte size are all known; after that, updateTooltip
	 * skips unforced calls.
	 */
	private boolean tooltipReady;
	/**
	 * Set whenever the tooltip text or the panel size changes; paintImage repositions the tooltip
	 * while it is set.
	 */
	private boolean tooltipDirty;
	/**
	 * Non-null only while a rotation animation is running.
	 */
	private Timer rotationTimer;
	private int previousAngle;
	private int stepCount;
	/**
	 * 0 means not destroyed and 1 means destroy has been claimed by a caller.
	 */
	private int destroyState = 0;
	
	protected AffineTransform transform;
	/**
	 * The display angle is currentAngle minus baseAngle, and targetAngle moves in steps of 90.
	 */
	protected int targetAngle;
	protected int currentAngle;
	protected int baseAngle;

	public ThumbnailBase(ViewComponents skin, ThumbnailView host, Photo data)
	{
		super(skin, data);
		this.host = host;
		
		// Once the thumbnail's image is loaded, the host refreshes its panel (on the event thread).
		itemListener = new ItemUpdateListener()
		{
			public void itemUpdated(Object item, boolean removed)
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						// The host is read inside the runnable because destroy clears it, and the
						// update may run after that.
						ThumbnailView h = ThumbnailBase.this.host;
						if (null != h)
							h.flushChanges();
					}
				});
			}
		};
		
		// The border must exist before getContentBounds or paintOverlayIcon read its insets.
		updateBorder();
		
		if (skin instanceof PhotoZoneView)
			fitWidth = true;
		
		offset = new Point(0, 0);
	}
	
	public static void setTextColor(Color color)
	{
		textColor = color;
	}
	
	public void installListeners()
	{
		// The flag is set even when no listeners get attached, so a later call does not retry.
		if (true == listenersAdded)
			return;
		
		listenersAdded = true;
		
		if (null != host && null != host.thumbnailContainer)
		{
			JComponent component = getPanel();
			
			component.addMouseListener( new MouseListener()
			{
				public void mouseClicked(MouseEvent e)
				{
					forwardMouseEvent(e);
				}

				public void mousePressed(MouseEvent e)
				{
					forwardMouseEvent(e);
				}

				public void mouseReleased(MouseEvent e)
				{
					forwardMouseEvent(e);
				}

				// Enter and exit events are not forwarded to the container.
				public void mouseEntered(MouseEvent e)
				{}

				public void mouseExited(MouseEvent e)
				{}
			});
			
			component.addMouseMotionListener( new MouseMotionListener()
			{
				public void mouseDragged(MouseEvent e)
				{
					forwardMouseEvent(e);
				}

				public void mouseMoved(MouseEvent e)
				{}
			});
		}
		// Applies the host's zoom level and sizes the panel on the first call, whether or not
		// listeners were attached.
		setDimensions(host.getSelectionModel());
	}
	
	/**
	 * Update a thumbnail panel's tooltip.
	 * @param force Force the tooltip to update, even if it is "ready".
	 */
	protected void updateTooltip(boolean force)
	{
		if (tooltipReady && false == force)
			return;

		SkinnedPanel panel = (SkinnedPanel)getPanel();
		String name = item.getName();
		
		//
		// Get the skin to use for tooltips.
		//
		SkinAPI toolTipSkin = null;
		
		// A ViewSkin supplies its own skin API; otherwise the host's skin context is used.
		if (skin instanceof ViewSkin)
			toolTipSkin = ((ViewSkin)skin).getSkinApi();
		else
			toolTipSkin = host.getSkinContext().getSkinApi();

		String tip = SkinLabels.getLabel(toolTipSkin, PhotoSkinLocale.TOT_THUMB_ID);
		// quoteReplacement makes any $ or \ in the name count as literal text in the replacement.
		tip = tip.replaceFirst("%0%", Matcher.quoteReplacement(name));

		String width = item.getString("Width [Pixels]");
		String height = item.getString("Height [Pixels]");

		// A missing width or height becomes an empty string, so its placeholder is cleared rather
		// than left visible.
		if (null == width)
			width = "";

		if (null == height)
			height = "";

		tip = tip.replaceFirst("%1%", width);
		tip = tip.replaceFirst("%2%", height);

		String size = item.getString("Size [Bytes]");
		// A missing byte size counts as 0.
		String bytesForDisplay = Toolbox.bytesToDisplay(item.getLong("Size [Bytes]", 0), " bytes", " KB", " MB");
		
		tip = tip.replaceFirst("%3%", bytesForDisplay);

		// If any value is still missing, the next unforced call rebuilds the tip, which picks up
		// metadata that loads later.
		if ((null != item.getString("Width [Pixels]")) && (null != item.getString("Height [Pixels]")) && (null != size) && null != name)
			tooltipReady = true;
		
		panel.setToolTipText(tip);
		tooltipDirty = true;
	}

	private void positionTooltip()
	{
		SkinnedPanel thumbPanel = (SkinnedPanel)getPanel();
		String tip = thumbPanel.getToolTipText();
		
		if (null == tip)
			return;
		
		String longestLineInTip = null;
		
		// Splits on CR and LF characters; the loop keeps the first of several equally long lines,
		// so "ab\ncd\nxyz" gives "xyz".
		StringTokenizer pieces = new StringTokenizer(tip, "\r\n");
		
		while (pieces.hasMoreElements())
		{
			String line = (String)pieces.nextElement();
			
			if (null != longestLineInTip)
				if (longestLineInTip.length() >= line.length())
					continue;
			
			longestLineInTip = line;
		}
		
		// A tip made only of line breaks yields no token, so the whole tip is measured instead.
		if (null == longestLineInTip)
			longestLineInTip = tip;
		
		// Adds 8 pixels of padding and centres the tip under the thumbnail: a view width of 120
		// and a tip width of 80 give x = 20. A y equal to the view height puts the tip just below
		// the thumbnail.
		int width = 8 + SkinHelper.getStringWidth(thumbPanel, longestLineInTip);
		int x = (getViewWidth() - width) / 2;
		int y = getViewHeight();
		
		thumbPanel.setToolTipLocation(new Point(x, y));
	}

	/**
	 * Convert mouse events on this panel to
	 * mouse events on the thumbnail container.
	 */
	private void forwardMouseEvent(MouseEvent event)
	{
		if (null != host && null != host.thumbnailContainer)
		{
			// translatePoint changes the event itself, moving it by the panel's location into
			// container coordinates: a click at (5,5) on a panel at (100,40) becomes (105,45).
			translateToComponent(event);
			event.setSource(host.thumbnailContainer);
			host.thumbnailContainer.dispatchEvent(event);
		}
	}

	/**
	 * Translate mouse events on this panel to mouse events on the thumbnail container
	 */
	private void translateToComponent(MouseEvent event)
	{
		Point pub = getPanel().getLocation();
		event.translatePoint(pub.x, pub.y);
	}
	
	public void setHighlighted(boolean value)
	{
		// Repaints and flushes the host only when the value actually changes.
		boolean changed = (value != highlighted);
		highlighted = value;

		if (changed)
		{
			getPanel().repaint();
			host.flushChanges();
		}
	}
	
	public boolean isHighlighted()
	{
		return highlighted;
	}

	public boolean isFocused()
	{
		return focused;
	}

	public void setFocused(boolean value)
	{
		focused = value;
		getPanel().repaint();
	}
	
	public void propagateState(boolean stateFlag)
	{	
		// Does nothing until cached data exists.
		if (null != getCachedData())
			setCacheValid(stateFlag);
	}

	public boolean isChecked()
	{
		// While the box is hidden, every thumbnail counts as checked.
		if (checkBoxVisible == false)
			return true;

		return checkBox.isSelected();
	}

	public void setChecked(boolean value)
	{
		// Ignored while the box is hidden.
		if (false == checkBoxVisible)
			return;

		checkBox.setSelected(value);
	}

	public void setCheckBoxVisible(boolean checkBoxVisible)
	{
		// No-op when the visibility is unchanged. Only turning the box on touches the panel.
		if (checkBoxVisible == this.checkBoxVisible)
			return;

		this.checkBoxVisible = checkBoxVisible;

		if (true == checkBoxVisible)
		{
			// Removes any earlier box before a new template box is created.
			if (null != checkBox)
				getPanel().remove(checkBox);
			checkBox = host.getSkinContext().getSkinApi().getUtility().createTemplateCheckBox();
			checkBox.addItemListener( new ItemListener()
			{
				public void itemStateChanged(ItemEvent e)
				{
					// Each toggle makes the host's item model refresh.
					host.itemModel.onRefresh();
				}
			});
			// Starts selected, which matches isChecked reporting true while the box was hidden.
			checkBox.setSelected(true);
			
			GridBagLayout layout = new GridBagLayout();
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
			gridBagConstraints.fill = GridBagConstraints.NONE;
			gridBagConstraints.gridheight = 1;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 0;
			// The NORTHWEST anchor with full weights pins the box to the top-left corner, 1 pixel
			// down and 3 pixels in.
			gridBagConstraints.insets = new Insets( 1, 3, 0, 0);
			gridBagConstraints.ipadx = 0;
			gridBagConstraints.ipady = 0;
			gridBagConstraints.weightx = 1.0f;
			gridBagConstraints.weighty = 1.0f;
			layout.setConstraints(checkBox, gridBagConstraints);
			getPanel().setLayout(layout);
			getPanel().add(checkBox);
		}
	}

	public void setDimensions(ZoomLevel dimensions)
	{
		this.dimensions = dimensions;
		
		// With null dimensions, image sizes fall back to the panel size, and the panel is not
		// resized.
		if (null == dimensions)
			return;
		
		int w = getViewWidth();
		int h = getViewHeight();
		
		// The position of the tooltip depends on the image's size.
		tooltipDirty = true;
		
		JComponent component = getPanel();
		component.setPreferredSize(new Dimension(w, h));
		component.repaint();
	}
	
	public void paintImage(Graphics g)
	{
		if (true == tooltipDirty)
			positionTooltip();

		// Rebuilt on every paint because highlight, mirror or type may have changed since the last
		// paint.
		updateBorder();
		
		int w = getImageWidth();
		int h = getImageHeight();
	
		// The media type marks movies, whose border differs, so keys also differ by it.
		String t = isMovie() ? "Movie" : null;

		ImageKey key = new ImageKey(w, h, highlighted, mirrored, t);
		BufferedImage bi = null;
		Reference r = (Reference)imageCache.get(key);

		// A cleared soft reference returns null, which leads to a rebuild below.
		if (null != r)
			bi = (BufferedImage)r.get();

		if ((null == bi))
		{
			// Fills with the viewport background, then paints the border over the full image size.
			bi = new BufferedImage(w, h, IMAGE_TYPE);

			Graphics g2 = bi.getGraphics();
			g2.setColor(host.getScrollPane().getViewport().getBackground());
			g2.fillRect(0, 0, w, h);
			border.paintBorder(getPanel(), g2, 0, 0, w, h);
			g2.dispose();
			
			imageCache.put(key, new SoftReference(bi));
		}

		g.drawImage(bi, 0, 0, null);
	}
	
	protected void paintScaledImage(Graphics g)
	{
		// Scale the default album cover with bicubic interpolation.
		Image img = ((AbstractPhotoView)skin).getDefaultAlbumCover().getImage();
		
		int w = getImageWidth();
		int h = getImageHeight();
		
		((Graphics2D)g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.drawImage(img, 0, 0, w, h, null);
		((Graphics2D)g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
	}

	protected void paintOverlayIcon(Graphics g)
	{
		ImageIcon icon;

		if (true == highlighted)
			icon = skin.getHighlightedOverlay();
		else
			icon = skin.getOverlay();

		if (null == icon)
			return;
		
		Insets insets = border.getBorderInsets(null);
		
		g.setPaintMode();
		// The icon is drawn one pixel above and to the left of the content's top-left corner.
		g.drawImage(icon.getImage(), insets.left - 1, insets.top - 1, null);
	}
	
	public void paintLabel(Graphics g, String label)
	{
		if (null == label)
			return;
		
		// Labels are drawn only when the host has a fixed size, so the viewport branch below is
		// always the one taken here.
		if (false == isInViewport())
			return;

		// Save the old color.
		Skin.prepareGraphics(g);
		Color oldColor = g.getColor();
		
		Color color = textColor;
		
		g.setColor(color);
		
		Font font = ViewSkin.getDefaultAttributes().getFont();
		g.setFont(font);
		FontMetrics fontMetrics = g.getFontMetrics();
		
		int w = 0;
		
		if (true == isInViewport())
			w = (int)(((JViewport)host.thumbnailContainer.getParent()).getViewSize().getWidth());
		else
			w = getPanel().getWidth();

		// The label starts 5 pixels right of the image and keeps a margin: a viewport of 400 and
		// an image of 100 give dx = 105 and a maximum width of 290.
		int maxLabelWidth = w - getImageWidth() - 10;
	
		if (null == ellipsisBounds)
			ellipsisBounds = fontMetrics.getStringBounds(ELLIPSIS, g);
		
		Rectangle2D labelBounds = fontMetrics.getStringBounds(label, g);
		
		// Paint label
		Color textColor = g.getColor();
		Rectangle2D bounds = null;
		
		if (maxLabelWidth < (int)labelBounds.getWidth())
		{
			bounds = new Rectangle(maxLabelWidth, (int)labelBounds.getHeight());
		}
		else
		{
			bounds = new Rectangle((int)labelBounds.getWidth(), (int)labelBounds.getHeight());
		}
		
		int dx = 5 + getImageWidth();
		int dy = 2;
		
		g.setColor(textColor);
		
		//
		// Paint the label, but cut off at label width, if needed.
		//
		if (maxLabelWidth < (int)labelBounds.getWidth())
		{
			Shape clipShape = g.getClip();
			
			// The clip stops one pixel before the space kept for the ellipsis, which is then drawn
			// at the right end of the allowed width.
			g.clipRect(dx, dy, ((int)bounds.getWidth() - ((int)ellipsisBounds.getWidth()) - 1), (int)bounds.getHeight());
			// getStringBounds reports Y as a negative ascent, so subtracting it puts the top of
			// the text at dy.
			g.drawString(label, dx, dy - (int)labelBounds.getY());
			g.setClip(clipShape);
			
			//
			// Paint ellipsis to indicate cut off.
			//
			g.drawString(ELLIPSIS, dx + (int)bounds.getWidth() - (int)ellipsisBounds.getWidth(), dy - (int)labelBounds.getY());
		} else
			g.drawString(label, dx, dy - (int)labelBounds.getY());
		
		// Each line advances by the label height plus 3 pixels.
		dy += (int)labelBounds.getHeight() + 3;
		
		//
		// Add width/height label if available.
		//
		String width = item.getString("Width [Pixels]");
		String height = item.getString("Height [Pixels]");
		
		if ((null != width) && (null != height))
			g.drawString(width + "x" + height, dx, dy - (int)labelBounds.getY());
		
		// Advances even when the dimensions line was skipped, so the size line keeps its position.
		dy += (int)labelBounds.getHeight() + 3;
		
		//
		// Add size label.
		//
		String bytesForDisplay = Toolbox.bytesToDisplay(item.getLong("Size [Bytes]", 0), " bytes", " KB", " MB");
		
		g.drawString(bytesForDisplay, dx, dy - (int)labelBounds.getY());
		
		// Only the colour is restored; the font stays set on the Graphics.
		g.setColor(oldColor);
	}

	public int getDisplayAngle()
	{
		return (currentAngle - baseAngle);
	}

	public void paintRotated(Graphics2D g, int x, int y, int width, int height)
	{
		int angle = getDisplayAngle();
		
		// Without a crop model, nothing is painted.
		if (null == cropModel)
			return;
		
		// Builds the transform from the display angle, the target box and the crop's pixel size.
		transform = ImageRotation.getInstance().createTransform(angle, x, y, width, height, cropModel.getPixelWidth(), cropModel.getPixelHeight());
		
		AffineTransform oldTransform = null;
		
		if (null != transform)
		{
			oldTransform = g.getTransform();
			g.transform(transform);
		}
		
		// x and y reach the drawing only through the transform; without one, the content is
		// painted at the origin.
		paintContent(g, 0, 0, width, height);

		if (null != oldTransform)
			g.setTransform(oldTransform);
	}
	
	public abstract void paintContent(Graphics2D target, int x, int y, int width, int height);

	public Rectangle getContentBounds()
	{
		// The content lies inside the border insets: a 100x100 image with 4-pixel insets gives
		// (4,4,92,92).
		Insets insets = border.getBorderInsets(null);
		
		int x = insets.left;
		int y = insets.top;
		int width = getContentWidth();
		int height = getContentHeight();
		
		return new Rectangle(x, y, width, height);
	}

	public int getContentWidth()
	{
		Insets insets = border.getBorderInsets(null);
		return getImageWidth() - insets.left - insets.right;
	}
	
	public int getContentHeight()
	{
		Insets insets = border.getBorderInsets(null);
		return getImageHeight() -insets.top - insets.bottom;
	}
	
	public int getImageWidth()
	{
		int width;
		
		// Without a zoom level, the image is a square on the panel's smaller side.
		if (null == dimensions)
		{
			Dimension size = getPanel().getSize();
			width = Math.min(size.width, size.height);
		}
		else
			width = dimensions.getWidth();

		return width;
	}
	
	public int getImageHeight()
	{
		int height;
		
		if (null == dimensions)
		{
			Dimension size = getPanel().getSize();
			height = Math.min(size.width, size.height);
		}
		else
			height = dimensions.getHeight();
		
		return height;
	}
	
	public int getViewWidth()
	{
		int width = getImageWidth();

		// A fitted view spans the whole viewport width.
		if (true == fitWidth && true == isInViewport())
			width = (int)(((JViewport)host.thumbnailContainer.getParent()).getViewSize().getWidth());
		
		return width;
	}
	
	public int getViewHeight()
	{
		return getImageHeight();
	}
	
	public boolean isInViewport()
	{
		// Being in a viewport is taken to mean that the host has a fixed size.
		return host.isFixedSize();
	}

	protected void rotateBy(int increment)
	{
		// The animation starts from the angle now on screen, even in the middle of a rotation.
		previousAngle = currentAngle;
		int currentQuadrant = ImageRotation.normalizeAngle(targetAngle); 
		// The turn is clockwise only when increment is the quadrant 90 degrees past the current
		// target. With a target of 90, an increment of 180 moves the target to 180, and an
		// increment of 0 moves it to 0.
		boolean clockwise = ((0 == currentQuadrant) && (90 == increment)) ||
			((90 == currentQuadrant) && (180 == increment)) ||
			((180 == currentQuadrant) && (270 == increment)) ||
			((270 == currentQuadrant) && (0 == increment));
		
		if (true == clockwise)
			targetAngle += 90;
		else
			targetAngle -= 90;
		
		stepCount = 0;

		// With several items selected, the rotation finishes in a single tick.
		if (host.getSelectedItems().size() > 1)
			rotationSteps = 1;
		else
			rotationSteps = 8;
		
		// A running timer is reused; resetting stepCount restarts the easing from the new
		// previousAngle.
		if (null == rotationTimer)
		{
			// Ticks every 30 ms, so 8 steps take about 240 ms.
			rotationTimer = new Timer(30, this);
			rotationTimer.start();
		}
	}
	
	//  Implementation for ActionListener interface
	public void actionPerformed(ActionEvent event)
	{
		// Rotation timer
		if ((null != rotationTimer) && (event.getSource() == rotationTimer))
		{
			// Check if we're at the end of our rotation
			if (stepCount >= rotationSteps)
			{
				// Shut down timer
				rotationTimer.stop();
				// This runs on the tick after the last step; that step already reached targetAngle
				// because ease is 1 when step is 1.
				rotationTimer = null;
	
				// Round rotation angles to one of the standard four
				currentAngle = ImageRotation.normalizeAngle(currentAngle); 
				targetAngle = ImageRotation.normalizeAngle(targetAngle);
				previousAngle = ImageRotation.normalizeAngle(previousAngle);
				
				return;
			}
		       
			// Otherwise, advance rotation angle
			stepCount++;
			// step runs through (0,1], for example 0.5 at tick 4 of 8.
			double step = ((double)stepCount / (double)rotationSteps);
			
			// Keeps Math.log away from zero.
			if (1.0E-6 < Math.abs(step))
			{
				// ease = 1 + ln(step)/e, which eases out. With 8 steps, tick 1 gives about 0.235,
				// tick 4 about 0.745 and tick 8 exactly 1.
				float ease = -((float)Math.log(step)) / (float)Math.E;
				ease = 1.0f - ease;
				currentAngle = (int)(previousAngle + (ease * (targetAngle - previousAngle)));
			}
			
			getPanel().repaint();
		}
	}

	private void updateBorder()
	{
		boolean isMovie = isMovie();
		// The skin's border factory supplies the border for the current highlight, mirror and
		// movie flags.
		border = skin.getBorderFactory().getBorder(highlighted, mirrored, isMovie);
	}
	
	protected boolean isMovie()
	{
		// The comparison is case-sensitive, and a missing type counts as not a movie.
		String type = item.getString("Type");
		
		if (null == type)
			return false;
		else
			return (type.equals("Movie"));
	}
	
	/**
	 * Destroy photo view
	 */
	@Override
	public void destroy()
	{
		// Double-checked claim: the first caller moves the state to 1 and goes on, and any later
		// caller returns.
		if (destroyState == 0)
		{
			synchronized (this)
			{
				if (destroyState == 0)
				{
					destroyState = 1;
				}
				else
				{
					return;
				}
			}
		}
		else if (destroyState == 1)
		{
			return;
		}
		
		super.destroy();
		// Cleared after super.destroy; the item listener's runnable checks for this null.
		host = null;
	}
	
	public Point getOffset()
	{
		return offset;
	}

	public void setOffset(Point offset)
	{
		this.offset = offset;
	}

	/**
	 * Identifies one cached background by its size, flags and media type.
	 */
	private static class ImageKey
		implements Cloneable
	{
		private int width;
		private int height;
		private boolean highlighted;
		private boolean mirrored;
		private String mediaType;
		private int hashValue;

		public ImageKey(int width, int height, boolean highlighted, boolean mirrored, String mediaType)
		{
			this.width = width;
			this.height = height;
			this.highlighted = highlighted;
			this.mirrored = mirrored;
			this.mediaType = mediaType;
			
			// Hash: area shifted left 10, plus the highlight bit, shifted left 1, plus the mirror
			// bit. 100x80 highlighted and not mirrored gives 16384002. mediaType and aspect ratio
			// are not hashed, so equals tells those keys apart.
			hashValue = width * height;
			hashValue <<= 10;
			hashValue += (true == highlighted) ? 1 : 0;
			hashValue <<= 1;
			hashValue += (true == mirrored) ? 1 : 0;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
				return true;
			
			if (false == (o instanceof ImageKey))
				return false;
			
			ImageKey k = (ImageKey)o;

			if (this.highlighted != k.highlighted)
				return false;

			if (this.mirrored != k.mirrored)
				return false;

			if (this.width != k.width)
				return false;

			if (this.height != k.height)
				return false;

			// Two null media types count as equal; a null and a non-null value do not.
			if (mediaType != k.mediaType)
			{
				if (null == this.mediaType)
					return false;
				
				if (null == k.mediaType)
					return false;
				
				if (false == this.mediaType.equals(k.mediaType))
					return false;
			}

			return true;
		}

		@Override
		public int hashCode()
		{
			return hashValue;
		}
	}
}
