package com.elvalio.rhombus.player;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.view.GestureDetectorCompat;

/**
 * A zoomable and pannable texture view.
 */
public class ZoomableTextureView extends TextureView {

  /**
   * Callback used to notify a listener that the transform has changed
   */
  public interface OnTransformListener {

    /**
     * Called when the transform changes
     * @param view the view in question
     * @param transform the current transform matrix
     */
    void onTransform(final ZoomableTextureView view, final Matrix transform);
  }

  /**
   * Progress of a gradual reset. The steps move the pan toward the translation that centres the
   * current scale.
   */
  private static class ResetState {
    int translateStepsLeft;
    float xOffsetCenter;
    float yOffsetCenter;
    float xStep;
    float yStep;
  }


  private static final String LOG_TAG = "ZoomableTextureView";
  private static final String SUPERSTATE_KEY = "superState";
  private static final String MIN_SCALE_KEY = "minScale";
  private static final String MAX_SCALE_KEY = "maxScale";

  private Context mContext;
  private PointF mPotentialClickPoint = null;
  private View.OnClickListener mClickListener = null;
  private float mMinScale = 1.0f;
  private float mMaxScale = 4.0f;
  /**
   * Product of the pinch factors, clamped to [mMinScale, mMaxScale]. It is not read back from the
   * matrix during pinching.
   */
  private float mSaveScale = 1f;

  private static final int NONE = 0;
  private static final int DRAG = 1;
  private static final int ZOOM = 2;

  private int mMode = NONE;
  private Matrix mMatrix = new Matrix();
  private PointF mLast = new PointF();
  private PointF mStart = new PointF();

  /**
   * Pan extents at the current scale. They are recomputed only during a pinch.
   */
  private float mRight, mBottom;

  private float[] mMatrixValues;
  private final float[] mMatrixValuesReset;

  private ScaleGestureDetector mScaleDetector;
  private GestureDetectorCompat mGestureDetector;

  private ResetState mResetAnimationState = null;

  private OnTransformListener mOnTransformListener;
  private GestureDetector.OnGestureListener mExternalGestureListener = null;

  /**
   * Forwards each callback to the external listener when one is set, and otherwise to the default
   * behaviour.
   */
  private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
    @Override
    public boolean onDown(MotionEvent e) {
      if (mExternalGestureListener != null) return mExternalGestureListener.onDown(e);
      else return super.onDown(e);
    }

    @Override
    public void onShowPress(MotionEvent e) {
      if (mExternalGestureListener != null) mExternalGestureListener.onShowPress(e);
      else super.onShowPress(e);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      if (mExternalGestureListener != null) return mExternalGestureListener.onSingleTapUp(e);
      else return super.onSingleTapUp(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      if (mExternalGestureListener != null) return mExternalGestureListener.onScroll(e1, e2, distanceX, distanceY);
      else return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public void onLongPress(MotionEvent e) {
      if (mExternalGestureListener != null) mExternalGestureListener.onLongPress(e);
      else super.onLongPress(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      if (mExternalGestureListener != null) return mExternalGestureListener.onFling(e1, e2, velocityX, velocityY);
      else return super.onFling(e1, e2, velocityX, velocityY);
    }
  };

  public ZoomableTextureView(Context context) {
    super(context);
    // mContext must be set before initView, because the touch listener's constructor builds its
    // detectors from it.
    mContext = context;

    mMatrixValuesReset = new float[9];

    initView(null);
  }

  public ZoomableTextureView(Context context, AttributeSet attrs) {
    super(context, attrs);
    mContext = context;

    mMatrixValuesReset = new float[9];

    initView(attrs);
  }

  public ZoomableTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    mContext = context;

    mMatrixValuesReset = new float[9];

    initView(attrs);
  }

  /**
   * Sets the minimum amount of zoom allowed.
   * <p/>
   * The default is 1.0.
   *
   * @param minScale zoom level lower bound
   * @throws RuntimeException if minScale is outside range [1.0, maxScale]
   */
  public void setMinScale(float minScale) {
    // Keeps 1 <= minScale <= maxScale. Set maxScale first when raising both.
    if (minScale < 1 || minScale > mMaxScale) {
      throw new RuntimeException("minScale can't be lower than 1 or larger than maxScale(" + mMaxScale + ")");
    }
    mMinScale = minScale;
  }

  /**
   * Sets the maximum amount of zoom allowed.
   * <p/>
   * The default is 4.0.
   *
   * @param maxScale zoom level upper bound
   * @throws RuntimeException if maxScale is lower than 1 or the min scale
   */
  public void setMaxScale(float maxScale) {
    if (maxScale < 1 || maxScale < mMinScale) {
      throw new RuntimeException("maxScale can't be lower than 1 or minScale(" + mMinScale + ")");
    }
    mMaxScale = maxScale;
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    Bundle bundle = new Bundle();
    // Only the zoom limits are saved; the current pan and zoom are not.
    bundle.putParcelable(SUPERSTATE_KEY, super.onSaveInstanceState());
    bundle.putFloat(MIN_SCALE_KEY, mMinScale);
    bundle.putFloat(MAX_SCALE_KEY, mMaxScale);
    return bundle;
  }

  /**
   * Configures this view to publish changes to the state of it's transform.
   * @param listener the listener to receive updates.
   */
  public void setOnTransformListener(final OnTransformListener listener) {
    mOnTransformListener = listener;
  }

  /**
   * Runs one reset tick every 10 ms: 12 translate ticks first, then scale-down ticks. On the tick
   * that uses up the last translate step, the first scale step runs too.
   */
  protected void animateResetTransform() {
    if (mResetAnimationState != null) {

      if (mResetAnimationState.translateStepsLeft > 0) {
        mMatrix.postTranslate(mResetAnimationState.xStep, mResetAnimationState.yStep);
        mResetAnimationState.translateStepsLeft--;
      }
      if (mResetAnimationState.translateStepsLeft == 0) {
        mMatrix.getValues(mMatrixValuesReset);
        final float scale = mMatrixValuesReset[Matrix.MSCALE_X];

        // scale down around the center of the view
        final float xPivot = (float) getWidth() / 2f;
        final float yPivot = (float) getHeight() / 2f;

        Log.i(LOG_TAG, "current scale is " + scale + ", using pivot (" + xPivot + ", " + yPivot + ")");
        // Shrinks by 10% per tick until one more step would go to 1 or below. From scale 2.0 that
        // is 1.8, 1.62, 1.458, 1.312, 1.181, 1.063, and then the final snap.
        if (scale * 0.9f > 1) {
          mMatrix.postScale(0.9f, 0.9f, xPivot, yPivot);
        } else {
          // A scale of 1 about any pivot has no translation, so this also clears the remaining
          // pan. Clearing the state here stops the reposting below.
          mMatrix.setScale(1.0f, 1.0f, xPivot, yPivot);
          mResetAnimationState = null;
        }

        mMatrix.getValues(mMatrixValuesReset);
        // Keeps the pinch scale in step with the matrix, so the next pinch starts from the reset
        // scale.
        mSaveScale = mMatrixValuesReset[Matrix.MSCALE_X];
      }

      setTransform(mMatrix);
      postInvalidate();

      if (mResetAnimationState != null) {
        postDelayed(new Runnable() {
          @Override
          public void run() {
            animateResetTransform();
          }
        }, 10);
      }
    }
  }

  /**
   * Resets the transform to a 1x scale and no pan.
   * <p/>
   * This is done gradually after the given delay, or immediately if the delay is 0 or less.
   *
   * @param delayMillis how long to delay before the transform starts gradually resetting itself
   */
  public void resetTransform(final long delayMillis) {
    // Resets the matrix, the pinch scale and pan bounds here. A gradual reset that is already
    // running keeps ticking.
    if (delayMillis <= 0) {
      mMatrix.reset();
      mSaveScale = 1f;
      mRight = mBottom = 0;
      setTransform(mMatrix);
      postInvalidate();
    } else if (mResetAnimationState == null) {

      mMatrix.getValues(mMatrixValuesReset);

      final float xPan = mMatrixValuesReset[Matrix.MTRANS_X];
      final float yPan = mMatrixValuesReset[Matrix.MTRANS_Y];
      final float scale = mMatrixValuesReset[Matrix.MSCALE_X];

      final float view_width = (float) getWidth();
      final float view_height = (float) getHeight();

      // This is the translation that centres content at scale s. With width 1000 and scale 2, it
      // is (1000 - 2000) / 2 = -500.
      final float xOffsetCenter = (view_width - (scale * view_width)) / 2f;
      final float yOffsetCenter = (view_height - (scale * view_height)) / 2f;

      mResetAnimationState = new ResetState();
      mResetAnimationState.xOffsetCenter = xOffsetCenter;
      mResetAnimationState.yOffsetCenter = yOffsetCenter;
      // The pan is split into 12 equal steps. Going from -800 to -500 gives a step of 25.
      mResetAnimationState.xStep = (xOffsetCenter - xPan) / 12f;
      mResetAnimationState.yStep = (yOffsetCenter - yPan) / 12f;
      mResetAnimationState.translateStepsLeft = 12;

      Log.i(LOG_TAG, "translate from (" + xPan + ", " + yPan + ") towards center (" + xOffsetCenter + ", " + yOffsetCenter + ") using steps (" + mResetAnimationState.xStep + ", " +
          mResetAnimationState.yStep + ")");
      postDelayed(new Runnable() {
        @Override
        public void run() {
          animateResetTransform();
        }
      }, delayMillis);
    }
  }

  @Override
  public void onRestoreInstanceState(Parcelable state) {
    if (state instanceof Bundle) {
      Bundle bundle = (Bundle) state;
      mMinScale = bundle.getFloat(MIN_SCALE_KEY);
      mMaxScale = bundle.getFloat(MAX_SCALE_KEY);
      // The super state is unwrapped before it is passed on. The matrix is not restored; only the
      // zoom limits are.
      state = bundle.getParcelable(SUPERSTATE_KEY);
    }
    super.onRestoreInstanceState(state);
  }

  private void initView(AttributeSet attr) {
    mMinScale = 1f;
    mMaxScale = 4f;
    // This goes through super because this class's setOnTouchListener always throws.
    super.setOnTouchListener(new ZoomOnTouchListeners());
  }

  @Override
  public void setOnClickListener(@Nullable OnClickListener listener) {
    mClickListener = listener;
    super.setOnClickListener(listener);
  }

  /**
   * Sets the listener for double-tap events.
   *
   * @param listener the listener to receive double-tap events
   */
  public void setOnDoubleTapListener(@Nullable GestureDetector.OnDoubleTapListener listener) {
    // mGestureDetector is built during construction, so it is non-null here.
    mGestureDetector.setOnDoubleTapListener(listener);
  }

  public void setOnGestureListener(@Nullable GestureDetector.OnGestureListener listener) {
    mExternalGestureListener = listener;
  }

  /**
   * The ZoomOnTouchListeners handles pinch zooming, panning and click detection.
   */
  private class ZoomOnTouchListeners implements OnTouchListener {

    /**
     * Custom ScaleListener for our zooming
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

      @Override
      public boolean onScaleBegin(ScaleGestureDetector detector) {
        mMode = ZOOM;
        return true;
      }

      @Override
      public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor = detector.getScaleFactor();
        float origScale = mSaveScale;

        // multiply the current scale factor by the amount we've now scaled
        mSaveScale *= scaleFactor;

        // rules for zoom limiting
        //
        // clamp the scale to the allowed range and adjust this pass's factor to match
        if (mSaveScale > mMaxScale) {
          mSaveScale = mMaxScale;
          // Clamps the scale and rescales this pass's factor to match. From 3.5 with a factor of
          // 1.5, the result 5.25 is capped at 4, and the factor becomes 4 / 3.5 ≈ 1.143.
          scaleFactor = mMaxScale / origScale;
        } else if (mSaveScale < mMinScale) {
          mSaveScale = mMinScale;
          scaleFactor = mMinScale / origScale;
        }

        // calculate boundaries we can pan within
        if (getWidth() * mSaveScale <= getWidth()) {
          // This is how far scaled content reaches past the right edge. At width 1000 and scale 2
          // it is 1000, so the x translation may range over [-1000, 0].
          mRight = (getWidth() * mSaveScale) - getWidth();
        } else {
          mRight = (getWidth() * mSaveScale) - getWidth();
        }

        if (getHeight() * mSaveScale <= getHeight()) {
          mBottom = (getHeight() * mSaveScale) - getHeight();
        } else {
          mBottom = (getHeight() * mSaveScale) - getHeight();
        }

        // both dimensions negative: keep the pan inside bounds on both axes when zooming out
        if (getWidth() < 0 && getHeight() < 0) {
          mMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
          mMatrix.getValues(mMatrixValues);
          float x = mMatrixValues[Matrix.MTRANS_X];
          float y = mMatrixValues[Matrix.MTRANS_Y];
          if (scaleFactor < 1) {
            if (x < -mRight) {
              mMatrix.postTranslate(-(x + mRight), 0);
            } else if (x > 0) {
              mMatrix.postTranslate(-x, 0);
            }
            if (y < -mBottom) {
              mMatrix.postTranslate(0, -(y + mBottom));
            } else if (y > 0) {
              mMatrix.postTranslate(0, -y);
            }
          }
        }
        // otherwise keep the pan inside bounds on one axis when zooming out
        else {
          mMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
          if (scaleFactor < 1) {
            mMatrix.getValues(mMatrixValues);
            float x = mMatrixValues[Matrix.MTRANS_X];
            float y = mMatrixValues[Matrix.MTRANS_Y];
            if (scaleFactor < 1) {
              if (getWidth() > 0) {
                if (y < -mBottom) {
                  mMatrix.postTranslate(0, -(y + mBottom));
                } else if (y > 0) {
                  mMatrix.postTranslate(0, -y);
                }
              } else {
                if (x < -mRight) {
                  mMatrix.postTranslate(-(x + mRight), 0);
                } else if (x > 0) {
                  mMatrix.postTranslate(-x, 0);
                }
              }
            }
          }
        }
        return true;
      }
    }

    public ZoomOnTouchListeners() {
      mMatrixValues = new float[9];
      mScaleDetector = new ScaleGestureDetector(mContext, new ScaleListener());
      mGestureDetector = new GestureDetectorCompat(mContext, mGestureListener);
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {
      // disable any interaction while we are reseting ourselves
      if (mResetAnimationState != null) return false;

      // Both detectors see every event before the mode and click logic below.
      mScaleDetector.onTouchEvent(event);
      mGestureDetector.onTouchEvent(event);

      mMatrix.getValues(mMatrixValues);

      float x = mMatrixValues[Matrix.MTRANS_X];
      float y = mMatrixValues[Matrix.MTRANS_Y];
      PointF curr = new PointF(event.getX(), event.getY());

      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          mLast.set(event.getX(), event.getY());
          mStart.set(mLast);
          mMode = DRAG;

          // A click stays possible until a second finger goes down or the finger moves too far.
          mPotentialClickPoint = curr;

          break;

        case MotionEvent.ACTION_UP:
          mMode = NONE;
          if (mPotentialClickPoint != null && mClickListener != null) {
            mPotentialClickPoint = null;
            // The click is delivered here, because returning true below keeps the view's own touch
            // handling from running.
            mClickListener.onClick(v);
          }
          break;

        case MotionEvent.ACTION_POINTER_UP:
          mMode = NONE;
          mPotentialClickPoint = null;
          break;

        case MotionEvent.ACTION_POINTER_DOWN:
          mLast.set(event.getX(), event.getY());
          mStart.set(mLast);
          mMode = ZOOM;

          // only one click point (invalidate)
          mPotentialClickPoint = null;
          break;
        case MotionEvent.ACTION_MOVE:
          // Pans during a pinch, or during a one-finger drag only when zoomed past the minimum
          // scale.
          if (mMode == ZOOM || (mMode == DRAG && mSaveScale > mMinScale)) {
            float deltaX = curr.x - mLast.x;// x difference
            float deltaY = curr.y - mLast.y;// y difference
            float scrollX = mRight;// delta by which we can scroll
            float scrollY = mBottom;// delta by which we can scroll

            // clamp the move so the pan stays within bounds
            float newY = y + deltaY;
            // Keeps the translation within [-scroll, 0]. With x = -950, a move of -100 and a
            // scroll of 1000, the delta is cut to -50, ending at -1000.
            if (newY > 0f) {
              deltaY = -y;
            } else if (newY < -scrollY) {
              deltaY = -(scrollY + y);
            }

            float newX = x + deltaX;
            if (newX > 0f) {
              deltaX = -x;
            } else if (newX < -scrollX) {
              deltaX = -(scrollX + x);
            }

            mMatrix.postTranslate(deltaX, deltaY);
            mLast.set(curr.x, curr.y);
          }

          if (mPotentialClickPoint != null) {
            // check x2 + y2 from the start point to see if it got too far away
            final float xDelta = curr.x - mPotentialClickPoint.x;
            final float yDelta = curr.y - mPotentialClickPoint.y;

            // no longer a click once the squared distance exceeds 200
            if (xDelta * xDelta + yDelta * yDelta > 200.0d) {
              mPotentialClickPoint = null;
            }
          }
          break;
      }

      setTransform(mMatrix);
      invalidate();

      // if listening for transform changes, do that here
      final OnTransformListener localListener = mOnTransformListener;
      if (localListener != null) {
        post(new Runnable() {
          @Override
          public void run() {
            localListener.onTransform(ZoomableTextureView.this, new Matrix(mMatrix));
          }
        });
      }

      return true; // indicate event was handled
    }
  }

  @Override
  public void setOnTouchListener(OnTouchListener l) {
    // On purpose
    throw new IllegalStateException("Refusing to setOnTouchListener because WE need to be it");
  }
}
