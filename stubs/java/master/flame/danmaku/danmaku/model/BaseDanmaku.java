/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku.danmaku.model.BaseDanmaku): one danmaku, its
 * text, start time (ms on the view's timeline) and look.
 */
package master.flame.danmaku.danmaku.model;

public class BaseDanmaku {
	public static final int TYPE_SCROLL_RL = 1;

	public String text;
	public int padding;
	public byte priority;
	public boolean isLive;
	public long time;
	public float textSize;
	public int textColor;
	public int textShadowColor;
	public int borderColor;
}
