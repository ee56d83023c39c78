package com.dalnemex.tinyterm.te;

import android.os.Handler;
import android.os.Looper;

import com.dalnemex.tinyterm.CenCustomException;

public class TEThread extends Thread
{
	/*
	 * INSTANCE VARIABLES ========================================================================
	 */

	private volatile boolean halting = false;
	private Handler mEventHandler;

	/*
	 * METHODS ==================================================================================
	 */

	@Override
	public void run()
	{
		// The looper must be prepared before the Handler is created, because the Handler binds to
		// this thread's looper and cannot be created on a thread without one.
		Looper.prepare();

		mEventHandler = new Handler();
		try {
			TEApplication.init();
		} catch (CenCustomException e) {
			TEDebug.logException(e);
		}

		// This blocks until the looper quits, so anything posted to mEventHandler runs on this
		// thread.
		Looper.loop();
	}

	/*
	 * PUBLIC METHODS ==========================================================================
	 */

	/**
	 * HALT THREAD
	 * 
	 * This function puts the calling thread to sleep until it is interrupted.
	 */
	public void halt()
	{
		halting = true;
		while (halting)
		{
			try
			{
				// Sleeps in 100-second slices, so only an interrupt clears halting and returns.
				sleep(100000);
			} catch (InterruptedException e)
			{
				halting = false;
			}
		}
	}

	/**
	 * UNHALT THREAD
	 * 
	 * This function interrupts a halted thread so that it can continue processing.
	 */
	public void unhalt()
	{
		// The interrupt is sent only while halting is set.
		if (halting) this.interrupt();
	}

	/*
	 * GETTERS & SETTERS =========================================================================
	 */

	public Handler getEventHandler()
	{
		return mEventHandler;
	}

}
