/*
 * Holds message text, an optional Reward, and a nickname and head image url. reward is the only
 * field tagged TiFieldType.Object, because it holds a Reward instance rather than a simple value.
 */
package com.symera.tiemu.datamodel;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;
import com.brilerix.ticommon.tiutil.TiFieldAnnotation.TiFieldType;

public class GameMessageDescription {
	@TiFieldAnnotation(id=1)
	public String content;
	@TiFieldAnnotation(id=2,fieldtype=TiFieldType.Object)
	public Reward reward;
	@TiFieldAnnotation(id=3)
	public String nickname;
	@TiFieldAnnotation(id=4)
	public String headurl;
	@Override
	public String toString() {
		return "GameMessageDescription [content=" + content + ", reward="
				+ reward + ", nickname=" + nickname + ", headurl=" + headurl
				+ "]";
	}
	
	
}
