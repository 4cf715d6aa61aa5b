/*
 * Extends ClassInfo with weekly flower details, flower counts, the current week's score, its
 * activity and photo, and an isExpend flag.
 */
package com.alrebex.redflower.model;

import java.util.List;

public class ClassfloweModelInfo extends ClassInfo {
    public List<FlowerDetailInfo> weekflowers;
    public SafflowerDetail safflowerNums;
    public String currWeekScore;
    public String currWeekScoreActivityId;
    public PhotoAttachInfo currWeekScoreActivityAttach;
    public boolean isExpend;
}
