/*
 * Carries the outcome of one operation as an int code, numbered like the WFSRequest operation
 * constants, plus an untyped response object.
 */
package oracle.spatial.wfs;

/**
 * The result of one WFS operation: its type (3 = capabilities) and the response object.
 */
public class WFSResult {

    private int type;
    private Object result;

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public Object getResult() {
        return result;
    }
}
