package com.valrabex.cssengine.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.valrabex.cssengine.attribute.CSSDimension;
import com.valrabex.cssengine.dimension.CSSUnitValue;

import java.io.InputStream;

public class CSSBitmapDrawable extends BitmapDrawable {

	private CSSDimension positionX;
	private CSSDimension positionY;

	private CSSDimension width;
	private CSSDimension height;

	// These rectangles are used in method draw().
	private Rect src;
	private Rect dst;

	@SuppressWarnings("deprecation")
	public CSSBitmapDrawable(Resources res) {
		super(res);
		init();
	}

	public CSSBitmapDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
		init();
	}

	@SuppressWarnings("deprecation")
	public CSSBitmapDrawable(Resources res, String filepath) {
		super(res, filepath);
		init();
	}

	public CSSBitmapDrawable(Resources res, InputStream is) {
		super(res, is);
		init();
	}

	/**
	 * Allocated once here so draw() reuses them instead of allocating on every frame.
	 */
	private void init() {
		src = new Rect();
		dst = new Rect();
	}

	/**
	 * @WARNING Only calculates drawable position and size if CSS attributes have been set. Otherwise
	 * this method will work as an ordinary BitmapDrawable.
	 */
	@Override
	public void draw(Canvas canvas) {
		// Setting any one CSS attribute switches to drawing by hand with src/dst rectangles; with
		// none set, BitmapDrawable's own gravity and scaling apply.
		if ((height != null) || (width != null) || (positionX != null) || (positionY != null)) {
			final Bitmap bitmap = getBitmap();
			final int bitmapW = bitmap.getWidth();
			final int bitmapH = bitmap.getHeight();

			final Rect bounds = getBounds();

			int w = bitmapW;
			int h = bitmapH;
			if (width != null) {                                             // set destination rectangle width
				if (width.getUnitValue() == CSSUnitValue.AUTO) {
					w = getIntrinsicWidth();
				} else {
					w = (int) width.calcValue(bounds.width());
				}
				if (height == null) {                                        // calc dest.height keeping the ratio
					// Keeps the bitmap's aspect ratio, e.g. a 200x100 bitmap with width 50 gives h
					// = 100*50/200 = 25. The product is taken in int before the float division.
					h = (int) ((float) (bitmapH * w) / bitmapW);
				}
			}
			if (height != null) {                                            // set destination rectangle height
				if (height.getUnitValue() == CSSUnitValue.AUTO) {
					h = getIntrinsicHeight();
				} else {
					h = (int) height.calcValue(bounds.height());
				}
				if (width == null) {                                         // calc dest.width keeping the ratio
					w = (int) ((float) (bitmapW * h) / bitmapH);
				}
			}

			int l = 0;
			int t = 0;
			if (positionX != null) {                                         // set destination rectangle left
				// The same dimension is resolved against the bounds and against the image, so the
				// matching point of the image lands on that point of the bounds. For example, a
				// half-way value with bounds 300 and w 100 gives 150 - 50 = 100.
				l = (int) ((positionX.calcValue(bounds.width()) - positionX.calcValue(w)));
			}
			if (positionY != null) {                                         // set destination rectangle top
				t = (int) ((positionY.calcValue(bounds.height()) - positionY.calcValue(h)));
			}

			src.set(0, 0, bitmapW, bitmapH);
			dst.set(l, t, l + w, t + h);

			// dst is cut to the bounds size and src is cut by the share that fits. For example,
			// bounds 100 and w 200 keep only the left half of the bitmap.
			if (w > bounds.width()) { // downsize horizontal slice
				src.right *= ((float) bounds.width()) / w;
				dst.right = l + bounds.width();
			}
			if (h > bounds.height()) { // downsize vertical slice
				src.bottom *= ((float) bounds.height()) / h;
				dst.bottom = t + bounds.height();
			}

			canvas.drawBitmap(bitmap, src, dst, null);
		} else {
			super.draw(canvas);
		}
	}

	private boolean isEmpty(Object[] array) {
		if (array == null) return true;
		for (Object o : array) {
			if(o != null) return false;
		}
		return true;
	}

	public void setPosition(CSSDimension x, CSSDimension y) {
		this.positionX = x;
		this.positionY = y;
	}

	public void setSize(CSSDimension w, CSSDimension h) {
		this.width = w;
		this.height = h;
	}

}
