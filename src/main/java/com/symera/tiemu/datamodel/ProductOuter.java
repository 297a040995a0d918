/*
 * Holds product data in public fields, each numbered 1 to 7 by TiFieldAnnotation, and a toString
 * that prints all of them.
 */
package com.symera.tiemu.datamodel;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class ProductOuter {

    /**
     * Unlike ProductInner, id is a String here, and there is a tagged fee field but no validdate.
     */
    @TiFieldAnnotation(id=1)
    public String id;
    @TiFieldAnnotation(id=2)
    public String name;
    @TiFieldAnnotation(id=3)
    public int point;
    @TiFieldAnnotation(id=4)
    public String description;
    @TiFieldAnnotation(id=5)
    public int state;
    @TiFieldAnnotation(id=6)
    public int fee;
    @TiFieldAnnotation(id=7)
    public String picurl;
    @Override
    public String toString() {
        return "ProductOuter [id=" + id + ", name=" + name + ", point=" + point
                + ", description=" + description + ", state=" + state
                + ", fee=" + fee + ", picurl=" + picurl + "]";
    }
   
    
}
