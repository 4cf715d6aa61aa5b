/*
 * Links a class, its teacher, school and term by ID, with the class name.
 */
package com.alrebex.redflower.model;

import java.io.Serializable;

public class SchoolclassTerm implements Serializable {
    public String schoolClassName;
    public String schoolClassId;
    public String schoolClassTeacherId;
    public String schoolId;
    public String termId;
}
