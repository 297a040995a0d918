/*
 * The class is tagged with TiClassAnnotation id 3, and its two fields use ids 1 and 10, leaving a
 * gap between them.
 */
package com.symera.tiemu.datamodel;

import com.brilerix.ticommon.tiutil.TiClassAnnotation;
import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

@TiClassAnnotation(id=3)
public class VirtualPadModel {

	@TiFieldAnnotation(id=1)
    public String ip;
    
    @TiFieldAnnotation(id=10)
    public String name;
}
