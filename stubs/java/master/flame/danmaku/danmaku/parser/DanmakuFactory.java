/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku.danmaku.parser.DanmakuFactory): makes an empty
 * danmaku of a type. Only right-to-left scrolling danmakus exist in this stand-in; other types give
 * null.
 */
package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public class DanmakuFactory {
	public static BaseDanmaku createDanmaku(int type) {
		if (type != BaseDanmaku.TYPE_SCROLL_RL) {
			return null;
		}
		return new BaseDanmaku();
	}
}
