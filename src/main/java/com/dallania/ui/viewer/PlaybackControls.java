/*
 * Draws a translucent overlay of playback controls and drives it from a PlayerControl given
 * through setViewerPlayer. While updating is on, a handler polls once a second, and each poll runs
 * updateProgress. That call animates a 0–1000 seek bar over the next second, refreshes the labels,
 * the play/pause icon and the bar colour, and re-highlights slide thumbs. User drags are
 * debounced: the seek runs 500 ms after the last change, and polling pauses while the thumb is
 * held. With more than one playlist entry, setGallerySlides adds a slide strip above the bar, plus
 * a page label and previous/next buttons.
 */
package com.dallania.ui.viewer;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallania.config.WeakHandler;
import com.google.android.exoplayer.ExoPlayer;

import java.util.List;

public final class PlaybackControls extends FrameLayout{
	private LinearLayout bottomBar;
	private LinearLayout controlsLayout;
	private ImageButton playPauseButton;
	private SeekBar seekBar;
	private TextView timeView, pageView;
	private Button nextButton, prevButton;
	
	/**
	 * Null until setViewerPlayer; the click handlers and updateProgress dereference it, so it must
	 * be set before the controls take input or updating starts.
	 */
	PlayerControl player;
	
	private Handler handler;
	private boolean seeking;
	/**
	 * Created for the first gallery list with more than one entry and kept from then on.
	 */
	SlideStrip slides;
	int pageIndex;
	/**
	 * A ratio above 0.1 switches thumb highlighting to the limited states and makes every poll
	 * re-highlight the strip.
	 */
	private double limitRatio=0;
	
	/**
	 * Animates the seek bar's progress linearly over 1000 ms, the same as the polling interval, so
	 * the bar moves smoothly from one poll to the next.
	 */
	private ObjectAnimator progressAnimator;

	
	public PlaybackControls(Context context){
		super(context);
		controlsLayout = new LinearLayout(getContext());
		final LinearLayout.LayoutParams params = 
				new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT
				);
		// Alpha 0xAF over black leaves the video visible under the controls.
		setBackgroundColor(0xAF000000);
		controlsLayout.setLayoutParams(params);
		controlsLayout.setOrientation(LinearLayout.VERTICAL);
		controlsLayout.setVerticalGravity(Gravity.BOTTOM);
		
		
		bottomBar = new LinearLayout(getContext());
		bottomBar.setOrientation(LinearLayout.HORIZONTAL);
		bottomBar.setLayoutParams(params);
		
		/****
		 * play/pause button
		 */
		playPauseButton = new ImageButton(getContext());
		playPauseButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public final void onClick(View v) {
				if(player.isPlaying()){
					player.pause();
				}else{
					player.play();
				}
			}    		
    	});    	
		// player is still null during construction, so this always shows the play icon;
		// updateProgress sets the real one later.
		playPauseButton.setImageResource(player!=null && player.isPlaying()?android.R.drawable.ic_media_pause:android.R.drawable.ic_media_play);
		
		/***
		 * seek bar
		 */
    	seekBar = new SeekBar(getContext());
    	progressAnimator = ObjectAnimator.ofInt(seekBar, "progress", 0);
    	progressAnimator.setDuration(1000);
    	progressAnimator.setInterpolator(new LinearInterpolator());
		playPauseButton.setBackgroundColor(Color.TRANSPARENT);
		playPauseButton.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT,
				1
		));
		bottomBar.addView(playPauseButton);
		bottomBar.addView(seekBar);
		
		/***
		 * time label.
		 */
		timeView = new TextView(getContext());
		timeView.setText("00:00");
		timeView.setTextSize(12);
		timeView.setTextColor(0xFFFFFFFF);

		
		/***
		 * gallery vars
		 */
		pageView = new TextView(getContext());
		pageView.setText("0/0");
		pageView.setTextSize(12);
		pageView.setTextColor(0xFFFFFFFF);
		// The page label and the previous/next buttons are built here but attached only by
		// setGallerySlides.
		bottomBar.addView(timeView);
		
		/***
		 * previous button
		 */
		prevButton = new Button(getContext());
   		prevButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public final void onClick(View v) {
				player.previousItem();
			}    		
    	});
   		// shared by the previous and next buttons
   		final LinearLayout.LayoutParams buttonParams =
   				new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,1);
   		prevButton.setLayoutParams(buttonParams);
		prevButton.setText("\u276E");
		prevButton.setTextSize(30);
		prevButton.setTextColor(0xFFFFFFFF);
		prevButton.setGravity(Gravity.TOP);
		prevButton.setBackgroundColor(Color.TRANSPARENT);
		
		/**
		 * next button
		 */
		nextButton = new Button(getContext());
		nextButton.setLayoutParams(buttonParams);
		nextButton.setText("\u276F");
		nextButton.setTextColor(0xFFFFFFFF);
		nextButton.setTextSize(30);
		nextButton.setTextColor(0xFFFFFFFF);
		nextButton.setBackgroundColor(Color.TRANSPARENT);
		nextButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public final void onClick(View v) {
				player.nextItem();
			}    		
    	});
		
		bottomBar.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		
        // Progress is counted in thousandths of the current item's duration, the scale that
        // updateProgress and the delayed seek both use.
        seekBar.setMax(1000);
        seekBar.setLayoutParams(new LinearLayout.LayoutParams(
        		LayoutParams.MATCH_PARENT,
        		LayoutParams.WRAP_CONTENT,
        		10
        ));
        seekBar.setOnSeekBarChangeListener(seekListener);
		controlsLayout.addView(bottomBar);
    	addView(controlsLayout);

    	pageIndex = 0;
    	// Created last; its messages are dropped once reference.get() returns null.
    	this.handler = new ControlsHandler(this);
	}
	public final void stopUpdating(){
		progressAnimator.cancel();// stop progress animation.
		handler.removeMessages(WHAT_UPDATE);// stop watching for changes in playback.
	}
	public final void startUpdating(){
		// Posts the first update at once, and the handler then reposts it every second until
		// stopUpdating removes it.
		handler.sendEmptyMessage(WHAT_UPDATE);
		if(slides!=null){
			// scroll the selected thumb to the middle of the strip.
			for(SlideStrip.SlideThumb s : slides.thumbs){
				// Thumbs are matched by their entry's position, not by their list position. The
				// scroll centres the matching thumb: a thumb at x=500 and 100 wide in a strip 400
				// wide scrolls to 350.
				if(s.entry.position!=slides.selectedIndex) continue;
				slides.scrollView.scrollTo(
						((int)s.getX())+(s.getWidth()/2)-(slides.getWidth()/2),
						0);
				break;
			}				
		}
	}

	/**
	 * Message codes handled by ControlsHandler.
	 */
	final static int WHAT_UPDATE=1;
	final static int WHAT_STOP_UPDATING=2;
	final static int WHAT_PROGRESS_CHANGED=3;
	
	private final static class ControlsHandler extends WeakHandler<PlaybackControls>{
		public ControlsHandler(PlaybackControls controls){ super(controls); }
		@Override
		public final void handleMessage(Message msg){
			// Once the controls are gone the message is dropped, which also ends the once-a-second
			// update chain.
			PlaybackControls controls = reference.get();
			if(controls==null) return;
			switch(msg.what){
				case WHAT_UPDATE:
					PlaybackControls.updateProgress(controls);
					// Reposting here keeps the poll alive; removing WHAT_UPDATE elsewhere stops it
					// until startUpdating or a touch release posts it again.
					sendMessageDelayed(obtainMessage(WHAT_UPDATE), 1000);
					break;
				case WHAT_STOP_UPDATING:
					controls.stopUpdating();
					break;
				case WHAT_PROGRESS_CHANGED:
					controls.seeking=false;
					// msg.obj holds a progress value from 0 to 1000. For a 120000 ms item,
					// progress 250 seeks to 120000*250/1000 = 30000 ms. seeking is cleared first
					// so the updateProgress call below redraws from the new position.
					long newPosition = (controls.player.getCurrentItemDuration() * ((Integer)msg.obj))/1000L;
					controls.player.seekTo((int)newPosition);
					PlaybackControls.updateProgress(controls);
					break;
			}
		}
	}
	
	
	@SuppressWarnings("deprecation")
	static int updateProgress(PlaybackControls controls){
		// With a zero or unknown duration, or while a drag is in progress, this only stops the
		// animation, and only the play icon below is refreshed. Checking the duration here also
		// keeps the divisions below from dividing by zero.
		if(controls.player.getCurrentItemDuration()<=0 || controls.seeking){
			controls.progressAnimator.cancel();
		}else{
			long position = controls.player.getCurrentPosition();
			long duration = controls.player.getCurrentItemDuration();

			// Example: at 30000 ms into a 120000 ms item, startVal is 250 and endVal is
			// 31000000/120000 = 258, the value one more second of playback should reach.
			int startVal = (int)((1000 * position)/duration);
			int endVal = (int)((1000 * (position+1000))/duration);

			controls.progressAnimator.cancel();
			// While the player seeks or is paused, the bar jumps to the current value instead of
			// animating ahead.
			if(controls.player.isSeeking() || !controls.player.isPlaying())
				controls.seekBar.setProgress(startVal);
			else{
				controls.progressAnimator.setIntValues(startVal, endVal);
				controls.progressAnimator.start();
	        }
			
			if(controls.slides!=null){
				// check for changed slide in SlideStrip. 
				int frameIndex = controls.player.getCurrentItemIndex();

				// When limited, the strip is re-highlighted on every poll, not only when the
				// current item index changes.
				boolean limited = controls.limitRatio>0.1;
				SlideStrip slides = controls.slides;
				if(frameIndex!=slides.selectedIndex || limited){
					slides.selectedIndex = frameIndex;
					// thumb highlight states: 1 watched, 2 next after a watched thumb while limited,
					// 3 selected, 4 limited, 5 ready.
					boolean lastLoading=false;
					// lastLoading carries the previous thumb's watched flag in list order. While
					// limited, an unwatched thumb right after a watched one gets state 2 and any
					// later unwatched ones get state 4; for example, with none of them selected,
					// watched, unwatched, unwatched gives 1, 2, 4.
					for(SlideStrip.SlideThumb thumb : slides.thumbs){
						if(thumb.entry.position==frameIndex){
							thumb.setHighlight(3);
						}else{
							if(thumb.entry.watched)
								thumb.setHighlight(1);
							else{
								if(lastLoading && limited){
									thumb.setHighlight(2);
								}else{
									if(limited)
										thumb.setHighlight(4);
									else
										thumb.setHighlight(5);
								}
							}
						}
						lastLoading = thumb.entry.watched;
					}
				}
	        }
			
			// The page label is one-based: index 0 of 5 items shows " 1/5".
			controls.pageView.setText(String.format(" %1$d/%2$d",controls.player.getCurrentIndex()+1,controls.player.getItemCount()));
			// The time label shows the item's total length, not the position: 125000 ms gives 125
			// s, which is 2 min and 5 s, shown as 02:05.
			long durationSec = controls.player.getCurrentItemDuration()/1000;
			long durationMin = durationSec/60;
			controls.timeView.setText(String.format("%1$02d:%2$02d", durationMin, durationSec-(60*durationMin)));
			
			// set color of seekbar thumb/position
			boolean hasNext = controls.player.isSeekBarEnabled();
        	// The casts require the progress drawable to be a LayerDrawable whose progress layer
        	// is a ScaleDrawable; the colour filter tints only that layer.
        	ScaleDrawable sd = (ScaleDrawable)((LayerDrawable)controls.seekBar.getProgressDrawable()).findDrawableByLayerId(android.R.id.progress);
        	sd.setColorFilter(
        			hasNext?controls.getResources().getColor(android.R.color.holo_blue_bright):0xFFFF0000,
        			PorterDuff.Mode.SRC_IN
        	);
    		controls.seekBar.setEnabled(hasNext);
    		controls.nextButton.setEnabled(hasNext);
		}
		// set the state of the play button
		controls.playPauseButton.setImageResource(controls.player.isPlaying()?android.R.drawable.ic_media_pause:android.R.drawable.ic_media_play);
		
		// Always returns 0; neither caller here uses the value.
		return 0;
	}
	/**
	 * Dragging does not seek at once: each user change replaces the pending seek message and
	 * schedules it 500 ms later, so a drag ends in one seek to where it stopped.
	 */
	private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener(){
		@Override
		public final void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
			if(!fromUser) return;
			handler.removeMessages(WHAT_PROGRESS_CHANGED);
    		Message msg= handler.obtainMessage(WHAT_PROGRESS_CHANGED,new Integer(progress));
    		handler.sendMessageDelayed(msg, 500);
		}
		@Override
		public final void onStartTrackingTouch(SeekBar seekBar) {
			// Stops the poll so that updateProgress does not move the bar under the finger.
			seeking = true;
			handler.removeMessages(WHAT_UPDATE);
		}
		@Override
		public final void onStopTrackingTouch(SeekBar seekBar) {
			// Updates resume on release, but seeking stays true until the delayed seek clears it.
			// This stops progress being redrawn from the old position. A release with no move
			// has no seek to wait for.
			if(!handler.hasMessages(WHAT_PROGRESS_CHANGED)) seeking = false;
			handler.sendEmptyMessage(WHAT_UPDATE);
		}
	};
	
	// shows the slide strip and page navigation when there is more than one slide.
	public final void setGallerySlides(List<PlaylistEntry> items){
		if(items.size()>1){
	    	if(slides==null){
	    		slides = new SlideStrip(getContext());
	    		slides.setEvent(new SlideStrip.OnSlideClickListener(){
					@Override
					public final void onSlideClick(PlaylistEntry ent){
						player.seekToItem(ent);
					}
	    		});
	    		
	    		// Index 0 puts the strip above the bottom bar in the vertical layout.
	    		controlsLayout.addView(slides,0);
	    	}
			// The previous button's parent serves as the flag for all three navigation views, so
			// they are added and removed together and never twice.
			if(prevButton.getParent()==null){
				bottomBar.addView(pageView);
				bottomBar.addView(prevButton);
				bottomBar.addView(nextButton);
			}
		}else{
			// hide gallery views.
			if(prevButton.getParent()!=null){
				bottomBar.removeView(pageView);
				bottomBar.removeView(prevButton);
				bottomBar.removeView(nextButton);
			}
		}
		
		// A strip created earlier still receives lists of one or zero entries.
		if(slides!=null)
			slides.setSlideList(items);
	}
	/**
	 * Read by updateProgress on the next poll; setting it does not redraw anything by itself.
	 */
	public final void setLimitedNavigation(double ratio){
		limitRatio = ratio;
	}
	
	// only the ready state keeps the progress animation running.
	public final void setPlayerState(int state){
    	// Only stops the animation; the next poll restarts it once the player is ready and
    	// playing.
    	if(state!=ExoPlayer.STATE_READY){
    		progressAnimator.cancel();
    	}
	}
	public final void setViewerPlayer(PlayerControl control){
		player=control;
	}
	/**
	 * Positions and durations are in milliseconds, as the time label's arithmetic treats them.
	 * getCurrentItemIndex is compared with thumb entry positions, while getCurrentIndex feeds the
	 * page label.
	 */
	public interface PlayerControl {
	    void play();
	    void seekTo(long pos);
	    void seekToItem(PlaylistEntry item);
	    void pause();
	    
	    long getCurrentItemDuration();
	    long getCurrentPosition();

	    boolean isPlaying();

	    int getCurrentItemIndex();
	    int getCurrentIndex();
	    int getItemCount();
	    
	    boolean nextItem();
	    boolean previousItem();

	    boolean isSeekBarEnabled();
	    boolean isSeeking();
	}
}
