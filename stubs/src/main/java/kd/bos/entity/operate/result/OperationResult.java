/* Stand-in for the platform's OperationResult: the error/validation infos of an operation. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final List<IOperateInfo> infos = new ArrayList<>();
    private boolean needWfAssignPersons;

    /** Live list; a host adds infos to it. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return infos;
    }

    public boolean isNeedWfAssignPersons() {
        return needWfAssignPersons;
    }

    public void setNeedWfAssignPersons(boolean needWfAssignPersons) {
        this.needWfAssignPersons = needWfAssignPersons;
    }
}
