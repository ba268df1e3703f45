/*
 * Numeric states that AbstractImageLoader keeps and reports through getState.
 */
package qnext.external.services.lib.image.decoder;

public interface LoadState {

    int STATE_NONE = 0;
    int STATE_OPEN = 1;
    int STATE_DECODING = 2;
    int STATE_DONE = 3;
    int STATE_ERROR = 4;
}
