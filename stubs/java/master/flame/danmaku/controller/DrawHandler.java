/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku.controller.DrawHandler): only its Callback,
 * through which a danmaku view reports that it is prepared and how far its timeline is.
 */
package master.flame.danmaku.controller;

import master.flame.danmaku.danmaku.model.DanmakuTimer;

public class DrawHandler {
	public interface Callback {
		void prepared();

		void updateTimer(DanmakuTimer timer);
	}
}
