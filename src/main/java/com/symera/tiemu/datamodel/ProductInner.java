/*
 * Holds product data in public fields, six of them numbered 1 to 6 by TiFieldAnnotation, and a
 * toString that prints all eight fields.
 */
package com.symera.tiemu.datamodel;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class ProductInner {

    @TiFieldAnnotation(id=1)
    public int id;
    @TiFieldAnnotation(id=2)
    public String name;
    @TiFieldAnnotation(id=3)
    public int point;
    @TiFieldAnnotation(id=4)
    public String description;
    @TiFieldAnnotation(id=5)
    public int validdate;
    /**
     * state carries no TiFieldAnnotation, and neither does type below, so both stay outside the
     * ids 1 to 6 that the tagged fields use in declaration order.
     */
    public int state;
    @TiFieldAnnotation(id=6)
    public String picurl;
    public int type;
    @Override
    public String toString() {
        return "ProductInner [id=" + id + ", name=" + name + ", point=" + point
                + ", description=" + description + ", validdate=" + validdate
                + ", picurl=" + picurl + ", state=" + state
                + ", type=" + type + "]";
    }
    
    
}
