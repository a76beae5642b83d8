package com.dallania.ui.viewer;

import android.content.Context;

import com.dallania.math.Rational;
import com.dallania.media.format.MediaSource;
import com.dallania.media.format.TrackReader;
import com.dallania.media.format.mp4.Mp4Source;
import com.dallania.model.MediaRef;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Load state for one media reference. format is always an Mp4Source from construction on.
 */
public final class PlaybackLoader {
	MediaRef source;
	MediaSource format;
	private Context context;
	List<Rational> segments; 
	
	/**
	 * Filled when the load completes: 1 when the source opens with an introduction cue, else 0.
	 * PlaybackController adds it to a slide's segment index.
	 */
	int introductionCount;
	boolean ready;
	
	boolean loading;// asynchronous load in progress.
	
	LoadCallback callback;// called when the asynchronous load is complete.
	
	interface LoadCallback{
		void onLoaded(PlaybackLoader loader);
		void onError();
	}
	
	public PlaybackLoader(MediaRef source, Context context){
		this.source = source;
		this.segments = new ArrayList<Rational>();
		this.loading=false;
		this.context = context;
		this.format = new Mp4Source();
		// Stays false until LoaderUpdateListener receives an update.
		this.ready = false;
	}
	/**
	 * Starts loading the source's format. A loader that is loading already, or has reported, is
	 * left as it is: its source opens only once.
	 */
	public final void getFormatInfoAsync(LoadCallback callback, String userAgent){
		if(this.loading)
			return;
		this.callback = callback;
		this.loading = true;
		this.format.addListener(new LoaderUpdateListener(this));
		try {
			if(this.format.open(this.source.uri.toURL(), userAgent)){
				this.loading = false;
				this.callback = null;
			}
		} catch (MalformedURLException | IllegalArgumentException e) {
			this.loading = false;
			this.ready = true;
			this.callback = null;
			callback.onError();
		}
	}

	public final TrackReader getFormatInfo(){
		return this.format.getSampleStream();
	}
}
