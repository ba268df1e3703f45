/*
 * Saves the rendered image of a photo panel as a JPEG in the viewer's download folder. save picks
 * a file name that does not exist yet and passes its absolute path to saveCallback. The callback
 * writes the file, asks the user whether to overwrite if the file exists, and offers retry after
 * an I/O error. The frame set through setFrame is the owner of every dialog, and destroy clears
 * it.
 */
package qnext.external.services.sphoto.capture;

import com.zalrelix.common.dialog.common.CommonDialog;
import com.zalrelix.common.dialog.overwrite.OverwriteDlg;
import com.zalrelix.common.dialog.overwrite.OverwriteItemFile;
import com.zalrelix.common.dialog.overwrite.OverwriteItemFileUnknown;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import qnext.external.services.common.gui.skin.SkinLabels;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.develop.debug.DebugLog.LogLevel;
import qnext.external.services.lib.core.util.FileNames;
import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.lib.image.ImageFiles;
import qnext.external.services.sphoto.slideshow.PhotoSkinLocale;
import qnext.external.services.sphoto.view3.PhotoAlbumPanel;
import qnext.external.services.sphoto.pan.PhotoPanel;
import qnext.services.api.SkinAPI;

public class CaptureSaver implements Disposable {

    public static final boolean DEBUG = false;

    private final PhotoAlbumPanel viewerGui;
    
    /**
     * Owner of the dialogs. It stays null until setFrame is called and becomes null again after
     * destroy; it is passed to the dialogs as it is.
     */
    private Frame frame;
    
    // 0: active, 1: destroyed
    private int state = 0;
    
    /**
     * Set by save before the callback runs, because the callback reads the image again from this
     * panel instead of taking it as a parameter.
     */
    private PhotoPanel currentSource;
    
    private final SkinAPI skin;

    public static interface SaveCallback {

        public void onPathSelected(String path);

    }

    /**
     * Returns at once on a null path; otherwise it repeats the save while clicked ends a pass at
     * -6.
     */
    protected SaveCallback saveCallback = new SaveCallback() {

        public void onPathSelected(String path) {
            if (path == null) {
                return;
            }
            BufferedImage image = currentSource.getRenderedImage();
            if (null != image) {
                image.getGraphics().dispose();
            }
            boolean overwriteAll = false;
            // -6 repeats the save attempt
            int clicked = -6;
            do {
                try {
                    // Reset before each attempt, so a save that succeeds or throws nothing else
                    // ends the loop with -4.
                    clicked = -4;
                    ImageFiles.save(image, new File(path), overwriteAll);
                }
                catch (ImageFiles.FileExistsException e) {
                    String reason = e.getMessage();
                    OverwriteItemFileUnknown item2 = new OverwriteItemFileUnknown(skin, reason);
                    OverwriteItemFile item1 = new OverwriteItemFile(skin, new File(reason));
                    OverwriteDlg commonDialog = new OverwriteDlg(skin, frame, item1, item2);
                    commonDialog.setResumable(false);
                    commonDialog.show(0);
                    // Only answer code 0 sets overwriteAll and repeats the save; any other answer
                    // leaves clicked at -4 and stops.
                    if (0 == commonDialog.getAnswerCode()) {
                        overwriteAll = true;
                        clicked = -6;
                    }
                }
                catch (IOException e) {
                    DebugLog.log(
                            "CaptureSaver: " + e,
                            LogLevel.ERROR, false);
                    String title = SkinLabels.get(
                            skin,
                            SkinLabels.SAVE_ERROR_TITLE);
                    String message = SkinLabels.get(
                            skin,
                            SkinLabels.SAVE_ERROR_MESSAGE);
                    // The loop repeats only if this dialog returns -6; any other value ends it
                    // without saving.
                    clicked = CommonDialog.showRetrySkipCancelDialog(skin,
                            frame, title, message, 1);
                }
            }
            while (-6 == clicked);
        }

    };

    public CaptureSaver(PhotoAlbumPanel viewerGui) {
        this.viewerGui = viewerGui;
        this.skin = this.viewerGui.getSkinApi();
    }

    private String localize(Integer code) {
        return PhotoSkinLocale.get(this.skin, code);
    }

    /**
     * Shows an error dialog and stops when the panel has no rendered image; otherwise it builds a
     * name from the sanitized id and the image size.
     */
    public void save(PhotoPanel source, String imageId) {
        this.currentSource = source;
        BufferedImage image = source.getRenderedImage();
        if (null == image) {
            CommonDialog.showErrorDialog(skin, frame, localize(PhotoSkinLocale.SAVE_ERROR_TITLE), localize(PhotoSkinLocale.NO_IMAGE_ID), 1);
            return;
        }

        String capId = FileNames.sanitize(imageId);
        int w = image.getWidth();
        int h = image.getHeight();
        String fName = null;
        // For id "cat" and a 640 by 480 image this gives "cat (640x480)", to which withExtension
        // adds jpg below.
        fName = capId + " (" + w + "x" + h + ")";
        String baseName = fName;

        File f = null;
        String path = viewerGui.getDownloadPath();

        // pick the first file name that does not exist yet
        int index = 0;
        // The first pass tries the base name; when that file exists, pass 1 tries "cat
        // (640x480)(1)", then (2), and so on until a name is free.
        do {
            if (0 < index) {
                fName = baseName + "(" + index + ")";
            }
            fName = FileNames.withExtension(fName, "jpg");
            f = new File(path, fName);
            ++index;
        }
        while (f.exists());

        String absPath = f.getAbsolutePath();
        if (absPath != null) this.saveCallback.onPathSelected(absPath);

    }

    public void setFrame(Frame frame) {
        this.frame = frame;

    }

    /**
     * The first call sets state to 1 under the lock and clears the frame; a later call sees state
     * 1 and returns before touching the frame.
     */
    public void destroy() {
        if (this.state == 0) {
            synchronized (this) {
                if (this.state == 0) {
                    this.state = 1;
                }
            }
        }
        else {
            if (this.state == 1) {
                return;
            }
        }
        this.frame = null;
    }

}
