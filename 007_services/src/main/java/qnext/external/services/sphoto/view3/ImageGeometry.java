/*
 * Derives an image's display geometry from its stored properties: the pixel size capped by
 * optional maximum resolutions, optional rotated bounds, and the tile pyramid's columns, rows,
 * tile size and scale. applyConfig must run before the getters hold real values. Until then every
 * int reads -1, the scale reads -1 and the normalized bounds are an empty rectangle. Setting the
 * scale rebuilds the normalized bounds at the origin, with one side 1 and the other derived from
 * the scale.
 */
package qnext.external.services.sphoto.view3;

import java.awt.geom.AffineTransform;

import qnext.external.services.common.data.Properties;
import qnext.external.services.lib.image.ImageTransforms;
import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.sphoto.pyramid.PyramidParams;

public class ImageGeometry
    implements Disposable
{

    private static final double UNSET_DOUBLE = -1D;
    public static final int UNSET_INT = -1;
    public static final int UNSET_SIZE = -1;
    private double scale;
    private int pixelWidth;
    private int pixelHeight;
    private int columns;
    private int rows;
    private int maxHorizontalResolution;
    private int maxVerticalResolution;
    private int maxDimension;
    private int rotationDegree;
    private int tileWidth;
    private int tileHeight;
    /**
     * Handed out directly by getNormalizedBounds, so a caller's edits change this geometry.
     */
    private java.awt.geom.Rectangle2D.Double normalizedBounds;

    public ImageGeometry()
    {
        scale = -1D;
        pixelWidth = -1;
        pixelHeight = -1;
        columns = -1;
        rows = -1;
        maxHorizontalResolution = -1;
        maxVerticalResolution = -1;
        maxDimension = -1;
        rotationDegree = -1;
        tileWidth = -1;
        tileHeight = -1;
        normalizedBounds = new java.awt.geom.Rectangle2D.Double();
    }

    /**
     * Example: scale 2 gives 1 by 0.5 and scale 0.75 gives 0.75 by 1; a scale of exactly 1 takes
     * the second branch and gives 1 by 1.
     */
    private void updateNormalizedBounds()
    {
        double d = getScale();
        normalizedBounds.x = 0.0D;
        normalizedBounds.y = 0.0D;
        if(1.0D < d)
        {
            normalizedBounds.width = 1.0D;
            normalizedBounds.height = 1.0D / d;
        } else
        {
            normalizedBounds.width = d;
            normalizedBounds.height = 1.0D;
        }
    }

    public java.awt.geom.Rectangle2D.Double getNormalizedBounds()
    {
        return normalizedBounds;
    }

    public boolean hasSize()
    {
        return 0 < pixelWidth && 0 < pixelHeight;
    }

    public int getPixelWidth()
    {
        return pixelWidth;
    }

    public int getPixelHeight()
    {
        return pixelHeight;
    }

    public int getMaxDimension()
    {
        return maxDimension;
    }

    public int getRotation()
    {
        return rotationDegree;
    }

    /**
     * Returns false, skipping the rotation and pyramid steps, when either size is not positive;
     * fields set before that point keep their new values.
     */
    public boolean applyConfig(Properties properties, boolean flag)
    {
        maxHorizontalResolution = properties.getInt("MaxAllowedHorizontalResolution", -1);
        maxVerticalResolution = properties.getInt("MaxAllowedVerticalResolution", -1);
        pixelWidth = properties.getInt("Width [Pixels]");
        pixelHeight = properties.getInt("Height [Pixels]");
        // Example: a width of 3000 with a maximum of 2048 becomes 2048. With no maximum the min
        // yields -1, which the next lines replace by reading the raw width again.
        pixelWidth = Math.min(pixelWidth, maxHorizontalResolution);
        pixelHeight = Math.min(pixelHeight, maxVerticalResolution);
        if(-1 == pixelWidth)
            pixelWidth = properties.getInt("Width [Pixels]");
        if(-1 == pixelHeight)
            pixelHeight = properties.getInt("Height [Pixels]");
        if(pixelHeight <= 0 || pixelWidth <= 0)
            return false;
        rotationDegree = properties.getInt("RotationDegree", -1);
        // When set and a rotation is stored, the sizes become the bounds of the image rotated by
        // the stored angle.
        if(true == flag && -1 != rotationDegree)
        {
            AffineTransform affinetransform = AffineTransform.getRotateInstance(Math.toRadians(rotationDegree));
            java.awt.Rectangle rectangle = ImageTransforms.getRotatedBounds(affinetransform, pixelWidth, pixelHeight);
            pixelWidth = rectangle.width;
            pixelHeight = rectangle.height;
        }
        maxDimension = Math.max(pixelHeight, pixelWidth);
        // Sizes are positive past the earlier check, so unless the rotated bounds come out as -1,
        // this is true only when a RotationDegree was stored; the geometry below is filled in
        // either way.
        boolean flag1 = -1 != pixelHeight && -1 != pixelWidth && -1 != rotationDegree;
        PyramidParams pyramidparams = PyramidParams.createForSize(pixelWidth, pixelHeight);
        setScale(pyramidparams.getRatio());
        // Columns and rows are those of the pyramid's last layer; the tile size comes from its
        // layout.
        byte byte0 = pyramidparams.getMaxLayerIndex();
        columns = pyramidparams.getLayout().getColumns(byte0);
        rows = pyramidparams.getLayout().getRows(byte0);
        tileWidth = pyramidparams.getLayout().getWidth();
        tileHeight = pyramidparams.getLayout().getHeight();
        return flag1;
    }

    public double getScale()
    {
        return scale;
    }

    protected void setScale(double d)
    {
        scale = d;
        updateNormalizedBounds();
    }

    public int getColumns()
    {
        return columns;
    }

    public int getRows()
    {
        return rows;
    }

    /** Pixel width of the pyramid's tiles; -1 until a size is applied. */
    public int getTileWidth()
    {
        return tileWidth;
    }

    public int getTileHeight()
    {
        return tileHeight;
    }

    public int getMaxHorizontalResolution()
    {
        return maxHorizontalResolution;
    }

    public int getMaxVerticalResolution()
    {
        return maxVerticalResolution;
    }

    /**
     * Only the bounds are dropped, so getNormalizedBounds returns null afterwards.
     */
    public void destroy()
    {
        normalizedBounds = null;
    }
}
