/*
 * Grade year number and display name, usable as a picker item.
 */
package com.alrebex.redflower.model;

import com.contrarywind.interfaces.IPickerViewData;

import java.io.Serializable;

public class GradeYear implements Serializable, IPickerViewData {
    public int gradeYear;
    public String gradeName;

    /**
     * The picker shows gradeName; gradeYear is not shown.
     */
    @Override
    public String getPickerViewText() {
        return gradeName;
    }
}
