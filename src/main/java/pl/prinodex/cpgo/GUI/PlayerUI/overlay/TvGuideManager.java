/*
 * Process-wide singleton that shows and closes the guide fragment and relays its events. show
 * replaces a container's content with a new TvGuideFragment and remembers it. close removes that
 * remembered fragment and reports the CloseMode. Row taps reach every registered
 * OnMediaClickListener through dispatchMediaClick, and the send-to-TV button reaches one optional
 * listener. A second show overwrites the remembered fragment, and close acts only while one is
 * remembered.
 */
package pl.prinodex.cpgo.GUI.PlayerUI.overlay;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.prinodex.cpgo.Media.MediaDef;
import pl.prinodex.cpgo.R;

public class TvGuideManager
{
    // hold last shown fragment
    // so it can be removed on close
    private Fragment fragment;

    // listener for open/close events
    private TvGuideListener listener = null;

    // listener when
    // clicked on some media from the epg
    private CopyOnWriteArrayList<OnMediaClickListener> mediaListeners = new CopyOnWriteArrayList<OnMediaClickListener>();

    // listener when are clicked on send to TV button
    // from external
    private View.OnClickListener sendToTvListener;

    // singleton instance
    private static TvGuideManager instance;
    /**
     * Created lazily on the first call; the lock is taken only while no instance exists, and the
     * null check is repeated inside it so two racing first calls still build one manager.
     */
    public static TvGuideManager getInstance()
    {
        if(instance == null)
        {
            synchronized (TvGuideManager.class)
            {
                if(instance == null)
                {
                    instance = new TvGuideManager();
                }
            }
        }

        return instance;
    }

    // private constructor
    private TvGuideManager()
    {

    }

    /**
     * Reflects only this manager's own bookkeeping, set by show and cleared by close.
     */
    public boolean isOpen()
    {
        // guide fragment is open when can access
        // fragment holder
        return fragment != null;
    }

    /**
     * Asks the activity's fragment manager whether any fragment occupies gui_fragment_container,
     * whatever its class; because commit only schedules a transaction, a guide that was just shown
     * may not be found yet.
     */
    public boolean isDisplayed(FragmentActivity activity)
    {
        return activity.getSupportFragmentManager().findFragmentById(R.id.gui_fragment_container) != null;
    }

    /**
     * The fragment's arguments are always an empty bundle.
     */
    public void show(FragmentActivity activity, int containerId)
    {
        Bundle bundle = new Bundle();
        showFragment(activity, containerId, bundle);
    }

    public void closeAll(FragmentActivity activity)
    {
        close(activity, TvGuideListener.CloseMode.CLOSE_ALL);
    }

    public void close(FragmentActivity activity, TvGuideListener.CloseMode mode)
    {
        // Without a remembered fragment nothing happens and the listener is not called, so
        // repeated closes have no effect.
        if (fragment != null)
        {
            // start transaction
            FragmentTransaction fTransaction = activity.getSupportFragmentManager().beginTransaction();

            // set animations
            fTransaction.setCustomAnimations(R.anim.fade_out, R.anim.fade_in,
                    R.anim.fade_out, R.anim.fade_in);

            // take the fragment out
            fTransaction.remove(fragment);

            // commit transaction
            fTransaction.commit();

            // reset field
            fragment = null;

            // notify user also
            if (listener != null)
            {
                listener.onClosed(mode);
            }
        }
    }

    private void showFragment(FragmentActivity activity, int containerId, Bundle args)
    {
        // create tv guide fragment instance
        Fragment newFragment = new TvGuideFragment();
        // onOpened runs right after commit, before the scheduled transaction has necessarily been
        // carried out.
        newFragment.setArguments(args);

        // start transaction
        FragmentTransaction fTransaction = activity.getSupportFragmentManager().beginTransaction();

        // set animations
        fTransaction.setCustomAnimations(R.anim.fade_out, R.anim.fade_in,
                R.anim.fade_out, R.anim.fade_in);

        // put fragment into container
        fTransaction.replace(containerId, newFragment);

        // Recorded on the back stack under an empty name, so the back button reverses this
        // replace.
        fTransaction.addToBackStack("");

        // commit transaction
        fTransaction.commit();

        // store shown fragment
        fragment = newFragment;

        // notify open was handled
        if (listener != null)
        {
            listener.onOpened();
        }
    }

    public void setListener(TvGuideListener listener)
    {
        this.listener = listener;
    }

    /**
     * The copy-on-write list accepts the same listener twice, in which case it is called twice per
     * tap.
     */
    public void addMediaListener(OnMediaClickListener listener)
    {
        mediaListeners.add(listener);
    }

    public void removeMediaListener(OnMediaClickListener listener)
    {
        mediaListeners.remove(listener);
    }

    public void dispatchMediaClick(MediaDef mediaDef)
    {
        if (mediaListeners != null && mediaListeners.size() > 0)
        {
            // The iterator walks a snapshot, so a listener that adds or removes listeners during
            // dispatch affects only later taps.
            Iterator<OnMediaClickListener> iterator = mediaListeners.iterator();

            while (iterator.hasNext())
            {
                OnMediaClickListener listener = iterator.next();
                listener.onMediaClicked(mediaDef);
            }
        }
    }

    public void setSendToTvListener(View.OnClickListener sendToTvListener)
    {
        this.sendToTvListener = sendToTvListener;
    }

    /**
     * Protected so the fragment in this package can call it; a null listener makes the tap a
     * no-op.
     */
    protected void dispatchSendToTvClick(View sender)
    {
        if (sendToTvListener != null)
        {
            sendToTvListener.onClick(sender);
        }
    }
}
