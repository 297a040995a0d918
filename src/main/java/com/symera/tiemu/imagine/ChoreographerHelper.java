/*
 * Paces emulator frames and feeds them key input. A Handler-posted runnable calls doFrame, which
 * runs one queued inject event in place of a frame when any is waiting, otherwise runFrame, and
 * then calls the native onFrame. runFrame takes input from the core (local play, with turbo
 * applied) or from arrays queued by addInput (remote play), applies it through
 * BaseActivity.keyEvent, and picks a skip count for drawEmuFrame from how far the remote queue is
 * ahead of a target size. Each constructor call replaces the static instance, and setCore must be
 * called before any local read or delay calculation.
 */
package com.symera.tiemu.imagine;

import android.os.Handler;

import com.symera.tiemu.activity.BaseActivity;
import com.symera.tiemu.activity.EmuBaseActivity;
import com.symera.tiemu.emuhelper.BaseEmuNetCore;
import com.symera.tiemu.emuhelper.Control_Game_Mask;
import com.symera.tiemu.entry.SymeraUser;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class ChoreographerHelper
{
	public static interface EmuInjectEvent
	{
		void callback();
	}

	EmuInjectEvent event;
	private Handler _handler;
	private long _lastFrameTime;
	private int _count;
	private int _skipFrames;

	/**
	 * Flips between 0 and 1 so consecutive catch-up frames skip 2, then 1.
	 */
	private int _lastSkip;

	private LinkedList<EmuInjectEvent> _events;
	private int _remoteInputSize;

	private int _lastDelay;

	private ConcurrentLinkedQueue<int[]> _inputList;

	private BaseEmuNetCore _core;
	private int[] _inputData;
	private static ChoreographerHelper _instance;

	private boolean _fastForward;

	long _timespan;

	public boolean getFastForward()
	{
		return _fastForward;
	}

	public ChoreographerHelper()
	{
		_instance = this;
		_handler = new Handler();
		_events = new LinkedList<EmuInjectEvent>();
		_inputList = new ConcurrentLinkedQueue<int[]>();
		_fastForward = false;
	}

	public boolean fastForward()
	{
		_fastForward ^= true;
		return _fastForward;
	}

	public void setCore(BaseEmuNetCore core)
	{
		_core = core;
	}

	public void addInjectEvent(EmuInjectEvent event)
	{
		synchronized (_events)
		{
			_events.add(event);
		}
	}

	public void doFrame(long frameTimeNanos)
	{
		synchronized (_events)
		{
			// Only one event is taken per call, and it replaces that frame's runFrame.
			event = _events.poll();
			if (event != null)
			{
				event.callback();
				onFrame(System.nanoTime());
				return;
			}
		}

		runFrame();

		onFrame(System.nanoTime());
	}

	public int getRemoteInputCount()
	{
		return _inputList.size();
	}
	
	public boolean runFrame()
	{
		if (BaseActivity.getInstance().PlatformId == 4) {

			// With platform id 4, no input is read here; the remote queue only has to be
			// non-empty.
			if (!BaseActivity.getInstance().IsLocal) {
				if(_inputList.size() == 0) {
					return false;
				}
			}
		}
		else {
			if (!readInput()) {
				try {
					Thread.sleep(1);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
				return false;
			}

			for (int i = 0; i < _inputData.length; i++) {
				BaseActivity.keyEvent(i, _inputData[i]);
			}
		}


		if (BaseActivity.getInstance().IsLocal) {
			if (!_fastForward) {
				updateFrameCount();
				BaseActivity.drawEmuFrame(0);
			} else {
				BaseActivity.drawEmuFrame(3);
			}
		}
		else {
			// With no positions in the mask map, the target queue length is fixed at 10.
			if (Control_Game_Mask.Instance.getPosMap().size() == 0) {
				_remoteInputSize = 10;
			} else {
				if (SymeraUser.getInstance().REMOTEINPUTSIZE == 0) {
					// Example: if the delay moves from 100 to 166, the result is 66/33+2 = 4,
					// which lies inside the 3 to 6 clamp below.
					_remoteInputSize = Math.abs(_core.getDelay() - _lastDelay) / 33 + 2;
					_lastDelay = _core.getDelay();
					if (_remoteInputSize > 6) {
						_remoteInputSize = 6;
					}
					else if (_remoteInputSize < 3) {
						_remoteInputSize = 3;
					}
				}
				else {
					_remoteInputSize = SymeraUser.getInstance().REMOTEINPUTSIZE;
				}
			}
			
			if (BaseActivity.Instance.PlatformId != 4) {
				if (_inputList.size() < _remoteInputSize) {
					_skipFrames = 0;
					BaseActivity.drawEmuFrame(_skipFrames);
				}
				else {
					// Starting from 0, this gives skips of 2, 1, 2 and so on while the queue stays
					// at or above the target.
					_lastSkip = 1 - _lastSkip;
					_skipFrames = 1 + _lastSkip;
					BaseActivity.drawEmuFrame(_skipFrames);
				}
			} else {
				// Platform id 4 catches up only when the queue is strictly longer than the target.
				if (_inputList.size() > _remoteInputSize) {
					_lastSkip = 1 - _lastSkip;
					_skipFrames = 1 + _lastSkip;
					BaseActivity.drawEmuFrame(_skipFrames);
				}
				else {
					BaseActivity.drawEmuFrame(0);
				}				
			}
		}

		return true;
	}
	
	void getInput()
	{
		if (!readInput())
		{
			try
			{
				Thread.sleep(1);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			// A draw argument of -1 is passed whenever no input could be read.
			BaseActivity.drawEmuFrame(-1);
			return;
		}

		for (int i = 0; i < _inputData.length; i++)
		{
			BaseActivity.keyEvent(i, _inputData[i]);
		}
		
		updateFrameCount();
	}

	/**
	 * Consumes one input for each frame skipped by runFrame, sleeping 1 ms between reads until
	 * input arrives, so it can block for as long as the remote queue stays empty.
	 */
	public void waitInput()
	{
		if (_skipFrames > 0)
		{
			while (!readInput())
			{
				try
				{
					Thread.sleep(1);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			
			for (int i = 0; i < _inputData.length; i++)
			{
				BaseActivity.keyEvent(i, _inputData[i]);
			}
	
			updateFrameCount();
			
			_skipFrames--;
		}
	}

	private boolean readInput()
	{
		if (BaseActivity.Instance.IsLocal)
		{
			// The clone keeps the turbo changes below out of the core's own array.
			_inputData = _core.getLocalInput().clone();
			
			for (int i = 0; i< _inputData.length; i++) {
				_inputData[i] = EmuBaseActivity.getInstance().getMask().turboInput(i, _inputData[i]);
			}

			return true;
		}
		else {
			if (_inputList == null)
				return false;

			_inputData = _inputList.poll();
			
			if (_inputData == null)
				return false;

			return true;
		}
	}

	public void updateFrameCount()
	{
		// Adds 17 ms per frame and takes 1 ms off every fourth call, so four frames take 67 ms, or
		// about 59.7 frames per second.
		_lastFrameTime += 17;
		_count++;

		if (_count > 3)
		{
			_count = 0;
			_lastFrameTime -= 1;
		}

		// If the schedule falls more than a second behind, it restarts from now instead of trying
		// to catch up.
		if (System.currentTimeMillis() - _lastFrameTime > 1000)
		{
			_lastFrameTime = System.currentTimeMillis();
			_count = 0;
		}

		if (System.currentTimeMillis() < _lastFrameTime && BaseActivity.Instance.PlatformId != 4)
		{
			long waitMs = _lastFrameTime - System.currentTimeMillis() - 1;
			// Sleeps only for a wait of 1 to 16 ms. Longer or negative gaps are left alone.
			if (waitMs > 0 && waitMs < 17)
			{
				try
				{
					Thread.sleep(waitMs);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	void postFrame()
	{
		_handler.post(action);
	}

	void unpostFrame()
	{
		_handler.removeCallbacks(action);
	}

	private Runnable action = new Runnable()
	{
		@Override
		public void run()
		{
			doFrame(System.nanoTime());
		}
	};

	public static ChoreographerHelper getInstance()
	{
		return _instance;
	}

	/**
	 * The boolean result is ignored by doFrame.
	 */
	public static native boolean onFrame(long frameTimeNanos);

	public void addInput(int[] input)
	{
		_inputList.add(input);
	}

	public void clearInput()
	{
		if (_inputList != null) {
			_inputList.clear();
		}
	}
}
