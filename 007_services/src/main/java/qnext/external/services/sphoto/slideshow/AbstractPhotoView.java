/*
 * Base class for skinned photo views. initComponents looks up buttons, the thumbnail scroll pane,
 * the details table, photo icons and file-type icons from the skin, using ids from a PhotoViewKeys
 * binding, and the getters hand them out. Gap and margin values are read from the skin on every
 * call rather than stored. updateView always runs its work on the Swing event thread. The event
 * methods set view properties and refresh the view only when updateProperty returns true.
 */
package qnext.external.services.sphoto.slideshow;

import com.zalrelix.skin.InstanceImage;
import com.zalrelix.skin.InstanceScrollPane;
import com.zalrelix.skin.InstanceTable;
import com.zalrelix.skin.Skin;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import qnext.external.services.common.gui.skin.SkinnedView;
import qnext.external.services.common.gui.skin.SkinHelper;
import qnext.external.services.common.gui.skin.SkinView;
import qnext.external.services.sphoto.album.ui.view.ViewComponents;

public abstract class AbstractPhotoView extends SkinnedView
   implements SkinView, ViewComponents
{
//========================================================
// Accessible Skin Components
        
	protected AbstractButton increaseThumbsButton;		
	protected AbstractButton decreaseThumbsButton;		
	protected AbstractButton slideShowButton;			
    
    private ThumbnailBorders thumbnailPanel;		
	private Icon photoIcon;
	private Icon sharedPhotoIcon;
	
    private InstanceTable detailsTable;		
    private InstanceScrollPane thumbnailScrollPane;		
        
    private JComboBox comboBox;		    
    private AbstractButton rotateButton;		
    private AbstractButton thumbnailZoomButton;		
    
    private ImageIcon bmpFileIcon;
    private ImageIcon gifFileIcon;
    private ImageIcon jpgFileIcon;
    private ImageIcon pngFileIcon;
    private ImageIcon tgaFileIcon;
    private ImageIcon tifFileIcon;    

	/** Looks up the skin components of this view */
	@Override
	protected void initComponents()
	{	
	    super.initComponents();
		
		Skin defaultSkin = getSkinApi().getSkin();
		
        // The subclass's skin binding must be a PhotoViewKeys, or this cast throws
        // ClassCastException.
        PhotoViewKeys keys = (PhotoViewKeys) getSkinBinding();
		
        thumbnailScrollPane = (InstanceScrollPane) findComponent(keys.thumbnailScrollPaneId);
		detailsTable = (InstanceTable) findComponent(keys.detailsTableId);
        
        // The combo box is created here rather than taken from the skin, so each call to
        // initComponents replaces it with a new, empty one.
        comboBox = new JComboBox(); 
        
		thumbnailPanel = new ThumbnailBorders(defaultSkin);
        
		increaseThumbsButton = (AbstractButton)findComponent(keys.increaseThumbsId);
		decreaseThumbsButton = (AbstractButton)findComponent(keys.decreaseThumbsId);
 		slideShowButton = (AbstractButton)findComponent(keys.slideShowId);        

        rotateButton = (AbstractButton) findComponent(keys.rotateId);
        thumbnailZoomButton = (AbstractButton) findComponent(keys.thumbnailZoomId);

		InstanceImage photoIconImage = (InstanceImage) findComponent(keys.photoIconImageId);
		
		// The icon stays null when the skin has no such image, and getPhotoIcon then returns null.
		// The shared icon below follows the same rule.
		if(null != photoIconImage)
			photoIcon = photoIconImage.getIcon();
		
        InstanceImage photoIconSharedImage = (InstanceImage) findComponent(keys.photoIconSharedImageId);
        
        if(null != photoIconSharedImage)
            sharedPhotoIcon = photoIconSharedImage.getIcon();
        
		// These keys are static and carry no key prefix, so every photo view gets the same
		// file-type icons.
		bmpFileIcon = Skin.findImage(keys.bmpFileIconKey);
        gifFileIcon = Skin.findImage(keys.gifFileIconKey);
        jpgFileIcon = Skin.findImage(keys.jpgFileIconKey);
        pngFileIcon = Skin.findImage(keys.pngFileIconKey);
        tgaFileIcon = Skin.findImage(keys.tgaFileIconKey);
        tifFileIcon = Skin.findImage(keys.tifFileIconKey);
	}

//========================================================
// Public methods	
	
	public AbstractButton getNextButton()
	{
		return increaseThumbsButton;
	}
		
	public AbstractButton getDeleteButton()
	{
		return decreaseThumbsButton;
	}
		
	public AbstractButton getPreviousButton()
	{
		return slideShowButton;
	}
		
	public ThumbnailBorders getBorderFactory()
	{
		return thumbnailPanel;
	}
		
	public Icon getPhotoIcon()
	{
		return photoIcon;
	}
	
    public Icon getSharedPhotoIcon()
    {
        return sharedPhotoIcon;
    }   
    
	public InstanceTable getDetailsTable()
	{
		return detailsTable;
	}
    
	public InstanceScrollPane getThumbnailScrollPane()
	{
		return thumbnailScrollPane;
	}

	public InstanceScrollPane getScrollPane()
	{
		return thumbnailScrollPane;
	}

	/**
	 * Spacing of the thumbnails and the border above them, as the skin gives them (0 where not).
	 */
	public int getHorizontalGap()
	{
		return SkinHelper.readInt(getSkinApi().getSkin(), PhotoViewKeys.thumbnailSpacingXKey, 0);
	}

	public int getVerticalGap()
	{
		return SkinHelper.readInt(getSkinApi().getSkin(), PhotoViewKeys.thumbnailSpacingYKey, 0);
	}

	public int getMargin()
	{
		return SkinHelper.readInt(getSkinApi().getSkin(), PhotoViewKeys.thumbnailPanelBorderTopKey, 0);
	}
    
    public JComboBox getComboBox() 
    {
        return comboBox;
    } 
    
    public AbstractButton getExtraButton()
    {
        return rotateButton;
    }   
    
    public AbstractButton getPopupButton()
    {
        return thumbnailZoomButton;
    }   
    
    public ImageIcon getBmpIcon()  
    {
        return bmpFileIcon;
    }
    
    public ImageIcon getGifIcon()
    {
        return gifFileIcon;
    }
    
    public ImageIcon getJpgIcon()
    {
        return jpgFileIcon;
    }
    
    public ImageIcon getPngIcon()
    {
        return pngFileIcon;
    }

    public ImageIcon getTgaIcon()
    {
        return tgaFileIcon;
    }
    
    public ImageIcon getTifIcon()
    {
        return tifFileIcon;
    }
 
    public ImageIcon getMovieIcon()
    {
        return null;
    }

    public ImageIcon getDefaultAlbumCover()
    {
        return null;
    }
    
    public ImageIcon getTemplateAlbumCover()
    {
        return null;
    }

    public ImageIcon getOverlay()
    {
        return null;
    }
    
    public ImageIcon getHighlightedOverlay()
    {
        return null;
    }

    public static final int viewMode = 2; 
    
    @Override
	public void updateView()
	{
        // Check to see if we are in Event Dispatch Thread
        if(!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(new Runnable() 
            {
                public void run()
                {
                    updateView();
                }
            });

            return;
        }
        
        super.updateView();
	}

//========================================================
// Event notification

    public void onPhotoActivated() 
    {
        // This literal must stay identical to the one clearCache resets. It is not one of the
        // PhotoViewKeys constants.
        if(updateProperty("PhotoActivated", 
                String.valueOf(true)))
        {
            // Update already active skin component view
            updateView();
        }
    }

    public void showFullView() 
    {
        if(updateProperty(PhotoViewKeys.fullViewActivatedKey, 
                String.valueOf(true)))
        {
            // Update already active skin component view
            updateView();
        }
    }

    /**
     * The photo and the full view are no longer shown as activated.
     */
    public void clearCache()
    {
        // The first result is kept in a variable, and the second updateProperty is the left
        // operand of the OR. Both properties are therefore always reset, and the view refreshes
        // once if either one changed.
        boolean changed = updateProperty("PhotoActivated", String.valueOf(false));
        if(updateProperty(PhotoViewKeys.fullViewActivatedKey, String.valueOf(false)) || changed)
            updateView();
    }
}
