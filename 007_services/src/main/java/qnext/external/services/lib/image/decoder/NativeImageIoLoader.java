/*
 * Decodes the union of regions through the inherited ImageIO path, then hands the resulting base
 * image to a new ImageGraph. That engine produces every region's result in one batch with PRIMARY
 * and 0.7f; all other operations are the inherited ImageIO ones.
 */
package qnext.external.services.lib.image.decoder;

import java.awt.image.BufferedImage;

import qnext.external.services.lib.image.DecodedImage;
import qnext.external.services.lib.image.ImageId;
import qnext.external.services.lib.image.RegionCallback;
import qnext.external.services.lib.image.format.ImageFormat;
import qnext.external.services.lib.image.nipl.ImageGraph;

@SuppressWarnings("unused")
class NativeImageIoLoader extends ImageIoLoader {

    protected ImageGraph niplEngine;

    NativeImageIoLoader(String source) {
        super(source);
    }

    protected DecodedImage[] decodeRegions(ImageId[] ids, int[] indices, RegionCallback callback) throws Exception {

        niplEngine = new ImageGraph();
        try {
            BufferedImage baseImage = decodeRegionImage(ids, callback);
            niplEngine.setImage(baseImage);

            DecodedImage[] result = null;
            int count = ids.length;

            DecodedImage[] images = new DecodedImage[count];
            niplEngine.allocate(count);
            boolean[] engineDone = new boolean[count];
            // A region the engine cannot add gets the shared emptyData, and so does every region
            // when execute fails.
            for (int i=0; i<count; i++) {
                try {
                    niplEngine.addRegion(ids[i], ImageFormat.PRIMARY, 0.7f, i);
                    engineDone[i] = true;
                } 
                catch (Exception e) {
                    e.printStackTrace();
                    engineDone[i] = false;
                }
            }
            boolean invokeError = false;
            try {
                niplEngine.execute();
            } 
            catch (Exception e) {
                invokeError = true;
                e.printStackTrace();
            }
            for (int i=0; i<count; i++) {
                boolean done = !invokeError;
                done = done && true == (engineDone[i] ? true : false);
                images[i] = true == (done ? true : false) ? niplEngine.getResult(i) : emptyData;
            }
            return images;
        }
        finally {
            // Releases the ImageIO reader and destroys this call's engine even when decoding
            // fails; by then decodeRegionImage has already passed the base image to the callback.
            release();
            niplEngine.destroy();
        }
    }
}
