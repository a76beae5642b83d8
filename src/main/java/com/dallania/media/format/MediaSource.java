/*
 * Contract for a media source that is opened from a URL with a user agent, prepared, and queried
 * for duration, sample times, a TrackReader and state, notifying listeners through onUpdate.
 */
package com.dallania.media.format;

import com.dallania.math.Rational;

import java.net.URL;
import java.util.List;

public interface MediaSource {

	public void addListener(Listener _listener);

	public boolean open(URL _url, String _userAgent);

    public void prepare();

	public Rational getDuration();

	public List<Rational> getSampleTimes();

	public TrackReader getSampleStream();

    public int getState();

	public int getIntroductionCount();

	public interface Listener {

		public void onUpdate();

	}
}
