/*
 * Swing drag and drop for thumbnail views. A drag packs the selected indices of the view's
 * ItemSelector model into an IndexListTransferable. A drop reads that list back and moves those
 * items to the index under the drop point. getViewModel and getDropLocation map the Swing
 * component to its model and drop point, whether the event hits the panel, its viewport, or a
 * label beside a scroll pane. This class accepts only the index-list flavor, and
 * PhotoFileDropHandler adds file drops on top of it.
 */
package qnext.external.services.sphoto.transfer2;

import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceScrollPane;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.TransferHandler;

import qnext.external.services.common.gui.SkinnedPanel;
import qnext.external.services.common.gui.dnd.DropLocationSource;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.ui.util.dnd.IndexListTransferable;
import qnext.external.services.sphoto.core.PhotoSettings;
import qnext.external.services.sphoto.photoview.ItemSelector;

/**
 * Base transfer handler for the thumbnail viewers.
 *
 */
public class PhotoTransferHandler extends TransferHandler {
    @Override
    protected Transferable createTransferable( JComponent c) {
        ItemSelector model = (ItemSelector)getViewModel( c);
        Object transferable = null;

        List _selected = model.getSelectedIndices();

        // Returning null when nothing is selected means no drag is started.
        if ( 0 == _selected.size())
            return null;

        // DEFAULT_ALBUM serves as the log category. Logging happens only when it is non-null.
        if ( null != PhotoSettings.DEFAULT_ALBUM )
            DebugLog.log( PhotoSettings.DEFAULT_ALBUM , "Create DnDTransferableListIndex: Selected: " + _selected.toString());

        transferable = new IndexListTransferable( _selected);

        return (Transferable)transferable;
    }

    @Override
    public boolean importData( JComponent c, Transferable t) {
        ItemSelector model = (ItemSelector)getViewModel( c);
        Point pt = getDropLocation( c);

        Object transferData = null;

        try {
            // A flavor or IO failure is printed and leaves transferData null, so the method
            // returns false below.
            transferData  = t.getTransferData( IndexListTransferable.DATA_FLAVOR);
        } catch (UnsupportedFlavorException unsupportedFlavorException) {
            unsupportedFlavorException.printStackTrace();
        } catch (IOException iOException) {
            iOException.printStackTrace();
        }

        if ( null == transferData)
            return false;

        int dropRow = model.indexAt( pt);

        List _selected = (List)transferData;

        if ( null != PhotoSettings.DEFAULT_ALBUM )
            DebugLog.log( PhotoSettings.DEFAULT_ALBUM , "virtualToVirtual: Selected:" + _selected.toString());

        // Example: a selection of [2, 3] dropped on row 3 is skipped, because that row is part of
        // the selection. Dropped on row 5, the selection is cleared and items 2 and 3 are inserted
        // at 5. The Integer test matches list elements by value.
        if ( false == _selected.contains( new Integer( dropRow))) {
            model.setSelectionEnabled( false);
            model.insertItems( _selected, dropRow);
        }
        // Swing is given whatever the base class returns, not whether the insert above happened.
        return super.importData( c, t);
    }

    @Override
    public boolean canImport( JComponent c, DataFlavor[] flavors) {
        // The method accepts a drop only if some offered flavor equals the index-list flavor.
        for ( int i = 0; i < flavors.length; i++) {
            if ( IndexListTransferable.DATA_FLAVOR.equals( flavors[i])) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getSourceActions( JComponent c) {
        // The handler offers both move and copy as source actions.
        return MOVE | COPY;
    }

    /**
     * A viewport is replaced by its view. A SkinnedPanel yields its model directly. Every other
     * case returns null, except an InstanceLabel, which is handled next.
     */
    static public Object getViewModel( JComponent c) {
        Component component = c;
        if ( c instanceof JViewport)
            component  = (JComponent)((JViewport)c).getView();

        if ( component instanceof SkinnedPanel) {
            return ((SkinnedPanel)component).getModel();
        } else if ( component instanceof InstanceLabel) {
            // For a label, its siblings are scanned for an InstanceScrollPane whose viewport view
            // is a SkinnedPanel. The first such panel's model is returned.
            Container parent = component.getParent();
            int count = parent.getComponentCount();
            for ( int i = 0; i < count; i++) {
                component = parent.getComponent( i);
                if ( component instanceof InstanceScrollPane) {
                    component = ((InstanceScrollPane)component).getViewport().getView();
                    if ( component instanceof SkinnedPanel) {
                        return ((SkinnedPanel)component).getModel();
                    }
                }
            }
        }
        return null;
    }

    public static Point getDropLocation( JComponent c) {
        // After unwrapping a viewport, the component itself supplies the drop point if it can,
        // otherwise its model does. If neither can, the result is null.
        if ( c instanceof JViewport)
            c  = (JComponent)((JViewport)c).getView();
        if ( c instanceof DropLocationSource) {
            return ((DropLocationSource)c).getDropPoint();
        } else {
            Object model = getViewModel( c);
            if ( model instanceof DropLocationSource)
                return ((DropLocationSource)model).getDropPoint();
            else
                return null;
        }
    }
}
