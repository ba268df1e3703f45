/*
 * Callback that receives the ViewState after a view change.
 */
package qnext.external.services.sphoto.pan;

public interface ViewStateListener {

    void onViewChanged( ViewState state);
}
