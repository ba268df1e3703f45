/*
 * Slideshow view panel. It names its skin resources (package path, skin id and layout file), and
 * on initialize it loads that skin and caches four components looked up by the ids in
 * SlideshowComponentIds. The getters return those cached components, which stay null until
 * initialize has run. The active flag is simply stored and returned.
 */
package qnext.external.services.sphoto.slideshow;

import com.zalrelix.skin.InstancePanel;

import javax.swing.AbstractButton;

import qnext.external.services.common.gui.skin.SkinBinding;

/**
 * View panel for the slideshow. Extends {@link AbstractPhotoView}.
 *
 */
public class SlideshowPanel extends AbstractPhotoView{
    public static final String RESOURCE_PACKAGE="qnext/external/services/sphoto";
    public static final String LAYOUT_FILE = "slideshow.xml";

    private InstancePanel imageViewerPane;
    private AbstractButton shareButton;
    private AbstractButton previousButton;
    private AbstractButton nextButton;

    private SlideshowComponentIds componentIds = new SlideshowComponentIds();

    private boolean active;
    
    public String getResourcePath(){
        return RESOURCE_PACKAGE;
    }
    public String getSkinId() {
        return SlideshowComponentIds.SKIN_ID;
    }
    public String getLayoutFile() {
        return LAYOUT_FILE;
    }

    /**
     * The base class is initialized before loadSkin, and the skin is loaded before any
     * findComponent call, because the lookups resolve against that loaded skin.
     */
    @Override
    protected void initialize(){
        // initialize the base class first
        super.initialize();
        // load the skin
        loadSkin();

        // get the skin components

        imageViewerPane = (InstancePanel)findComponent( SlideshowComponentIds.IMAGE_VIEWER_PANE_ID);

        // The casts require the skin layout to define these ids with button types. A component of
        // another type throws ClassCastException.
        shareButton = (AbstractButton)findComponent( SlideshowComponentIds.SHARE_BUTTON_ID);

        previousButton = (AbstractButton)findComponent( SlideshowComponentIds.PREVIOUS_BUTTON_ID);

        nextButton = (AbstractButton)findComponent( SlideshowComponentIds.NEXT_BUTTON_ID);
        
    }
    
    /**
     * @return the imageViewerPane
     */
    public InstancePanel getImageViewerPane(){
        return imageViewerPane;
    }
    
    /**
     * @return the shareButton
     */
    public AbstractButton getShareButton(){
        return shareButton;
    }
    
    /**
     * @return the previousButton
     */
    public AbstractButton getPreviousButton(){
        return previousButton;
    }
    /**
     * @return the nextButton
     */
    public AbstractButton getNextButton(){
        return nextButton;
    }
    @Override
    public SkinBinding getSkinBinding(){
        // Supplies ids whose key prefix is "PLPHTSLSH.", the same prefix used by the component ids
        // looked up in initialize.
        return componentIds;
    }
    
    /** Indicates if view is active */
    @Override
    public boolean isActive(){
        return active;
    }
    public void setActive( final boolean active){
        this.active = active;
    }
    public int getDefaultWidth() {
        // Each default size getter returns 0.
        return 0;
    }
    public int getDefaultHeight() {
        return 0;
    }
    public int getDefaultDividerLocation() {
        return 0;
    }
}
