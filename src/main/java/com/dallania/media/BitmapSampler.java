/*
 * Reads an image file's dimensions from its header without decoding pixels and picks a
 * power-of-two sample size for the target view's size, captured at construction. loadImage stores
 * the full-resolution size in width and height.
 */
package com.dallania.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dallania.ui.ImageRegionView;

public final class BitmapSampler {

	public int width = 0;
	public int height = 0;

	private int maxWidth = 0;
	private int maxHeight = 0;
	private String path = null;
	private ImageRegionView view = null;

	/**
	 * _view must be non-null, because its size is read before loadImage checks it.
	 */
	public BitmapSampler(String _path, ImageRegionView _view) {
		view = _view;
		maxWidth = view.getWidth();
		maxHeight = view.getHeight();
		loadImage(_path);
	}

	public final void loadImage(String _filePath) {
		path = _filePath;
		if (path == null)
			return;
		if (view == null)
			return;

		if (path != null) {
			try {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, opts);
				opts.inSampleSize = calculateInSampleSize(opts, maxWidth,
						maxHeight);
				opts.inJustDecodeBounds = false;
				width = opts.outWidth;
				height = opts.outHeight;
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				opts.inDither = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static int calculateInSampleSize(BitmapFactory.Options opts,
			int reqWidth, int reqHeight) {
		int width = opts.outWidth, height = opts.outHeight, inSampleSize = 1;

		// Example: 4000x3000 bounds with a 1000x800 limit give halves of 2000x1500. The size goes
		// from 1 to 2, then 1500/2=750 is not above 800, so 2 is returned.
		if (height > reqHeight || width > reqWidth) {

			int halfWidth = width / 2, halfHeight = height / 2;

			while (halfHeight / inSampleSize > reqHeight
					&& halfWidth / inSampleSize > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

}
