/*
 * A photo entry in an album, filed under the same TUID as the ImageRectUniTile node and keeping
 * its rotation angle in the "RotationDegree" property.
 */
package qnext.external.services.sphoto.album;

import org.w3c.dom.Element;

import qnext.external.services.common.data.Tuid;
import qnext.external.services.common.data.node.DataRecord;
import qnext.external.services.lib.image.ImageUtils;
import qnext.external.services.sphoto.pyramid.node.ImageRectUniTile;

public class Photo extends AlbumItem {
    public static final Tuid PHOTO_TUID = ImageRectUniTile.TUID;
    private boolean rotated = false;

    public Photo() {
        super("NOT AVAILABLE", new DataRecord(PHOTO_TUID));
    }

    public Photo(String name, DataRecord info) {
        super(name, info);
    }

    @Override
    public Tuid getTuid() {
        return PHOTO_TUID;
    }

    /**
     * Rotate the photo to add the specified delta in angle.
     */
    public void rotate(int deltaAngle) {
        // An unset angle counts as 0; the sum is normalized by ImageUtils before being stored
        // back.
        int prevRot = getInt("RotationDegree", 0);
        setInt("RotationDegree", ImageUtils.normalizeAngle(prevRot + deltaAngle));
    }

    @Override
    protected void writeExtraXml(Element e) {
    }

    @Override
    protected void readExtraXml(Element e) {
    }

    public boolean isRotated() {
        // Changed only through setRotated; rotate leaves it as it is.
        return this.rotated;
    }

    public void setRotated(boolean v) {
        this.rotated = v;
    }

}
