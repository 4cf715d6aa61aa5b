/*
 * Extends TeamInfo with members, daily flowers and a total.
 */
package com.alrebex.redflower.model;

import java.util.List;

public class TeamfloweModelInfo extends TeamInfo {
    public List<StudentInfo> members;
    public List<FlowerDetailInfo> dayflowers;
    public int safflowerTotal;
    /**
     * An int here, unlike the boolean isExpend fields elsewhere; it starts at 0.
     */
    public int isExpend = 0;
}
