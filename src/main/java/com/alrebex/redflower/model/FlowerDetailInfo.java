package com.alrebex.redflower.model;

/**
 * Photo attachment with a flower date and a business type and ID.
 */
public class FlowerDetailInfo extends PhotoAttachInfo {
    public String safflowerDate;
    public int busiType;
    public String busiId;
}
