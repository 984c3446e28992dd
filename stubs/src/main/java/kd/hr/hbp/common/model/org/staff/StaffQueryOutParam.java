/* Stand-in for the platform's StaffQueryOutParam: the staff (headcount) use answered for one id. */
package kd.hr.hbp.common.model.org.staff;

import java.io.Serializable;

public class StaffQueryOutParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private int staffCount;

    private int useCount;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getStaffCount() {
        return staffCount;
    }

    public void setStaffCount(int staffCount) {
        this.staffCount = staffCount;
    }

    public int getUseCount() {
        return useCount;
    }

    public void setUseCount(int useCount) {
        this.useCount = useCount;
    }
}
