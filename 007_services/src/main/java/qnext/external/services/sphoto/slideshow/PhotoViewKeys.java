/*
 * Holds the skin ids and keys that AbstractPhotoView uses. Per-instance component ids are built by
 * putting the subclass's getKeyPrefix in front of fixed names, so different views can bind
 * different skin components. Menu item names, file icon keys, spacing keys and property names are
 * static and shared by all subclasses.
 */
package qnext.external.services.sphoto.slideshow;

import qnext.external.services.common.gui.skin.SkinBinding;

public abstract class PhotoViewKeys extends SkinBinding
{
    /**
     * getKeyPrefix runs during field initialization, before any subclass field initializer or
     * constructor body. An implementation that reads subclass instance fields would see their
     * default values here. The prefix is fixed once per instance.
     */
    private String keyPrefix = getKeyPrefix(); 
    
	// Properties 
    public final String increaseThumbsId = keyPrefix + "increasethumbs";
    public final String decreaseThumbsId  = keyPrefix + "decreasethumbs";
    public final String slideShowId  = keyPrefix + "slideshow";
			
    public final String photoIconImageId = keyPrefix + "photoIconImage";	
    public final String photoIconSharedImageId = keyPrefix + "photoIconSharedImage";
        
    public final String thumbnailScrollPaneId = keyPrefix + "SharedThumbnailViewScrollPane";
    public final String detailsTableId  = keyPrefix + "SharedDetailsViewTable";
    
    public final String rotateId = keyPrefix + "rotate";
    public final String thumbnailZoomId = keyPrefix + "ThumbnailZoom";

	/**
	 * Menu item names are not per-view. Each is this prefix plus a fixed name, for example
	 * "Photo.MenuItem.ZoomIn".
	 */
	public static final String menuItemPrefix = "Photo.MenuItem.";
    public static final String smallThumbnailsItem = menuItemPrefix + "SmallThumbnails";
    public static final String mediumThumbnailsItem = menuItemPrefix + "MediumThumbnails";
    public static final String largeThumbnailsItem = menuItemPrefix + "LargeThumbnails";
    public static final String hugeThumbnailsItem = menuItemPrefix + "HugeThumbnails";
    public static final String fullViewItem = menuItemPrefix + "FullView";
	public static final String propertiesItem = menuItemPrefix + "Properties";
	public static final String thumbnailDetailsItem = menuItemPrefix + "ThumbnailDetails";
	public static final String thumbnailsOnlyItem = menuItemPrefix + "ThumbnailsOnly";
	public static final String removeFromQCastItem = menuItemPrefix + "RemoveFromQCast";
    
    public static final String rotateClockwiseItem = menuItemPrefix + "RotateClockwise";
    public static final String rotateCounterClockwiseItem = menuItemPrefix + "RotateCounterClockwise";

	public static final String downloadOriginalsItem = menuItemPrefix + "DownloadOriginals";
	public static final String showDownloadManagerItem = menuItemPrefix + "ShowDownloadManager";
	public static final String saveReducedImagesItem = menuItemPrefix + "SaveReducedImages";
    
	public static final String selectAllItem = menuItemPrefix + "SelectAll";
	public static final String selectNoneItem = menuItemPrefix + "SelectNone";
    
    public static final String bestFitItem = menuItemPrefix + "BestFit";
    public static final String zoom50Item = menuItemPrefix + "Zoom50";
    public static final String zoom100Item = menuItemPrefix + "Zoom100";
    public static final String zoom200Item = menuItemPrefix + "Zoom200";
    public static final String zoomInItem = menuItemPrefix + "ZoomIn";
    public static final String zoomOutItem = menuItemPrefix + "ZoomOut";
	public static final String saveViewItem = menuItemPrefix + "SaveView";
	public static final String downloadOriginalItem = menuItemPrefix + "DownloadOriginal";
	public static final String saveReducedImageItem = menuItemPrefix + "SaveReducedImage";
	public static final String nextPhotoItem = menuItemPrefix + "NextPhoto";
	public static final String previousPhotoItem = menuItemPrefix + "PreviousPhoto";
	public static final String viewImageItem = menuItemPrefix + "ViewImage";
	public static final String slideShowItem = menuItemPrefix + "SlideShow";
	public static final String slideShowAllItem = menuItemPrefix + "SlideShowAll";
	public static final String slideShowSelectedItem = menuItemPrefix + "SlideShowSelected";
    
    /**
     * AbstractPhotoView looks these up through the static Skin.findImage, so they name the same
     * image for every view.
     */
    public static final String bmpFileIconKey = "Photo.FileIcon.Bmp";
    public static final String gifFileIconKey = "Photo.FileIcon.Gif";
    public static final String jpgFileIconKey = "Photo.FileIcon.Jpg";
    public static final String pngFileIconKey = "Photo.FileIcon.Png";
    public static final String tgaFileIconKey = "Photo.FileIcon.Tga";
    public static final String tifFileIconKey = "Photo.FileIcon.Tif";
    public static final String movieFileIconKey = "Photo.FileIcon.Movie";
    public static final String defaultAlbumCoverKey = "Photo.DefaultAlbumCover";
    public static final String templateAlbumCoverKey = "Photo.TemplateAlbumCover";
    public static final String videoThumbnailStampKey = "Photo.VideoThumbnailStamp";
    public static final String videoThumbnailSelectedStampKey = "Photo.VideoThumbnailSelectedStamp";

    /**
     * Read by getHorizontalGap and getVerticalGap through SkinHelper.readInt on each call.
     */
    public static final String thumbnailSpacingXKey = "Photo.Thumbnail.Spacing.X";
    public static final String thumbnailSpacingYKey = "Photo.Thumbnail.Spacing.Y";

    /**
     * Read by getMargin as the top border above the thumbnails.
     */
    public static final String thumbnailPanelBorderTopKey = "Photo.Thumbnail.Panel.Border.Top";

    /**
     * Property names given to updateProperty; showFullView sets this one to "true".
     */
    public static final String fullViewActivatedKey = "FullViewActivated";
    public static final String photoAlbumsCountKey = "PhotoAlbumsCount";

    /** Prefix prepended to every component id of this view */
    protected abstract String getKeyPrefix();
}
