package com.jaltalia.jaltalia.threads;

import android.support.v7.app.AppCompatActivity;

public class Waiter extends Thread
{
    private static final String TAG = Waiter.class.getName();
    private long lastUsed;
    private boolean isBackground = false;
    private long backgroundPeriod;
    private boolean stop;
    private AppCompatActivity context;

    public Waiter(long backgroundPeriod)
    {
        this.backgroundPeriod = backgroundPeriod;
        stop = false;
    }

    // Polls every 5 seconds and exits the app once it has stayed in the background longer than the period.
    @Override
    public void run()
    {
        touch(context, false);
        do {
            try {
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
            }
            // Read under the lock that touch writes them with, so the three fields agree.
            synchronized (this) {
                long idleTime = System.currentTimeMillis() - lastUsed;
                // Exit needs the latest touch to have reported background; any foreground touch
                // cancels it.
                if (isBackground && idleTime > backgroundPeriod) {
                    context.finish();
                    System.exit(0);
                }
            }
        } while (!stop);
    }

    /**
     * Each call restarts the idle clock and replaces the stored activity.
     */
    public synchronized void touch(AppCompatActivity context, boolean isInBackground) {
        lastUsed = System.currentTimeMillis();
        isBackground = isInBackground;
        this.context = context;
    }

    public synchronized void forceInterrupt() {
        interrupt();
    }

    public synchronized void setPeriod(long backgroundPeriod){
        this.backgroundPeriod=backgroundPeriod;
    }
}
