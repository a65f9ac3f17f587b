/*
 * Plays a stream through a player API object bound to an Android SurfaceView, and draws teletext,
 * captions, timed subtitles and image overlays in views stacked above the picture. createSubEngine
 * either adopts the caller's surface or builds an aspect-fitting surface and overlay views in a
 * centred container, then registers this engine for surface callbacks. attachSurfaceWithHooks
 * resets the session state, and surfaceCreated builds the player, copies the codec config assets,
 * binds the holder and starts asynchronous preparation. Until the player reports prepared, play,
 * pause and setPosition only record a pending state or start offset. Row and region arrays from
 * the player's custom commands are read by the overlay views in onDraw, while layoutOverlays and
 * the onMeasure overrides keep the overlays sized to the letterboxed video area; stop() tears all
 * of this down and sets released so a late surfaceCreated does nothing.
 */
package com.obteria.media;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Player engine that drives ObteriaAndroidPlayerAPI on a SurfaceView and draws teletext, closed
 * captions, timed subtitles and image overlays in views stacked above the video. It also passes
 * HDMI audio output capabilities on to the player.
 */
public class ObteriaPlayerEngine extends PlayerEngine implements SurfaceHolder.Callback, HdmiAudioReceiver.HdmiListener {
    /**
     * getEngineName returns PROVIDER_NAME and getVersion returns PROVIDER_ID, and the two
     * constants hold the same value.
     */
    public static final String PROVIDER_ID = "Obteria";
    public static final String PROVIDER_NAME = "Obteria";
    private static final String LOG_TAG = "PlayerEngine_Obteria";
    
    /**
     * Each name is both the asset that copyCodecConfigs reads and the file name it writes under
     * the app's files directory, whose full path configureCodecFiles hands to the player.
     */
    private static final String DEF_CODEC_FILE_NAME = "impa_def_codec.xml";
    private static final String CODEC_CONFIG_FILE_NAME = "impa_codec_config.xml";
    
    /**
     * Values of a region's STYLE_TEXTALIGN entry; SubtitleView maps 0, 1 and 2 to normal, centre
     * and opposite layout alignment and places the background box to match.
     */
    private static final int ALIGN_LEFT = 0;
    private static final int ALIGN_CENTER = 1;
    private static final int ALIGN_RIGHT = 2;
    
    private static final int COLOR_INDEX_0 = 0;
    private static final int COLOR_INDEX_1 = 1;
    private static final int COLOR_INDEX_2 = 2;
    private static final int COLOR_INDEX_3 = 3;
    private static final int COLOR_INDEX_4 = 4;
    private static final int COLOR_INDEX_5 = 5;
    private static final int COLOR_INDEX_6 = 6;
    
    private static final int MAX_ROWS = 15;
    private static final int MAX_COLUMNS = 32;
    
    /**
     * Values of pendingState: what play, resume or pause asked for while the player was not yet
     * prepared, kept so the prepared handling can apply it.
     */
    private static final int PENDING_NONE = 0;
    private static final int PENDING_PAUSE = 1;
    private static final int PENDING_PLAY = 2;
    
    // Teletext color table: white, green, blue, cyan, red, yellow, magenta
    private static final int[] OVERLAY_PALETTE = { 
        0xffffffff, 0xff00ff00, 0xff0000ff, 0xff00ffff, 0xffff0000, 0xffffff00, 0xffff00ff
    };

    /**
     * Created lazily by initPlayer and set to null by stop(); most methods check it or the
     * prepared flag before calling into it.
     */
    ObteriaAndroidPlayerAPI player;
    String sourceUrl;
    SurfaceHolder surfaceHolder;
    
    /**
     * Cleared by stop() and surfaceDestroyed; position, duration, track and seek calls only reach
     * the player while it is true.
     */
    boolean prepared = false;
        
    SurfaceView surfaceView;
    /**
     * Zero until the stream size is known; with both dimensions zero every aspect calculation
     * below keeps the full available area instead of dividing.
     */
    int videoWidth;
    int videoHeight;
    
    /**
     * Set by setVideoRect so layoutOverlays no longer overrides the caller's explicit placement;
     * stop() clears it.
     */
    private boolean layoutLocked;
    
    private HdmiAudioReceiver audioDetector; 
    /**
     * Whole seconds computed by updatePlaybackSeconds and returned by getPlaybackSeconds.
     */
    private int currentSeconds;
    
    private TeletextView teletextView;
    private SubtitleView subtitleView;
    private CaptionTextView captionTextView;
    
    private boolean closedCaptionOn; 
    private boolean backgroundPlayback;
    
    /**
     * Repeating triplets of String text, byte[] colour indexes and byte[] style flags, read by
     * TeletextView.onDraw.
     */
    private Object[] teletextRows;
    /**
     * Only element 0 is read, as an HTML string, by CaptionTextView.onDraw.
     */
    private Object[] captionRows; 
    /**
     * Each element is a HashMap of region keys to values, or null; SubtitleView.onDraw walks them
     * in array order.
     */
    private Object[] subtitleRegions;  
    
    boolean playing = false;
    private boolean live = false;
    /**
     * Set by stop() and cleared by attachSurfaceWithHooks; while set, surfaceCreated builds and
     * binds no player.
     */
    private boolean released = false;
    
    Map requestHeaders;
    /**
     * Start offset that prepareDataSource passes to setDataSource when the data source is first
     * created; -1 means no start offset.
     */
    private int pendingSeekPosition = -1;
    
    private MediaXDataSource dataSource = null;
    
    /**
     * Last values read from the player, kept so getPosition and getDuration still answer after
     * prepared has been cleared.
     */
    private int currentPosition = 0;
    private int duration = 0;
    
    // This represents the top-left of the subtitle rectangle area
    private int subtitleOriginX = 0;
    private int subtitleOriginY = 0;
    /**
     * Width and height of the current subtitle region in view pixels; the width is also the wrap
     * width of the subtitle text layout.
     */
    private int subtitleExtentX;
    private int subtitleExtentY;
    private int subtitleAlign;
    
    EngineListener eventListener;
    
    boolean captionsEnabled = false;
    
    int pendingState = PENDING_NONE;

    private OrientationEventListener orientationListener;
    /**
     * Both are set only when createSubEngine builds its own surface; stop() removes container from
     * parentLayout.
     */
    private RelativeLayout container = null;
    private FrameLayout parentLayout = null;
    ImageView imageOverlayView = null;
    // Images currently shown as stream overlays on the video playback
    private HashMap overlayViews = new HashMap();
    /**
     * Tracks handed to attachSurfaceWithHooks, stored here and cleared by stop().
     */
    LanguageTag audioTrack = null;
    LanguageTag subtitleTrack = null;

    /**
     * Leaves every view, listener and URL unset; createSubEngine must run before the engine can be
     * attached.
     */
    public ObteriaPlayerEngine() {
    }
    
    /**
     * Delegates to createSubEngine with no VideoView, so whether surface is null decides if the
     * engine builds its own surface and overlays inside layout.
     */
    public ObteriaPlayerEngine(Activity activity, String url, SurfaceView surface, FrameLayout layout, EngineListener listener) {
        createSubEngine(activity, url, null, surface, layout, listener);
    }


    /**
     * Each register method hands setListener one adapter; as the casts in stop() show, setListener
     * is overloaded by listener interface, so each adapter fills the slot of the interface it
     * implements.
     */
    private void registerSeekCompleteListener() {
        player.setListener(new ApiReadyAdapter(this));
    }
    
    private void registerPreparedListener() {
        player.setListener(new CompletionListener(this));
    }

    private void registerStartListener() {
        player.setListener(new StateListener(this));
    }
    
    private void registerMetadataListener() {
        player.setListener(new MetadataListener(this));
    }
    
    private void registerCustomEventListener() {
        player.setListener(new PlayerCommandListener(this));
    }
    
    private void registerInfoListener() {        
        player.setListener(new ProgressListener(this));
    }

    private void registerVideoSizeListener() {
        player.setListener(new PlayerEventListener(this));
    }
   
    /**
     * An IOException from either copy is caught and dropped, so configureCodecFiles still hands
     * both paths to the player afterwards.
     */
    private void copyCodecConfigs() {
        // Prefers the app context from NativeBridge and falls back to the surface's application
        // context, so surfaceView must be set whenever the bridge has no context.
        Context context = NativeBridge.getAppContext();
        
        if (context == null) {
            context = surfaceView.getContext().getApplicationContext();
        }
        
        String mediaLibDefCodecFile = context.getFilesDir() + "/" + DEF_CODEC_FILE_NAME;
        String mediaLibCodecConfigFile = context.getFilesDir() + "/" + CODEC_CONFIG_FILE_NAME;

        try {
            // Copy DEF_CODEC_FILE_NAME into context.getFilesDir()
            copyAssetToFile(context, mediaLibDefCodecFile, DEF_CODEC_FILE_NAME);

            // Copy CODEC_CONFIG_FILE_NAME into context.getFilesDir()
            copyAssetToFile(context, mediaLibCodecConfigFile, CODEC_CONFIG_FILE_NAME);

        } catch (IOException exception) {
        }
    }
    
    /**
     * Must run after the player exists; the assets are copied first so the files are in place when
     * setConfigFile receives their paths.
     */
    private void configureCodecFiles() {
        Context context = NativeBridge.getAppContext();
        if (context == null) {
            context = surfaceView.getContext().getApplicationContext();
        }
        String mediaLibDefCodecFile = context.getFilesDir() + "/" + DEF_CODEC_FILE_NAME;
        String mediaLibCodecConfigFile = context.getFilesDir() + "/" + CODEC_CONFIG_FILE_NAME;

        // Copy config files to local app storage
        copyCodecConfigs();
        
        player.setConfigFile(mediaLibDefCodecFile, mediaLibCodecConfigFile);
    }

    private void initPlayer() {   
        // Only one player is built per engine until stop() releases it and sets it to null.
        if (player != null) {
            return;
        }

        Context context = NativeBridge.getAppContext();
        if (context == null) {
            context = surfaceView.getContext().getApplicationContext();
        }
        
        this.player = new ObteriaAndroidPlayerAPI(context);
        
        configureCodecFiles();

        registerSeekCompleteListener();
        registerPreparedListener();
        registerStartListener();        
        registerMetadataListener();
        registerCustomEventListener();
        registerInfoListener();
        registerVideoSizeListener();
        
        player.setListener(new PlayerStartListener(this));
        // Reapplies flags that may have been set before any player existed; both setters store
        // their value in a field for exactly this.
        setClosedCaption(this.closedCaptionOn);
        setBackgroundPlayback(this.backgroundPlayback);
        
        // Register the audio device detection receiver. 
        audioDetector = new HdmiAudioReceiver(context, this);
        AudioCapabilities caps = audioDetector.register();
        
        // register() returns the output capabilities at this moment, which are pushed once here;
        // later changes arrive through onHdmiAudioChanged.
        player.setAudioCapabilities(caps.getFormats(), caps.getMaxChannels());
        
        Log.v(LOG_TAG, "InitVideoPlayer: " + caps.toString());
    }
    
    /**
     * Lays out and scales the SurfaceView and its overlays to fit the size of the stream.  
     */
    final void layoutOverlays(){
        
        // Skipped after setVideoRect has set an explicit layout, and before any surface exists.
        if(layoutLocked || (surfaceView == null)){
            return;
        }
        
        int screenWidth;
        int screenHeight;
        
        int videoWidth = this.videoWidth;
        int videoHeight = this.videoHeight;

        // Measures against the surface's parent when it is a View, which is the engine's own
        // container when it built the surface itself.
        View buffer = (surfaceView.getParent() instanceof View) ? (View) surfaceView.getParent() : surfaceView;
        
        // Before the first layout pass these are 0; both cross products are then 0 as well, so
        // neither branch below changes the size.
        screenWidth = buffer.getMeasuredWidth();
        screenHeight = buffer.getMeasuredHeight();
        
        // Fill the available area with the proper scale for the stream size and player window size.
        if (videoWidth * screenHeight > screenWidth * videoHeight) {
            // video is wider than surface
            screenHeight = (screenWidth * videoHeight) / videoWidth;
        } else if (videoWidth * screenHeight < screenWidth * videoHeight) {
            // video is higher than surface
            screenWidth = (screenHeight * videoWidth) / videoHeight;
        }
        
        // Example: a 1920x1200 parent and a 1280x720 stream give 1,536,000 > 1,382,400, so the
        // height becomes 1920*720/1280 = 1080, and this 4/5 area is 1536x864.
        int subtitleScreenWidth = (screenWidth * 4) / 5;
        int subtitleScreenHeight = (screenHeight * 4) / 5;
        
        // With the engine's own aspect surface the overlays size themselves in onMeasure; here
        // only the teletext view is resized to the 4/5 area and the three views refit their text.
        if(surfaceView instanceof ObteriaPlayerEngine.AspectSurfaceView){
                        
            //Layout relative to the surface size
            if(teletextView != null){
                RelativeLayout.LayoutParams teletextParams = (RelativeLayout.LayoutParams)teletextView.getLayoutParams();
                teletextParams.width = subtitleScreenWidth;
                teletextParams.height = subtitleScreenHeight;
                teletextView.setLayoutParams(teletextParams);
                teletextView.fitTextSize(teletextParams.width, teletextParams.height);
            }
            
            if(captionTextView != null){
                captionTextView.fitTextSize(screenWidth, screenHeight);
            }
            
            if(subtitleView != null){
                subtitleView.fitTextSize(screenWidth, screenHeight);
            }
        }else{
                
            // For a caller's surface, the surface itself is resized and centred and any missing
            // overlay is added as a sibling at the surface's measured size; the casts require
            // RelativeLayout params and a ViewGroup parent.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
            layoutParams.width = screenWidth;
            layoutParams.height = screenHeight;
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            surfaceView.setLayoutParams(layoutParams);
            
            if(imageOverlayView == null){
                Context context = surfaceView.getContext();
                imageOverlayView = new ImageView(context, null);
                
                RelativeLayout.LayoutParams imageOverlayParams = new RelativeLayout.LayoutParams(surfaceView.getMeasuredWidth(), surfaceView.getMeasuredHeight());
                imageOverlayParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                ((ViewGroup)buffer).addView(imageOverlayView, imageOverlayParams);
                
                imageOverlayView.bringToFront();
            }else{
                // This reuses the surface's LayoutParams object, so from here the image view and
                // the surface share one params instance.
                RelativeLayout.LayoutParams imageOverlayParams = (RelativeLayout.LayoutParams)surfaceView.getLayoutParams();
                
                imageOverlayParams.width = screenWidth;
                imageOverlayParams.height = screenHeight;
                imageOverlayView.setLayoutParams(imageOverlayParams);
            }
            
            if(teletextView == null){
                Context context = surfaceView.getContext();
                teletextView = new TeletextView(context, null);
                
                RelativeLayout.LayoutParams teletextParams = new RelativeLayout.LayoutParams(surfaceView.getMeasuredWidth(), surfaceView.getMeasuredHeight());
                teletextParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                ((ViewGroup)buffer).addView(teletextView, teletextParams);
                
                teletextView.bringToFront();
            }else{
                RelativeLayout.LayoutParams teletextParams =  (RelativeLayout.LayoutParams)teletextView.getLayoutParams();
                teletextParams.width = screenWidth;
                teletextParams.height = screenHeight;
                teletextView.setLayoutParams(teletextParams);
                teletextView.fitTextSize(teletextParams.width, teletextParams.height);
            }
            
            if(captionTextView == null){
                Context context = surfaceView.getContext();
                captionTextView = new CaptionTextView(context, null);
                
                RelativeLayout.LayoutParams teletextParams = new RelativeLayout.LayoutParams(surfaceView.getMeasuredWidth(), surfaceView.getMeasuredHeight());
                teletextParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                ((ViewGroup)buffer).addView(captionTextView, teletextParams);
                
                captionTextView.bringToFront();
            }else{
                RelativeLayout.LayoutParams captionParams =  (RelativeLayout.LayoutParams)captionTextView.getLayoutParams();
                captionParams.width = screenWidth;
                captionParams.height = screenHeight;
                captionTextView.setLayoutParams(captionParams);
                captionTextView.fitTextSize(captionParams.width, captionParams.height);
            }            
        }

        // Layout all overlays relative to the fullscreen 
        int xOffset = (buffer.getMeasuredWidth() - screenWidth) / 2;
        int yOffset = (buffer.getMeasuredHeight() - screenHeight) / 2;
        
        Set<TrackInfo> tracks = overlayViews.keySet();        
        for(TrackInfo info : tracks){
            
            ImageView view = (ImageView) overlayViews.get(info);
            
            int xPadding = 0, yPadding = 0;
            
            // A nonzero level or slot marks absolute pixel coordinates, as in applyTrackInfo;
            // otherwise weight and scale are fractions of the video area, so weight 0.1 on a width
            // of 1920 gives 192 before the offset is added.
            if(( info.getLevel() != 0) || (info.getSlot() != 0)){
                xPadding = info.getDepth();
                yPadding = info.getIndex();
            }else{
                xPadding = (int) (screenWidth * info.getWeight());
                yPadding = (int) (screenHeight * info.getScale());
            }
            
            //Apply padding offset from the full screen
            xPadding += xOffset;
            yPadding += yOffset;
                
            // Only the top and left padding position the image; right and bottom stay 0.
            view.setPadding(xPadding, yPadding, 0, 0);
        }

    }
    
    private void prepareDataSource(){
        
        // Called from both attachSurfaceWithHooks and surfaceCreated; with no player yet it does
        // nothing, so preparation waits until a player exists.
        if(player == null)
            return;
        
        try {

            // Only the first call after stop() opens the data source and sets the player's source
            // with the pending seek as start position; later calls go straight to prepareAsync.
            if(dataSource == null){
                
                dataSource = new MediaXDataSource();
                dataSource.open(sourceUrl, streamTypeName(this.engineType), requestHeaders);
                                
                player.setDataSource(sourceUrl, null, streamTypeName(this.engineType), pendingSeekPosition, null, null);
            }

            // The player is asynchronous: it signals when it's prepared before playing
            player.prepareAsync();
        }
        catch (Exception e) {
            // Any exception from opening, setDataSource or prepareAsync is swallowed and leaves
            // prepared false, so later commands keep being recorded as pending.
            prepared = false;

        }
    }
    
    private void copyAssetToFile(Context context, String outFileName, String assetFilePath) throws IOException {
        InputStream input = null;
        FileOutputStream output = null;

        try {
            
            //Open your local asset as a stream
            input = context.getAssets().open(assetFilePath);
                  
            // Copy input stream to file
            output = new FileOutputStream(outFileName);
            // FileOutputStream truncates an existing file, so every initPlayer rewrites both
            // copies from the assets.
            copyStream(input, output, 4096);         

        } finally {
            if (output != null) {
                output.close();
            }
            if (input != null) {
                input.close();
            }
        }    
    }
    
    /**
     * Requires imageOverlayView to be set with an Activity as its context, because the visibility
     * update is posted to that activity's UI thread, and requires eventListener to be set.
     */
    void updatePlaybackSeconds(int seconds) {
        // The argument is divided by 1000 with integer division: 65432 becomes 65, which is both
        // stored and passed to the listener.
        int elapsedSeconds = currentSeconds = seconds / 1000;
        
        ((Activity)imageOverlayView.getContext()).runOnUiThread(new ImageVisibilityUpdater(this));
        
        eventListener.onBitrateChanged(elapsedSeconds);
    }

    /**
     * Maps the inherited engineType to the stream type name given to the data source and the
     * player; any value other than 0 to 3 yields null.
     */
    private String streamTypeName(int type) {
        switch(type) {
            case 0:
                return "hls";
            case 1:
                return "iisss";
            case 2:
                return "envelope";
            case 3:
                return "dash";
            default:
                return null;
        }
    }

    /**
     * Draws timed subtitle regions as text or decoded images; onDraw writes each region's geometry
     * into the engine's subtitle fields and drawSubtitleText reads them back.
     */
    private class SubtitleView extends View{
        
        private Paint textPaint = new Paint();
        private Paint backgroundPaint = new Paint();
        
        private Typeface monoTypeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
        private Typeface monoItalicTypeface = Typeface.create(Typeface.MONOSPACE, Typeface.ITALIC);
        private Typeface boldItalicTypeface = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD_ITALIC);
        
        public SubtitleView(Context context, AttributeSet attrs){
            super(context, attrs);
            this.setDrawingCacheEnabled(true);
        }
        
        /**
         * Colour, alignment and fill are set on every call; the text size comes from the last
         * fitTextSize.
         */
        private void drawSubtitleText(Canvas canvas, byte[] data){
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setColor(0xffffffff);
            textPaint.setAntiAlias(true);
            
            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setARGB(128, 0, 0, 0);
            backgroundPaint.setAntiAlias(true);

            // Runs on every draw, so a changed parent or stream size is picked up before the text
            // is laid out.
            layoutOverlays();

            if((data != null) && (data.length > 0)){
                canvas.save();
                
                //Null-terminated string
                String textStr = new String(data, 0, data.length - 1);
                
                // The text, with its final terminator byte dropped, is parsed as HTML so markup
                // can style spans; a one-byte array yields an empty string, which draws no box and
                // no visible text.
                Spanned spanText = Html.fromHtml(textStr);
                
                // StaticLayout needs a TextPaint
                TextPaint staticPaint = new TextPaint(textPaint);
                // Alignment values other than 0, 1 and 2 keep the normal (left) alignment.
                Layout.Alignment layoutAlign = Layout.Alignment.ALIGN_NORMAL;
                if(subtitleAlign == ALIGN_LEFT){
                    layoutAlign = Layout.Alignment.ALIGN_NORMAL;
                }else if(subtitleAlign == ALIGN_CENTER){
                    layoutAlign = Layout.Alignment.ALIGN_CENTER;
                }else if(subtitleAlign == ALIGN_RIGHT){
                    layoutAlign = Layout.Alignment.ALIGN_OPPOSITE;                 
                }
                // The layout wraps at the region width; spacing multiplier 1 and extra 0 keep the
                // font's own line spacing.
                StaticLayout textLayout = new StaticLayout(spanText, staticPaint, subtitleExtentX, layoutAlign, 1.0f, 0.0f, true);
                
                //Translate position to starting positions
                canvas.translate(subtitleOriginX, subtitleOriginY);
                
                // Align the background rectangle to the text lines
                float textHeight = 0.0f;
                if(!textStr.equals("")){
                    
                    float boxLeft = 0.0f;
                    float maxLineWidth = 0.0f;
                    
                    int lines = textLayout.getLineCount();
                    for(int index = 0; index < lines; ++index){
                        maxLineWidth = Math.max(maxLineWidth, textLayout.getLineMax(index));
                    }
                    
                    boxLeft = subtitleOriginX;
                    float pad = textPaint.getFontSpacing() / 2.0f;
                    // compute the left for alignment
                    if(subtitleAlign == ALIGN_LEFT){
                        boxLeft = 0.0f - pad;
                    }else if(subtitleAlign == ALIGN_CENTER){
                        boxLeft = (textLayout.getWidth() - maxLineWidth)/2.0f - pad;
                    }else if(subtitleAlign == ALIGN_RIGHT){
                        boxLeft = textLayout.getWidth() - maxLineWidth - pad;
                    }
                    float boxTop = 0.0f - pad;
                    // The bottom edge uses the bottom of the last line, plus the padding.
                    textHeight = textLayout.getLineBottom(lines - 1);
                    float rectRound = 10.0f;
                    canvas.drawRoundRect(new RectF(boxLeft, boxTop, boxLeft + maxLineWidth + 2 * pad, textHeight + pad), rectRound, rectRound, backgroundPaint);
                }
                
                //Draw the text 
                textLayout.draw(canvas);
                
                canvas.restore();
            }
            
        }
        
        /**
         * Grows the monospace size one unit at a time until a 40-character line reaches the width
         * or the size reaches 1000, then shrinks it until 15 lines fit in the height, with a floor
         * of 1; the height limit wins over the width.
         */
        void fitTextSize(int width, int height){
            
            // A zero or negative size, as before the first layout, leaves the previous text size
            // untouched.
            if((width <= 0) || (height <= 0)){
                return;                 
            }
            
            textPaint.setTypeface(monoTypeface);
            
            float testSize = 0.0f;
            do {
                testSize += 1.0f;
                textPaint.setTextSize(testSize);
            } while ((textPaint.measureText("1234567890123456789012345678901234567890") < width) && (testSize < 1000.0f));

            while ((testSize > 1.0f) && (textPaint.getFontSpacing() * 15 >= height)) {
                testSize -= 1.0f;
                textPaint.setTextSize(testSize);
            }
        }
        
        @Override
        public void onDraw(Canvas canvas) {

            // Nothing is drawn with a null or empty array, so setting empty regions clears the
            // view on the next invalidate.
            if ((subtitleRegions != null) && (subtitleRegions.length > 0)) {
                
                int textureWidth = getWidth();
                int textureHeight = getHeight();
                
                // Scale from the stream frame dimensions to this view's size
                float scaleX = (float) textureWidth / getVideoWidth();
                float scaleY = (float) textureHeight / getVideoHeight();
                
                // Geometry starts as the whole view on each draw; each key below overrides one
                // part, and values carry over from one region map to the next unless replaced.
                subtitleOriginX = 0;
                subtitleOriginY = 0;
                subtitleAlign = ALIGN_LEFT;
                subtitleExtentX = textureWidth;
                subtitleExtentY = textureHeight;
                
                for (int index = 0; index < subtitleRegions.length; ++index) {
                    HashMap map = (HashMap) subtitleRegions[index];
                    
                    if (map != null) {
                        Set<String> keys = map.keySet();
                        for (String key : keys) {
                            
                            // CLEAR in a map stops drawing of that map and every later one; keys
                            // are visited in HashMap order, so some geometry fields may already
                            // have been changed.
                            if (key.equals("CLEAR")) {
                                return;
                            }
                            else if (key.equals("REGION_ORIGIN_X_PX")) {
                                // Pixel values are in stream frame coordinates and are scaled to
                                // the view, the compound assignment truncating to int: a 1920-wide
                                // stream in a 960-wide view gives scaleX 0.5, so an origin of 200
                                // becomes 100.
                                subtitleOriginX = (Integer)map.get(key);
                                subtitleOriginX *= scaleX;
                            }
                            else if (key.equals("REGION_ORIGIN_Y_PX")) {
                                subtitleOriginY = (Integer)map.get(key);
                                subtitleOriginY *= scaleY;
                            }
                            else if (key.equals("REGION_EXTENT_X_PX")) {
                                subtitleExtentX = (Integer)map.get(key);
                                subtitleExtentX *= scaleX;
                            }
                            else if (key.equals("REGION_EXTENT_Y_PX")) {
                                subtitleExtentY = (Integer)map.get(key);
                                subtitleExtentY *= scaleY;
                            }
                            else if (key.equals("REGION_ORIGIN_X_PERCENT")) {
                                // Percent values are taken of the view size with integer division:
                                // 10 on a 960-wide view gives 96.
                                int value = (Integer)map.get(key);
                                subtitleOriginX = (value * textureWidth) / 100;
                            }
                            else if (key.equals("REGION_ORIGIN_Y_PERCENT")) {
                                int value = (Integer)map.get(key);
                                subtitleOriginY = (value * textureHeight) / 100;
                            }
                            else if (key.equals("REGION_EXTENT_X_PERCENT")) {
                                int value = (Integer)map.get(key);
                                subtitleExtentX = (value * textureWidth) / 100;
                            }
                            else if (key.equals("REGION_EXTENT_Y_PERCENT")) {
                                int value = (Integer)map.get(key);
                                subtitleExtentY = (value * textureHeight) / 100;
                            }
                            else if (key.equals("STYLE_TEXTALIGN")) {
                                subtitleAlign = (Integer)map.get(key);
                            }
                        }

                        // An image region is scaled into the region rectangle; bytes BitmapFactory
                        // cannot decode give null and are skipped.
                        byte[] value = (byte[]) map.get("CONTENT_IMG_DATA");
                        if (value != null) {
                            // Render image
                            Bitmap bitmap = BitmapFactory.decodeByteArray(value, 0, value.length);
                            if (bitmap != null) {
                                Rect rect = new Rect(subtitleOriginX, subtitleOriginY, subtitleOriginX + subtitleExtentX, subtitleOriginY + subtitleExtentY);
                                canvas.drawBitmap(bitmap, null, rect, textPaint);
                            }
                        }
                        
                        // Text is drawn after any image from the same map, so it lies on top of
                        // it.
                        value = (byte[]) map.get("CONTENT_TEXT");
                        if (value != null) {
                            drawSubtitleText(canvas, value);
                        }
                        
                        value = (byte[]) map.get("CONTENT_IMG_URL");

                    }
                }

            }

        }
 
        /**
         * With the aspect surface the view takes the letterboxed size inside the offered specs,
         * the same calculation AspectSurfaceView uses, so the overlay covers exactly the picture.
         */
        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            
            if(surfaceView instanceof AspectSurfaceView){
                int screenWidth;
                int screenHeight;

                int videoWidth = ObteriaPlayerEngine.this.videoWidth;
                int videoHeight = ObteriaPlayerEngine.this.videoHeight;

                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = MeasureSpec.getSize(heightMeasureSpec);

                // Fill the available area with the proper scale for the stream size and player window size.
                if (videoWidth * height > width * videoHeight) {
                    // video is wider than surface
                    int newHeight = (width * videoHeight) / videoWidth;
                    screenWidth = width;
                    screenHeight = newHeight;
                } else if (videoWidth * height < width * videoHeight) {
                    // video is higher than surface
                    int newWidth = (height * videoWidth) / videoHeight;
                    screenWidth = newWidth;
                    screenHeight = height;
                } else {
                    screenWidth = width;
                    screenHeight = height;
                }

                int widthSpec = MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.EXACTLY);
                int heightSpec = MeasureSpec.makeMeasureSpec(screenHeight, MeasureSpec.EXACTLY);
                super.onMeasure(widthSpec, heightSpec);
            }else{
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
                // Without the aspect surface, this view copies the size that layoutOverlays or
                // setVideoRect gave the surface.
                setMeasuredDimension(layoutParams.width, layoutParams.height);
            }
        }
    }
    
    /**
     * Draws the first caption row as HTML text centred in 80 percent of the view's width, its last
     * line ending at 90 percent of the height, over a translucent rounded box.
     */
    private class CaptionTextView extends View{
        
        private Paint textPaint = new Paint();
        private Paint backgroundPaint = new Paint();
        
        private Typeface monoTypeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
        private Typeface monoItalicTypeface = Typeface.create(Typeface.MONOSPACE, Typeface.ITALIC);
        private Typeface boldItalicTypeface = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD_ITALIC);
        
        public CaptionTextView(Context context, AttributeSet attrs){
            super(context, attrs);
            this.setDrawingCacheEnabled(true);
        }
                
        /**
         * Same sizing rule as SubtitleView.fitTextSize: 40 monospace characters across at most and
         * 15 lines down.
         */
        void fitTextSize(int width, int height){
            
            if((width <= 0) || (height <= 0)){
                return;                 
            }
            
            textPaint.setTypeface(monoTypeface);
            
            float testSize = 0.0f;
            do {
                testSize += 1.0f;
                textPaint.setTextSize(testSize);
            } while ((textPaint.measureText("1234567890123456789012345678901234567890") < width) && (testSize < 1000.0f));

            while ((testSize > 1.0f) && (textPaint.getFontSpacing() * 15 >= height)) {
                testSize -= 1.0f;
                textPaint.setTextSize(testSize);
            }
        }
        
        @Override
        public void onDraw(Canvas canvas) {
            
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setColor(0xffffffff);
            textPaint.setAntiAlias(true);
            
            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setARGB(128, 0, 0, 0);
            backgroundPaint.setAntiAlias(true);

            // Called on each draw so the view's size follows the stream and parent before the
            // caption is laid out.
            layoutOverlays();
            if((captionRows != null) && (captionRows.length > 0)) {
                canvas.save();
                
                int viewWidth = getWidth();
                int viewHeight = getHeight();
                
                // The first element must be a String; no other element is read.
                String textStr = (String)captionRows[0];
                
                Spanned spanText = Html.fromHtml(textStr);
                
                // StaticLayout needs a TextPaint
                TextPaint staticPaint = new TextPaint(textPaint);
                Layout.Alignment layoutAlign = Layout.Alignment.ALIGN_CENTER;
                
                float widthRatio = 0.8f;
                
                StaticLayout textLayout = new StaticLayout(spanText, staticPaint, (int)(viewWidth * widthRatio), layoutAlign, 1.0f, 0.0f, true);
                
                // Example: a 1000x500 view gives an 800-wide layout, a left margin of 100 and a
                // bottom line at 450, so the caption ends 50 pixels above the view's bottom edge.
                float leftMargin = ((float)viewWidth * (1.0f - widthRatio))/2.0f;
                float bottomMargin = ((float)viewHeight * 1.8f)/2.0f;
                
                //Translate position to starting positions
                canvas.translate(leftMargin, bottomMargin - textLayout.getHeight());
                
                // Align the background rectangle to the text lines
                float textHeight = 0.0f;
                if(!textStr.equals("")){
                    
                    float boxLeft = 0.0f;
                    float maxLineWidth = 0.0f;
                    
                    int lines = textLayout.getLineCount();
                    for(int index = 0; index < lines; ++index){
                        maxLineWidth = Math.max(maxLineWidth, textLayout.getLineMax(index));
                    }
                    
                    maxLineWidth += textPaint.getFontSpacing() / 2.0f;
                    
                    boxLeft = (textLayout.getWidth() - maxLineWidth) / 2.0f;
                    // The box spans the layout's full height from its top, so it covers every
                    // wrapped line.
                    textHeight = textLayout.getHeight();
                    float top = 0.0f;
                    float rr = 10.0f;
                    canvas.drawRoundRect(new RectF(boxLeft, top, boxLeft + maxLineWidth, textHeight), rr, rr, backgroundPaint);
                }
                
                //Draw the text 
                textLayout.draw(canvas);                
                canvas.restore();
            }           

        }
       
        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            
            if(surfaceView instanceof AspectSurfaceView){
                int screenWidth;
                int screenHeight;

                int videoWidth = ObteriaPlayerEngine.this.videoWidth;
                int videoHeight = ObteriaPlayerEngine.this.videoHeight;

                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = MeasureSpec.getSize(heightMeasureSpec);

                // Fill the available area with the proper scale for the stream size and player window size.
                if (videoWidth * height > width * videoHeight) {
                    // video is wider than surface
                    int newHeight = (width * videoHeight) / videoWidth;
                    screenWidth = width;
                    screenHeight = newHeight;
                } else if (videoWidth * height < width * videoHeight) {
                    // video is higher than surface
                    int newWidth = (height * videoWidth) / videoHeight;
                    screenWidth = newWidth;
                    screenHeight = height;
                } else {
                    screenWidth = width;
                    screenHeight = height;
                }

                int widthSpec = MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.EXACTLY);
                int heightSpec = MeasureSpec.makeMeasureSpec(screenHeight, MeasureSpec.EXACTLY);
                super.onMeasure(widthSpec, heightSpec);
            }else{
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
                setMeasuredDimension(layoutParams.width, layoutParams.height);
            }
        }
    }
    
    /**
     * Draws teletext rows centred on a band of at least 40 columns, first as black background
     * blocks and then as per-character coloured text, only while closed captions are on.
     */
    private class TeletextView extends View {
 
        private Paint textPaint = new Paint();
        private Paint backgroundPaint = new Paint();
 
        private Typeface monoTypeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
        private Typeface monoItalicTypeface = Typeface.create(Typeface.MONOSPACE, Typeface.ITALIC);
        
        /**
         * Reused buffer of per-character advance widths; grown when a row is longer than it and
         * never shrunk.
         */
        private float[] characterWidths = new float[64];
        
        public TeletextView(Context context, AttributeSet attrs){
            super(context, attrs);
            this.setDrawingCacheEnabled(true);
        }
        
        /**
         * Same sizing rule as the other overlays: 40 monospace characters across at most and 15
         * lines down.
         */
        void fitTextSize(int width, int height){
            
            if((width <= 0) || (height <= 0)){
                return;                 
            }
            
            textPaint.setTypeface(monoTypeface);
            
            float testSize = 0.0f;
            do {
                testSize += 1.0f;
                textPaint.setTextSize(testSize);
            } while ((textPaint.measureText("1234567890123456789012345678901234567890") < width) && (testSize < 1000.0f));

            while ((testSize > 1.0f) && (textPaint.getFontSpacing() * 15 >= height)) {
                testSize -= 1.0f;
                textPaint.setTextSize(testSize);
            }
        }
        
        @Override
        public void onDraw(Canvas canvas) {
            
            textPaint.setTextAlign(Paint.Align.LEFT);
                
            // The teletext width is this view's own width, which layoutOverlays sets to the
            // teletext area.
            int viewWidth =  getWidth();
            
            // Set the background rectangle to black
            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setColor(0xff000000);
            
            // Both the caption flag and a row array are needed, so setClosedCaption(false) hides
            // teletext without clearing the rows.
            if(closedCaptionOn && (teletextRows != null)){
                /** 
                * Two passes:
                *   1)  Draw the black background rectangles that are just wide enough to hold the text
                *   2)  Draw the text itself over the background
                */
                for(int pass = 0; pass < 2; pass++){
                    
                    // Set the cursor to the first teletext row
                    float lineY = textPaint.getFontSpacing();
                    // The array is read in steps of three, so its length must be a multiple of 3;
                    // each row's baseline is one font spacing below the previous, starting one
                    // spacing from the top in both passes.
                    for(int rowOffset = 0; rowOffset < teletextRows.length; rowOffset += 3){
                        
                        // Each visual row is made of text, colors and styles
                        String str = (String)teletextRows[rowOffset];
                        byte[] colors = (byte[])teletextRows[rowOffset + 1];
                        byte[] styles = (byte[])teletextRows[rowOffset + 2];
                        
                        if(characterWidths.length < str.length()){
                            characterWidths = new float[str.length()];
                        }
                        
                        // Fills one advance width per character of the row at the paint's current
                        // settings.
                        textPaint.getTextWidths(str, characterWidths);
                        
                        if(str.length() > 0){
                            
                            int beginPos = 0;
                            // trim drops leading and trailing characters up to space, NUL padding
                            // included; beginPos is where the trimmed text starts, so endPos is
                            // one past its last character.
                            String trimmed = str.trim();
                            beginPos = str.indexOf(trimmed);
                            
                            int endPos = trimmed.length() + beginPos;
                            // The centring width covers at least 40 columns, so short rows share
                            // the left edge of full-width rows.
                            int lastColumn = (endPos > 40)? endPos : 40; // at least 40 columns
                            
                            // Determine the center alignment
                            float letterX = viewWidth;
                            float centerAlignStart = 0.0f;
                            
                            // Example: a 1000-wide view with 20-wide characters over 40 columns
                            // leaves 200, so rows start at 100; when the columns are wider than
                            // the view, rows start at 0.
                            for (int index = 0; index < lastColumn; ++index) {
                                letterX -= characterWidths[index];
                            }
                            
                            if(letterX > 0.0f){
                                centerAlignStart = letterX / 2.0f;
                            }
                            
                            //Draw text box underneath the actual text
                            if(pass == 0){                                
                                // Find the string's boundary
                                int firstNonWhiteSpaceIndex = 0;
                                int lastNonWhiteSpaceIndex = 0;
                                boolean notDoneFinding = true;
                                // Spaces and NUL both count as blank; a row with no other
                                // character leaves both bounds at 0, so only column 0 gets a
                                // block.
                                for(int activeCol = 0; activeCol < str.length(); activeCol++){
                                    if((str.charAt(activeCol) != '\0') && (str.charAt(activeCol) != ' ')){
                                        if(notDoneFinding){
                                            firstNonWhiteSpaceIndex = activeCol;
                                            notDoneFinding = false;
                                        }                                        
                                        lastNonWhiteSpaceIndex = activeCol;
                                    }                                    
                                }
                                
                                // ascent is negative, so the block top sits the full ascent plus
                                // half the descent above the baseline, and its height is one line
                                // spacing plus the descent.
                                float rectTop = lineY - (textPaint.descent()/2.0f - textPaint.ascent());
                                float rectHeight = textPaint.getFontSpacing() + textPaint.descent();
                                
                                // Draw the background rectangles
                                for(int index = 0; index < str.length(); ++index){
                                    if ((index >= firstNonWhiteSpaceIndex) && (index <= lastNonWhiteSpaceIndex)) {
                                        // Each block runs from one character width left of the
                                        // glyph to one width past its right edge, so neighbouring
                                        // blocks merge into one bar with a one-width margin at
                                        // each end.
                                        float rectLeft = centerAlignStart - characterWidths[index];
                                        canvas.drawRect(rectLeft, rectTop, centerAlignStart + characterWidths[index] * 2.0f, rectTop + rectHeight,
                                                        backgroundPaint);
                                    }
                                    // The pen advances for every column, blank or not, so the
                                    // blocks line up with the glyphs drawn in the second pass.
                                    centerAlignStart += characterWidths[index];
                                }
                            }else{                                
                                // Draw the text string with formatting 
                                for(int index = 0; index < str.length(); ++index){
                                    // Characters beyond the colour array keep colour value 0,
                                    // which Paint draws fully transparent.
                                    int rgbPaletteIndex = 0;
                                    
                                    if(index < colors.length){
                                        // An index outside the seven-entry palette is rewritten to
                                        // 0 in the row array itself, so that character shows white
                                        // on this and every later draw.
                                        if((colors[index] < 0) || (colors[index] >= OVERLAY_PALETTE.length)){
                                            colors[index] = 0;
                                        }
                                        rgbPaletteIndex = OVERLAY_PALETTE[colors[index]];
                                    }
                                    
                                    // Set the italic and underlining from the style flags
                                    if(index < styles.length){
                                        // Style bit 0x01 picks the italic monospace face and bit
                                        // 0x02 underlines; characters beyond the style array keep
                                        // the previous character's settings.
                                        textPaint.setTypeface(((styles[index] & 0x01) == 0) ? monoTypeface : monoItalicTypeface);
                                        textPaint.setUnderlineText((styles[index] & 0x02) != 0);
                                    }
                                    
                                    // Each character is drawn on its own so its own colour and
                                    // style apply.
                                    textPaint.setColor(rgbPaletteIndex);
                                    
                                    // Draw the individual character
                                    canvas.drawText(str, index, index + 1, centerAlignStart, lineY, textPaint);
                                    
                                    centerAlignStart += characterWidths[index];
                                }
                            }
                            
                        }
                        
                        // Move the text cursor down by the line spacing
                        lineY += textPaint.getFontSpacing();
                        
                    }
                }
                
            }
            
        }
        
        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            
            // Same letterbox measurement as the other overlays when the engine owns the surface;
            // otherwise it copies the surface's layout size.
            if(surfaceView instanceof AspectSurfaceView){
                int screenWidth;
                int screenHeight;

                int videoWidth = ObteriaPlayerEngine.this.videoWidth;
                int videoHeight = ObteriaPlayerEngine.this.videoHeight;

                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = MeasureSpec.getSize(heightMeasureSpec);

                // Fill the available area with the proper scale for the stream size and player window size.
                if (videoWidth * height > width * videoHeight) {
                    // video is wider than surface
                    int newHeight = (width * videoHeight) / videoWidth;
                    screenWidth = width;
                    screenHeight = newHeight;
                } else if (videoWidth * height < width * videoHeight) {
                    // video is higher than surface
                    int newWidth = (height * videoWidth) / videoHeight;
                    screenWidth = newWidth;
                    screenHeight = height;
                } else {
                    screenWidth = width;
                    screenHeight = height;
                }

                int widthSpec = MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.EXACTLY);
                int heightSpec = MeasureSpec.makeMeasureSpec(screenHeight, MeasureSpec.EXACTLY);
                super.onMeasure(widthSpec, heightSpec);
            }else{
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
                setMeasuredDimension(layoutParams.width, layoutParams.height);
            }
        }
    }

    /**
     * Surface the engine builds when no surface is given; it measures itself to the largest size
     * with the stream's aspect ratio inside the offered space, and is passed to
     * PlayerEngine.enableSecure when constructed.
     */
    class AspectSurfaceView extends SurfaceView
    {
        Context context;
        
        public AspectSurfaceView(Context context) 
        {
            super(context);
            this.context = context;
            PlayerEngine.enableSecure(this);
        }
        @Override 
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
        {
            int screenWidth;
            int screenHeight;

            int videoWidth = ObteriaPlayerEngine.this.videoWidth;
            int videoHeight = ObteriaPlayerEngine.this.videoHeight;

            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            // Fill the available area with the proper scale for the stream size and player window size.
            if (videoWidth * height > width * videoHeight) {
                // video is wider than surface
                screenWidth = width;
                screenHeight = (width * videoHeight) / videoWidth;
            } else if (videoWidth * height < width * videoHeight) {
                // video is higher than surface
                screenHeight = height;
                screenWidth = (height * videoWidth) / videoHeight;
            } else {
                screenWidth = width;
                screenHeight = height;
            }

            // Example: a 1920x1200 spec with a 1280x720 stream measures 1920x1080; with a 0x0
            // stream both products are 0 and the whole spec is taken.
            int widthSpec = MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(screenHeight, MeasureSpec.EXACTLY);
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    // Update the audio capabilities of the player when the audio output changes.
    @Override
    public void onHdmiAudioChanged(AudioCapabilities audioCaps) {

        // Before initPlayer or after stop() there is no player, and only the log line runs.
        if(player != null){
            player.setAudioCapabilities(audioCaps.getFormats(), audioCaps.getMaxChannels());
        }
        
        Log.d(LOG_TAG, "onAudioCapabilitiesChanged: " + audioCaps.toString());
    }

    /**
     * Copies until read returns -1, writing only the bytes each read filled; neither stream is
     * closed here, which copyAssetToFile does in its finally block.
     */
    public void copyStream(InputStream in, OutputStream out, int buffersize)
            throws IOException {
        byte[] buffer = new byte[buffersize];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    /**
     * Attaches with no preferred audio or subtitle track.
     */
    @Override
    public void attachSurface(Activity activity, int offset) {
        attachSurfaceWithHooks(activity,  offset, null, null);
    }
    
    @Override
    public void attachSurfaceWithHooks(Activity activity, int offset, LanguageTag audioTrack, LanguageTag subtitleTrack) {
        // Any negative offset is normalised to -1, the value meaning no start offset.
        if (offset < 0) {
            pendingSeekPosition = -1;
        }
        else {
            pendingSeekPosition = offset;
        }
        this.audioTrack = audioTrack;
        this.subtitleTrack = subtitleTrack;
        
        // Resets the per-session state, so the engine can be attached again after stop() has
        // released it.
        this.playing = false;
        this.released = false;
        this.prepared = false;
        this.live = false;    
        currentSeconds = 0;        
        currentPosition = 0;
        duration = 0;
        
        // Playback is requested up front, so once the player reports prepared it starts without a
        // separate play().
        pendingState = PENDING_PLAY;
        
        // Without a surface the player is built right away; with one, surfaceCreated builds it.
        if (surfaceView == null) {
            initPlayer();
        }
        
        prepareDataSource();
        
        // If the surface is already valid its created callback has passed, so surfaceCreated is
        // called directly to bind the player.
        if(surfaceView != null){
            SurfaceHolder holder = surfaceView.getHolder();
            if (holder.getSurface() != null && holder.getSurface().isValid()) {
                surfaceCreated(holder);
            }
        }
    }

    /**
     * Before preparation the request is only recorded; on a player that is already playing start
     * is skipped, but the pending state is still cleared.
     */
    @Override
    public void play() {
        if ((player != null) && prepared) {
            if (!player.isPlaying()) {
                player.start();
            }
            pendingState = PENDING_NONE;
        }
        else {
            pendingState = PENDING_PLAY;
        }
    }

    @Override
    public boolean isPlaying() {
        if (prepared && (player != null)){
            return player.isPlaying();
        }
        
        return false;
    }

    /**
     * Unlike play, this calls start without first asking whether the player is already playing.
     */
    @Override
    public void resume() {
        if (prepared) {
            player.start();
            pendingState = PENDING_NONE; 
        }
        else {
            pendingState = PENDING_PLAY;
        }
    }

    /**
     * A pause before preparation replaces any pending play, so the stream does not start on its
     * own once prepared.
     */
    @Override
    public void pause() {
        if (prepared) {
            player.pause();
            pendingState = PENDING_NONE;
        }
        else {
            pendingState = PENDING_PAUSE;
        }
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public boolean isStopped() {
        String[] versions = {"3.1", "3.2", "4."};
        boolean match = false;
        for (String v : versions) {
            if (Build.VERSION.RELEASE.toLowerCase().startsWith(v.toLowerCase())) {
                match = true;
            }
        }
        return match;
    }

    @Override
    public boolean isBuffering() {
        return true;
    }

    @Override
    public void setVolume(int newVolume) {
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }

    @Override
    public int getVideoWidth() {
        return videoWidth;
    }

    /**
     * While prepared, refreshes the live flag from the player's isLive count; otherwise returns
     * the last value, which attach and stop reset to false.
     */
    @Override
    public boolean isReady() {
        if (prepared) {
            live = player.isLive() > 0;
        } 
        return live;
    }

    /**
     * Tears down in order: the HDMI receiver, the player's listeners, the player, the views the
     * engine added, the orientation listener and the data source, then resets the session fields.
     */
    @Override
    public void stop() {
        
        // Stop listening for audio output changes
        try{
            if(audioDetector != null){
                audioDetector.unregister();
                audioDetector = null;
            }
        }catch(Exception e){
        }
        
        // The listeners are cleared before stop and release, so none of these callbacks reaches
        // the engine during teardown.
        if (player != null) {            
            player.setListener((ObteriaAndroidPlayerAPI.OnSeekCompleteListener) null);
            player.setListener((ObteriaAndroidPlayerAPI.OnPreparedListener) null);
            player.setListener((ObteriaAndroidPlayerAPI.OnStartListener) null);
            player.setListener((ObteriaAndroidPlayerAPI.OnErrorListener) null);
            player.setListener((ObteriaAndroidPlayerAPI.OnVideoSizeChangedListener) null);
            player.setListener((ObteriaAndroidPlayerAPI.OnMetadataListener) null);
            player.setListener((ObteriaAndroidPlayerAPI.OnCustomEventListener) null);
            
            if (player.isPlaying()) {
                player.stop();
            }
            
            player.release();
            player = null;
            prepared = false;
        }
        
        // Only a surface the engine built is removed; a caller's surface stays in its layout.
        if((surfaceView != null) &&
           (surfaceView instanceof AspectSurfaceView) &&
            container != null){    
            container.removeView(surfaceView);
        }
                
        if ((container != null) && (parentLayout != null)) {
            parentLayout.removeView(container);
        }
        
        if(orientationListener != null){
            orientationListener.disable();
            orientationListener = null;
        }
        
        if (dataSource != null) {
            dataSource.close();
            dataSource = null;
        }
        
        // Each overlay must still have a ViewGroup parent at this point, since the removal casts
        // getParent().
        if (teletextView != null) {
            teletextView.setVisibility(View.INVISIBLE);
            ((ViewGroup)teletextView.getParent()).removeView(teletextView);
            teletextView = null;
        }
        
        if (captionTextView != null) {
            captionTextView.setVisibility(View.INVISIBLE);
            ((ViewGroup)captionTextView.getParent()).removeView(captionTextView);
            captionTextView = null;
        }
        
        if (subtitleView != null){
            subtitleView.setVisibility(View.INVISIBLE);
            ((ViewGroup)subtitleView.getParent()).removeView(subtitleView);
            subtitleView = null;
        }
        
        if (imageOverlayView != null) {
            imageOverlayView.setVisibility(View.INVISIBLE);
            ((ViewGroup)imageOverlayView.getParent()).removeView(imageOverlayView);
            imageOverlayView = null;
        }
        
        // Removing the callback stops later surface events from reaching this engine.
        if (surfaceView != null) {
            SurfaceHolder holder = surfaceView.getHolder();
            holder.removeCallback(this);
        }
        surfaceView = null;
        surfaceHolder = null;
        container = null;
        parentLayout = null;
        sourceUrl = null;
        this.requestHeaders = null;
        this.pendingSeekPosition = -1;
        this.videoWidth = this.videoHeight = 0;
        this.layoutLocked = false;
        this.captionsEnabled = false;
        this.playing = false;
        // Blocks surfaceCreated from rebuilding the player until the next attachSurfaceWithHooks
        // clears it.
        this.released = true;
        currentSeconds = 0;        
        currentPosition = 0;
        duration = 0;
        this.closedCaptionOn = false;
        this.backgroundPlayback = false;
        this.teletextRows = null;    
        this.captionRows = null;
        this.subtitleRegions = null;
        this.eventListener = null;
        this.audioTrack = null;
        this.subtitleTrack = null;
        this.pendingState = PENDING_NONE;
    }

    @Override
    public int getPlaybackSeconds() {
        return currentSeconds;
    }

    @Override
    public int getDuration() {
        // The cache is refreshed only while prepared, so the value captured in surfaceDestroyed is
        // what later callers get.
        if (prepared && (player != null)) {
            duration = player.getDuration();
        }
        return duration;
    }

    @Override
    public int getPosition() {
        if (prepared && (player != null)) {
            currentPosition = player.getCurrentPosition();
        }
        return currentPosition;
    }

    @Override
    public void setPosition(int offset) {
        
        // Negative offsets are ignored; before preparation the offset is stored for
        // prepareDataSource to pass as the start position.
        if(offset < 0){
            return;
        }
        if (prepared) {
            player.seekTo(offset);
        }else{
            pendingSeekPosition = offset;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        
        // After stop() surface creation is ignored until the engine is attached again.
        if (released) {
            return;
        }

        // initPlayer returns at once when a player already exists, so this only binds the new
        // holder and prepares again.
        initPlayer();
        if (player != null) {
            surfaceHolder = holder;
            player.setSurfaceHolder(surfaceHolder);
            prepareDataSource();
        }

        // The previous orientation listener is disabled first so only one is enabled at a time.
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }
        orientationListener = new OrientationListener(this, surfaceView.getContext());
        
        // The overlays are laid out for the new surface before orientation changes are listened
        // for.
        layoutOverlays();
        orientationListener.enable();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {

        try{
            if(player != null){
                player.isPlaying();
                // The player is detached from the surface but not released; a later surfaceCreated
                // binds the new holder and prepares again.
                player.detachSurface();                
            }
        }catch (NullPointerException ex){
        }
        
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }
        
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }
        
        // Position and duration are cached while prepared is still true, then prepared is cleared
        // so player calls stop until the next preparation.
        getPosition();
        getDuration();
        prepared = false;
    }

    /**
     * Returns an empty string until the player is prepared.
     */
    @Override
    public String getSelectedAudioTrackName(long handle) {
        if (prepared) {
            return player.getSelectedVideoTrackLabel();
        }
        return "";
    }

    /**
     * Returns null, not an empty list, until the player is prepared.
     */
    @Override
    public List getAudioTracks(long handle) {
        if (prepared) {
            return player.getVideoTracks();
        }
        return null;
    }
    
    @Override
    public void setAudioTrackName(long handle, String name) {
        if (prepared) {
            player.selectVideoTrack(name);
        }
    }

    @Override
    public String getSelectedSubtitleTrackName(long handle) {
        if (prepared) {
            return player.getSelectedAudioTrackLabel();
        }
        return "";
    }

    @Override
    public List getSubtitleTracks(long handle) {
        if (prepared) {
            return player.getAudioTracks();
        }
        return null;
    }

    @Override
    public void setSubtitleTrackName(long handle, String name) {
        if (prepared) {
            player.selectAudioTrack(name);
        }
    }
    
    /**
     * The flag is kept in a field so initPlayer can pass it to a player created later, and it also
     * gates TeletextView drawing.
     */
    @Override
    public void setClosedCaption(boolean enabled){
        closedCaptionOn = enabled;
        
        if(player != null){
            player.setClosedCaption(enabled);
        }
    }
    
    /**
     * Ignored before the player is prepared; the tag is not stored for later.
     */
    @Override
    public void setSubtitleTrack(LanguageTag tag) {
        if(prepared){
            player.selectAudioTrack(tag);
        }
    }

    @Override
    public LanguageTag getSelectedSubtitleTrack() {
        if (prepared) {
            return LanguageTag.fromTrack(player.getSelectedAudioTrack());
        }
        return null;
    }

    @Override
    public LanguageTag getSelectedAudioTrack() {
        if (prepared) {
            return LanguageTag.fromTrack(player.getSelectedVideoTrack());
        }
        return null;
    }

    @Override
    public void setAudioTrack(LanguageTag tag) {
        if(prepared){
            player.selectVideoTrack(tag);
        }
    }

    /**
     * The prepared player is handled as a finished seek: the engine is marked prepared and the
     * pending playback state is applied.
     */
    void handlePrepared() {
        new ApiReadyAdapter(this).onSeekComplete(player);
    }

    // Custom command 1 carries subtitle regions, 2 caption rows and 3 teletext rows.
    void onSubtitleTrackCommand(Object[] parameters) {
        setSubtitleRegions(parameters);
    }

    void onAudioTrackCommand(Object[] parameters) {
        setCaptionRows(parameters);
    }

    void onAlternateAudioTrackCommand(Object[] parameters) {
        setTeletextRows(parameters);
    }

    /**
     * The player's statistics as text, or null without a player. ImageVisibilityUpdater shows the
     * image overlay only while the video codec entry reads "0".
     */
    Map<String, String> getOverlayParams() {
        if (player == null) {
            return null;
        }
        Map info = player.getInfo();
        if (info == null) {
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        for (Object key : info.keySet()) {
            // Keys and values go through String.valueOf, but a null value stays null rather than
            // becoming the text null.
            params.put(String.valueOf(key), info.get(key) == null ? null : String.valueOf(info.get(key)));
        }
        return params;
    }

    // isReady refreshes and returns the live flag.
    @Override
    public boolean isLive() {
        return isReady();
    }

    /**
     * invalidate schedules onDraw, where the new rows are read; without a view the rows are still
     * kept for a view created later.
     */
    void setCaptionRows(Object[] rows){

        captionRows = rows;
        
        if(captionTextView != null){
            captionTextView.invalidate();
        }
    }

    void setTeletextRows(Object[] rows){
        
        teletextRows = rows;
        
        if(teletextView != null){
            teletextView.invalidate();
        }
    }

    void setSubtitleRegions(Object[] regions){
        subtitleRegions = regions;
        
        if(subtitleView != null){
            subtitleView.invalidate();
        }
    }

    @Override
    public void setDataSource(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    /**
     * Needs surfaceView to be set; overlays that were never created are skipped.
     */
    @Override
    public void setVisible(boolean enabled) {
        
        if(enabled){
            surfaceView.setVisibility(View.VISIBLE);
            if(imageOverlayView != null){
                imageOverlayView.setVisibility(View.VISIBLE);
            }
            if(teletextView != null){
                teletextView.setVisibility(View.VISIBLE);
            }
            if(captionTextView != null){
                captionTextView.setVisibility(View.VISIBLE);
            }
            if(subtitleView != null){
                subtitleView.setVisibility(View.VISIBLE);
            }
        }else{
            surfaceView.setVisibility(View.INVISIBLE);
            if(imageOverlayView != null){
                imageOverlayView.setVisibility(View.INVISIBLE);
            }
            if(teletextView != null){
                teletextView.setVisibility(View.INVISIBLE);
            }
            if(captionTextView != null){
                captionTextView.setVisibility(View.INVISIBLE);
            }
            if(subtitleView != null){
                subtitleView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void applyTrackInfo(TrackInfo info) {
        
        // Any exception along the way is dropped; when it comes before addView, no overlay is
        // added or recorded.
        try {
            URL url;
            String urlStr = info.getLabel();
            // A label without an http or https prefix is a path relative to the app's files
            // directory, opened through a file URL.
            if(!urlStr.startsWith("http://") && !urlStr.startsWith("https://")){
                url = new URL("file://" + (new File(surfaceView.getContext().getFilesDir(), urlStr)).getAbsolutePath());
            }else{
                url = new URL(info.getLabel());
            }
            
            FrameLayout.LayoutParams rl;
            
            int screenWidth;
            int screenHeight;
            
            int videoWidth = getVideoWidth();
            int videoHeight = getVideoHeight();

            // Same letterbox size and centring offsets as layoutOverlays, so a new overlay lands
            // where later relayouts keep it.
            View buffer = (surfaceView.getParent() instanceof View) ? (View)surfaceView.getParent() : surfaceView;
                    
            screenWidth = buffer.getMeasuredWidth();
            screenHeight = buffer.getMeasuredHeight();
            
            // Fill the available area with the proper scale for the stream size and player window size.
            if (videoWidth * screenHeight > screenWidth * videoHeight) {
                // video is wider than surface
                screenHeight = (screenWidth * videoHeight) / videoWidth;
            } else if (videoWidth * screenHeight < screenWidth * videoHeight) {
                // video is higher than surface
                screenWidth = (screenHeight * videoWidth) / videoHeight;
            }
            
            // Layout all overlays relative to the fullscreen 
            int xOffset = (buffer.getMeasuredWidth() - screenWidth) / 2;
            int yOffset = (buffer.getMeasuredHeight() - screenHeight) / 2;

            ImageView imageView;
            int xPadding = 0, yPadding = 0;
            
            int left, top, right, bottom;
            
            // Use absolute coordinates when given, otherwise scale the relative ones
            if(( info.getLevel() != 0) || (info.getSlot() != 0)){
                left = info.getDepth();
                top = info.getIndex();
                right = info.getLevel();
                bottom = info.getSlot();
            }else{
                // Example: weight 0.1 and rate 0.3 on a 1920-wide area give left 192 and right
                // 576, so the image is scaled to 384 pixels wide.
                left = (int) (info.getWeight() * ((float) screenWidth));
                top = (int) (info.getScale() * (float)screenHeight);
                right = (int) (info.getRate() * (float)screenWidth);
                bottom = (int) (info.getBias() * (float)screenHeight);
            }
            
            // Create the overlay image View
            Bitmap image = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                    
            imageView = new ImageView(surfaceView.getContext());

            int xSize = right - left;
            int ySize = bottom - top;
            // With a zero or negative size on either axis the image keeps its decoded size.
            if((xSize > 0) && (ySize > 0)){
                image =  Bitmap.createScaledBitmap(image, xSize, ySize, false); 
            }
            
            imageView.setImageBitmap(image);
            
            xPadding = xOffset + left;
            yPadding = yOffset + top;
            
            // Placement is by padding from the parent's top-left: the left coordinate plus the
            // horizontal offset, and the top coordinate plus the vertical offset.
            imageView.setPadding(xPadding, yPadding, 0, 0);
            
            rl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);        
            ((ViewGroup)buffer).addView(imageView, rl);

            imageView.setVisibility(View.VISIBLE);        
            imageView.bringToFront();
            
            // Overlays are keyed by TrackInfo, so updateTrackInfo must be given the same key to
            // find the view.
            overlayViews.put(info, imageView);
        } catch (Exception ex) {
        }
    }

    /**
     * Removes and forgets the view applyTrackInfo stored under an equal key; an unknown key does
     * nothing.
     */
    @Override
    public void updateTrackInfo(TrackInfo info) {
        ImageView imageView = (ImageView) overlayViews.get(info);
        if (imageView != null) {
            View buffer = (surfaceView.getParent() instanceof View) ? (View)surfaceView.getParent() : surfaceView;
            ((ViewGroup)buffer).removeView(imageView);
            overlayViews.remove(info);
        }
    }

    @Override
    public void selectTrack(String name) throws DownloadException {
    }

    @Override
    public void release() {
        // Not supported
    }

    @Override
    public int getVideoCodecId() {
        return 0;
    }
        
    @Override
    public Map getStatistics(){
        
        // Returns the player's own map or, without a player, a new empty map.
        if (player != null) {
            return player.getInfo();
        }
        
        return new HashMap();
    }

    @Override
    public String[] getAvailableTracks() {
        return new String[0];
    }

    @Override
    public String getEngineName() {
        return PROVIDER_NAME;
    }
    
    @Override
    public String getVersion() {
        return PROVIDER_ID;
    }
    
    @Override
    public int setVideoRect(int x, int y, int w, int h) {
        // Does nothing without a surface; otherwise places the surface and overlays at the given
        // margins and locks out layoutOverlays until stop().
        if (surfaceView != null) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
            lp.leftMargin = x;
            lp.topMargin = y;
            surfaceView.setLayoutParams(lp);
            surfaceView.invalidate();
            
            if(imageOverlayView != null){
                imageOverlayView.setLayoutParams(lp);
                imageOverlayView.invalidate();
            }
            
            if(teletextView != null){
                // Teletext gets 4/5 of the rectangle at the same top-left: 1280x720 gives
                // 1024x576.
                lp = new RelativeLayout.LayoutParams( (w * 4) / 5, (h * 4) / 5);
                lp.leftMargin = x;
                lp.topMargin = y;
                teletextView.setLayoutParams(lp);
                teletextView.invalidate();
            }
            
            // lp holds the teletext params when a teletext view exists, otherwise the
            // full-rectangle params, so captions and subtitles take whichever was set last.
            if(captionTextView != null){
                captionTextView.setLayoutParams(lp);
                captionTextView.invalidate();
            }
            
            if(subtitleView != null){
                subtitleView.setLayoutParams(lp);
                subtitleView.invalidate();
            }
            
            layoutLocked = true;
        }
        return 0;
    }

    /**
     * Builds a fresh engine; whether surface is null decides if it makes its own views, and the
     * VideoView is not passed on.
     */
    @Override
    protected PlayerEngine createEngineInstance(Activity activity, String url, VideoView view, SurfaceView surface,
            FrameLayout layout, EngineListener listener) {
        return new ObteriaPlayerEngine(activity, url, surface, layout, listener);
    }

    @Override
    public PlayerEngine createSubEngine(Activity activity, String url, VideoView video, SurfaceView surface,
            FrameLayout layout, EngineListener listener) {
        
        // The listener later receives the whole-second value from updatePlaybackSeconds, and the
        // URL is what prepareDataSource opens.
        eventListener = listener;
        sourceUrl = url;

        // With no surface given, the engine builds its own aspect surface and overlays in a
        // centred container inside the layout. stop() later removes them.
        if ((surface == null) && (layout != null)) {
            // No surface given: build our own surface and overlays inside the layout.
            SurfaceView view = new AspectSurfaceView(layout.getContext());
            RelativeLayout c = new RelativeLayout(layout.getContext());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            c.setLayoutParams(lp);
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rl.addRule(RelativeLayout.CENTER_IN_PARENT);
            view.setLayoutParams(rl);
            layout.addView(c);
            c.addView(view);

            surfaceView = view;
            container = c;
            parentLayout = layout;
            
            
            // Add the overlay image view if it doesn't exist yet
            if(imageOverlayView == null){
                // Each overlay is added after the surface and brought to front, so they stack
                // image, teletext, captions, then subtitles on top.
                imageOverlayView = new ImageView(layout.getContext(), null);
                
                rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                rl.addRule(RelativeLayout.CENTER_IN_PARENT);
                c.addView(imageOverlayView, rl);
                imageOverlayView.bringToFront();
            }
            
            // Add the teletext view if it doesn't exist yet
            if(teletextView == null){
                teletextView = new TeletextView(layout.getContext(), null);
                
                rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                rl.addRule(RelativeLayout.CENTER_IN_PARENT);
                c.addView(teletextView, rl);
                teletextView.bringToFront();
            }
            
            // Add the caption text view if it doesn't exist yet
            if(captionTextView == null){
                captionTextView = new CaptionTextView(layout.getContext(), null);
                
                rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                rl.addRule(RelativeLayout.CENTER_IN_PARENT);
                c.addView(captionTextView, rl);
                captionTextView.bringToFront();
            }
            
            // Add the subtitle view if it doesn't exist yet
            if(subtitleView == null){
                subtitleView = new SubtitleView(layout.getContext(), null);
                
                rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                rl.addRule(RelativeLayout.CENTER_IN_PARENT);
                c.addView(subtitleView, rl);
                subtitleView.bringToFront();
            }
            
        } else {
            surfaceView = surface;
        }
        
        // Row and region data from an earlier stream is cleared so the overlays start empty.
        teletextRows = null;
        captionRows = null;
        subtitleRegions = null;
        
        // Registering this engine as the holder callback lets surfaceCreated and surfaceDestroyed
        // drive player binding and detaching.
        if (surfaceView != null) {
            SurfaceHolder holder = surfaceView.getHolder();
            holder.addCallback(this);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        return this;
    }

    /**
     * Stored so initPlayer can pass it to a player created later.
     */
    @Override
    public void setBackgroundPlayback(boolean b) {
        backgroundPlayback = b;
        if (player != null) {
            player.setBackgroundPlaybackMode(b);
        }
    }

    @Override
    public void setLooping(boolean enabled) {
        captionsEnabled = enabled;
    }
}
