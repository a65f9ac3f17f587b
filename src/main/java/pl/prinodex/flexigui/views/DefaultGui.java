/*
 * Draws a playback control bar inside a RelativeLayout: a play button, a title, an elapsed/total
 * time label, a seek bar and a loading wheel. It implements PlaybackController so that a player
 * can drive it. The player pushes state in through setDuration, updateProgress and setVideoInfo,
 * and the text and progress changes are posted to the main looper. User input flows the other way:
 * play clicks and user drags on the seek bar go to the GuiEventListener, if one is set. The
 * duration stored by setDuration feeds both the time label and the seek position, and it stays
 * zero until that call is made.
 */
package pl.prinodex.flexigui.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import pl.prinodex.ads.MediaInfo;
import pl.prinodex.ads.stream.Resolution;
import pl.prinodex.ads.breaks.Ad;
import pl.prinodex.flexigui.GuiEventListener;
import pl.prinodex.flexigui.PlaybackController;
import pl.prinodex.flexigui.R;
import pl.prinodex.flexigui.utils.ProgressCalculator;
import pl.prinodex.flexigui.utils.TimeFormatter;

public class DefaultGui extends RelativeLayout implements PlaybackController
{

    private Button playButton;
    private TextView titleView;
    private TextView timeView;
    private SeekBar seekBar;
    private ProgressBar wheelView;

    private View rootView;

    private Handler mainHandler;
    private GuiEventListener guiEventListener;
    /**
     * Total length last given to setDuration. It is read inside the posted runnable, so each
     * update uses the value current when the runnable runs, not when it was posted.
     */
    private long duration;

    public DefaultGui(Context context)
    {
        super(context);
        initViews();
        bindListeners();
        // Only this constructor forces the view visible; the attribute-set constructors keep
        // whatever visibility the attributes or defaults give.
        setVisibility(View.VISIBLE);
    }

    public DefaultGui(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
        bindListeners();
    }

    public DefaultGui(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initViews();
        bindListeners();
    }

    private void initViews()
    {
        // The layout is inflated without attaching and then added explicitly, so its root becomes
        // the single child; the findViewById calls below search from this view down through it.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.default_gui, this, false);
        addView(rootView);

        // This handler is bound to the main looper and moves widget updates onto the UI thread
        // from whatever thread the player calls on.
        mainHandler = new Handler(Looper.getMainLooper());
        timeView = (TextView)findViewById(R.id.gui_time);
        titleView = (TextView)findViewById(R.id.gui_title);
        playButton = (Button)findViewById(R.id.gui_play);
        seekBar = (SeekBar)findViewById(R.id.gui_progress);
        wheelView = (ProgressBar)findViewById(R.id.gui_wheel);

    }

    private void bindListeners()
    {
        // clickListener and seekListener are field initializers, which Java runs after super() and
        // before the constructor body, so both are already set here; code run earlier, inside the
        // superclass constructor, would register null.
        playButton.setOnClickListener(clickListener);
        seekBar.setOnSeekBarChangeListener(seekListener);
    }


    @Override
    public void setGuiEventListener(GuiEventListener guiEventListener)
    {
        this.guiEventListener = guiEventListener;
    }

    @Override
    public void setDuration(final long duration, long buffer)
    {
        // Only the duration is kept; the buffer argument is ignored.
        this.duration = duration;
    }

    @Override
    public void setPosition(final long position)
    {

    }

    @Override
    public void updateProgress(final long position, long buffered)
    {
        // The update is posted because timeView and seekBar may only be touched on the main
        // thread, and the caller's thread is not assumed to be main.
        mainHandler.post(new Runnable()
        {
            @Override public void run()
            {
                String progress = TimeFormatter.formatDuration(position);
                String durationAsString = TimeFormatter.formatDuration(duration);
                timeView.setText(progress +" / "+ durationAsString);
                // Setting progress from code fires seekListener with fromUser false, so this
                // update does not loop back as a seek request.
                seekBar.setProgress(ProgressCalculator.calculatePercent(position, duration));
            }
        });
    }

    @Override public void setVideoInfo(final MediaInfo info)
    {
        // A null info leaves the current title unchanged.
        if (info == null) return;
        mainHandler.post(new Runnable()
        {
            @Override public void run()
            {
                titleView.setText(info.getName());
            }
        });
    }

    @Override public void setResolutions(List<Resolution> resolutionList, Resolution selected)
    {

    }

    @Override public void updateResolutions(List<Resolution> resolutionList, Resolution selected)
    {

    }

    @Override public void setAdPositions(List<Integer> adBreaks)
    {

    }

    @Override public void hide()
    {
    }

    @Override public void show()
    {

    }

    @Override public void showAd(Ad ad)
    {

    }

    @Override public void showLoading()
    {
        // Unlike the progress and title updates, these run directly, so callers must already be on
        // the main thread.
        wheelView.setVisibility(View.VISIBLE);
    }

    @Override public void hideLoading()
    {
        wheelView.setVisibility(View.GONE);
    }

    @Override public boolean isShowing()
    {
        return false;
    }

    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override public void onClick(View v)
        {
            // Clicks that arrive before a listener is set are dropped.
            if (guiEventListener != null)
                guiEventListener.onPlayClick();
        }
    };

    SeekBar.OnSeekBarChangeListener seekListener =  new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // Only user-driven changes are forwarded, carrying the seek bar's raw progress value;
            // the changes made by updateProgress are filtered out here.
            if (fromUser && guiEventListener != null)
                guiEventListener.onSeek(progress);
        }

        @Override public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override public void onStopTrackingTouch(SeekBar seekBar)
        {
        }
    };
}
