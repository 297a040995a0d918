/*
 * Links a subject id to a game id; no field carries a TiFieldAnnotation id.
 */
package com.symera.tiemu.datamodel;

public class SubjectData {
    public int subjectid;
    public int gameid;
    @Override
    public String toString() {
        return "SubjectData [subjectid=" + subjectid + ", gameid=" + gameid
                + "]";
    }
    
    
}
