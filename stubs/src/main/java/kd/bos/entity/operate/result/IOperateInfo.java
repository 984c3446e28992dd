/* Stand-in for the platform's IOperateInfo: one message of an operation result. */
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();
}
