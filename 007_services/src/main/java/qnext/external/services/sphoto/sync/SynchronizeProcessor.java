/*
 * Applies commands that arrive through the command processor to the photo album panel. Crop,
 * rotation, image-data and integer properties each become a pending value on the panel, but only
 * while the processor is active. An activation command switches that flag and changes how the
 * panel looks and what it shows. Selection commands are applied whether the processor is active or
 * not. Every command is logged and dropped while no panel is set.
 */
package qnext.external.services.sphoto.sync;

import qnext.external.services.common.data.node.DataRecord;
import qnext.external.services.common.sync.ActivationCommand;
import qnext.external.services.common.sync.Command;
import qnext.external.services.common.sync.CommandProcessor;
import qnext.external.services.common.sync.SelectionCommand;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.develop.debug.DebugLog.LogLevel;
import qnext.external.services.lib.image.ImageId;
import qnext.external.services.sphoto.data.CropProperty;
import qnext.external.services.sphoto.data.ImageDataProperty;
import qnext.external.services.sphoto.data.IntegerProperty;
import qnext.external.services.sphoto.data.RotationProperty;
import qnext.external.services.sphoto.view3.PhotoAlbumPanel;

public class SynchronizeProcessor extends CommandProcessor {

    public static final boolean debugEnabled = false;

    private PhotoAlbumPanel viewerGui;

    /**
     * False until an activation command turns it on, so property commands received before then are
     * ignored.
     */
    private boolean active;

    public void setViewerGui(PhotoAlbumPanel viewerGui) {
        this.viewerGui = viewerGui;

    }

    @Override
    protected void process(Command cmd) {
        // setViewerGui must be called before commands arrive; until then each command is only
        // logged as a warning.
        if (this.viewerGui == null) {
            DebugLog.log(
                    ("No viewerGui set in KPSSynchronizeProcessor to handle " + cmd),
                    LogLevel.WARNING,
                    debugEnabled);
            return;
        }
        if (cmd instanceof CropProperty) {
            if (this.active) {
                ImageId item = ((CropProperty)cmd).getCrop();
                viewerGui.setPendingImage(item);
            }
        }
        else if (cmd instanceof RotationProperty) {
            if (this.active) {
                int rotationIndex = ((RotationProperty)cmd).getRotation();
                viewerGui.setPendingPosition(rotationIndex);
            }
        }
        else if (cmd instanceof ImageDataProperty) {
            if (this.active) {
                DataRecord item = ((ImageDataProperty)cmd).getImageData();
                viewerGui.setPendingItem(item);
            }
        }
        else if (cmd instanceof IntegerProperty) {
            if (this.active) {
                int index = ((IntegerProperty)cmd).getValue();
                viewerGui.setPendingIndex(index);
            }
        }
        else if (cmd instanceof ActivationCommand) {
            ActivationCommand active = (ActivationCommand)cmd;
            // Acts only when the flag changes, so a repeated activation with the same value does
            // nothing.
            if (this.active != active.isActive()) {
                this.active = active.isActive();
                // Active mode disables the panel's own controls and shows the panel; inactive mode
                // does the reverse.
                viewerGui.setEnabledState(!this.active);
                viewerGui.setPanelVisible(this.active);
                if (this.active) {
                    viewerGui.showWarningMessage();
                }
                else {
                    viewerGui.showInfoMessage();
                    // Turning off clears the pending index to -1 and the pending item to null,
                    // then collects the selected items.
                    viewerGui.setPendingIndex(-1);
                    viewerGui.setPendingItem(null);
                    viewerGui.collectSelectedItems();
                }
            }
        }
        else if (cmd instanceof SelectionCommand) {
            // Not gated by the active flag, so a selection is applied in both modes.
            SelectionCommand selected = (SelectionCommand)cmd;
            viewerGui.selectPhotoIndex(selected.getIndex());
        }
        else {
            // Unknown command types are only logged at warning level.
            DebugLog.log(
                    ("KPSSynchronizeProcessor cannot process " + cmd),
                    LogLevel.WARNING,
                    debugEnabled);
        }

    }

}
