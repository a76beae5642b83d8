/*
 * Displays one slide: a large 1-based slide number as a placeholder, an image view, a bottom
 * progress bar and, once shown, an ArrowView overlay scaled to fit. load() fetches the slide's
 * image and sound into caches, skipping cached assets and never starting a second download for a
 * pending one. Once both assets are present, checkReady marks the slide ready. While the slide is
 * visible and ready, loadImage decodes the cached bitmap off the UI thread and then notifies the
 * SlideListener. Hiding the slide clears the image view and discards the overlay.
 */
package com.dallania.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dallania.loader.BitmapCallback;
import com.dallania.loader.BitmapHelper;
import com.dallania.loader.FileCache;
import com.dallania.loader.StreamCallback;
import com.dallania.config.GroupConfig;
import com.dallania.config.UrlBuilder;
import com.dallania.model.MediaRef.MediaType;
import com.dallania.model.Screen;

import java.io.File;
import java.io.InputStream;

public final class SlideView extends FrameLayout {
	boolean ready = false;
	private boolean visible = false;

	/**
	 * Bit values combined in mLoadedFlags (asset on disk) and mPendingFlags (download started and
	 * not failed).
	 */
	private static int SOUND_FLAG = 1;
	private static int IMAGE_FLAG = 2;

	private SlideListener listener;
	private Screen slide;

	private ImageView slideImage;
	private ArrowView animView;

	private int mLoadedFlags = 0;
	private int mPendingFlags = 0;

	private ProgressBar progressView;

	private Context context;
	private GroupConfig presentation;
	private TextView txt;

	public SlideView(Context context, GroupConfig presentation, Screen s,
			SlideListener listener) {
		super(context);

		this.slide = s;
		this.listener = listener;
		this.context = context;
		this.presentation = presentation;

		this.txt = new TextView(context);
		this.txt.setTextSize(30);

		this.txt.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		setBackgroundColor(Color.TRANSPARENT);
		this.txt.setGravity(Gravity.CENTER);
		this.txt.setTextColor(0xFF00E8EE);
		this.progressView = new ProgressBar(context, null,
				android.R.attr.progressBarStyleHorizontal);
		this.progressView.setMax(100);

		final LayoutParams lparams = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lparams.gravity = Gravity.BOTTOM;
		this.progressView.setLayoutParams(lparams);
		this.addView(this.txt);

		// The slide index is 0-based, so index 0 shows "1".
		this.txt.setText("" + (this.slide.index + 1));

		// Recomputes the overlay scale whenever the image view is resized. Before layout its size
		// is zero and updateScale returns early.
		slideImage = new android.support.v7.widget.AppCompatImageView(getContext()) {
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				updateScale();
			};
		};

		slideImage.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		this.addView(slideImage);

		updateScale();

		this.addView(progressView);
		
		this.mLoadedFlags = 0;

		updateScale();
	}

	/**
	 * Fits the slide's native size into the image view's area: a landscape area scales by height,
	 * any other by width. For a 1200 x 800 area and a slide 600 high, the scale is 800 / 600 =
	 * 1.33. The ArrowView keeps its native size, centered, and is scaled through its view
	 * transform.
	 */
	private void updateScale() {
		final Rect screenClip = getSlideGeo();

		int slideWidth = slide.width;
		int slideHeight = slide.height;

		if (screenClip.right == 0) {
			return;
		}

		if (screenClip.bottom == 0) {
			return;
		}

		float newScale;

		if (screenClip.right > screenClip.bottom) {
			newScale = screenClip.bottom / (float) slideHeight;
		} else {
			newScale = screenClip.right / (float) slideWidth;
		}
		
		if (animView != null) {
			final LayoutParams lparams = new FrameLayout.LayoutParams(slideWidth, slideHeight);
	
			getAnimView().setScaleX(newScale);
			getAnimView().setScaleY(newScale);
	
			lparams.gravity = Gravity.CENTER; 
			
			getAnimView().setLayoutParams(lparams);
		}
	}

	/**
	 * Ready needs both bits. For example, flags 3 (sound 1 | image 2) pass and flags 2 do not. It
	 * runs after each asset completes, so the second completion is what sets ready.
	 */
	private void checkReady() {
		if ((this.mLoadedFlags & SOUND_FLAG) != 0
				&& (this.mLoadedFlags & IMAGE_FLAG) != 0) {
			this.progressView.setVisibility(View.INVISIBLE);
			
			if (visible) {
				loadImage();
			}

			this.ready = true;
		}
	}

	private void loadImage() {
		File f = BitmapHelper.getCacheFile(context,
				this.slide.getSource(MediaType.IMAGE).uri, BitmapHelper.slideKey);

		// The decode target size comes from this view's layout params, which must be set before
		// the image loads.
		final int w = this.getLayoutParams().width;
		final int h = this.getLayoutParams().height;

		AsyncTask<File, Void, Bitmap> t = new AsyncTask<File, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(File... files) {
				return BitmapHelper.decodeSampledBitmap(files[0], w, h);
			}

			protected void onPostExecute(Bitmap result) {
				// A slide hidden while decoding stays empty.
				if (!visible)
					return;
				slideImage.setImageBitmap(result);
				getAnimView().setVisibility(View.VISIBLE);
				
				updateScale();

				SlideView.this.listener
						.onSlideLoaded(SlideView.this);
			}
		};

		t.execute(f);
	}

	/**
	 * Creates the overlay lazily and adds it above the other children. setSlideVisible(false)
	 * discards it, so the next call builds a fresh one.
	 */
	private ArrowView getAnimView() {
		if (this.animView == null) {
			this.animView = new ArrowView(this.context, this.slide);

			addView(this.animView);
		}
		
		return this.animView;
	}

	/**
	 * Can be called repeatedly: it returns once ready, and it does not request an asset whose bit
	 * is pending again. A failed download clears its pending bit (the XOR turns the set bit off),
	 * so a later call retries that asset.
	 */
	public void load() {
		if (this.ready) {
			return;
		}

		/*************************************
		 * Load bitmap
		 *************************************/

		final BitmapHelper bh = new BitmapHelper();

		if (!BitmapHelper.isCached(this.context, BitmapHelper.slideKey, new UrlBuilder(this.slide.getSource(MediaType.IMAGE).uri))) {
			if  ((mPendingFlags & IMAGE_FLAG) == 0 && (mPendingFlags & IMAGE_FLAG) == 0) {
				mPendingFlags |= IMAGE_FLAG;
		
				bh.loadBitmap(this.context, this.presentation, BitmapHelper.slideKey, new UrlBuilder(this.slide.getSource(MediaType.IMAGE).uri),
						new BitmapCallback() {
							public void onSizeKnown(int received, int size) {
								// Progress is split into halves: 0 to 50 while nothing is loaded,
								// 50 to 100 once either asset is. With sound done and 300 of 600
								// bytes received, 50 + 50 * 300 / 600 = 75.
								SlideView.this.progressView.setProgress((SlideView.this.mLoadedFlags != 0 ? 50 : 0) + (50 * received / size));
							}
		
							public void onBitmapReady(Bitmap result) {
								if (result != null) {
									mLoadedFlags |= IMAGE_FLAG;
									checkReady();
								} else {
									SlideView.this.mPendingFlags ^= IMAGE_FLAG;
								}
							}
						}, this.slide, this.getLayoutParams().width,
						this.getLayoutParams().height);
			}
		} else {
			mLoadedFlags |= IMAGE_FLAG;
			checkReady();
		}
		
		/*************************************
		 * Load sound
		 *************************************/

		final FileCache fcache = new FileCache();

		if (!BitmapHelper.isCached(this.context, BitmapHelper.soundKey, new UrlBuilder(this.slide.getSource(MediaType.SOUND).uri))) {
			if ((mPendingFlags & SOUND_FLAG) == 0 && (mPendingFlags & SOUND_FLAG) == 0) {
				mPendingFlags |= SOUND_FLAG;

				fcache.download(this.context, this.presentation,
						FileCache.slideSoundPrefix, new UrlBuilder(this.slide
								.getSource(MediaType.SOUND).uri),
						new StreamCallback() {
							public void onProgress(int received, int size) {
								SlideView.this.progressView
										.setProgress((SlideView.this.mLoadedFlags != 0 ? 50
												: 0) + (50 * received / size));
							}

							public void onStream(InputStream result) {
								if (result != null) {
									mLoadedFlags |= SOUND_FLAG;

									checkReady();
								} else {
									SlideView.this.mPendingFlags ^= SOUND_FLAG;
								}
							}
						}, this.slide);
			}
		} else {
			mLoadedFlags |= SOUND_FLAG;

			checkReady();
		}

	}

	public Screen getSlide() {
		return this.slide;
	}

	public Rect getSlideGeo() {
		Rect r = new Rect();
		Rect viewRect = new Rect();

		slideImage.getDrawingRect(r);
		getDrawingRect(viewRect);

		r.offsetTo(viewRect.left, viewRect.top);

		return r;
	}

	/**
	 * Returns null until both assets are cached, and the sound's cache file after that.
	 */
	public File getSound() {
		if (!ready) {
			return null;
		}

		return BitmapHelper.getCacheFile(this.context,
				this.slide.getSource(MediaType.SOUND).uri, BitmapHelper.soundKey);
	}

	public void setActive(boolean active) {
	}

	/**
	 * Showing a ready slide reloads its image; hiding it clears the image and removes the overlay.
	 * The overlay is hidden first in either case, and loadImage makes it visible again after
	 * decoding.
	 */
	public void setSlideVisible(boolean visible) {
		this.visible = visible;
	
		if (animView != null) {
			this.animView.setVisibility(View.INVISIBLE);
		}

		if (this.ready && visible) {
			loadImage();
		} else if (!visible) {
			this.slideImage.setImageBitmap(null);
			removeView(this.animView);
			this.animView = null;
		}
	}

	/**
	 * Only passes the time on when an overlay exists, so time updates never create one.
	 */
	public final void setTime(int millis) {
		if (this.animView != null) {
			getAnimView().setTime(millis);
		}
	}

}
