/*
 * Mutable result holder for an int error code, optional error text and an untyped payload, each
 * replaceable through a setter.
 */
package qnext.client.internal;

public class ServerResponse {

    private int errorCode = 0;
    private String errorString = null;
    private Object serverData = null;

    /**
     * Sets errorCode to 1, overriding the field's initial 0, so a code of 0 comes only from the
     * int constructor or setErrorCode.
     */
    public ServerResponse() {
        this.errorCode = 1;        
    }

    public ServerResponse(int err) {
        this.errorCode = err;        
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    public Object getServerData() {
        return serverData;
    }

    public void setServerData(Object serverData) {
        this.serverData = serverData;
    }
}
