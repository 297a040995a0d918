/*
 * Holds reward data in public fields, seven of them numbered 1 to 7 by TiFieldAnnotation, and a
 * toString that prints all eight.
 */
package com.symera.tiemu.datamodel;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class Reward {
    
    @TiFieldAnnotation(id=1)
    public int id;
    @TiFieldAnnotation(id=2)
    public String name;
    @TiFieldAnnotation(id=3)
    public String description;
    @TiFieldAnnotation(id=4)
    public int point;
    /**
     * starttime and endtime are the only long fields; this class sets no unit for them and does
     * not check their order.
     */
    @TiFieldAnnotation(id=5)
    public long starttime;
    @TiFieldAnnotation(id=6)
    public long endtime;
    @TiFieldAnnotation(id=7)
    public String picurl;
    /**
     * state is the one field without an id.
     */
    public int state;
    @Override
    public String toString() {
        return "Reward [id=" + id + ", name=" + name + ", description="
                + description + ", point=" + point + ", starttime=" + starttime
                + ", endtime=" + endtime + ", picurl=" + picurl + ", state="
                + state + "]";
    }
    
    

}
