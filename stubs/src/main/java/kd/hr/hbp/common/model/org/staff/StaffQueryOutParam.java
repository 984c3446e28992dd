/* Stand-in for the platform's StaffQueryOutParam: the staff (headcount) use answered for one id. */
package kd.hr.hbp.common.model.org.staff;

import java.io.Serializable;

public class StaffQueryOutParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
