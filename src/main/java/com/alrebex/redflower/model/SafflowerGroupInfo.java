/*
 * Named group of school flowers, plus a helper that builds its storage key.
 */
package com.alrebex.redflower.model;

import java.io.Serializable;
import java.util.List;

public class SafflowerGroupInfo implements Serializable {

    public String groupName;
    public List<SchoolSafflower> schoolSafflowerList;

    /**
     * Wraps the argument in a fixed prefix and suffix; for example "3" gives
     * "SafflowerGroupInfo3.key".
     */
    public static String key(String key) {
        return "SafflowerGroupInfo" + key + ".key";
    }
}
