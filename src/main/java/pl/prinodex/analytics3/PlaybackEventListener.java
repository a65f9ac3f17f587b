/*
 * Turns player notifications received through EventBus @Subscribe methods into events for one
 * HitManager created in the constructor. Most handlers round the reported position with
 * BeaconUtils.roundToSeconds and enqueue an event of the matching type. The two mid-roll handlers
 * only move the HitManager's flushDeadline, and the buffering handlers do nothing. Because every
 * event goes to the same handler queue, events are processed in the order these methods enqueue
 * them.
 */
package pl.prinodex.analytics3;

import android.content.Context;

import org.greenrobot.eventbus.Subscribe;

import pl.prinodex.report.BaseReporter;
import pl.prinodex.i.item.ChannelItem2;
import pl.prinodex.i.item.DocumentaryItem;
import pl.prinodex.i.item.EpgItem;
import pl.prinodex.i.item.ExtendedArticleItem;
import pl.prinodex.i.item.ExtendedMusicItem;
import pl.prinodex.i.item.ExtendedProgramItem;
import pl.prinodex.i.item.ExtendedVideoItem;
import pl.prinodex.i.item.KidsItem;
import pl.prinodex.i.item.MovieItem;
import pl.prinodex.i.item.ProgramItem;
import pl.prinodex.i.item.RadioItem;
import pl.prinodex.i.item.SeriesItem;
import pl.prinodex.i.item.ShowItem;
import pl.prinodex.i.item.TrailerItem;

public class PlaybackEventListener extends BaseReporter {

    HitManager hitManager;
    ContentMetadata session;

    public PlaybackEventListener(Context context, ContentMetadata session) {
        super(session);
        hitManager = new HitManager(context, session);
        this.session = session;
    }

    @Subscribe
    public void firstPlaying(DocumentaryItem event) {
        logClassEvent(event.getClass(), session.getTitle());
        // The event constructor resets a first-play position to 0, so the rounded position is not
        // reported.
        hitManager.enqueue(new GemiusEvent(BeaconUtils.roundToSeconds(event.getPosition()), GemiusEvent.TYPE_FIRST_PLAY));
    }

    @Subscribe
    public void materialStart(KidsItem event) {
        logClassEvent(event.getClass(), session.getTitle());
        GemiusEvent update = new GemiusEvent(BeaconUtils.roundToSeconds(event.getPosition()), GemiusEvent.TYPE_PROGRESS);
        // This is the only event created flagged here; the other progress events stay unflagged.
        update.setFlagged(true);
        hitManager.enqueue(update);
    }

    @Subscribe
    public void midRollStart(ExtendedVideoItem event) {
        logClassEvent(event.getClass(), session.getTitle());
        // Setting the deadline to now means the next periodic flush finds it passed and tells
        // cloneWithSeek so.
        hitManager.flushDeadline.set(System.currentTimeMillis());
    }

    @Subscribe
    public void midRollEnd(ExtendedMusicItem event) {
        logClassEvent(event.getClass(), session.getTitle());
        // Long.MAX_VALUE never passes, so later flushes stop treating the deadline as passed.
        hitManager.flushDeadline.set(Long.MAX_VALUE);
    }

    @Subscribe
    public void playbackCompleted(RadioItem event) {
        logClassEvent(event.getClass(), session.getTitle());
        hitManager.enqueue(new GemiusEvent(BeaconUtils.roundToSeconds(event.getPosition()), GemiusEvent.TYPE_COMPLETE));
    }

    @Subscribe
    public void bufferingEnd(ShowItem event) {
        // Buffering is not reported
    }

    @Subscribe
    public void bufferingStart(EpgItem event) {
        // Buffering is not reported
    }

    @Subscribe
    public void seekStart(MovieItem event) {
        // A seek is reported at its start position, and seekEnd then resumes progress at the new
        // position.
        hitManager.enqueue(new GemiusEvent(BeaconUtils.roundToSeconds(event.getPosition()), GemiusEvent.TYPE_SEEK));
    }

    @Subscribe
    public void seekEnd(SeriesItem event) {
        hitManager.enqueue(new GemiusEvent(BeaconUtils.roundToSeconds(event.getPosition()), GemiusEvent.TYPE_PROGRESS));
    }


    @Subscribe
    public void play(ProgramItem event) {
        logClassEvent(event.getClass(), session.getTitle() + " " + event.getPosition());
        hitManager.enqueue(new GemiusEvent(BeaconUtils.roundToSeconds(event.getPosition()), GemiusEvent.TYPE_PROGRESS));
    }

    @Subscribe
    public void pause(ChannelItem2 event) {
        logClassEvent(event.getClass(), session.getTitle() + " " + event.getPosition());
        hitManager.enqueue(new GemiusEvent(BeaconUtils.roundToSeconds(event.getPosition()), GemiusEvent.TYPE_PAUSE));
    }

  @Subscribe
  public void stop(TrailerItem event) {
      logClassEvent(event.getClass(), session.getTitle());
      hitManager.enqueue(new GemiusEvent(BeaconUtils.roundToSeconds(event.getPosition()), GemiusEvent.TYPE_STOP));
  }

  @Subscribe
  public void pauseActivity(ExtendedArticleItem event) {
      // Enqueues the same pause event as pause, but without logging it.
      hitManager.enqueue(new GemiusEvent(BeaconUtils.roundToSeconds(event.getPosition()), GemiusEvent.TYPE_PAUSE));
  }

  @Subscribe
  public void resumeActivity(ExtendedProgramItem event) {
      // Resuming starts a progress event at the current position, as play does, without logging.
      hitManager.enqueue(new GemiusEvent(BeaconUtils.roundToSeconds(event.getPosition()), GemiusEvent.TYPE_PROGRESS));
  }
}
