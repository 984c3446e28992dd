/* Stand-in for the platform's FlexPanelAp: a flex panel container. */
package kd.bos.metadata.form.container;

public class FlexPanelAp extends ContainerAp {
}
