/* Stand-in for the platform's InitOutMessage: the outcome of one staged init row. */
package kd.hr.hbp.common.init;

import java.io.Serializable;

public class InitOutMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean success;

    private final String message;

    public InitOutMessage(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
