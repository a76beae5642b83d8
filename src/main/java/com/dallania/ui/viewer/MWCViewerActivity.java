/*
 * Hosts a full-screen viewer: onCreate keeps the screen on, hides the action bar and system bars,
 * then adds a ViewerFragment to a container it creates itself. Viewer events from the fragment
 * arrive through ViewerListener and are passed on to a QuestionController. The anonymous subclass
 * created here turns a confirmed answer into an EventNode, puts it in the launching intent and
 * finishes with a result. The result defaults to 65536 with the unchanged intent and becomes 65537
 * only when a question is answered.
 */
package com.dallania.ui.viewer;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.norvivel.easacademy.R;
import com.dallania.config.EventNode;
import com.dallania.model.Favorite;
import com.dallania.model.Profile;
import com.dallania.model.Recording;
import com.dallania.ui.ScopedActivity;

public class MWCViewerActivity extends ScopedActivity implements
		ViewerFragment.ViewerListener{
	
	/**
	 * Created in onCreate, and the three ViewerListener methods delegate to it, so none of them
	 * may run before onCreate.
	 */
	protected QuestionController controller;
	private int scopeId;
	private int systemUiFlags;
	
	@Override
	public final void showQuestion(Recording rec, Favorite fav, Profile p){
		controller.showQuestion(rec, fav, p);
	}
	@Override
	public final void showAskForum(EventNode node, int slideIndex){
		controller.showAskForum(node, slideIndex);
	}
	
	/**
	 * Back presses go to the controller instead of the default handling, and the controller's
	 * override below finishes the activity.
	 */
	@Override
	public final void onBackPressed(){
		controller.onBackPressed();
	}
	

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // hide system UI, removes actionbar
        final View decorView = getWindow().getDecorView();
        
        ActionBar actionBar = getActionBar();
        if(actionBar!=null) actionBar.hide();

        // Immersive flags are added only from API 19, where they exist; the listener below puts
        // the flags back whenever the system clears the fullscreen bit.
        systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | (Build.VERSION.SDK_INT>=19 ? View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0);
        decorView.setSystemUiVisibility(systemUiFlags);
        decorView.setOnSystemUiVisibilityChangeListener (
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public final void onSystemUiVisibilityChange(int visibility) {
                        // Re-apply the fullscreen flags once the system has cleared
                        // the fullscreen flag.
                        if (visibility != systemUiFlags &&
                                (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            decorView.setSystemUiVisibility(systemUiFlags);
                        }
                    }
                });

        
		// scopeId is read only when an answer arrives, so it can be assigned further down, after
		// the controller is created.
		controller = new QuestionController(this, params){
			@Override
			public final void onQuestionAnswered(Recording rec, Favorite fav, Profile p){
				// The answer carries the scope id, the recording, favorite and profile keys and a
				// fixed 1, and it goes back in the launching intent under "scope_info".
				EventNode node = new EventNode(scopeId, rec.getKey(), 1, fav.getKey(),p.getKey());
				Intent intent = MWCViewerActivity.this.getIntent();
				intent.putExtra("scope_info", node );
				MWCViewerActivity.this.setResult(65537, intent);
				MWCViewerActivity.this.finish();
			}
			@Override
			public final void onBackPressed(){
				MWCViewerActivity.this.finish();
			}
		};		

        final Bundle extras = getIntent().getExtras();
        
    	LinearLayout container = new LinearLayout(this);
    	container.setId(R.id.viewerActivityContainer);
		this.addContentView(container,new 
    			LinearLayout.LayoutParams( 
    					LinearLayout.LayoutParams.MATCH_PARENT,
    					LinearLayout.LayoutParams.MATCH_PARENT
    			));
    	scopeId = scope.getId(); 
    	
    	final FragmentManager fm = getSupportFragmentManager();
    	// The fragment is added only when none tagged "viewer" exists, so a recreated activity
    	// keeps the fragment the manager restored instead of stacking a second one.
    	if(fm.findFragmentByTag("viewer")==null){
    		FragmentTransaction trans = fm.beginTransaction();
    		ViewerFragment vf = ViewerFragment.newInstance(scope, params);
    	   	trans.add(container.getId(),vf,"viewer");
        	trans.commit();
    	}
    	// Set at the end of onCreate so that leaving without an answer returns this code with the
    	// launching intent; onQuestionAnswered overwrites it.
    	setResult(65536, getIntent());
    }
}
