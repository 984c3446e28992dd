/* Stand-in for the platform's IDataModel: the values of a form's fields (a host may pass a lambda). */
package kd.bos.entity.datamodel;

public interface IDataModel {
    Object getValue(String key);
}
