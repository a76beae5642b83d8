/*
 * Shows a horizontal, scrollable row of numbered slide thumbnails and fills them in with images
 * downloaded in the background. setSlideList builds one SlideThumb per playlist entry and then
 * calls refreshThumbs. refreshThumbs starts a ThumbnailLoader for the first thumb that still needs
 * an image, and each finished load calls refreshThumbs again, so downloads run one after another
 * and never in parallel. Scrolling is debounced through ScrollHandler, which records the thumb at
 * the left scroll edge as the selected thumb. That thumb sets where the next round of loading
 * starts.
 */
package com.dallania.ui.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallania.config.DisplayUtils;
import com.dallania.model.MediaRef;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class SlideStrip extends FrameLayout
{
	/**
	 * Carries one download between threads: the thumb's current state, its position and its URI go
	 * in, and the background task writes the resulting state and bitmap back for the UI thread to
	 * apply.
	 */
	static final class ThumbnailRequest {
		int state = SlideThumb.STATE_PENDING;
		int index;
		URI uri;
		Bitmap bitmap;
	}

	OnSlideClickListener listener;
	/**
	 * Thumbs in the order of the list passed to setSlideList; ScrollHandler scans this list to
	 * hit-test the scroll position.
	 */
	List<SlideThumb> thumbs;
	/**
	 * Thumb nearest the left scroll edge once scrolling settles; null until then, in which case
	 * loading starts from position 0.
	 */
	private SlideThumb selectedThumb;
	private LinearLayout thumbRow;
	HorizontalScrollView scrollView;
	boolean loading;
	/**
	 * The one running download, or null; refreshThumbs starts a new download only while this is
	 * null.
	 */
	ThumbnailLoader loader;
	public SlideStrip(Context context)
	{
		super(context);

		this.loading = false;
		this.scrollHandler = new ScrollHandler(this);
		this.selectedIndex = -1;
		// Bitmaps are decoded to this pixel height, which equals the thumb height set in
		// setSlideList.
		this.thumbHeight = DisplayUtils.dpToPx(getContext(), 100);
		this.thumbs = new ArrayList<SlideThumb>();
		this.scrollView = new HorizontalScrollView(getContext()) {
			protected final void onScrollChanged(int l, int t, int oldl, int oldt) {
				super.onScrollChanged(l, t, oldl, oldt);
				// Message 1 carries the new and old horizontal offsets in arg1 and arg2.
				Message msg = SlideStrip.this.scrollHandler.obtainMessage(1, l, oldl);
				// Dropping the pending message before posting a new one means only the last scroll
				// event is handled, 500 ms after movement stops.
				SlideStrip.this.scrollHandler.removeMessages(1);
				SlideStrip.this.scrollHandler.sendMessageDelayed(msg, 500);
			}
		};
		FrameLayout.LayoutParams sp;

		sp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		this.scrollView.setLayoutParams(sp);
		this.thumbRow = new LinearLayout(getContext());
		this.thumbRow.setOrientation(LinearLayout.HORIZONTAL);
		// Thumbs line up along the bottom edge of the row.
		this.thumbRow.setVerticalGravity(Gravity.BOTTOM);
		this.scrollView.addView(this.thumbRow);
		this.addView(this.scrollView);
	}

	/**
	 * Must be set before a thumb is tapped, because the touch handler calls the listener without a
	 * null check.
	 */
	public final void setEvent(OnSlideClickListener listener)
	{
		this.listener = listener;
	}

	ScrollHandler scrollHandler;
	int selectedIndex;
	private int thumbHeight;
	/**
	 * Replaces all thumbs with one per entry and starts loading their images; an empty list leaves
	 * the row empty.
	 */
	public final void setSlideList(List<PlaylistEntry> slideRefs)
	{
		for(SlideThumb st : this.thumbs)
			this.thumbRow.removeView(st);
		this.thumbs.clear();

		// Add new
		int i = 0;
		for(PlaylistEntry slideRef : slideRefs)
		{
			// The label number comes from the running counter i, starting at 1 for the first
			// entry, not from entry.position.
			SlideThumb st = new SlideThumb(slideRef, getContext(), i++)
			{
				public final boolean onTouchEvent(MotionEvent event)
				{
					switch(event.getAction())
					{
					case MotionEvent.ACTION_UP:
						SlideStrip.this.listener.onSlideClick(entry);
						break;
					default:
						;
					}
					// Returning true for every action keeps the touch stream on this thumb, which
					// is what lets it receive ACTION_UP.
					return true;
				}
			};
			st.media = slideRef.mediaRef;
			int thumbSize = DisplayUtils.dpToPx(getContext(), 100);
			// Thumbs are 4:3. If thumbSize is 300 px, the width is 4 * 300 / 3 = 400 px. The left
			// margin is 10 px.
			FrameLayout.LayoutParams np = new FrameLayout.LayoutParams(4 * thumbSize / 3, thumbSize);
			np.setMargins(10, 0, 0, 0);
			st.setLayoutParams(np);
			this.thumbs.add(st);
			this.thumbRow.addView(st);
		}
		this.refreshThumbs();
	}

	/**
	 * Sorts a copy of the thumbs by entry.position, putting the selected position first, then
	 * later positions, then earlier ones, and starts a download for the first eligible thumb in
	 * that order.
	 */
	final void refreshThumbs()
	{
		// Selected slide first, then the following slides, then the preceding ones
		List<SlideThumb> sorted = new ArrayList<SlideThumb>(this.thumbs);
		Collections.sort(sorted, new Comparator()
		{
			public final int compare(Object a, Object b)
			{
				SlideThumb st = (SlideThumb) a;
				SlideThumb st2 = (SlideThumb) b;
				int index = 0;
				// With no selected thumb the pivot is 0, so the order is plain ascending.
				if(selectedThumb != null && selectedThumb.entry != null)
					index = selectedThumb.entry.position;
				if(st.entry.position == st2.entry.position)
					return 0;
				// Both on the same side of the pivot: ascending. With pivot 3 over positions 0..5,
				// the order becomes 3, 4, 5, 0, 1, 2.
				if(st.entry.position > index && st2.entry.position > index || st.entry.position < index && st2.entry.position < index)
					return st.entry.position - st2.entry.position;
				// Mixed case: the pivot comes first, and a position after the pivot sorts before
				// one before it.
				if(st.entry.position != index)
				{
					if(st2.entry.position == index)
						return 1;
					if(st.entry.position < index && st2.entry.position > index)
						return 1;
				}
				return -1;
			}
		});

		// Start loading at most one thumbnail at a time
		boolean loadOne = false;
		for(SlideThumb st : sorted)
		{
			// Only PENDING and FAILED thumbs qualify, so MISSING thumbs are never requested again
			// and loaded thumbs are skipped.
			if(st.media != null && this.loader == null && !st.loaded && !this.loading &&
			   (st.state == SlideThumb.STATE_PENDING || st.state == SlideThumb.STATE_FAILED))
			{
				URI ref = st.media.uri;
				String filename = ref.toString();
				int index = st.entry.position;
				loadOne = true;
				ThumbnailRequest lr = new ThumbnailRequest();
				// Passing FAILED through makes the background task wait five seconds before
				// retrying.
				lr.state = st.state;
				lr.index = index;
				lr.uri = ref;
				this.loader = new ThumbnailLoader() {
					@Override
					protected void deliverResult(ThumbnailRequest lr) {
						super.deliverResult(lr);
						if(SlideStrip.this.loading) return;
						// The image is set even when the bitmap is null, which clears whatever the
						// thumb showed before.
						st.state = lr.state;
						st.image.setImageBitmap(lr.bitmap);
						if(lr.bitmap != null)
							st.loaded = true;
						// Clearing the loader before calling refreshThumbs lets the next eligible
						// thumb start, which chains the downloads until none qualify.
						SlideStrip.this.loader = null;
						SlideStrip.this.refreshThumbs();
					}
				};
				this.loader.execute(lr);
			}
			if(loadOne)
				break;
		}
	}

	/**
	 * A thumb tile: an ImageView with a centered rounded number label laid over it.
	 */
	static class SlideThumb extends android.widget.FrameLayout
	{
		public static int STATE_PENDING = 1; // not loaded yet
		public static int STATE_FAILED = 2; // network or read error; retried after a delay
		public static int STATE_MISSING = 3; // bad address, non-200 response, empty body or undecodable image
		public static int STATE_LOADED = 4;

		public PlaylistEntry entry;
		/**
		 * One of the STATE_* values; the loader sets it from each finished request.
		 */
		int state;
		MediaRef media;
		ImageView image;
		boolean loaded; // set once a bitmap has been shown
		private TextView label;
		/**
		 * Starts at -1 so the first setHighlight call always builds a background.
		 */
		private int highlight = -1;
		public SlideThumb(PlaylistEntry entry, Context context, int index)
		{
			super(context);
			this.entry = entry;
			this.state = SlideThumb.STATE_PENDING;

			this.image = new ImageView(getContext());
			this.addView(image);
			this.label = new TextView(context);
			this.label.setText(String.valueOf(index + 1));
			int labelSize = DisplayUtils.spToPx(getContext(), 30);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(labelSize, labelSize);
			lp.gravity = Gravity.CENTER;
			label.setGravity(Gravity.CENTER);
			label.setLayoutParams(lp);
			label.setTextColor(0xffffffff);
			label.setTextSize(13);
			int roundFactor = DisplayUtils.spToPx(getContext(), 5);
			float[] outerRoundedRect = new float[] { roundFactor, roundFactor, roundFactor, roundFactor, roundFactor, roundFactor, roundFactor, roundFactor };
			ShapeDrawable s = new ShapeDrawable(new RoundRectShape(outerRoundedRect, null, null));
			s.getPaint().setColor(0xf0000000);
			label.setBackground(s);
			// Replaces the plain dark label background built just above with the style for value
			// 5.
			setHighlight(5);
			this.addView(this.label);
		}

		/**
		 * Swaps the label background for a rounded shape coloured by the given code, and does
		 * nothing if the code has not changed. A code outside 1..5 gets a shape with the paint's
		 * default colour.
		 */
		public final void setHighlight(int color)
		{
			if(this.highlight == color)
				return;

			highlight = color;

			int roundFactor = DisplayUtils.spToPx(getContext(), 5);
			float[] outerRoundedRect = new float[] { roundFactor, roundFactor, roundFactor, roundFactor, roundFactor, roundFactor, roundFactor, roundFactor };
			ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(outerRoundedRect, null, null));
			switch(color)
			{
			case 1: // Dark green
				shape.getPaint().setColor(0xff007d2a);
				break;
			case 3: // Green
				shape.getPaint().setColor(0xff04c344);
				break;
			case 5:
				shape.getPaint().setColor(0xf00000ff);
				break;
			case 4: //Red
				shape.getPaint().setColor(0xffff0000);
				break;
			case 2: //Blue
				shape.getPaint().setColor(0xf00000ff);
				break;
			}
			label.setBackground(shape);
		}
	}

	/**
	 * Inner class, so it reads the strip's thumbHeight; a request ends in LOADED with a bitmap,
	 * MISSING when retrying cannot help, or FAILED when a later retry may succeed.
	 */
	class ThumbnailLoader extends AsyncTask<ThumbnailRequest, Integer, ThumbnailRequest>
	{
		/**
		 * Downloads the thumbnail of the request and scales it to the strip height.
		 */
		protected ThumbnailRequest doInBackground(ThumbnailRequest[] args)
		{
			ThumbnailRequest lr = args[0];
			// Delays a retry so a failing thumb is not requested again at once in a tight loop.
			if(lr.state == SlideThumb.STATE_FAILED)
			{
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {}
			}

			URL url;
			try {
				url = lr.uri.toURL();
			} catch (MalformedURLException e1) {
				lr.state = SlideThumb.STATE_MISSING;
				return lr;
			}
			HttpURLConnection conn;
			try {
				conn = (HttpURLConnection) url.openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(false);
				conn.connect();
				// Any status other than 200, redirects included, marks the thumb MISSING.
				if(conn.getResponseCode() != 200) {
					lr.state = SlideThumb.STATE_MISSING;
					conn.disconnect();
					return lr;
				}

				@SuppressWarnings("unused")
				String mime = conn.getContentType();
				InputStream is = conn.getInputStream();
				if(is == null)
				{
					lr.state = SlideThumb.STATE_FAILED;
					conn.disconnect();
					return lr;
				}

				byte[] data;
				int totalRead = 0;
				// The body is read up to the declared length, so a response with no or zero
				// Content-Length counts as MISSING.
				int readSize = conn.getContentLength();
				if(readSize <= 0)
				{
					lr.state = SlideThumb.STATE_MISSING;
					is.close();
					conn.disconnect();
					return lr;
				}
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] chunk = new byte[8192];
				int targetHeight = thumbHeight;
				do
				{
					int lastRead = 0;
					try {
						// Each read asks for at most what remains of the declared length, so the
						// buffer never grows past it.
						lastRead = is.read(chunk, 0, Math.min(chunk.length, readSize - totalRead));
					} catch (IOException e)
					{
						lr.state = SlideThumb.STATE_FAILED;
						is.close();
						conn.disconnect();
						return lr;
					}
					// The stream ended before the declared length, which counts as a transient
					// failure.
					if(lastRead < 0)
					{
						lr.state = SlideThumb.STATE_FAILED;
						is.close();
						conn.disconnect();
						return lr;
					}
					buffer.write(chunk, 0, lastRead);
					totalRead += lastRead;
				} while(totalRead < readSize);
				data = buffer.toByteArray();

				int sampleSize = 1;
				//Find out output dimensions
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Read only the image bounds first
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(bais, null, options);
				// Width keeps the aspect ratio at the target height. For a 1200x900 image and a
				// target of 300, width = 300 * 1200 / 900 = 400.
				int width = 1, height = targetHeight;
				width = targetHeight * options.outWidth / options.outHeight;
				// Raw height and width of image
				final int imageHeight = options.outHeight;
				final int imageWidth = options.outWidth;

				// Continuing the 1200x900 example: 900 > 300 and the width is larger, so
				// sampleSize = round(900 / 300) = 3. For a 600x1200 image, width = 150, so
				// sampleSize = round(600 / 150) = 4.
				if (imageHeight > height || imageWidth > width) {
					if (imageWidth > imageHeight) {
						sampleSize = Math.round((float) imageHeight / targetHeight);
					} else {
						sampleSize = Math.round((float) imageWidth / width);
					}
				}

				options.inSampleSize = sampleSize;
				options.inJustDecodeBounds = false;
				options.outHeight = targetHeight;
				options.outWidth = width;
				Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, options);
				is.close();

				// Data that BitmapFactory cannot decode gives a null bitmap and is treated as
				// MISSING.
				if(bitmap == null)
				{
					conn.disconnect();
					lr.state = SlideThumb.STATE_MISSING;
					return lr;
				}

				lr.state = SlideThumb.STATE_LOADED;
				lr.bitmap = bitmap;
				conn.disconnect();
				return lr;
			}
			catch(IOException e) {
				lr.state = SlideThumb.STATE_FAILED;
				return lr;
			}
		}

		/**
		 * Receives the finished request on the UI thread.
		 * @param lr the finished request
		 */
		protected void deliverResult(ThumbnailRequest lr)
		{
			super.onPostExecute(lr);
		}

		@Override
		protected void onPostExecute(ThumbnailRequest lr)
		{
			deliverResult(lr);
		}
	}

	/**
	 * Tracks the strip through a weak reference, so queued delayed messages do not keep a
	 * discarded strip alive.
	 */
	static final class ScrollHandler extends Handler
	{
		private WeakReference<SlideStrip> off;

		public ScrollHandler(SlideStrip off)
		{
			this.off = new WeakReference<SlideStrip>(off);
		}

		public final void handleMessage(Message msg)
		{
			// Once scrolling settles, remember the thumb at the scroll position
			super.handleMessage(msg);
			if(msg.what == 1)
			{
				if(off.get() == null) return;
				SlideStrip ts = off.get();
				int l = msg.arg1;
				@SuppressWarnings("unused")
				int oldl = msg.arg2;
				for(SlideThumb thumb : ts.thumbs)
				{
					// The thumb whose horizontal span contains the left scroll offset becomes
					// selected. Offsets that fall in the 10 px margins match no thumb and leave
					// the selection as it was.
					if(l >= thumb.getX() && l < thumb.getX() + thumb.getMeasuredWidth())
					{
						if(ts.selectedThumb != thumb)
						{
							// This only changes the pivot; the new order takes effect the next
							// time refreshThumbs runs.
							ts.selectedThumb = thumb;
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Receives the entry of the thumb the user lifted a finger from.
	 */
	public interface OnSlideClickListener
	{
		public void onSlideClick(PlaylistEntry ref);
	}

}
