package qnext.client.redirect.connection;

/**
 * enumerated types of HTTP POST body data
 *
 */
public enum BodyType
{
	/** raw bytes body */
	BINARY,
	
	/** payload form */
    FORM,
    
    /** specific */
    CUSTOM;
	
    /**
     * Returns a fresh array, so callers cannot change the shared values.
     */
    public static BodyType[] getValuesCopy() {
        return BodyType.values().clone();
    }
}
