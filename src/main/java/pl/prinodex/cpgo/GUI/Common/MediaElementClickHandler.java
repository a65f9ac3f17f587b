/*
 * Sends a tap on a media item to the matching screen. TV items open a channel, kid-mode items of
 * cpid 0 or 1 start the child player, and other cpid 0, 1 and 7 items open MediaCardActivity with
 * extras. Before launching, a selection-source number and an algorithm id are derived from the
 * item's reporting data, the packet and reco flags, or the grid source type, and both are passed
 * as extras. Some branches also write StatsManager retry and limit values. The two short entry
 * points only fix the flag arguments of onMediaClickFull.
 */
package pl.prinodex.cpgo.GUI.Common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.GUI.Activities.MediaCardActivity;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.MediaGrid;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.Media.MediaDef;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;
import pl.prinodex.cpgo.flexiplayer.BaseChannelActivity;
import pl.prinodex.cpgo.flexiplayer.FlexiPlayerActivity;
import pl.prinodex.cpgo.redevents.RecoHitSender;
import pl.prinodex.flexigui.utils.DisplayUtils;
import pl.prinodex.report.StatsManager;

public class MediaElementClickHandler
{
	private static final String LOG_TAG = "MediaElementClick";

	public static void onMediaClick( final MediaDef mediaDef, final Context context )
	{
		onMediaClickFull( mediaDef, context, false, false, null, false );
	}

	public static void onKidModeMediaClick( final MediaDef mediaDef, final Context context, boolean isKidMode )
	{
		onMediaClickFull( mediaDef, context, false, false, null, isKidMode );
	}

	public static void onMediaClickFull( final MediaDef mediaDef, final Context context, boolean isPacketSelection, boolean isReco,
			MediaGrid.SourceType sourceType, boolean isKidMode )
	{
		// A null item is ignored with no feedback.
		if ( null == mediaDef )
		{
			return;
		}

		// Without a connection the click proceeds only in offline mode. Otherwise a dialog is
		// shown and nothing is launched.
		if (!NetworkUtils.isConnected() && !CpGoProcess.getInstance().isOfflineMode())
		{
			AppUtils.showLoadingDialog( context, "NoInternetDialog" );
			return;
		}

		AppLog.verbose(LOG_TAG, "Clicked item " + ( mediaDef.mediaCpid == 7 ? mediaDef.getCategoryName() : mediaDef.getTitle() ) +
				", packet mode " + isPacketSelection + ", reco mode " + isReco + ", content type " + sourceType + ", kid mode " + isKidMode );
		// With isReco set, the item itself is used. Otherwise its parentMediaDef is used, and
		// whether that is null decides several branches below.
		MediaDef tempMediaDef = resolveMediaDef( mediaDef, isReco );

		Intent intent = new Intent();

		int selectionSource, algoId;
		algoId = -1;
		selectionSource = -1;

		// Prism extras are added only when prism data exists. The title extra is added only for
		// cpid 1 items with a non-null prismName.
		if(mediaDef.reporting != null && mediaDef.reporting.prism != null){
			intent.putExtra("prismCatPath", mediaDef.reporting.prism.prismDescription);
			if(mediaDef.mediaCpid == 1) {
				String category = mediaDef.reporting.prism.prismName;
				if(category != null) {
					intent.putExtra("prismMediaTitle", category);
				}
			}
		}
		if ( null != mediaDef.reporting && null != mediaDef.reporting.events )
		{
			selectionSource = mediaDef.reporting.events.eventCount;
			algoId = mediaDef.reporting.events.eventIndex;

			// A reco hit is sent only when eventCount is at least 30 and eventIndex is not
			// negative. For example, 30 and 0 sends a hit, but 29 and 5 does not.
			if ( selectionSource >= 30 && ( algoId > -1 ))
			{
				RecoHitSender.getInstance().sendHit(mediaDef.getMediaId(), mediaDef.getMediaCpid(), mediaDef.getMediaId(), selectionSource, algoId);
			}
		}
		else
		{
			// With no reporting events, packet selection gives 20. A resolved parent gives 1 and
			// sets StatsManager values. Otherwise the item's own source is used if it is not -1,
			// and if it is, selectionSource stays -1.
			if ( isPacketSelection )
			{
				selectionSource = 20;
			}
			else
			{
				if ( null != tempMediaDef )
				{
					StatsManager.getInstance().setMaxRetries( 1 );
					StatsManager.getInstance().setLimit( -1 );
					selectionSource = 1;
				}
				else if ( null != mediaDef && mediaDef.getSelectionSource() != -1 )
				{
					selectionSource = mediaDef.getSelectionSource();
				}
			}
		}

		String mediaId;
		boolean isMovie;
		int mediaCpid;

		if ( null != tempMediaDef )
		{
			// The parent's id is preferred, but the clicked item's id is used when the parent has
			// none.
			mediaId = tempMediaDef.getMediaId() == null ? mediaDef.getMediaId() : tempMediaDef.getMediaId();
			isMovie = tempMediaDef.isMovie();
			mediaCpid = tempMediaDef.getMediaCpid();
		}
		else
		{
			mediaId = mediaDef.getMediaId();
			isMovie = mediaDef.isMovie();
			mediaCpid = mediaDef.mediaCpid;
		}

		switch ( mediaCpid )
		{
			case 0:
				// In kid mode these items skip the card and play at once, using mediaDef rather
				// than the resolved parent. The recent grid sets 34 and other grids set 2.
				if(isKidMode) {
                    if(sourceType == MediaGrid.SourceType.RECENT)
                        StatsManager.getInstance().setMaxRetries(34);
                    else
                        StatsManager.getInstance().setMaxRetries(2);
					StatsManager.getInstance().setLimit(-1);
					playInFlexiPlayer(mediaDef, context);
					return;
				}
				intent.putExtra( "Media_type", 1);
				intent.putExtra( "keyMediaId", mediaId );
				intent.putExtra( "keyMediaCpid", mediaCpid );
				// TV items open the channel screen and return, so the extras set just above are
				// not used.
				if ( mediaDef.isTv() ) //live indicates channel
				{
					BaseChannelActivity.openChannel( mediaId, mediaCpid, (Activity)context );
					return;
				}
				intent.setClass( context, MediaCardActivity.class );
				break;

			case 1:
				if(isKidMode) {
                    if(sourceType == MediaGrid.SourceType.RECENT)
                        StatsManager.getInstance().setMaxRetries(34);
                    else
                        StatsManager.getInstance().setMaxRetries(2);
					StatsManager.getInstance().setLimit(-1);
					playInFlexiPlayer(mediaDef, context);
					return;
				}
				intent.putExtra( "Media_type", 0);
				intent.putExtra( "keyMediaId", mediaId );
				intent.putExtra( "keyIsMovie", isMovie );
				intent.setClass( context, MediaCardActivity.class );
				break;

			case 7:
			{
                intent.putExtra( "Media_type", 6 );
                // The category id is parsed from the media id, so a non-numeric id throws
                // NumberFormatException.
                intent.putExtra( "keyCategoryId", Integer.parseInt( mediaId ));
                intent.putExtra( "kidMode", isKidMode );
                intent.setClass(context, MediaCardActivity.class);
				break;
			}
		}

		// A value still at -1 means no branch chose a source, so the current StatsManager
		// max-retries value is used instead.
		if ( -1 == selectionSource )
		{
			selectionSource = StatsManager.getInstance().getMaxRetries();
		}

        // source type overrides the selection source
        if(sourceType != null){
            // The grid source overrides everything chosen above: downloads gives 14, favorites 18
            // and recent 34. Other source types keep the value computed earlier.
            switch(sourceType) {
                case DOWNLOADS: selectionSource = 14; break;
                case FAVORITES: selectionSource = 18; break;
                case RECENT: selectionSource = 34; break;
            }
        }

		intent.putExtra( "keySelectionSource", selectionSource );
		intent.putExtra( "keyAlgoId", algoId );
		context.startActivity( intent );
	}

	/**
	 * Returns the item itself when the flag is true, and its parent otherwise.
	 */
	private static MediaDef resolveMediaDef( final MediaDef mediaDef, boolean layoutHasNavCid )
	{
		return layoutHasNavCid ? mediaDef : mediaDef.parentMediaDef;
	}

    /**
     * Launches the child player with a thumbnail of 70 by 70 dp. If the item or the context is
     * null, it only logs.
     */
    private static void playInFlexiPlayer(MediaDef mediaDef, Context context){
        if(mediaDef != null && context != null){
            FlexiPlayerActivity.launchChildMode(mediaDef.getMediaId(), mediaDef.getMediaCpid(), mediaDef.getDescription(),
                    mediaDef.getThumbnails().getUrl(DisplayUtils.dpToPx(70), DisplayUtils.dpToPx(70)), (Activity)context);
        } else {
            if(mediaDef == null)
                AppLog.info(LOG_TAG, "media def null!");
            if(context == null)
                AppLog.info(LOG_TAG, "context null!");
        }
    }

}
