/*
 * Runs a repeating callback on an Android Handler. startTimer posts a Runnable after interval
 * seconds, and each run reposts itself before calling timeTicked, until stopTimer removes it.
 * Ticks arrive on the given Looper's thread, or on the constructing thread's Looper when none is
 * given.
 */
package com.welvarel.android.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class CokeTimer {
	public interface CallBack 
	{
		public void timeTicked(CokeTimer timer);
	}

	HandlerThread handlerthread;
	
	private final Handler handler;
	private Runnable runnable = null;
	private CallBack timeCallback = null;
	private float interval = 1.0f;
	private boolean isStart = false;
	
	public CokeTimer(CallBack callback) {
		this(callback, null);
	}
	
	public CokeTimer(CallBack callback,Looper looper) {
		timeCallback = callback;
		interval = 1.0f;
		if (looper!=null)
		{
			handler = new Handler(looper);
		}
		else
		{
			// Handler() binds to the calling thread's Looper, so this path needs a thread that has
			// one.
			handler = new Handler();
		}
		runnable = new Runnable() {
			@Override
			public void run() {
				// Reschedule first so the timer keeps ticking at a fixed interval
				handler.postDelayed(runnable, (long)(interval*1000));
				
				if (timeCallback != null) {
					timeCallback.timeTicked(CokeTimer.this);
				}
			}
		};
	}
	
	public boolean timerIsStart() {
		return isStart;
	}

	
	public void startTimer(float interval)
	{
		this.interval = interval;
		try {
			handler.removeCallbacks(runnable);
			// interval is in seconds: 0.5 becomes 500 ms, with fractional milliseconds truncated.
			// Removing first makes a repeat call restart the timer rather than double its ticks.
			handler.postDelayed(runnable, (long)(interval*1000));
			isStart =true;
		} catch (Exception e) {
		}
	}

	public void stopTimer()
	{
		if (isStart) {

			handler.removeCallbacks(runnable);

			isStart = false;

		}

	}
}
