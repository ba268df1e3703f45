/*
 * Fixed set of five interaction modes, held as singleton constants. Each mode carries an integer
 * code that toString alone uses to choose a display label.
 */
package qnext.external.services.sphoto.pan;

public class InteractionMode {

    private static final int UNDEFINED_CODE = 0;
    private static final int PAN_CODE = 1;
    private static final int ZOOM_IN_CODE = 2;
    private static final int ZOOM_OUT_CODE = 3;
    private static final int ZOOM_REGION_CODE = 4;

    public static final InteractionMode UNDEFINED = new InteractionMode( UNDEFINED_CODE);
    public static final InteractionMode PAN = new InteractionMode( PAN_CODE);
    public static final InteractionMode ZOOM_IN = new InteractionMode( ZOOM_IN_CODE);
    public static final InteractionMode ZOOM_OUT = new InteractionMode( ZOOM_OUT_CODE);
    public static final InteractionMode ZOOM_REGION = new InteractionMode( ZOOM_REGION_CODE);

    private int code;

    /**
     * Private, so the five constants are the only instances; with no equals defined, modes are
     * compared by identity.
     */
    private InteractionMode( int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        if( UNDEFINED_CODE == code) {
            return "Undefined";
        } else if( PAN_CODE == code) {
            return "Pan";
        } else if( ZOOM_IN_CODE == code) {
            return "Zoom In";
        } else if( ZOOM_OUT_CODE == code) {
            return "Zoom Out";
        } else if( ZOOM_REGION_CODE == code) {
            return "Zoom Into Region";
        } else {
            // The five constants never reach this branch, since each uses one of the listed codes.
            return "Unexpected";
        }
    }
}
