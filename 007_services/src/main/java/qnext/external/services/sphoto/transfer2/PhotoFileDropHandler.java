package qnext.external.services.sphoto.transfer2;

import com.zalrelix.common.dialog.util.DnDTransferableListFile;
import com.zalrelix.common.dialog.util.FileTransferHandler;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;

import qnext.external.services.common.model.context.ExtendedSkinContext;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.command.core.Context;
import qnext.external.services.sphoto.thumbnail.view.ThumbnailMenuComponent;
import qnext.external.services.sphoto.photoview.ItemSelector;
import qnext.external.services.sphoto.photoview.PhotoViewPanel;

/**
 * File drop handler logic for the photo view.
 *
 */
public final class PhotoFileDropHandler extends PhotoTransferHandler {
    private final PhotoViewPanel photoView;

    /**
     * A null view is rejected here, so file drops never fail later on a missing view.
     */
    public PhotoFileDropHandler(final PhotoViewPanel photoView){
        if (null == photoView){
            throw new NullPointerException("photoViewPanel");
        }
        this.photoView = photoView;
    }
    
    @Override
    public boolean importData( final JComponent component, final Transferable t) {
        boolean importComplete = false;
        
        // File flavors take priority. Any other transfer falls through to the base reorder logic.
        if (DnDTransferableListFile.isFileFlavorSupported(t)) {
            // only import files
            importComplete = importFiles(component, t);
        }else {
            // other transfers (move photos) will be handled by base class
            importComplete = super.importData(component, t);
        }
        
        return importComplete;
    }
    
    /**
     * Import the dropped files.
     */
    private boolean importFiles(final JComponent component, final Transferable t){
        // Any Throwable, including a failed cast or a missing model, is logged and reported as a
        // failed import.
        try {
            final Point point = PhotoTransferHandler.getDropLocation( component);
            final ItemSelector model = (ItemSelector)PhotoTransferHandler.getViewModel( component);

            final int dropRow = model.indexAt( point);
            
            // get the dropped files
            final List droppedFiles = Arrays.asList(FileTransferHandler.getFiles(t));
            
            // pass on the context of the model's skin context if it has one,
            // otherwise the context stays null
            Context ctx = null;
            // Only an ExtendedSkinContext carries a Context. Any other skin context leaves ctx
            // null.
            if (model.getSkinContext() instanceof ExtendedSkinContext) {
                ctx = ((ExtendedSkinContext)model.getSkinContext()).getContext();
            }
            
            // collect the files
            final List collectedImages = photoView.collectImages(droppedFiles, ctx);
            
            // A null or empty result counts as a failed import, and nothing is added.
            if (null != collectedImages && collectedImages.size() > 0) {
                ((ThumbnailMenuComponent)model.itemModel).addCopiedItems( collectedImages, dropRow);
                // Selection is disabled after the copied items are added, as in the base reorder.
                model.setSelectionEnabled( false);
                
                return true; // indicate the import was a success
            }
        } catch (Throwable t1){
            DebugLog.logException(t1);
        }
        
        return false;
    }
    
    @Override
    public boolean canImport( final JComponent c, final DataFlavor[] dataFlavors) {
        
        final ItemSelector model = (ItemSelector)PhotoTransferHandler.getViewModel( c);
        
        // Views without multi-select refuse every drop, including file drops and reorders.
        if (false == model.isMultiSelect()){
            // if the component doesn't support importing ignore the request to
            // import
            return false;
            
        }else {
            // check if we can import file flavors
            for ( int i = 0; i < dataFlavors.length; i++) {
                // Any single file flavor is enough to accept. The index-list flavor is only
                // checked when no file flavor is offered.
                if (DnDTransferableListFile.isFileFlavor(dataFlavors[i])) {
                    return true;
                }
            }
            
            // if we don't support file flavors check for other flavors
            // (i.e. move photos)
            return super.canImport(c, dataFlavors);
        }
    }
}
