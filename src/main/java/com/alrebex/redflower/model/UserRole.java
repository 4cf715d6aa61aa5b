/*
 * Role ID with an integer business type and business ID.
 */
package com.alrebex.redflower.model;

import java.io.Serializable;

public class UserRole implements Serializable {
    public String id;//		角色ID
    public int powerBusiType;
    public int powerBusiId;
}
