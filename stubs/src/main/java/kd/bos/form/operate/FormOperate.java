/* Stand-in for the platform's FormOperate: an operation run on a form view, with its display name. */
package kd.bos.form.operate;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;

public class FormOperate {
    private final IFormView view;
    private final LocaleString operateName;

    public FormOperate(IFormView view, String operateName) {
        this.view = view;
        this.operateName = new LocaleString(operateName);
    }

    public IFormView getView() {
        return view;
    }

    public LocaleString getOperateName() {
        return operateName;
    }
}
