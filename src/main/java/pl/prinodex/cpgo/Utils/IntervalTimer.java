/*
 * Rate-limits actions by comparing the wall clock with the last recorded time. Both methods reset
 * that time, but on opposite outcomes.
 */
package pl.prinodex.cpgo.Utils;

public class IntervalTimer
{
    private long interval;
    private long lastTime;

    public IntervalTimer(long intervalMs)
    {
        interval = intervalMs;
    }

    public boolean isElapsedAndReset()
    {
        // lastTime starts at 0, so the first call returns true.
        if(System.currentTimeMillis() - lastTime > interval)
        {
            lastTime = System.currentTimeMillis();
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean isWithinInterval()
    {
        if(System.currentTimeMillis() - lastTime < interval)
        {
            return true;
        }
        else
        {
            lastTime = System.currentTimeMillis();
            return false;
        }
    }
}
