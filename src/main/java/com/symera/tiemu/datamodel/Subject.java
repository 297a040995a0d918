/*
 * Holds a subject's id, name and subjectpic string, numbered 1 to 3 by TiFieldAnnotation, with a
 * toString that lists all three.
 */
package com.symera.tiemu.datamodel;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class Subject {

	@TiFieldAnnotation(id = 1)
	public int subjectid;
	@TiFieldAnnotation(id = 2)
	public String subjectname;
	@TiFieldAnnotation(id = 3)
	public String subjectpic;
	
	@Override
	public String toString() {
		return "Subject [subjectid=" + subjectid + ", subjectname="
				+ subjectname + ", subjectpic=" + subjectpic + "]";
	}
	
	
}
