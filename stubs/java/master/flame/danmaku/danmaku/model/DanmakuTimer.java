/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku.danmaku.model.DanmakuTimer): the playing
 * position (ms) of a danmaku view.
 */
package master.flame.danmaku.danmaku.model;

public class DanmakuTimer {
	public long currMillisecond;
}
