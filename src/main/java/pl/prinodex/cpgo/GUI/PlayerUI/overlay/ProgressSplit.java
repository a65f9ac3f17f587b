/*
 * Holds the elapsed and remaining shares of a row's progress bar;
 * TvGuideAdapter.setProgressWeights clamps negatives to zero and uses them as layout weights, so
 * only their ratio counts, e.g. 15 and 45 fill a quarter of the bar.
 */
package pl.prinodex.cpgo.GUI.PlayerUI.overlay;

public class ProgressSplit
{
    protected int elapsed = 0;
    protected int remaining = 0;

    public ProgressSplit(int elapsed, int remaining)
    {
        this.elapsed = elapsed;
        this.remaining = remaining;
    }

    public int getElapsed()
    {
        return elapsed;
    }

    public void setElapsed(int elapsed)
    {
        this.elapsed = elapsed;
    }

    public int getRemaining()
    {
        return remaining;
    }

    public void setRemaining(int remaining)
    {
        this.remaining = remaining;
    }
}
