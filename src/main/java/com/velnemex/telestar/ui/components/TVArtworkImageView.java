/*
 * Displays a TVArtwork image in a shadowed image view, requesting a size equal to the view's
 * dimensions times mArtworkScale. setArtwork shows a placeholder at once and then asks the artwork
 * for image updates through downloadImage; if the view has no size yet, the request waits for
 * layout. Each delivered bitmap is posted to the handler and reported to the optional
 * OnUpdateListener. mImageUpdateID holds the pending request so it can be cancelled when the
 * artwork changes, the size changes or the view detaches. In grayscale mode, setImageBitmap shows
 * a desaturated copy that this view creates and recycles.
 */
package com.velnemex.telestar.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewTreeObserver;

import com.velnemex.telestar.model.Callbacks;
import com.velnemex.telestar.model.TVArtwork;

public class TVArtworkImageView extends ShadowedImageView {

	private static final String TAG = "TVArtworkImageView";
	/**
	 * Bound to the looper of the thread that constructs the view; bitmap changes from setArtwork,
	 * downloads and listener calls are posted through it.
	 */
	private Handler mHandler = new Handler();
	private TVArtwork mArtwork;
	/**
	 * Token from imagesUpdates for the pending request, or null when none is active; the other
	 * methods check it to decide whether to cancel or start a request.
	 */
	private Object mImageUpdateID = null;
	private OnUpdateListener mOnUpdateListener;
	private boolean mGrayscaled = false;
	private Bitmap mGrayscaledBitmap;
	/**
	 * Last bitmap reported by the update callback, not counting a first echo of the placeholder;
	 * setGrayscaled redraws from it.
	 */
	private Bitmap mDownloadedBitmap;
	private Bitmap mCurrentBitmap;
	private int mNbUpdates;

	
	/**
	 * Multiplier on the view size for the requested image: 0.5 on a 200x100 view requests 100x50.
	 */
	private float mArtworkScale = 1.0f;

	public TVArtworkImageView(Context c) {
		super(false, c);
	}

	public TVArtworkImageView(Context c, AttributeSet attrs) {
		super(false, c, attrs);
	}
	
	public TVArtworkImageView(Context c, AttributeSet attrs, int defs) {
		super(false, c, attrs, defs);
	}
	
	public TVArtworkImageView(boolean displayShadow, Context c) {
		super(displayShadow, c);
	}

	public TVArtworkImageView(boolean displayShadow, Context c, AttributeSet attrs) {
		super(displayShadow, c, attrs);
	}
	
	public TVArtworkImageView(boolean displayShadow, Context c, AttributeSet attrs, int defs) {
		super(displayShadow, c, attrs, defs);
	}	
	
	public void setOnUpdateListener(OnUpdateListener onUpdateListener) {
		this.mOnUpdateListener = onUpdateListener;
	}
	
	public void setArtworkScale(float scale) {
		this.mArtworkScale = scale;
	}
	
	public void setArtwork(TVArtwork artwork) {
		setArtwork(artwork, (Bitmap)null);
	}
	
	/**
	 * Only a BitmapDrawable resource can be used; if loading or the cast fails, the artwork is not
	 * set at all.
	 */
	public void setArtwork(TVArtwork artwork, int placeHolder) {
		BitmapDrawable bmd = null;
		try {
			bmd = (BitmapDrawable) getContext().getResources().getDrawable(placeHolder);
		} catch (Throwable t) {
			// just in case, it might not be a bitmapdrawable...
		}
		if (bmd != null) {
			setArtwork(artwork, bmd.getBitmap());
		}	
	}
		
	@Override
	public void setImageBitmap(Bitmap bm) {
		// The gray copy is rebuilt only for a new source, so passing mGrayscaledBitmap itself
		// reuses it rather than recycling the bitmap about to be shown; a null source yields null
		// and clears the image.
		if (mGrayscaled) {
			if (bm != mGrayscaledBitmap) {
				if (mGrayscaledBitmap != null)
					mGrayscaledBitmap.recycle();
				mGrayscaledBitmap = toGrayscale(bm);
			}
			super.setImageBitmap(mGrayscaledBitmap);
			mCurrentBitmap = mGrayscaledBitmap;
		} else {
			super.setImageBitmap(bm);
			mCurrentBitmap = bm;
		}
	}
	
	/**
	 * For the same artwork, redisplays and reports the current bitmap, and downloads only if no
	 * request is pending and the view has a size. Otherwise, cancels the old request, shows the
	 * placeholder, then downloads now or after a layout that gives a size.
	 */
	public void setArtwork(final TVArtwork artwork, final Bitmap placeholder) {
		if (mArtwork != null && mArtwork.equals(artwork)) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					setImageBitmap(mCurrentBitmap);
				}
			});
			callOnUpdateListener(mCurrentBitmap);
			if (mImageUpdateID == null && getWidth() != 0 && getHeight() != 0)
				downloadImage(mArtwork, placeholder);
		} else {
			// The token belongs to the old artwork, so it is cancelled before mArtwork is
			// replaced.
			if (mImageUpdateID != null && mArtwork != null) {
				mArtwork.cancelUpdate(mImageUpdateID);
				mImageUpdateID = null;
			}
			this.mArtwork = artwork;
			if (artwork == null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						setImageBitmap(placeholder);
					}
				});	
				callOnUpdateListener(placeholder);
			}
			else {
				int mw = getWidth();
				int mh = getHeight();
	
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						setImageBitmap(placeholder);
					}
				});
	
				if (mw == 0 || mh == 0) {
					// wait for the layout to know the size to download
					ViewTreeObserver vto = getViewTreeObserver();
					vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {						
						@Override
						public void onGlobalLayout() {
							Log.d(TAG, "VTO: w=" + getWidth() + ", h=" + getHeight());
							// The listener removes itself after its first call, so if that layout
							// still reports a zero size, no download starts from here.
							if (getWidth() != 0 && getHeight() != 0)
								downloadImage(artwork, placeholder);
							ViewTreeObserver vto = getViewTreeObserver();
							vto.removeGlobalOnLayoutListener(this);
						}
					});
				} else {
					downloadImage(artwork, placeholder);
				}
			}
		}
	}

	
	/**
	 * Before any download, mDownloadedBitmap is null, so this clears the image.
	 */
	public void setGrayscaled(boolean grayscaled) {
		mGrayscaled = grayscaled;
		setImageBitmap(mDownloadedBitmap);
	}
	
	/**
	 * Draws the source through a zero-saturation color matrix onto a new ARGB_8888 bitmap of the
	 * same size; returns null for null input or if allocation or drawing throws.
	 */
	private Bitmap toGrayscale(Bitmap bmpOriginal) {
		Bitmap bmpGrayscale = null;
		if (bmpOriginal == null) {
			bmpGrayscale = null;
		} else {
			try {
				int height = bmpOriginal.getHeight();
				int width = bmpOriginal.getWidth();

				bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(bmpGrayscale);
				Paint paint = new Paint();
				ColorMatrix cm = new ColorMatrix();
				cm.setSaturation(0);
				ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
				paint.setColorFilter(f);
				c.drawBitmap(bmpOriginal, 0, 0, paint);
			} catch (Throwable t) {
				t.printStackTrace();
				bmpGrayscale = null;
			}
		}
		return bmpGrayscale;
	}

	/**
	 * Frees the gray copy while temporarily detached. If the view is showing that copy, the view
	 * is cleared first so it never keeps a recycled bitmap.
	 */
	@Override
	public void onStartTemporaryDetach() {
		super.onStartTemporaryDetach();
		if (this.mImageUpdateID != null) {
			if (mArtwork != null)
				mArtwork.cancelUpdate(mImageUpdateID);
			mImageUpdateID = null;
		}
		if (this.mDownloadedBitmap != null) {
			this.mDownloadedBitmap = null;
		}
		if (this.mGrayscaledBitmap != null) {
			if (mCurrentBitmap == mGrayscaledBitmap) {
				super.setImageBitmap(null);
				mCurrentBitmap = null;
			}
			this.mGrayscaledBitmap.recycle();
			this.mGrayscaledBitmap = null;
		}
	}

	/**
	 * Restarts a request cancelled on detach, using the current bitmap as the placeholder, as long
	 * as the view still has a size.
	 */
	@Override
	public void onFinishTemporaryDetach() {
		super.onFinishTemporaryDetach();
		if (mArtwork != null && mImageUpdateID == null && getWidth() != 0 && getHeight() != 0)
			downloadImage(mArtwork, mCurrentBitmap);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Log.d(TAG, "onDetachedFromWindow()");
		if (this.mImageUpdateID != null) {
			if (mArtwork != null)
				mArtwork.cancelUpdate(mImageUpdateID);
			mImageUpdateID = null;
		}
		if (this.mDownloadedBitmap != null) {
			this.mDownloadedBitmap = null;
		}
		if (this.mGrayscaledBitmap != null) {
			this.mGrayscaledBitmap.recycle();
			this.mGrayscaledBitmap = null;
		}		
	}

	/**
	 * A new size needs an image at that size, so any pending request is cancelled and restarted
	 * with the shown bitmap as the placeholder.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (this.mArtwork != null) {
			if (this.mImageUpdateID != null) {
				mArtwork.cancelUpdate(mImageUpdateID);
				mImageUpdateID = null;
			}
			
			Bitmap bitmap = null;
			if (this.getDrawable() != null) 
				bitmap = ((BitmapDrawable) this.getDrawable()).getBitmap();
				
			this.downloadImage(mArtwork, bitmap);
		}
	}

	private void downloadImage(final TVArtwork artwork, final Bitmap placeholder) {
		// The scaled size is truncated: 301x200 at scale 0.5 gives 150x100.
		int mw = (int)(getWidth() * this.mArtworkScale);
		int mh = (int)(getHeight() * this.mArtworkScale);
		mNbUpdates = 0;
		// Both cancel and request go through mArtwork; the artwork parameter is only compared in
		// the callback to drop updates for a replaced artwork.
		if (mImageUpdateID != null)
			mArtwork.cancelUpdate(mImageUpdateID);
		if (mDownloadedBitmap != null) {
			mDownloadedBitmap =null;
		}
		
		mImageUpdateID = mArtwork.imagesUpdates(new Point(mw, mh), 1.0f, placeholder,
				new Callbacks.BitmapCallback() {
			@Override
			public void run(final Bitmap bitmap) {
				// ignore updates for an artwork that has been replaced meanwhile
				if (artwork == TVArtworkImageView.this.mArtwork) {					
					if (bitmap != null) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								setImageBitmap(bitmap);
							}
						});
					}
					// A first callback carrying the placeholder itself is only displayed. A later
					// callback, or a first callback with a different bitmap, is stored and
					// reported. For example, the sequence placeholder then B skips the placeholder
					// at count 0 and reports B at count 1.
					if (mNbUpdates > 0 || bitmap != placeholder) {
						if (mDownloadedBitmap != null) {
						}
						mDownloadedBitmap =bitmap;
						callOnUpdateListener(bitmap);
					}
					mNbUpdates++;
				}
			}
		});
	}

	/**
	 * The listener is checked again when the post runs, so clearing it in between suppresses the
	 * call.
	 */
	private void callOnUpdateListener(final Bitmap bitmap) {
		if (mOnUpdateListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mOnUpdateListener != null)
						mOnUpdateListener.onImageUpdated(bitmap);
				}
			});
		}		
	}
	
	public interface OnUpdateListener {
		public void onImageUpdated(Bitmap bitmap);
	}
}
