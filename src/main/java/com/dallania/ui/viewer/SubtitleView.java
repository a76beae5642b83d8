/*
 * Shows the current subtitle cue over the video. Once a provider is set, a message loop polls it
 * every 200 ms for its playlist and position, swapping tracks when the playlist changes and
 * otherwise just refreshing the cue. The shown cue is the last one at or before the position,
 * hidden when there is none.
 */
package com.dallania.ui.viewer;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dallania.model.Playlist;

final public class SubtitleView extends FrameLayout implements Handler.Callback {
    private Playlist currentTrack = null;
    private Playlist.Item currentCue;

    private TextView textView;
    private PlaybackProvider provider;

    final Handler handler = new Handler(this);

    private void updateCue(long positionWatched) {
        Playlist.Item newCue = null;
        if (currentTrack != null) {
            // Relies on cues sorted by position and stops at the first later one; with cues at 0,
            // 5000 and 9000 and position 6000, the cue at 5000 is chosen.
            for (Playlist.Item cue : currentTrack.items) {
                if (cue.position <= positionWatched) {
                    newCue = cue;
                } else {
                    break;
                }
            }
        }

        // The text view is touched only when the chosen cue differs from the one shown.
        if ((currentCue != null && !currentCue.equals(newCue)) || (currentCue == null && newCue != null)) {
            showCue(newCue);
        }

        currentCue = newCue;
    }

    private void showCue(Playlist.Item item) {
        if (item == null) {
            textView.setText("");
            textView.setVisibility(INVISIBLE);
        } else {
            textView.setText(item.label);
            textView.setVisibility(VISIBLE);
        }
    }

    private void setTrack(Playlist track, long position) {
        currentTrack = track;
        updateCue(position);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // Poll the provider and refresh the shown cue
                Playlist newTrack = provider.getCurrentPlaylist();

                // A new or cleared playlist picks the cue again from scratch.
                if (newTrack != null && !newTrack.equals(currentTrack)) {
                    setTrack(newTrack, provider.getCurrentPosition());
                } else if (newTrack == null && currentTrack != null) {
                    newTrack = null;
                    setTrack(newTrack, provider.getCurrentPosition());
                } else {
                    updateCue(provider.getCurrentPosition());
                }

                // Each pass queues the next, so polling keeps going once started.
                Message queueMessage = handler.obtainMessage(1);
                handler.sendMessageDelayed(queueMessage, 200);
                break;
        }

        return true;
    }

    public void setViewerPlayer(PlaybackProvider viewerProvider) {
        provider = viewerProvider;
        // Starts the polling loop; provider must be set before the first message runs.
        handler.sendEmptyMessage(1);
    }

    public interface PlaybackProvider {
        Playlist getCurrentPlaylist();
        long getCurrentPosition();
    }

    public SubtitleView(Context context) {
        super(context);

        textView = new TextView(context);
        // Half-transparent black behind white centered text.
        textView.setBackgroundColor(Color.argb(127, 0, 0, 0));
        textView.setTextSize(20.0f);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);

        addView(textView);
    }
}
