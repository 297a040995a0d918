/*
 * Runs the emulator on its own thread. Under lock, run repeatedly initialises the native core
 * until the view has an EGL surface, waiting on lock between attempts. It then waits for SDLINIT,
 * runs 470 warm-up frames, calls statesave(2015), and starts either local control or netplay. In
 * the main loop, queued inject events run first. Otherwise, under lock, it blocks while paused,
 * runs the single input event, or pushes each player's input to native code and runs one paced
 * frame. stopRunning and resumeEmu wake any wait on lock.
 */
package com.symera.tiemu.sdl;

import com.symera.tiemu.activity.ArcadeActivity;
import com.symera.tiemu.emuhelper.ArcadeNetCore;
import com.symera.tiemu.emuhelper.Control_Game_Mask;

import java.util.LinkedList;

public class SDLThread extends Thread{
	// A lock object used for pause/ resume synchronization.
	private Object lock;
    /**
     * StateInit is cleared by the constructor and set once warm-up and the state save have
     * finished.
     */
    public static boolean StateInit;
	private boolean paused;
	private boolean _running;
	private boolean _fastForward;
	
	/**
	 * _remoteInputSize is the target number of buffered remote inputs. _lastSkip cycles through 0
	 * to 9 to spread frame modes.
	 */
	private int _remoteInputSize = 0;
	private int _lastSkip;
	/**
	 * 向render thread注入事件的接口,event在render thread中触发.
	 * 
	 *
	 */
	public interface ArcadeInjectEvent {
		public void callback();
	}
	/**
	 * 延迟的注入事件.
	 */
	private LinkedList<ArcadeInjectEvent> injectEvents;
	/**
	 * While this is non-null, it runs on every pass in place of input updates and frames.
	 */
	private ArcadeInjectEvent injectEvent;
	
	private final int maxPlayers;
	private ArcadeNetCore netCore;
	
	private int frameCount;
	private int _lastDelay = 0;

	public boolean fastForward() {
		_fastForward = !_fastForward;
		return _fastForward;
	}
	public boolean getFastForward() {
		return _fastForward;
	}

	public SDLThread() {
		setName("SDLThread");
		_fastForward = false;
		paused = false;
		_running = false;
		injectEvents = new LinkedList<ArcadeInjectEvent>();
		lock = new Object();
        StateInit=false;
		netCore = ArcadeActivity.Instance.NetCore;
		maxPlayers = ArcadeActivity.getInstance().getSession().gameinfo.maxplayers;
	}

	/**
	 * 增加一个事件到延迟注入事件队列中,在下一次循环时候将被执行.
	 * 
	 * @param event
	 */
	public void addInjectEvent(ArcadeInjectEvent event) {
		synchronized(injectEvents) {
			injectEvents.add(event);
		}
	}

	@Override
	public void run() {
		
		frameCount = 0;
		
		_running = true;
		 
		/**
		 * HINT: 初始化模拟器，由于surfaceChanged在init之前触发，且频率较高。 因此针对backend，在此完成相应功能。
		 */
		synchronized (lock) {
			do {
				// sleep 100ms以消除surface reset的bug
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				SDLJni.nativeInitWithArgs(ArcadeActivity.args);

				// Without an EGL surface, native state is torn down and the thread waits on lock
				// for resumeEmu or stopRunning. stopRunning ends run before the main loop.
				if (ArcadeActivity.surfaceView.mEGLSurface == null) {
					SDLJni.nativeExitEmu();
					SDLJni.emustop();
					try {
						lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (!_running) {
						return;
					}
				}

			} while (ArcadeActivity.surfaceView.mEGLSurface == null);

			SDLAudio.threadStart();
			
			// 等待SurfaceView的初始化
			while(!ArcadeActivity.surfaceView.SDLINIT) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			  // Audio is paused while 469 frames run with argument 0 and one frame runs with 1.
			  SDLJni.audioPause();
				for(int i=0; i<469; i++){
					SDLJni.nativeRunFrame(0);
				}
				SDLJni.nativeRunFrame(1);
				SDLJni.statesave(2015);
				SDLJni.audioResume();
				StateInit=true;
				ArcadeActivity.Instance.hideWaitFrame();
			
			try {
                // A paused or local game gets local control, with a default control for player 0
                // in touch mode. Otherwise netplay starts. Any exception is printed and the loop
                // still runs.
                if (paused || ArcadeActivity.Instance.IsLocal) {

                    if (ArcadeActivity.Instance.IsTouchMode) {
                        ArcadeActivity.Instance.NetCore.insertDefaultControl(0);
                    }
                    ArcadeActivity.Instance.NetCore.initControl(-1);
                } else {
                    ArcadeActivity.Instance.netplay();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
		}
		
		while (_running) {
			// ========= 运行外界的injectEvent =================
			if (hasInjectEvents()) {
				// injectEvent优先级高，因此直接执行.
				// TODO: 将injectEvent放入events，以优化代码结构.
				ArcadeInjectEvent inject;
				// Each event is polled under the queue lock but called outside it, so other
				// threads can keep adding events.
				while (hasInjectEvents()) {
					synchronized (injectEvents) {
						inject = injectEvents.poll();
					}
					inject.callback();
				}
			} else {// ========== 如果没有inject event,则运行到此 =============
				synchronized (lock) {
					// While paused, netplay is disconnected and the thread blocks. It reconnects
					// only if it wakes unpaused and still running.
					if (paused && _running) {
						try {
							ArcadeActivity.Instance.NetCore.disconnect();
							lock.wait();
							// 恢复网络
							if (!paused && _running) {
								ArcadeActivity.Instance.netplay();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else if(injectEvent != null) {// injectEvent
						injectEvent.callback();
					} else {
						// 更新网络数据
						sendPadData();
						// 执行一帧
						runFrame();
					}
				}
			}
		}
		
		SDLJni.nativeExitEmu();
		SDLJni.emustop();
	}

	private boolean hasInjectEvents() {
		synchronized (injectEvents) {
			return !injectEvents.isEmpty();
		}
	}

	/**
	 * 更新网络中其它玩家的输入.
	 * NOTE: 尽可能早的在帧头更新完所有数据，减小延迟.
	 */
	private void sendPadData() {
		for(int i = 0; i < maxPlayers; ++i) {
			// TODO: 直接获取多个端口Data,减少内核遍历花费时间
			SDLJni.setPadData(i, netCore.getPlayerInput(i));
		}
	}
	
	public void runFrame() {
		if(_fastForward) {
			// Fast forward runs three frames per pass, and only the last uses 1.
			SDLJni.nativeRunFrame(0);	// 0: 表示按逻辑帧率执行，1：按模拟帧率执行
			SDLJni.nativeRunFrame(0);
			SDLJni.nativeRunFrame(1);
		} else {
			// With no position map the target is 10. Otherwise it is the delay change divided by
			// 33, plus 2, clamped to 3..6. A delay from 100 to 166 gives 66/33+2 = 4, and an
			// unchanged delay gives 2, raised to 3.
			if(Control_Game_Mask.Instance.getPosMap().size()==0){
				_remoteInputSize = 10;
			}else{
				_remoteInputSize = Math.abs(_lastDelay - netCore.getDelay())/33+2;
				 _lastDelay = netCore.getDelay();
				 if(_remoteInputSize>6)
					 _remoteInputSize=6;
				 else if(_remoteInputSize<3)
					 _remoteInputSize=3;
			}
			// Below the target every frame uses 1. Otherwise counter values 2, 4, 7 and 9 use 0,
			// which is 4 of every 10 frames.
			if(netCore.getRemoteInputSize()<_remoteInputSize){
				_lastSkip = (_lastSkip + 1) % 10;
				SDLJni.nativeRunFrame(1);
			}else{
				_lastSkip = (_lastSkip + 1) % 10;
				if(_lastSkip ==2 || _lastSkip ==4 || _lastSkip == 7 || _lastSkip ==9 ){
					SDLJni.nativeRunFrame(0);
				}else{
					SDLJni.nativeRunFrame(1);
				}
			}
		}
		updateFrameCount();
	}

	/**
	 * Manage the state of frame count base on render speed.
	 * 
	 */
	public void updateFrameCount() {

		// frameCount wraps within 0..59.
		frameCount++;

		if (frameCount >= 60)
			frameCount = 0;

	}

	public void stopRunning() {
		// The flag is cleared before notify, so a thread woken from lock.wait sees that it must
		// stop.
		_running = false;
		synchronized(lock) {
			lock.notify();
		}
	}
	
	/**
	 * 设置内部touch event注入.
	 * 
	 * @param event
	 */
	public void setInputEvent(ArcadeInjectEvent event) {
		injectEvent = event;
	}

	public void resumeEmu() {
		paused = false;
		synchronized(lock) {
			lock.notify();
		}
	}
	
	/**
	 * This only sets the flag. The loop blocks on the next pass that finds no queued inject
	 * events.
	 */
	public void pauseEmu() {
		paused = true;
	}
	
	public boolean isPaused() {
		return paused;
	}
	public boolean isRunning() {
		return _running;
	}
}
