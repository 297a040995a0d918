/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku.danmaku.parser.BaseDanmakuParser): gives a
 * danmaku view its first danmakus, parsed by the subclass.
 */
package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.android.Danmakus;

public abstract class BaseDanmakuParser {
	protected abstract Danmakus parse();

	public Danmakus getDanmakus() {
		return parse();
	}
}
