/*
 * Class culture record tying a class ID to its convention text, group photo and teacher's message.
 */
package com.alrebex.redflower.model;

import java.io.Serializable;

public class ClassCultureInfo implements Serializable{

    public String id;				    //ID
    public String schoolClassId;			//所属班级ID
    public String schoolClassConvention;    //班级公约
    public String schoolClassPhoto;         //班级集体照
    public String schoolClassTeacherWord;   //老师寄语

}
