/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku.controller.IDanmakuView): a view that plays
 * danmakus (comments scrolling over the screen). Implemented by
 * master.flame.danmaku.ui.widget.DanmakuView.
 */
package master.flame.danmaku.controller;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public interface IDanmakuView {
	void setVisibility(int visibility);

	void setCallback(DrawHandler.Callback callback);

	void prepare(BaseDanmakuParser parser);

	void showFPS(boolean show);

	void enableDanmakuDrawingCache(boolean enable);

	void start();

	long getCurrentTime();

	void addDanmaku(BaseDanmaku item);

	void release();
}
