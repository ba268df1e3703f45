package qnext.external.services.sphoto.slideshow;

public class SlideshowComponentIds 
extends PhotoViewKeys{

    public static final String SKIN_ID="PLPHTSLSH";
    
    // ----- Static definitions -----
    // NOTE: These must correspond to the actual component IDs in the skin XML
    // file.
    static final String ID_PREFIX=SKIN_ID+'.';
    
    /**
     * Each id is SKIN_ID, a dot and the name, for example "PLPHTSLSH.ImageViewerPane". It must
     * equal the component id in the skin XML.
     */
    public static final String IMAGE_VIEWER_PANE_ID = ID_PREFIX+"ImageViewerPane";
    public static final String SHARE_BUTTON_ID = ID_PREFIX+"Share_Unshare";
    public static final String PREVIOUS_BUTTON_ID = ID_PREFIX+"previousButton";
    public static final String NEXT_BUTTON_ID = ID_PREFIX+"nextButton";    
    
    /**
     * This is the same prefix used to build the ids above.
     */
    @Override
    protected String getKeyPrefix(){
        return ID_PREFIX;
    }
}
