/*
 * Routes viewer commands to ViewerActions. After the superclass has handled the query, the first
 * element of the command list selects one action, and any later elements are ignored. Nothing
 * happens when no target is set, when the list is empty, or when the token matches none of the
 * names.
 */
package qnext.external.services.sphoto.viewer;

import com.zalrelix.skin.InstanceQuery;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import qnext.external.services.sphoto.slideshow.SlideshowCommandHandler;

public class ViewerCommandDispatcher extends SlideshowCommandHandler {

  private final static boolean caseSensitive = false;



  @Override
  protected void dispatchCommand(InstanceQuery query, Collection list) {
    // target is read only after this call returns.
    super.dispatchCommand(query, list);
    if (target == null) {
      return;
    }

    // The target must be a ViewerActions; any other type makes the cast throw.
    ViewerActions viewerActions = (ViewerActions)target;
    String basePath = "";
    Iterator iterator = list.iterator();
    try {
      // An empty list throws NoSuchElementException here, and the catch below turns it into a
      // quiet return.
      Object token = iterator.next();
      if (token.equals("SaveView")) {
        viewerActions.saveView();
      }
      else if (token.equals("Download")) {
        // null selects the panel's selection, or every photo when nothing is selected, and true
        // asks for original files.
        viewerActions.downloadPhotos(null, true);
      }
      else if (token.equals("ExitSearch")) {
        viewerActions.exitSearch();
      }
      else if (token.equals("ShowInZoomView")) {
        viewerActions.showInZoomView();
      }
      else if (token.equals("InstantZoomIn")) {
        viewerActions.zoomInAt(-1, -1);
      }
      else if (token.equals("InstantZoomOut")) {
        viewerActions.zoomOutAt(-1, -1);
      }
      else if (token.equals("PreviewView")) {
        viewerActions.previewView();
      }
      else if (token.equals("NextPhoto")) {

      }
      else if (token.equals("PreviousPhoto")) {

      }
      else if (token.equals("PlayPause")) {
        viewerActions.playPause();
      }
      else if (token.equals("PrintPhoto")) {

      }
      else if (token.equals("ActualSize")) {
        viewerActions.zoomToScale(1.0);
      }
      else if (token.equals("BestFit")) {
        viewerActions.fitToWindow();
      }
      else if (token.equals("Rotate.Clockwise")) {
        viewerActions.rotateClockwise();
      }
      else if (token.equals("Rotate.CounterClockwise")) {
        viewerActions.rotateCounterClockwise();
      }
      else if (token.equals("TakeControl")) {
        viewerActions.toggleTakeControl();
      }
    }
    catch (NoSuchElementException e) {
      return;
    }
  }



  @Override
  protected String getQueryId() {
    // Uses the same base path that begins every ViewerKeys id.
    return ViewerKeys.basePath;
  }
}
