/*
 * Student ID, name, portrait and sort code.
 */
package com.alrebex.redflower.model;

import java.io.Serializable;

public class StudentInfo implements Serializable{
    public String id;
    public String name;
    public String portrait;
    public String sortCode;
}
