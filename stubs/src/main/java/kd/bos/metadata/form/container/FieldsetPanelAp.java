/* Stand-in for the platform's FieldsetPanelAp: a fieldset (grouped fields) container. */
package kd.bos.metadata.form.container;

public class FieldsetPanelAp extends ContainerAp {
}
