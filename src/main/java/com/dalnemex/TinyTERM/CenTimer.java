package com.dalnemex.tinyterm;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main looper: first after the delay, then every period milliseconds, or once
 * when the period is 0. stop() cancels what is still pending.
 */
public class CenTimer
{
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable tick = null;

    public void scheduleWithInterval(long delay, final long period, final Runnable task)
    {
        stop();
        tick = new Runnable()
        {
            @Override
            public void run()
            {
                if (period > 0)
                {
                    handler.postDelayed(this, period);
                }
                task.run();
            }
        };
        handler.postDelayed(tick, delay);
    }

    public void stop()
    {
        if (tick != null)
        {
            handler.removeCallbacks(tick);
            tick = null;
        }
    }
}
