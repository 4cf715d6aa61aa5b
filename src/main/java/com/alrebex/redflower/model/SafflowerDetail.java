/*
 * Holds only a weekly flower count.
 */
package com.alrebex.redflower.model;

import java.io.Serializable;

public class SafflowerDetail implements Serializable {
    public int weekNum;
}
