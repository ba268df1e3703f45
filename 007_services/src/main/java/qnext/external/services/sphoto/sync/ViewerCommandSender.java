/*
 * Wraps a single value in the matching property command and sends it on the given channel through
 * the base sender. The four property types are the ones SynchronizeProcessor turns into pending
 * index, item, image and position on the panel.
 */
package qnext.external.services.sphoto.sync;

import qnext.external.services.common.data.node.DataRecord;
import qnext.external.services.common.sync.CommandSender;
import qnext.external.services.common.sync.CommandTarget;
import qnext.external.services.lib.image.ImageId;
import qnext.external.services.sphoto.data.CropProperty;
import qnext.external.services.sphoto.data.ImageDataProperty;
import qnext.external.services.sphoto.data.IntegerProperty;
import qnext.external.services.sphoto.data.RotationProperty;

public class ViewerCommandSender extends CommandSender {

    public ViewerCommandSender(CommandTarget destination) {
        super(destination);
    }

    public void sendInt(int chs, int value) {
        IntegerProperty cmd = new IntegerProperty();
        cmd.setValue(value);
        send(chs, cmd);
    }

    public void sendItem(int chs, DataRecord value) {
        ImageDataProperty cmd = new ImageDataProperty();
        cmd.setImageData(value);
        send(chs, cmd);
    }

    public void sendImage(int chs, ImageId value) {
        CropProperty cmd = new CropProperty();
        cmd.setCrop(value);
        send(chs, cmd);
    }

    /**
     * Despite its name, this sends a RotationProperty, which the processor hands to
     * setPendingPosition.
     */
    public void sendOption(int chs, int value) {
        RotationProperty cmd = new RotationProperty();
        cmd.setRotation(value);
        send(chs, cmd);
    }
}
