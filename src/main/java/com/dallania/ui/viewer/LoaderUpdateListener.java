package com.dallania.ui.viewer;

import com.dallania.media.format.MediaSource;
import com.dallania.media.format.mp4.Mp4Source;

/**
 * Completes a pending load. The callback is cleared after a single call, so it has to be set again
 * before the next update.
 */
final class LoaderUpdateListener implements MediaSource.Listener{
	final PlaybackLoader loader;
	LoaderUpdateListener(PlaybackLoader loader){
		this.loader = loader;
	}
	@Override
	public final void onUpdate(){
		// Any state other than 0 is reported as an error. The loader is marked ready
		// (failed) first, so the preparation that onError may start leaves its entries out.
		if(loader.format.getState()!=0){
			loader.loading = false;
			loader.ready = true;
			loader.callback.onError();
			loader.callback = null;
		}else{
			loader.loading=false;
			
			if(loader.format instanceof Mp4Source){
				loader.segments = loader.format.getSampleTimes();
				loader.introductionCount = loader.format.getIntroductionCount(); 
			}
			loader.callback.onLoaded(loader);
			loader.callback = null;
		}		
	}
}
