/*
 * Class record with school, names and grade year, shown in a picker through its short name.
 */
package com.alrebex.redflower.model;

import com.contrarywind.interfaces.IPickerViewData;

import java.io.Serializable;

public class ClassInfo implements Serializable, IPickerViewData {
    public String id;
    public String schoolId;
    public String name;
    public String fullName;
    public String gradeYearName;
    public int gradeYear;

    /**
     * The picker shows name, not fullName.
     */
    @Override
    public String getPickerViewText() {
        return name;
    }
}
