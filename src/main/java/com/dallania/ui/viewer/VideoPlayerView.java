/*
 * Plays a video from a PlaybackController on a SurfaceView sized to the video's aspect ratio, with
 * a top option bar, bottom playback controls, an optional subtitle view and a loading spinner
 * layered in a FrameLayout. The constructor reads model attributes (minimum view percent, slides
 * already seen, autoplay, forum flag), builds the controller, registers this view as its listener,
 * and wires the controls to the controller through anonymous adapters. The controller reports
 * state, item, size and load events back through PlayerCallback, and these drive the spinner, the
 * surface size and the starting slide. Taps toggle the bars and move subtitles between the top and
 * bottom containers, and horizontal flings step between items. release() stops the controls and
 * frees the player, and afterwards the view holds no controller.
 */
package com.dallania.ui.viewer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.norvivel.easacademy.R;
import com.google.android.exoplayer.ExoPlayer;
import com.dallania.config.DisplayUtils;
import com.dallania.model.AttributedList;
import com.dallania.model.Playlist;
import com.dallania.model.RangeList;
import com.dallania.model.Scene;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Video player view. Shows the video surface together with the top bar, the playback
 * controls and, when available, the subtitles.
 */
public final class VideoPlayerView extends FrameLayout implements SurfaceHolder.Callback, PlaybackController.PlayerCallback {

    /**
     * Shared by the surface callbacks, the control adapters and the gesture listener; release()
     * sets it to null, so the surface callbacks check for null before using it.
     */
    PlaybackController player;
    /**
     * Stays null unless some scene in the model has a non-empty subtitle playlist, so every use
     * outside the constructor guards against null.
     */
    SubtitleView subtitleView;
    QualityPickerView topBar;
    PlaybackControls bottomBar;
    LinearLayout bottomContainer;
    LinearLayout topContainer;
    ViewerListener listener;

    private FrameLayout videoContainer;
    private ProgressBar progressBar;
    private LinearLayout surfaceContainer;
    private SurfaceView surfaceView;

    /**
     * One-based slide to resume from, derived from the seen-slide list; 0 means no resume, and
     * onItemsLoaded then seeks nowhere.
     */
    private int currentSlide = 0;
    private android.support.v4.view.GestureDetectorCompat gestureDetector;
    private boolean controlsVisible;
    /**
     * Width over height of the video including pixel ratio; 0 means no size has been reported yet,
     * and the surface then keeps its default measurement.
     */
    private float aspectRatio = 0;
    /**
     * Whether the user wants captions; toggled by option 2 and consulted when the subtitle view is
     * shown again after the bars animate.
     */
    boolean ccVisible;
    /**
     * Percentage of an item that must play before the seek bar is unlocked; 0 leaves the
     * controller's threshold and the bottom bar's navigation unrestricted.
     */
    double minViewPercent;

    /**
     * Callbacks to the host: onSlideChanged is forwarded from the controller's item changes,
     * onForumRequested gets the current entry's position and onAboutRequested its trackIndex.
     */
    public interface ViewerListener {
        void onSlideChanged(int slide);
        void onBackPressed();
        void onForumRequested(int index);
        void onAboutRequested(int index);
    }


    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        // The holder's surface replaces the one passed in the constructor, which may not be valid
        // until this callback fires.
        if (this.player != null) {
            this.player.setSurface(holder.getSurface(),false);
        }
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        // Detaching the surface and pausing keep the player from rendering to a destroyed surface;
        // playback stays paused until something calls setPlayWhenReady(true) again.
        if (this.player != null) {
            this.player.setSurface(null, true);
            this.player.setPlayWhenReady(false);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        // Returning true claims every touch sequence so the gesture detector sees the following
        // move and up events too.
        this.gestureDetector.onTouchEvent(motionEvent);
        return true;
    }


    /**
     * Creates a new video player view together with its playback controller, the surface it
     * draws to and the controls.
     */
    public VideoPlayerView(Context context, final AttributedList model, ViewerListener listener, String cookie) {
        super(context);
        this.listener = listener;
        this.ccVisible = true;

        // Initialize containers
        this.videoContainer = new FrameLayout(context);
        this.surfaceContainer = new LinearLayout(context);
        this.surfaceContainer.setGravity(Gravity.CENTER);

        // Initialize playback
        this.controlsVisible = true;
        this.surfaceView = new SurfaceView(context){
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                // Before onVideoSizeChanged runs, the default measurement from the first call is
                // kept unchanged.
                if ( VideoPlayerView.this.aspectRatio == 0 )
                    return;

                int width = getMeasuredWidth();
                int height = getMeasuredHeight();

                // Aspect ratio based on assigned width
                int h = (int)( width / VideoPlayerView.this.aspectRatio );

                if ( h > height )
                {
                    // if height is not enough to fill the container assign based on height
                    width = (int)( height * VideoPlayerView.this.aspectRatio );
                }
                else
                {
                    height = h;
                }

                // Measuring again with EXACTLY specs fixes the final size; the LinearLayout's
                // centre gravity then letterboxes it.
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        };
        this.surfaceView.getHolder().addCallback(this);
        this.surfaceContainer.addView(this.surfaceView);
        this.addView(this.surfaceContainer);
        // Kept invisible until the first video size arrives, so the surface is not shown at its
        // unscaled size.
        this.surfaceContainer.setVisibility(INVISIBLE);

        this.minViewPercent = 0;
        Double minViewPercent = (Double) model.getAttribute("minviewpercent");
        if (minViewPercent != null) this.minViewPercent = minViewPercent;
        // Unchecked cast: the attribute is expected to hold Long slide numbers, and a list of
        // another element type fails only when elements are read.
        ArrayList<Long> slideNumbers = (ArrayList<Long>)model.getAttribute("slidenumberview");
        Boolean playNext = (Boolean) model.getAttribute("autoplaynext");
        this.player = new PlaybackController(context, model, cookie);

        // set slides seen
        if ( slideNumbers != null && slideNumbers.size() > 0 && slideNumbers.get(0).intValue() > 0 )
        {
            Collections.sort(slideNumbers);

            int[] seen = new int[ slideNumbers.size() ];
            int seenCount = 0;
            // Finds the first slide not in the contiguous run of seen slides counted from 1.
            // Example: seen {1,2,4} gives 1→2, 2→3, then 4 breaks the run, so currentSlide is 3.
            int firstUnseen = 1;

            for (Long slide : slideNumbers)
                seen[seenCount++] = slide.intValue();

            // The controller gets the sorted array; the loop below relies on the same ascending
            // order.
            this.player.markItemsSeen(seen);

            for (int i : seen) {
                if ( i == firstUnseen || i <= 1 )
                    ++firstUnseen;
                else
                    break;
            }

            this.currentSlide = firstUnseen;
        }

        if ( this.minViewPercent > 0 )
            this.player.thresholdPercent = this.minViewPercent;

        // Registering before the controls exist means early state callbacks reach bottomBar and
        // progressBar, which are created only later in this constructor.
        this.player.listeners.add(this);
        if ( playNext != null )
            this.player.playWhenReady = playNext.booleanValue();
        // Passes the surface at construction time; surfaceCreated passes it again once it is
        // actually available.
        this.player.setSurface(this.surfaceView.getHolder().getSurface(), false);
        // Initialize controls
        this.topBar = new QualityPickerView(this.getContext());
        this.topBar.setEvent(new QualityPickerView.QualityListener() {
            @Override
            public void onOptionSelected(int position) {
                // Options are identified by ids: the default position goes back, 2 toggles
                // captions, 5 opens the forum and 3 opens the about screen. Only options 2, 3 and
                // 5 are added here, so the forum and about buttons appear only when their
                // conditions below hold.
                if ( position == QualityPickerView.defaultPosition )
                {
                    VideoPlayerView.this.listener.onBackPressed();
                }
                else if ( position == 2 )
                {
                    VideoPlayerView.this.ccVisible = !VideoPlayerView.this.ccVisible;
                    VideoPlayerView.this.subtitleView.setVisibility( ( VideoPlayerView.this.ccVisible ? View.VISIBLE : View.GONE ) );
                }
                if ( position == 5 )
                {
                    // Playback is paused before handing off to the host so the video does not keep
                    // playing behind the forum or about screen.
                    VideoPlayerView.this.player.setPlayWhenReady( false );
                    PlaylistEntry entry = VideoPlayerView.this.player.getCurrentItem();
                    VideoPlayerView.this.listener.onForumRequested(entry.position);
                }
                if ( position == 3 )
                {
                    VideoPlayerView.this.player.setPlayWhenReady( false );
                    PlaylistEntry entry = VideoPlayerView.this.player.getCurrentItem();
                    VideoPlayerView.this.listener.onAboutRequested(entry.trackIndex);
                }
            }
        });

        // Only the first scene with a non-empty playlist matters: it adds the CC option and
        // creates one subtitle view, and the break stops further scenes from adding duplicates.
        for (int i = 0; i < model.size(); i++)
        {
            Scene scene = (Scene) model.get(i);
            boolean haveLang =  ( scene.playlist != null && scene.playlist.items.size() > 0 ) ;
            if ( !haveLang )
                continue;

            this.topBar.addOption( R.string.viewer_bt_cc, 2, QualityPickerView.POSITION_RIGHT );
            this.subtitleView = new SubtitleView( getContext() );
            this.subtitleView.setViewerPlayer(new SubtitleView.PlaybackProvider() {
                @Override
                public long getCurrentPosition() {
                    return VideoPlayerView.this.player.getCurrentPosition();
                }

                @Override
                public Playlist getCurrentPlaylist() {
                    PlaylistEntry entry = VideoPlayerView.this.player.getCurrentItem();
                    // Entry positions index the model directly, so each playlist entry's position
                    // must be a valid index into the scene list.
                    return ((Scene) model.get(entry.position)).playlist;
                }
            });
            FrameLayout.LayoutParams subtitleParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            this.subtitleView.setLayoutParams(subtitleParams);
            break;
        }

        // A missing attribute counts as false, and the null check keeps the Boolean unboxing from
        // failing.
        boolean haveForum = (model.getAttribute("haveforum") != null && (Boolean)model.getAttribute("haveforum"));
        if ( haveForum )
            this.topBar.addOption( R.string.viewer_bt_ask_forum, 5, QualityPickerView.POSITION_RIGHT );
        // The about option is only offered for range-based models.
        if ( model instanceof RangeList )
            this.topBar.addOption( R.string.viewer_bt_about, 3, QualityPickerView.POSITION_RIGHT );

        this.bottomBar = new PlaybackControls(this.getContext());
        this.bottomBar.setLimitedNavigation(this.minViewPercent);
        this.bottomBar.setViewerPlayer(new PlaybackControls.PlayerControl(){
            @Override
            public boolean nextItem() {
                PlaybackController controller = VideoPlayerView.this.player;
                // currentIndex indexes the controller's items; at the last item, nextItem returns
                // false instead of wrapping around.
                if ( controller.currentIndex >= controller.items.size() - 1 )
                    return false;
                return controller.seekToPosition( controller.items.get( controller.currentIndex + 1 ).position );
            }

            @Override
            public boolean previousItem() {
                PlaybackController controller = VideoPlayerView.this.player;
                if ( controller.currentIndex <= 0 )
                    return false;
                return controller.seekToPosition( controller.items.get( controller.currentIndex - 1 ).position );
            }

            @Override
            public void play() {
                VideoPlayerView.this.player.setPlayWhenReady(true);
            }

            @Override
            public boolean isPlaying() {
                return VideoPlayerView.this.player.exoPlayer.getPlaybackState() == ExoPlayer.STATE_READY
                        && VideoPlayerView.this.player.exoPlayer.getPlayWhenReady();
            }

            @Override
            public void pause() {
                VideoPlayerView.this.player.setPlayWhenReady(false);
            }

            @Override
            public boolean isSeekBarEnabled() {
                PlaybackController controller = VideoPlayerView.this.player;
                // The seek bar stays locked until the controller is prepared, then unlocks at once
                // when no threshold is set, or when the current entry is already watched.
                if ( !controller.prepared )
                    return false;
                if ( controller.thresholdPercent == 0.0 )
                    return true;
                PlaylistEntry entry = controller.getCurrentItem();
                if ( entry == null )
                    return false;
                if ( entry.watched )
                    return true;
                // Marks the entry watched once its played share passes the threshold. Example:
                // 30000 ms of 60000 ms is 50%, which exceeds a threshold of 40, so the entry is
                // marked watched and stays so on later calls.
                if ( controller.getCurrentPosition() * 100.0 / controller.getCurrentItemDuration() > controller.thresholdPercent && !entry.watched )
                    entry.watched = true;
                return entry.watched;
            }

            @Override
            public long getCurrentItemDuration() {
                return VideoPlayerView.this.player.getCurrentItemDuration();
            }

            @Override
            public int getItemCount() {
                return VideoPlayerView.this.player.items.size();
            }

            @Override
            public int getCurrentIndex() {
                return VideoPlayerView.this.player.currentIndex;
            }

            @Override
            public long getCurrentPosition() {
                return VideoPlayerView.this.player.getCurrentPosition();
            }

            @Override
            public void seekTo ( long progress ){
                PlaybackController controller = VideoPlayerView.this.player;
                // Converts the progress value into the item's start time and rescales it to a
                // denominator of 1000, whose numerator is the millisecond position ExoPlayer seeks
                // to.
                controller.exoPlayer.seekTo( controller.getItemStartTime( progress, controller.currentIndex ).withDenominator( 1000L ).numerator );
            }

            @Override
            public boolean isSeeking () {
                return VideoPlayerView.this.player.exoPlayer.getPlayWhenReady();
            }

            @Override
            public int getCurrentItemIndex () {
                return VideoPlayerView.this.player.getCurrentItem().position;
            }

            @Override
            public void seekToItem ( PlaylistEntry entry ){
                VideoPlayerView.this.player.seekToPosition(entry.position);
            }
        });

        // The top bar is pinned to the top, and the same params are reused for topContainer below.
        FrameLayout.LayoutParams topParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        topParams.gravity = Gravity.TOP;
        int topMargin = DisplayUtils.dpToPx( getContext(), 10 );
        this.topBar.setPadding( topMargin, topMargin, topMargin, topMargin );
        this.topBar.setLayoutParams(topParams);

        this.bottomContainer = new LinearLayout( getContext() );
        this.bottomContainer.setOrientation( LinearLayout.VERTICAL );
        int bottomContainerGravity = Gravity.BOTTOM;
        FrameLayout.LayoutParams bottomContainerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomContainerParams.gravity = bottomContainerGravity;
        this.bottomContainer.setLayoutParams( bottomContainerParams );
        int bottomBarGravity = Gravity.BOTTOM;
        FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomParams.gravity = bottomBarGravity;
        this.bottomBar.setLayoutParams(bottomParams);

        // Add controls to the view
        this.videoContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The bottom bar starts refreshing at once because the controls begin visible.
        this.bottomBar.startUpdating();

        this.topContainer = new LinearLayout(this.getContext());
        this.topContainer.setOrientation( LinearLayout.VERTICAL );
        this.topContainer.addView( this.topBar );
        this.topContainer.setLayoutParams( this.topBar.getLayoutParams() );
        if ( this.subtitleView != null )
            this.topContainer.addView( this.subtitleView );

        // Children added later draw on top, so the surface sits at the back, followed by the top
        // bar and subtitles, the spinner container, and the bottom bar in front.
        this.addView(this.topContainer);
        this.addView(this.videoContainer);
        this.bottomContainer.addView( this.bottomBar );
        this.addView( this.bottomContainer );

        // Set up progress bar
        this.progressBar = new ProgressBar(this.getContext());
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        barParams.gravity = Gravity.CENTER;
        this.progressBar.setLayoutParams(barParams);
        this.videoContainer.addView(this.progressBar);

        this.gestureDetector = new android.support.v4.view.GestureDetectorCompat(this.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(final MotionEvent motionEvent) {
                // Animations in progress are cancelled first so a quick second tap does not let an
                // old end listener hide a bar that is being shown.
                controlsVisible = !controlsVisible;
                topBar.animate().cancel();
                bottomBar.animate().cancel();

                if ( controlsVisible )
                {
                    topBar.setVisibility(VISIBLE);
                    bottomBar.setVisibility(VISIBLE);
                    // Subtitles are hidden during the fade and reappear, if captions are on, in
                    // the bottom bar's end listener after moving back under the top bar.
                    if ( subtitleView != null )
                        subtitleView.setVisibility( GONE );

                    topBar.animate().alpha( 1.f ).setDuration( 500 ).setListener( new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                        }
                    });
                    bottomBar.startUpdating();
                    bottomBar.animate().alpha( 1.f ).setDuration( 500 ).setListener( new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if ( subtitleView != null )
                            {
                                if ( ccVisible )
                                    subtitleView.setVisibility( VISIBLE );

                                if ( subtitleView.getParent() != topContainer )
                                {
                                    bottomContainer.removeView( subtitleView );
                                    topContainer.addView( subtitleView );
                                }
                            }
                        }
                    });
                }
                else
                {
                    if ( subtitleView != null )
                        subtitleView.setVisibility( GONE );

                    topBar.animate().alpha( 0.f ).setDuration( 500 ).setListener( new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd( Animator animation) {
                            topBar.setVisibility( GONE );
                        }
                    });
                    // Updates stop while the bar is hidden; once it fades, the subtitle view moves
                    // into the bottom container so captions take the bar's place.
                    bottomBar.stopUpdating();
                    bottomBar.animate().alpha( 0.f ).setDuration( 500 ).setListener( new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd( Animator animation) {
                            bottomBar.setVisibility(GONE);
                            if ( subtitleView != null )
                            {
                                if ( subtitleView.getParent() != bottomContainer )
                                {
                                    if ( ccVisible )
                                        subtitleView.setVisibility( VISIBLE );
                                    topContainer.removeView( subtitleView );
                                    bottomContainer.addView( subtitleView );
                                }
                            }
                        }
                    });
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // index counts the items on the timeline, whose positions may have gaps.
                int index = VideoPlayerView.this.player.currentIndex;
                // The thresholds differ by direction. A fling at -300 px/s moves to the next item
                // and one at +600 moves to the previous one; +300 matches neither, so false is
                // returned.
                if ( velocityX < -100.f )
                {
                    if ( index < VideoPlayerView.this.player.items.size() -1 )
                        VideoPlayerView.this.player.seekToPosition( VideoPlayerView.this.player.items.get( index + 1 ).position );
                    return true;
                }
                else if ( velocityX > 500.f )
                {
                    if ( index > 0 )
                        VideoPlayerView.this.player.seekToPosition( VideoPlayerView.this.player.items.get( index - 1 ).position );
                    return true;
                }
                return false;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                new StringBuilder("onDown: ").append(e.toString());
                // Returning true from onDown is needed for the detector to report the later
                // single-tap and fling events.
                return true;
            }
        });
    }

    /**
     * Releases the controls and the playback controller.
     */
    public void release () {
        // Stop updating controls
        this.bottomBar.setViewerPlayer( null );
        // The control adapter is cleared first so no refresh can reach the controller while it is
        // being torn down.
        this.bottomBar.stopUpdating();
        if ( this.bottomBar.slides != null ) {
            if ( this.bottomBar.slides.loader != null )
                this.bottomBar.slides.loader.cancel( true );
            // A non-null slide gallery has its loader cancelled and is flagged as loading before
            // the bar drops it.
            this.bottomBar.slides.loading = true;
        }
        this.bottomBar.slides = null;
        PlaybackController mc = this.player;
        // This will remove ALL callbacks that this view had set in the controller.
        mc.listeners.clear();
        // Stopping precedes releasing sources so no loader is still in use by a playing player.
        mc.exoPlayer.stop();
        // Release each active media source
        if ( mc.sources != null && mc.sources.size() > 0 ) {
            for ( PlaybackLoader s : mc.sources ) {
                if ( s.format != null ) {
                    s.format.prepare();
                    s.format = null;
                }
            }
        }
        // This runs even when the preceding check skipped the loop; sources must therefore be
        // non-null here.
        mc.sources.clear();
        // Detach from the player and release it
        mc.exoPlayer.removeListener(mc);
        mc.exoPlayer.release();
        mc.exoPlayer = null;
        mc.chunkQueue.release();
        // Surface callbacks that arrive after this find no player.
        this.player = null;
        // Remove pending subtitle messages
        if ( this.subtitleView != null )
            this.subtitleView.handler.removeMessages(1);
    }

    @Override
    public void onPlayerStateChanged(int state) {
        // Only preparing and buffering show the spinner. Idle, ready and ended hide it, and any
        // other state leaves it as it was.
        switch ( state )
        {
            case ExoPlayer.STATE_IDLE:
            case ExoPlayer.STATE_READY:
            case ExoPlayer.STATE_ENDED:
                this.progressBar.setVisibility(View.GONE);
                break;
            case ExoPlayer.STATE_PREPARING:
            case ExoPlayer.STATE_BUFFERING:
                this.progressBar.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        // The bottom bar receives every state, including those the switch ignores.
        this.bottomBar.setPlayerState(state);
    }

    @Override
    public void onItemChanged(int slide) {
        // Item changes pass straight to the host as slide changes.
        this.listener.onSlideChanged(slide);
    }


    @Override
    public void onVideoSizeChanged(int width, int height, float pixelsRatio) {
        // Example: 1280x720 with pixel ratio 1 gives 1.777; a height of 0 falls back to 1, a
        // square ratio, so the measurement never divides by zero.
        this.aspectRatio = (height == 0 ? 1 : (width * pixelsRatio) / height);
        // Requesting a layout makes the surface re-run its onMeasure with the new ratio.
        this.surfaceView.requestLayout();
        if ( this.surfaceContainer.getVisibility() == INVISIBLE )
            this.surfaceContainer.setVisibility(VISIBLE);
        this.getResources().getDisplayMetrics();
        DisplayUtils.dpToPx( getContext() , 100 );
    }

    @Override
    public void onItemsLoaded() {
        // Resumes at the slide after the seen run only once items exist. currentSlide 3 seeks to
        // position 2, so positions here are one less than the slide numbers.
        if ( this.currentSlide > 0 )
            this.player.seekToPosition( this.currentSlide - 1 );
        this.bottomBar.setGallerySlides(this.player.items);
    }

}
