/* Stand-in for the platform's ShowType: the ways a form can open. */
package kd.bos.form;

public enum ShowType {
    Modal
}
