/*
 * Plays a module's still slides as a horizontal strip of full-size pages, each with its own sound,
 * and reports playback to a stats tracker. onCreate builds the scroll view and strip, reads the
 * module from the cache and starts the report launcher; its start callback builds one SlideView
 * per row plus a page spinner. Taps, flings, the spinner and the end of a sound all go through
 * goToPage. goToPage clamps the page, marks the active slide, loads nearby slides and scrolls
 * there. When the current slide finishes loading, its sound goes into the shared MediaPlayer, and
 * a repeating animator calls setAnimValue to keep the seek bar, time label and button in step.
 */
package com.dallania.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvivel.easacademy.R;
import com.dallania.cache.CacheManager;
import com.dallania.cache.ReportLauncher;
import com.dallania.config.EventNode;
import com.dallania.loader.BitmapHelper;
import com.dallania.loader.FileCache;
import com.dallania.loader.LoadListener;
import com.dallania.loader.LoadRequest;
import com.dallania.loader.RequestQueue;
import com.dallania.loader.StatsTracker;
import com.dallania.model.Profile;
import com.dallania.model.RowIndex;
import com.dallania.model.Screen;
import com.dallania.error.VerificationException;
import com.dallania.account.ChannelSelection;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 *
 * The {@code StillCompositionActivity} class shows still slides full screen with optional audio playback.
 *
 */
public class StillCompositionActivity extends ScopedActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Instance of the class that contain a list of screen objects that
     * contain all required components of a Slide
     */
    private RowIndex slideCollection;
    
    /**
     * Instance of the class used to store the event settings
     */
    private Profile module;

    /**
     * The views showing the slides
     */
    private List<SlideView> slides;

    /**
     *
     * The {@code GestureListener} class is used to implement swipe and tap gestures.
     */
    final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Raw screen x splits the width into quarters. With a 1000 px view, x 200 goes back, x
            // 800 goes forward and x 500 toggles the title bar. goToPage clamps, so going back
            // from page 1 stays on page 1.
            float x = e.getRawX();
            int width = scrollView.getWidth();
            if (x < (width / 4)) {
                // previous page
                goToPage(currentPage - 1, scrollView.getWidth());
            } else if (x > (3*(width / 4))) {
                // next page
                goToPage(currentPage + 1, scrollView.getWidth());
            } else {
                // titleBar layout
                titleLayout.setVisibility(titleLayout.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // A fling counts only when it moves more than 120 px across at over 100 px/s;
                // right-to-left goes forward. Any exception is ignored, for example when e1 is
                // null, and the event is still reported as consumed.
                if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 100) {
                    // right to left swipe detected
                    // next page
                    goToPage(currentPage + 1, scrollView.getWidth());
                } else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 100) {
                    // left to right swipe detected
                    // previous page
                    goToPage(currentPage - 1, scrollView.getWidth());
                }

            } catch (Exception e) {
            }
            return true;
        }

    }

    /**
     * Shows the given 1-based page and scrolls to it.
     */
    protected final void goToPage(int page, final int viewWidth) {
        if (slides != null) {
            // Pages stay within the slides: 0 gives the first, N + 1 the last.
            page = Math.max(1, Math.min(page, slides.size()));
        }
        // Asking for the page already shown skips all slide work but still scrolls to it, which
        // re-aligns a strip left between pages.
        if (currentPage != page) {
            // cancel pending load tasks when jumping more than 5 slides away from the last played one
            if (Math.max(page, lastSoundSlide) - Math.min(page, lastSoundSlide) > 5) {
                RequestQueue.getInstance().removeCancelled();
            }

            currentPage = page;
            if (slides != null && currentPage <= slides.size()) {
                progressBar.setVisibility(View.VISIBLE);
                // The current slide loads first, before the loop loads its neighbours.
                final SlideView pageView = slides.get(Math.max(0, currentPage - 1));
                pageView.load();
                int count = slides.size();
                for (int i = 0; i < count; i++) {
                    SlideView view = slides.get(i);
                    if ((currentPage - 1) == i) {
                        view.setActive(true);
                    } else {
                        view.setActive(false);
                    }

                    // For page 3 (index 2), indexes 1 to 6 are loaded and shown, while index 0 and
                    // indexes 7 and up are hidden.
                    if (i >= currentPage - 2 && i < currentPage - 1 + 5) {
                        // this one is from one view before up to four views after the current one
                        view.load();
                        view.setSlideVisible(true);
                    } else {
                        // this one is farther away from the current view
                        view.setSlideVisible(false);
                    }
                }

                currentSlide = pageView;
                // If the new slide is not ready, the previous sound stops here; the new slide's
                // sound starts from onSlideLoaded once it has loaded.
                if (!currentSlide.ready) {
                    player.stop();
                }
                if (pageSpinner != null) {
                    // onItemSelected ignores this change because currentPage already matches the
                    // position.
                    pageSpinner.setSelection(currentPage - 1);
                }
            }
        }
        // The offset is (page - 1) times the view width: page 3 in a 1080 px view scrolls to 2160.
        scrollView.smoothScrollTo((page - 1) * viewWidth, 0);
    }

    /**
     * Runs from the loader's start callback. It replaces the slide list, resets to page 1 and
     * sizes each view to the scroll view's current size.
     */
    public final void loadSlides(final RowIndex slideCollection2) {
        slideCollection = slideCollection2;
        scrollView.setFillViewport(true);
        slides = new ArrayList<SlideView>();
        int count = slideCollection2.size();
        currentPage = 1;
        // create a view for every slide
        for (int i = 0; i < count; i++) {
            Screen link = (Screen) slideCollection2.get(i);
            SlideView webpage = new SlideView(this, this.params, link, new SlideListener() {

                @Override
                public void onSlideLoaded(SlideView slide) {
                    // Only a slide that is current when it finishes loading plays, and only if its
                    // sound is not the last one loaded, so reloading the playing slide does not
                    // restart it. Stop and reset come first because MediaPlayer accepts
                    // setDataSource only in its idle state.
                    if (currentPage - 1 == slide.getSlide().index) {
                        if (player != null && lastSoundSlide != slide.getSlide().index) {
                            player.stop();
                            player.reset();
                            animator.cancel();
                            try {
                                FileInputStream fileInputStream = new FileInputStream(slide.getSound());
                                // setDataSource prepares the sound synchronously and sets the seek
                                // bar's maximum to its duration in milliseconds.
                                setDataSource(slide.getSlide(), fileInputStream);
                                fileInputStream.close();
                                lastSoundSlide = slide.getSlide().index;
                            } catch (IOException e2) {
                                e2.printStackTrace();
                            }
                            player.start();
                            // The tracker gets the 1-based slide number, for example 3 for index
                            // 2.
                            if( playbackTracker != null ){
                            	playbackTracker.report(lastSoundSlide + 1);
                            }
                            restartAnimation();
                        }
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
            slides.add(webpage);
            slideStrip.addView(webpage);
            relayoutSlides(scrollView.getWidth(), scrollView.getHeight());
        }
        // With no slides, currentSlide stays null and no spinner is built, so the null checks in
        // setAnimValue and in the seek listener apply.
        if (slides.size() == 0) {
            return;
        }
        currentSlide = slides.get(0);
        currentSlide.load();
        // Slide 2 is preloaded only when there are at least 3 slides, and slide 3 only when there
        // are at least 4.
        if (slides.size() > 2) {
            slides.get(1).load();
            slides.get(1).setSlideVisible(true);
        }
        if (slides.size() > 3) {
            slides.get(2).load();
            slides.get(2).setSlideVisible(true);
        }
        currentSlide.setSlideVisible(true);
        pageSpinner = new Spinner(this);
        LinearLayout controlLayout = (LinearLayout) findViewById(R.id.mediaplaybacklayout);

        // Items are 1-based page numbers, so spinner position p means page p + 1.
        List<Integer> list = new ArrayList<Integer>();
        int itemCount = slides.size();
        for (int i = 1; i <= itemCount; i++) {
            list.add(Integer.valueOf(i));
        }
        ArrayAdapter<Integer> dataAdapter = new ArrayAdapter<Integer>(this, R.layout.dark_spinner, list);
        dataAdapter.setDropDownViewResource(R.layout.dark_spinner_cell);
        controlLayout.addView(pageSpinner);
        pageSpinner.setAdapter(dataAdapter);
        // The spinner's first selection, position 0, matches page 1, so that callback does
        // nothing.
        pageSpinner.setOnItemSelectedListener(StillCompositionActivity.this);
    }

    /**
     * Every slide gets exactly the given size, so each page fills the scroll view and page p
     * starts at (p - 1) * width.
     */
    public final void relayoutSlides(final int width, final int height) {
        if (slides == null) return;
        Iterator<SlideView> iterator = slides.iterator();
        while (iterator.hasNext()) {
            SlideView view = iterator.next();
            view.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        }
        slideStrip.requestLayout();
        scrollView.requestLayout();
    }

    @Override
    public void onBackPressed() {
        // notify caller that closing was pressed
        setResult(65536, getIntent());
        // close this activity
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // force a layout of page views
        handler.removeCallbacks(relayoutTask);
        // Removing a pending relayout before posting a new one 100 ms later means several quick
        // changes lead to a single relayout at the final size.
        handler.postDelayed(relayoutTask, 100);
    }
    
    /**
     * Task that lays out the slide views again
     */
    private Runnable relayoutTask = new Runnable() {
        public void run() {
            relayoutSlides(scrollView.getWidth(), scrollView.getHeight());
        }
    };
    
    private Button playPauseButton;
    private boolean isDragging = false;
    /**
     * The icon setAnimValue last drew: '|' while playing, '>' otherwise. The null char makes the
     * first frame set an icon.
     */
    private char lastChar = '\0';
    private ProgressBar progressBar;
    private Spinner pageSpinner;
    private GestureDetector gestureDetector;
    private Handler handler;

    /**
     * One player serves all slides; onSlideLoaded replaces its sound for each new slide.
     */
    MediaPlayer player;
    SeekBar seekBar;
    LinearLayout titleLayout;
    private TextView timeLabel;
    ValueAnimator animator;
    StatsTracker playbackTracker;

    
    @Override
    public void onCreate(Bundle inputBundle) {
        super.onCreate(inputBundle);
        // Cached slide images and sounds are deleted at start and again in onDestroy, so each
        // viewing loads fresh files.
        FileCache.deleteCached(this, FileCache.slideSoundPrefix);
        BitmapHelper.deleteCached(this, BitmapHelper.slideKey);
        // Android rejects window features once content has been added, so this must come before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.stillcomposition);
        gestureDetector = new GestureDetector(this, new GestureListener());

        Intent inputIntent = getIntent();
        Bundle bundle = inputIntent.getExtras();
        // hierarchyIds must have at least five entries: all five go to the tracker and the report
        // launcher, and entry 4 identifies the module.
        int[] hierarchyIds = ((EventNode) this.scope).toIntArray();

        //log start
        if( ChannelSelection.current != null ){
            int userId = ChannelSelection.current.userId;
            // The tracker exists only when userId is positive, and every later use checks
            // it for null.
            if( userId > 0 ){
                playbackTracker = new StatsTracker(this, params, userId, hierarchyIds[0], hierarchyIds[1], hierarchyIds[2], hierarchyIds[3], hierarchyIds[4]);
            }
        }

        progressBar = (ProgressBar) findViewById(R.id.progressBarStill);
        handler = new Handler();
        seekBar = (SeekBar) findViewById(R.id.mediaSeek);
        timeLabel = (TextView) findViewById(R.id.mediaLabel);
        titleLayout = (LinearLayout) findViewById(R.id.titleLayout);
        playPauseButton = (Button) findViewById(R.id.mediaPlayPause);
        playPauseButton.setBackgroundResource(android.R.drawable.ic_media_play);
        LinearLayout slideFrame = (LinearLayout) findViewById(R.id.slideFrame);
        // onLayout snaps back to the current page after every layout, so resizes keep the page
        // aligned. Touches go only to the gesture detector, and super.onTouchEvent is never
        // called, so the view does not scroll by dragging.
        scrollView = new HorizontalScrollView(this) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                scrollView.scrollTo((currentPage - 1) * getWidth(), 0);
            }

            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {

            }

            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                gestureDetector.onTouchEvent(ev);
                return false;
            }

        };
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(layoutParam);
        slideFrame.addView(scrollView);
        slideStrip = new LinearLayout(this) {
        };
        slideStrip.setOrientation(LinearLayout.HORIZONTAL);
        slideStrip.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        scrollView.addView(slideStrip);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play resumes only when a sound is prepared (positive duration) and the current
                // slide is ready.
                if (player == null ) return;
                if (player.isPlaying())
                {
                    player.pause();
                    playPauseButton.setBackgroundResource(android.R.drawable.ic_media_play);
                } else {
                    if (player.getDuration() > 0) {
                    	if( currentSlide.ready ){
	                        player.start();
	                        playPauseButton.setBackgroundResource(android.R.drawable.ic_media_pause);
                    	}
                    }
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isDragging = false;

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isDragging = true;

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the player. Progress that setAnimValue sets arrives with
                // fromUser false and only refreshes the label.
                if (fromUser && player != null) {
                    player.seekTo(progress);
                }
                if( currentSlide == null ){
                    return; // slides are not loaded yet
                }
                // Progress is in milliseconds: 125000 becomes 125 s, shown for slide index 2 of 10
                // as "002:05 003/010".
                int ms = (progress / 1000);
                int min = (int)Math.floor(((double)ms)/60);
                String timeText = String.format(Locale.ENGLISH, "%03d:%02d %03d/%03d", min, (ms-(min*60)), (currentSlide.getSlide().index + 1), slideCollection.size());
                timeLabel.setText(timeText);
            }
        });

        try {
            // If verification fails, the screen closes here, before the animator, loader and player
            // are created.
            module = (Profile)CacheManager.getInstance().moduleCache.findById(hierarchyIds[4]);
        } catch (VerificationException e) {
            e.printStackTrace();
            finish();
            return;
        }
        // The animator repeats endlessly, one second per cycle. setAnimValue ignores the value, so
        // only the per-frame calls matter.
        animator = ObjectAnimator.ofInt(this, "animValue", 0, 18);
        animator.setRepeatMode(Animation.RESTART);
        animator.setRepeatCount(Animation.INFINITE);
        animator.setDuration(1000);
        ReportLauncher reportLauncher = ReportLauncher.getInstance();
        final LoadListener loadListener2 = new LoadListener() {
            @Override
            public void onStarted(LoadRequest request) {
                // The slides come from the module's RowIndex setting once the launcher starts the
                // load; the other callbacks do nothing.
                final RowIndex playlistRows = (RowIndex) module.findSetting(RowIndex.class);
                loadSlides(playlistRows);
            }

            @Override
            public void onProgress(LoadRequest request) {
            }

            @Override
            public void onError(LoadRequest request) {
            }

            @Override
            public void onCompleted(LoadRequest mRequest) {
            }

            @Override
            public void onFailed(LoadRequest request) {
            }

            @Override
            public void onBitmapLoaded(LoadRequest request) {
            }


        };
        reportLauncher.launch(getApplicationContext(), this.params, new EventNode(
                hierarchyIds[0], hierarchyIds[1], hierarchyIds[2], hierarchyIds[3], hierarchyIds[4]),
                "still", loadListener2);
        player = new MediaPlayer();
        // At the end of a sound the next page shows. On the last page goToPage clamps, so nothing
        // new plays.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (slides != null)
                {
                    goToPage(currentPage + 1, scrollView.getWidth());
                }
            }
        });
        Button doneButton = (Button) findViewById(R.id.mediaPlaybackDone);         
        doneButton.setVisibility(View.VISIBLE);
        doneButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// notify caller that closing was pressed
                setResult(65536, getIntent());
                // close this activity
                finish();
        	}
		});
        // keep screen on whilst viewing this activity
        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BitmapHelper.deleteCached(this, BitmapHelper.slideKey);
        FileCache.deleteCached(this, FileCache.slideSoundPrefix);
        RequestQueue.getInstance().removeCancelled();
        if( slides != null ){
            slides.clear();
        }

        if( playbackTracker != null ){
            playbackTracker.end();
        }
        // The player is stopped, reset and released, then nulled, so the play/pause handler
        // ignores later taps. A screen closed in onCreate has none.
        if (player == null) return;
        player.stop();
        animator.cancel();
        player.reset();
        player.release();
        player = null;
    }

    /**
     * A 1-based page once slides load, and -1 before that.
     */
    private volatile int currentPage = -1;
    private SlideView currentSlide;

    /**
     * The 0-based index of the slide whose sound was last loaded into the player; -1 means none.
     */
    int lastSoundSlide = -1;

    private void setDataSource(Screen slide, FileInputStream fileInputStream) {
        if (player != null) {
            try {

                player.setDataSource(fileInputStream.getFD());
                player.prepare();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            seekBar.setMax(player.getDuration());
        }
    }

    private LinearLayout slideStrip;

    private HorizontalScrollView scrollView;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches that reach the activity itself also go to the same gesture detector.
        return gestureDetector.onTouchEvent(ev);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view,
            int position, long id) {
        // Selections of the page already shown are ignored, including the ones goToPage makes
        // itself.
        if (currentPage - 1 != position) {
            goToPage(position + 1, scrollView.getWidth());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // currently nothing to do
    }

    /**
     * Set by the animator on every frame: while the sound plays and the seek bar is not dragged,
     * the seek bar and the slide's pointer follow the sound's position; the button shows pause
     * while it plays, play otherwise.
     */
    public void setAnimValue(int value) {
        if (player == null || currentSlide == null) return;
        boolean playing = player.isPlaying();
        if (playing && !isDragging) {
            int position = player.getCurrentPosition();
            seekBar.setProgress(position);
            currentSlide.setTime(position);
        }
        // Comparing with lastChar means the background changes only when the playing state flips,
        // not on every animator frame.
        char icon = playing ? '|' : '>';
        if (icon != lastChar) {
            lastChar = icon;
            playPauseButton.setBackgroundResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        }
    }

    final void restartAnimation() {
        // Cancelling first makes start begin a fresh cycle; this runs after a new sound starts and
        // on resume.
        animator.cancel();
        animator.start();
    }
    
    private boolean wasPaused = false;
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Playback stays paused after resume: onResume restarts only the animator, and
    	// setAnimValue then shows the play icon.
    	player.pause();
    	animator.cancel();
        if( playbackTracker != null ){
            playbackTracker.stop();
        }
    	wasPaused = true;
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	restartAnimation();
    	// The tracker resumes only after a real pause, not on the first onResume.
    	if( wasPaused ){
    	    wasPaused = false;
            if( playbackTracker != null ){
                playbackTracker.resume();
            }
    	}
    }
}
