/*
 * Turns skin query commands into actions on a SlideshowController. onQuery looks only at the first
 * element of the query's children, compares it with the command names below, and calls the
 * matching controller method, or flips the ForbidDownloads setting and saves it. The controller
 * comes from the inherited controller field and must be attached before queries arrive. A settings
 * component exists only when the one-argument constructor was used.
 */
package qnext.external.services.sphoto.slideshow;

import com.zalrelix.skin.InstanceQuery;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import qnext.external.services.common.gui.config.base.SkinResourceComponent;
import qnext.external.services.common.gui.skin.SkinQueryHandler;

/**
 * Dispatches skin query commands to the slideshow controller.
 */
public abstract class SlideshowCommandHandler extends SkinQueryHandler {
    private static final boolean debugEnabled = false;

    /**
     * Stays null with the no-argument constructor, so only handlers built with the other
     * constructor can serve the ForbidDownloads command.
     */
    private SkinResourceComponent settings;

    public SlideshowCommandHandler() {
    }

    public SlideshowCommandHandler( final SkinResourceComponent settings) {
        this.settings = settings;
    }

    @Override
    protected void onQuery( final InstanceQuery l, final Collection children) {
        // Queries that arrive before a controller is attached are dropped without effect.
        if ( this.controller == null) {
            return;
        }

        // The inherited controller must be a SlideshowController; any other type throws
        // ClassCastException here.
        SlideshowController controller = (SlideshowController)this.controller;

        String hint = "";
        Iterator iterator = children.iterator();
        try {
            // Only the first child is used and later ones are ignored. An empty collection makes
            // next() throw NoSuchElementException, which is caught below, so the query does
            // nothing. Matching uses equals against String constants, so a child with any other
            // text falls through every branch and no action is taken.
            Object _next = iterator.next();
            if ( _next.equals( _ConfigurationCommands.FORBID_DOWNLOADS)) {
                String key = _next.toString();
                // Boolean.valueOf yields true only for "true" in any case. A stored "true" becomes
                // "false", while a missing or any other value becomes "true". The new value is
                // then persisted.
                boolean onOff = Boolean.valueOf( settings.getValue( key)).booleanValue();
                settings.setValue( key, String.valueOf( false == onOff));
                settings.saveSettings();
            } else if ( _next.equals( _ThumbnailCommands.ROTATE_CW)) {
                controller.rotateClockwise();
            } else if ( _next.equals( _ThumbnailCommands.ROTATE_CCW)) {
                controller.rotateCounterClockwise();
            } else if ( _next.equals( _ThumbnailCommands.INCREASE_THUMBNAIL_SIZE)) {
                controller.increaseThumbnailSize();
            } else if ( _next.equals( _ThumbnailCommands.DECREASE_THUMBNAIL_SIZE)) {
                controller.decreaseThumbnailSize();
            } else if ( _next.equals( _ThumbnailCommands.THUMBNAILS_VIEW)) {
                controller.showThumbnailsView();
            } else if ( _next.equals( _ThumbnailCommands.PREVIEW_VIEW)) {
                controller.showPreviewView();
            } else if ( _next.equals( _ThumbnailCommands.SELECT_ALL)) {
                controller.selectAll();
            } else if ( _next.equals( _ThumbnailCommands.SELECT_NONE)) {
                controller.deselectAll();
            } else if ( _next.equals( _ThumbnailCommands.SLIDESHOW)) {
                controller.startSlideshow();
            } else if ( _next.equals( _ThumbnailCommands.FULL_VIEW)) {
                controller.showFullView();
            } else if ( _next.equals( _ThumbnailCommands.CHECK_ALL)) {
                controller.checkAll();
            } else if ( _next.equals( _ThumbnailCommands.UNCHECK_ALL)) {
                controller.uncheckAll();
            }
        } catch (NoSuchElementException e) {
        }

        return;
    }

    @Override
    protected abstract String getQueryId();

    /**
     * These strings must equal the first child of the incoming skin query for a command to run.
     */
    static protected class _ConfigurationCommands {
        protected static final String FORBID_DOWNLOADS = "ForbidDownloads";
    }
    static protected class _ThumbnailCommands {
        protected static final String ROTATE_CW = "Rotate.Clockwise";

        protected static final String ROTATE_CCW = "Rotate.CounterClockwise";

        protected static final String INCREASE_THUMBNAIL_SIZE = "IncreaseThumbnailSize";

        protected static final String DECREASE_THUMBNAIL_SIZE = "DecreaseThumbnailSize";

        protected static final String THUMBNAILS_VIEW = "ThumbnailsView";
        protected static final String PREVIEW_VIEW = "PreviewView";
        protected static final String SELECT_ALL = "SelectAll";
        protected static final String SELECT_NONE = "SelectNone";

        protected static final String SLIDESHOW = "Slideshow";
        protected static final String FULL_VIEW = "FullView";

        protected static final String CHECK_ALL = "CheckAll";
        protected static final String UNCHECK_ALL = "UncheckAll";
    }
}
