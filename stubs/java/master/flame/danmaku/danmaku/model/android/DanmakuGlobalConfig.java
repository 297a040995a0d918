/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku.danmaku.model.android.DanmakuGlobalConfig):
 * the settings danmaku views draw with. DanmakuView honours the style (2 = stroked text of the given
 * width) and the most danmakus on screen at once; duplicate merging is only recorded.
 */
package master.flame.danmaku.danmaku.model.android;

public class DanmakuGlobalConfig {
	public static final DanmakuGlobalConfig DEFAULT = new DanmakuGlobalConfig();

	public int danmakuStyle = -1;
	public float danmakuStyleValue;
	public boolean duplicateMergingEnabled;
	public int maximumVisibleSizeInScreen = -1;

	public DanmakuGlobalConfig setDanmakuStyle(int style, float value) {
		danmakuStyle = style;
		danmakuStyleValue = value;
		return this;
	}

	public DanmakuGlobalConfig setDuplicateMergingEnabled(boolean enabled) {
		duplicateMergingEnabled = enabled;
		return this;
	}

	public DanmakuGlobalConfig setMaximumVisibleSizeInScreen(int maxSize) {
		maximumVisibleSizeInScreen = maxSize;
		return this;
	}
}
