/* Stand-in for the platform's InitOutParam: the outcome of an init run, one message per staged row id. */
package kd.hr.hbp.common.init;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class InitOutParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<Long, InitOutMessage> data = new LinkedHashMap<>();

    public void addErrorMsg(Long id, String msg) {
        data.put(id, new InitOutMessage(false, msg));
    }

    public void addSuccessMsg(Long id, String number, String msg) {
        data.put(id, new InitOutMessage(true, msg));
    }

    public Map<Long, InitOutMessage> getData() {
        return data;
    }
}
