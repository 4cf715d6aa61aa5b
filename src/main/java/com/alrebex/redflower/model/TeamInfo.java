/*
 * Team ID, name and term.
 */
package com.alrebex.redflower.model;

import java.io.Serializable;

public class TeamInfo implements Serializable {
    public String id;
    public String name;
    public String termId;
}
