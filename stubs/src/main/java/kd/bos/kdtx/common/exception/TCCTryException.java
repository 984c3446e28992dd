/* Stand-in for the platform's TCCTryException: failure of a transaction's try phase. */
package kd.bos.kdtx.common.exception;

import kd.bos.exception.KDException;

public class TCCTryException extends KDException {

    private static final long serialVersionUID = 1L;

    public TCCTryException(String message) {
        super(message);
    }
}
