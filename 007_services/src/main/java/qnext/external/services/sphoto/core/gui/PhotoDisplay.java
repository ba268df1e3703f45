package qnext.external.services.sphoto.core.gui;

import javax.swing.JComponent;

import qnext.external.services.sphoto.album.ui.view.ViewComponents;
import qnext.external.services.sphoto.view3.ImageGeometry;

/**
 * A view that shows one photo: the pan and zoom tools read its panel, its geometry and its skin.
 */
public interface PhotoDisplay
{
    /** The component the photo is painted on. */
    public JComponent getPanel();

    /** Size, crop and tiling of the shown photo. */
    public ImageGeometry getCropModel();

    /** Width over height of the shown photo. */
    public double getAspectRatio();

    /** The skin the view takes its images and cursors from. */
    public ViewComponents getSkin();
}
