package com.lorrenia.joy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView for ViewImage that shows its bitmap fitted and centred in the view, which is scale
 * 1, and zooms and pans over that fit with a matrix.
 */
public class ImageViewTouch extends ImageView {
	/**
	 * 允许的最大缩放倍数
	 */
	float mMaxZoom = 4f;
	private static final float ZOOM_STEP = 1.25f;
	// The fit of the bitmap in the view, and the zoom and pan over it.
	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	private final float[] mMatrixValues = new float[9];
	private Bitmap mBitmap;

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
		mBitmap = bitmap;
		super.setImageBitmap(bitmap);
		if (resetSupp)
			mSuppMatrix.reset();
		fitBitmap();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mBitmap != null)
			fitBitmap();
	}

	private void fitBitmap() {
		mBaseMatrix.reset();
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		// Before the first layout the view has no size; onLayout fits the bitmap then.
		if (viewWidth > 0 && viewHeight > 0) {
			float scale = Math.min(viewWidth / mBitmap.getWidth(), viewHeight / mBitmap.getHeight());
			mBaseMatrix.postScale(scale, scale);
			mBaseMatrix.postTranslate((viewWidth - mBitmap.getWidth() * scale) / 2,
					(viewHeight - mBitmap.getHeight() * scale) / 2);
		}
		centerAndShow();
	}

	/** The zoom over the fit: 1 shows the whole bitmap. */
	public float getScale() {
		mSuppMatrix.getValues(mMatrixValues);
		return mMatrixValues[Matrix.MSCALE_X];
	}

	public void zoomIn() {
		zoomTo(getScale() * ZOOM_STEP);
	}

	public void zoomOut() {
		zoomTo(getScale() / ZOOM_STEP);
	}

	public void zoomTo(float scale) {
		zoomToPoint(scale, getWidth() / 2f, getHeight() / 2f);
	}

	/** Zooms about the point (centerX, centerY) of the view, within 1 and mMaxZoom. */
	public void zoomToPoint(float scale, float centerX, float centerY) {
		scale = Math.max(1f, Math.min(scale, mMaxZoom));
		float deltaScale = scale / getScale();
		mSuppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
		centerAndShow();
	}

	public void postTranslateCenter(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
		centerAndShow();
	}

	/**
	 * Keeps the image from leaving the view's middle: along each side where it is smaller than the
	 * view it is centred, and where it is larger no gap is left at the edges.
	 */
	private void centerAndShow() {
		if (mBitmap != null) {
			RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			getImageViewMatrix().mapRect(rect);
			mSuppMatrix.postTranslate(centerDelta(rect.left, rect.right, getWidth()),
					centerDelta(rect.top, rect.bottom, getHeight()));
		}
		setImageMatrix(getImageViewMatrix());
	}

	private static float centerDelta(float start, float end, int viewSize) {
		if (end - start < viewSize)
			return (viewSize - (end - start)) / 2 - start;
		if (start > 0)
			return -start;
		if (end < viewSize)
			return viewSize - end;
		return 0;
	}

	private Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}
}
