/*
 * Extends StudentInfo with daily flower details, a total and two flags.
 */
package com.alrebex.redflower.model;

import java.util.List;

public class StudentfloweModelInfo extends StudentInfo {
    public List<FlowerDetailInfo> dayflowers;
    public int safflowerTotal;
    /**
     * Both flags start false.
     */
    public boolean isExpend = false;
    public boolean checked = false;
}
