/*
 * Shows a poster image split into rectangular regions. The user can zoom to one region from a
 * navigation drawer, ActionBar list navigation or prev/next menu items, and a region of type
 * "video" gets a video player overlaid on it. onCreate loads the profile, favorite and region
 * layout from the caches, wires posterView to a WeakHandler and three Callables, and starts the
 * image download. refreshRegionCallback works out a scale and center for the current region and
 * animates there. userHandler, which posterView and each zoom are given, opens a player on message
 * 2 and removes it on message 3 when a different region index arrives. A StatsTracker, when one
 * exists, follows the activity lifecycle and records which region is shown.
 */
package com.dallania.ui;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvivel.easacademy.R;
import com.dallania.cache.CacheManager;
import com.dallania.config.EventNode;
import com.dallania.config.WeakHandler;
import com.dallania.loader.BitmapHelper;
import com.dallania.loader.FileCache;
import com.dallania.loader.RequestQueue;
import com.dallania.loader.StatsTracker;
import com.dallania.model.AttributedList;
import com.dallania.model.Favorite;
import com.dallania.model.Profile;
import com.dallania.model.Window;
import com.dallania.model.WindowLayout;
import com.dallania.error.VerificationException;
import com.dallania.account.ChannelSelection;
import com.dallania.ui.viewer.VideoPlayerView;

import java.util.concurrent.Callable;

public class EPosterCompositionActivity extends ScopedActivity
        implements ActionBar.OnNavigationListener {
    private Favorite posterInfo=null;
    private Profile posterModel=null;
    /**
     * Ordered regions. Drawer item id n and ActionBar position n map to entry n - 1, and prev/next
     * treat Window.index as a position in this list.
     */
    private WindowLayout sectionList=null;

    private ActionBar supportActionBar;
    private StatsTracker statsTracker;
    ImageRegionView posterView = null;

    private Handler userHandler;
    private DrawerLayout drawerLayout;
    private LinearLayout posterTitleLayout;
    FrameLayout viewerContainer;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView sectionTitle;
    VideoPlayerView posterViewer;
    /**
     * Position in sectionList of the region whose video is shown; set to -1 whenever the player is
     * removed.
     */
    int currentViewerIndex;

    /**
     * Places viewerContainer over the current region's on-screen rectangle. Both corners are
     * mapped from source to view coordinates; their difference gives the size and the top-left
     * gives the margins. For example, corners mapped to (50,100) and (250,250) give a 200x150
     * container at left 50, top 100. Runs on every posterView.onDraw, so the player tracks zoom
     * and pan, and does nothing when no player or no region is set.
     */
    private void updateViewerLayout()
    {
        if ( posterViewer != null )
        {
            Window currentRegion = posterView.getCurrentRegion();
            if ( currentRegion == null )
            {
                return;
            }

            // see the current mapping on the screen
            PointF topLeft = posterView.sourceToView(currentRegion.x, currentRegion.y);
            PointF bottomRight = posterView.sourceToView(
                    currentRegion.x + currentRegion.width,
                    currentRegion.y + currentRegion.height
            );

            // The int casts drop the fractional part of each pixel value.
            int width = (int)(bottomRight.x - topLeft.x);
            int height = (int)(bottomRight.y - topLeft.y);

            FrameLayout.LayoutParams newParameters = new FrameLayout.LayoutParams(width, height);
            newParameters.topMargin = (int)topLeft.y;
            newParameters.leftMargin = (int)topLeft.x;

            viewerContainer.setLayoutParams(newParameters);
        }
    }

    @Override
    public void finish() {
        if ( statsTracker != null )
        {
            statsTracker.end();
        }
        super.finish();
    }

    @Override
    public void onBackPressed()
    {
        // Same result code that the home item sets in onOptionsItemSelected, with the launching
        // intent as data.
        this.setResult(65536, this.getIntent());
        super.onBackPressed();
        this.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A single 400 ms timer whose tick interval equals its length, so only onFinish does work.
        // refreshRegionCallback therefore reads posterView's width and height 400 ms after the
        // change rather than immediately.
        new CountDownTimer(400, 400) {
            @Override
            public void onTick(long millisUntilFinished) { }

            @Override
            public void onFinish() {
                try {
                    // Refits the current region, or the whole poster, to the view's size after the
                    // change.
                    refreshRegionCallback.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.postercomposition);
        try {
            // If either cache lookup fails, the screen closes before any view or handler is set up.
            posterModel = (Profile) CacheManager.getInstance().moduleCache.findById(((EventNode)scope).moduleId);
            posterInfo = (Favorite) CacheManager.getInstance().presentationCache.findById(((EventNode)scope).conferenceId);
            // The drawer region loop and the image download below are both skipped when
            // sectionList is null.
            sectionList = (WindowLayout) posterModel.findSetting(WindowLayout.class);
        } catch (VerificationException e) {
            e.printStackTrace();
            finish();
            return;
        }

        // Holds the activity weakly and reaches every field through that reference, so a message
        // that arrives after the activity is gone does nothing.
        userHandler = new WeakHandler<EPosterCompositionActivity>(this) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                final EPosterCompositionActivity activity =
                        reference.get();
                if (activity == null) return;

                if(msg.what == 2) // region selected
                {
                    // arg1 = selected section
                    int idxSelected = msg.arg1;
                    if ( activity.statsTracker != null )
                    {
                        activity.statsTracker.report(idxSelected + 1);	// token 1-> region0, etc.
                    }

                    // A negative index, such as the -1 that refreshRegionCallback passes for the
                    // whole poster, opens nothing.
                    if ( idxSelected >= 0 )
                    {
                        Window selectedRegion = activity.sectionList.get(idxSelected);
                        AttributedList regionChildren = selectedRegion.children;
                        boolean isPlayable = selectedRegion.type.equals("video");

                        // A player opens only for a region of type "video" with at least one
                        // child. Another selection while a player already exists is ignored, even
                        // for a different region.
                        if ( isPlayable && regionChildren != null && regionChildren.size() > 0 )
                        {
                            if ( activity.posterViewer == null )
                            {
                                // A fresh container for each player; updateViewerLayout later
                                // sizes and places it over the region.
                                activity.viewerContainer = new FrameLayout(activity);

                                VideoPlayerView.ViewerListener listener = new VideoPlayerView.ViewerListener() {
                                    @Override
                                    public void onBackPressed() {
                                        // The player's back action removes and releases the
                                        // player, clears the region and zooms back out to the
                                        // whole poster.
                                        if ( activity.posterViewer != null )
                                        {
                                            // remove the video from hierarchy
                                            FrameLayout viewLayout = (FrameLayout)activity.findViewById(R.id.posterFrameLayout);
                                            viewLayout.removeView(activity.viewerContainer);

                                            activity.posterViewer.release();
                                            activity.posterViewer = null;
                                            activity.currentViewerIndex = -1;
                                        }
                                        // reestablish the whole layout
                                        activity.posterView.setCurrentRegion(null);

                                        try {
                                            // Exceptions are swallowed here; the player has
                                            // already been removed by this point.
                                            activity.refreshRegionCallback.call();
                                        } catch (Exception e) {

                                        }
                                    }

                                    @Override
                                    public void onSlideChanged(int slideIndex) {
                                    }

                                    @Override
                                    public void onForumRequested(int channelId) {
                                    }

                                    @Override
                                    public void onAboutRequested(int channelId) {
                                    }
                                };

                                // The region's children become the player's items, and the user
                                // agent comes from prefs.
                                VideoPlayerView viewer = new VideoPlayerView(activity, regionChildren, listener, activity.prefs.buildDefaultUserAgent(activity));

                                // add the video viewer to the hierarchy
                                FrameLayout viewLayout = (FrameLayout)activity.findViewById(R.id.posterFrameLayout);
                                // Added last to the frame, so it sits above posterView (index 0)
                                // and the progress views.
                                viewLayout.addView(activity.viewerContainer);

                                viewer.onItemsLoaded();

                                // now keep all the references
                                activity.posterViewer = viewer;
                                // Kept so that message 3 can tell whether the region now reached
                                // is the one playing.
                                activity.currentViewerIndex = idxSelected;
                                activity.viewerContainer.addView(activity.posterViewer);
                                // Sizes the container right away instead of waiting for the next
                                // onDraw.
                                activity.updateViewerLayout();
                            }
                        }
                    }
                }
                else if ( msg.what == 3 ) // region scrolled
                {
                    // arg1 = selected section
                    int idxSelected = msg.arg1;

                    if ( idxSelected >= 0 )
                    {
                        Window selectedRegion = activity.sectionList.get(idxSelected);

                        // With a player open, reaching a different region index releases and
                        // removes it; the same index, e.g. moving within region 2 while its video
                        // plays, leaves it running.
                        if ( activity.posterViewer != null )
                        {
                            // see if this is the same viewer that is playing
                            if ( activity.currentViewerIndex != idxSelected )
                            {
                                // remove the video from hierarchy
                                FrameLayout viewLayout = (FrameLayout)activity.findViewById(R.id.posterFrameLayout);
                                viewLayout.removeView(activity.viewerContainer);

                                activity.posterViewer.release();
                                activity.posterViewer = null;
                                activity.currentViewerIndex = -1;
                            }
                        }
                    }
                }
            }
        };

        // Must run before loader.download uses eposterKey; onDestroy deletes files under
        // eposterPrefix.
        BitmapHelper.initCache(EPosterCompositionActivity.this, BitmapHelper.eposterKey);

        supportActionBar = getSupportActionBar();
        // ColorDrawable(0) is fully transparent.
        supportActionBar.setBackgroundDrawable(new ColorDrawable(0));
        supportActionBar.setTitle(posterInfo.title);
        supportActionBar.hide();
        supportActionBar.show();
        supportActionBar.setDisplayHomeAsUpEnabled(true);

        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView)findViewById(R.id.nav_section);

        // Group 2 holds the region items with ids starting at 1; any other item, such as the title
        // (group 1, id 0), zooms to the whole poster.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                int groupId = menuItem.getGroupId();

                if ( groupId != 2 )
                {
                    // the user selected the poster title.. which means to show all regions
                    posterView.setCurrentRegion(null);

                    try {
                        refreshRegionCallback.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Returning false leaves the tapped item unselected.
                        return false;
                    }
                }
                else
                {
                    int idxSelected = itemId - 1;    // DrawerLayout begins at 1
                    posterView.setCurrentRegion(sectionList.get(idxSelected));

                    try {
                        refreshRegionCallback.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }

                    // The drawer closes only after a region choice; choosing the title leaves it
                    // open.
                    drawerLayout.closeDrawers();
                }
                return true;
            }
        });

        Menu drawerMenu = navigationView.getMenu();
        // Title entry: group 1, id 0, order 0, so it sorts before every region entry, whose order
        // starts at 1.
        drawerMenu.add(1, 0, 0, posterInfo.title);

        String regionName = getResources().getString(R.string.eposter_section);
        {
            // Because the null check sits in the loop condition, a missing layout adds no region
            // entries.
            for ( int idx = 0; sectionList != null && idx < sectionList.size(); ++idx )
            {
                int menuIndex = idx + 1;
                // For example, the region titled "Intro" at idx 0 gives regionName + " 1: Intro",
                // then padding.
                StringBuilder formattedName = new StringBuilder( regionName + " " + (menuIndex) + ": " + sectionList.get(idx).title );
                // now insert spaces until the name reaches a certain length
                while ( formattedName.length() < 300 )
                {
                    // Pads each label to at least 300 characters; a label already that long is
                    // left as it is.
                    formattedName.append(" ");
                }
                drawerMenu.add(2, menuIndex, menuIndex, formattedName.toString());
            }
        }

        posterTitleLayout = (LinearLayout)this.findViewById(R.id.posterTitleLayout);
        sectionTitle= (TextView)this.findViewById(R.id.txtSectionTitle);

        progressBar = (ProgressBar) this.findViewById(R.id.progressBarPoster);
        progressText = (TextView) this.findViewById(R.id.txtProgressPoster);

        // Anonymous subclass so that every redraw also repositions the video container.
        posterView = new ImageRegionView(this, params)
        {
            @Override
            protected final void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                updateViewerLayout();
            }
        };

        posterView.setUserHandler(userHandler);

        // index 0 keeps the poster behind the progress views
        FrameLayout contentView = (FrameLayout)this.findViewById(R.id.posterFrameLayout);
        contentView.addView(posterView, 0);
        // hand the progress views to the poster view
        posterView.progressBar = progressBar;
        posterView.progressText = progressText;

        // Stats are tracked only when a channel selection with a positive count exists; otherwise
        // statsTracker stays null, and every use checks for that.
        if ( ChannelSelection.current != null && ChannelSelection.current.userId > 0 )
        {
            statsTracker = new StatsTracker(this, params, ChannelSelection.current.userId,
                    scope.getId(), ((EventNode) scope).eventId,
                    scope.getType(), ((EventNode) scope).conferenceId, ((EventNode) scope).moduleId);
        }


        // this will ensure the whole screen stays lit as long as this activity is open
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The download starts only when a layout and a stream source both exist; otherwise
        // onCreate returns without starting one.
        if (sectionList != null)
        {
            // start loading the poster image
            posterView.regionSource = sectionList;
            if ( posterView.regionSource != null )
            {
                if ( posterView.regionSource.getStreamSource() == null )
                {
                    return;
                }
                // Caps the scale at 1.0, the same cap refreshRegionCallback applies to its zoom.
                posterView.setMaxScale(1.0f);
                // The rendering banner, the progress hiding with tracker token 0, and the region
                // refit are handed to posterView here.
                posterView.readyCallback = showRenderingCallback;
                posterView.tileCallback = hideProgressCallback;
                posterView.selectCallback = refreshRegionCallback;
                posterView.setProgressVisible(true);
                // Progress starts at 0 of 1 before the download begins.
                posterView.updateProgress(0, 1);
                posterView.loader.download(posterView.getContext(), posterView.model,
                        BitmapHelper.eposterKey, posterView.regionSource.getStreamSource(),
                        posterView.loadListener, posterView.regionSource);
            }
        }
    }

    Callable<Void> showRenderingCallback =
            new Callable<Void>() {
                @Override
                public Void call() {
                    String bannerText = getResources().getString(R.string.eposter_rendering);
                    // we need to set progressText to maximimum number of lines
                    String progressManyLines = "\n\n\n\n\n\n\n";
                    progressText.setText(progressManyLines + bannerText + " ...");
                    return null;
                }
            };

    /**
     * Hides both progress views and reports token 0. Region n reports n + 1, so 0 is distinct from
     * every region.
     */
    Callable<Void> hideProgressCallback =
            new Callable<Void>() {
                @Override
                public Void call() {
                    progressText.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);

                    if ( statsTracker != null )
                    {
                        statsTracker.report(0);
                    }
                    return null;
                }
            };

    /**
     * Zooms posterView to the current region, or to the whole poster when none is set, in a 500 ms
     * animation with easing 2 that cannot be interrupted. The scale is the largest value up to 1
     * at which the target's width fits the view, lowered further if its height then overflows. For
     * example, a 2000x1000 image in a 1000x800 view gives min(1, 0.5) = 0.5, and 1000 * 0.5 = 500
     * fits, so 0.5 is kept. Returns without zooming until the image is ready.
     */
    Callable<Void> refreshRegionCallback =
            new Callable<Void>() {
                @Override
                public Void call() {
                    if(!posterView.imageReady)
                        return null;

                    posterView.setStopDrawingMask(false);	// OK to draw selection

                    // The whole-poster default centers on the middle of the source image.
                    PointF defaultCenter = new PointF( posterView.getSWidth() / 2, posterView.getSHeight() / 2 );
                    float defaultScalar = 1f;
                    defaultScalar = Math.min( defaultScalar, (float)posterView.getWidth() / posterView.getSWidth() );
                    // Height lowers the scale only when it overflows at the width-based scale. For
                    // example, a 1000x2000 image in a 1000x800 view: width gives 1, 2000 > 800, so
                    // min(1, 0.4) = 0.4.
                    if ( posterView.getSHeight() * defaultScalar > posterView.getHeight() )
                    {
                        defaultScalar = Math.min( defaultScalar, (float)posterView.getHeight() / posterView.getSHeight() );
                    }

                    Window currentRegion = posterView.getCurrentRegion();
                    if ( currentRegion != null )
                    {
                        // The center is the midpoint of x..right and y..bottom; e.g. x = 100 and
                        // right = 500 give centerX 300.
                        float centerX = currentRegion.x + (currentRegion.right - currentRegion.x) / 2;
                        float centerY = currentRegion.y + (currentRegion.bottom - currentRegion.y) / 2;
                        defaultCenter = new PointF(centerX, centerY); // attempt to fit the whole region
                        // The region scale starts again from 1 instead of from the whole-poster
                        // value.
                        defaultScalar = Math.min(1f, (float) posterView.getWidth() / currentRegion.width);
                        if (currentRegion.height * defaultScalar > posterView.getHeight()) {
                            defaultScalar = Math.min(1f, (float) posterView.getHeight() / currentRegion.height);
                        }
                    }

                    RegionZoomer.Zoom zoom;
                    if ( !posterView.isReady() )
                    {
                        return null;
                    }
                    else
                    {
                        zoom = posterView.new Zoom(defaultScalar, defaultCenter);
                    }

                    zoom.duration = 500L;
                    // The region index sent with the handler is -1 for the whole poster, which the
                    // handler's index checks treat as no region.
                    RegionZoomer.Zoom animation = zoom
                            .withHandler(userHandler, currentRegion != null ? currentRegion.index : -1)
                            .withEasing(2);
                    animation.interruptible = false;
                    animation.start();

                    return null;
                }
            };

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.poster_viewer_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Releases any open player before the cached poster files are deleted and cancelled
        // requests are purged from the shared queue. This also runs when onCreate finished early
        // after a cache lookup failure.
        if ( posterViewer != null )
        {
            posterViewer.release();
        }
        FileCache.deleteCached(this, FileCache.eposterPrefix);
        RequestQueue.getInstance().removeCancelled();
    }


    /**
     * ActionBar list navigation: position 0 is the title and shows the whole poster, and position
     * n is sectionList entry n - 1. Returns false without refreshing until the layout, the view
     * and the image are all ready.
     */
    @Override
    public boolean onNavigationItemSelected(int position, long id)
    {
        if ( sectionList == null || posterView == null ) return false;
        if ( !posterView.imageReady ) return false;

        if ( position == 0 )
        {
            // this is the section title
            // choose to show the whole poster
            posterView.setCurrentRegion(null);
        }
        else
        {
            posterView.setCurrentRegion(sectionList.get(position - 1));
        }

        try {
            refreshRegionCallback.call();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // idxSelectedRegion stays -1 while the whole poster is shown, which the prev/next branches
        // below rely on.
        Window activeWindow = posterView.getCurrentRegion();
        int idxSelectedRegion = -1;

        if (activeWindow != null) {
            idxSelectedRegion = activeWindow.index;
        }

        // Same result code as onBackPressed, with the launching intent as data.
        if (itemId == android.R.id.home) {
            this.setResult(65536, this.getIntent());
            this.finish();
        }

        Window newWindow = null;
        if ( itemId == R.id.prev_region ) // previous region
        {
            if ( activeWindow == null ) // no region selected, wrap around to the last region
            {
                newWindow = sectionList.get(sectionList.size() - 1);
            }
            else if ( idxSelectedRegion == 0 ) // no action, already at first region
            {
                newWindow = activeWindow;
            }
            else
            {
                newWindow = sectionList.get(idxSelectedRegion - 1);
            }
        }
        else if ( itemId == R.id.next_region ) // next region
        {
            // Next from the whole poster (index -1) goes to entry 0, since -1 + 1 = 0; at the last
            // index the region stays the same.
            if ( idxSelectedRegion == sectionList.size() - 1 )
            {
                // already at last region, no action
                newWindow = activeWindow;
            }
            else
            {
                newWindow = sectionList.get(idxSelectedRegion + 1);
            }
        }
        else if ( itemId == R.id.menu_poster ) // show nav menu
        {
            // navigation
            if ( drawerLayout.isDrawerOpen(GravityCompat.START) )
            {
                drawerLayout.closeDrawers();
            }
            else
            {
                drawerLayout.openDrawer(GravityCompat.START);
            }

            // The drawer toggle returns early and keeps the current region.
            return true;
        }

        // Items other than prev, next and the drawer toggle leave newWindow null, so they show the
        // whole poster.
        posterView.setCurrentRegion(newWindow);

        try {
            refreshRegionCallback.call();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // After a successful refresh, the framework's handling of the item decides the return
        // value.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // statsTracker is paused and resumed with the activity, and end() is called only from
        // finish().
        if ( statsTracker != null )
        {
            statsTracker.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if ( statsTracker != null )
        {
            statsTracker.resume();
        }
    }
}
