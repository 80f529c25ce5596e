/*
 * Turns finger drags into five face points over a photo. The frame stacks a stretched image view,
 * one image view per marker and, added last so it draws on top, a loupe. mCentres holds the
 * points: onSizeChanged seeds or rescales them, onTouchEvent moves the picked one, and
 * placeMarker, run from onLayout and during drags, moves each marker view so its centre sits on
 * its point.
 */
package ly.appt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.artstudio.livemonstercamera.R;

import ly.appt.newphoto.LoupeView;

/**
 * Shows the new photo with a draggable marker for each eye, the mouth and each ear. While a
 * marker is dragged the loupe magnifies the photo under it. The getters give each marker's
 * centre in this view's coordinates.
 */
public class EyesAndMouthView extends FrameLayout {
    /**
     * Indexes into START, MARKERS, RETICULES, mMarkers and mCentres, which all keep this order.
     */
    private static final int LEFT_EYE = 0;
    private static final int RIGHT_EYE = 1;
    private static final int MOUTH = 2;
    private static final int LEFT_EAR = 3;
    private static final int RIGHT_EAR = 4;

    // Where each marker starts, as fractions of the view's width and height.
    private static final float[][] START = {
        {0.35f, 0.42f}, {0.65f, 0.42f}, {0.5f, 0.7f}, {0.15f, 0.47f}, {0.85f, 0.47f}
    };
    private static final int[] MARKERS = {
        R.drawable.marker_eye, R.drawable.marker_eye, R.drawable.marker_mouth,
        R.drawable.marker_ear, R.drawable.marker_ear
    };
    private static final int[] RETICULES = {
        R.drawable.reticule_eye, R.drawable.reticule_eye, R.drawable.reticule_mouth,
        R.drawable.reticule_ear, R.drawable.reticule_ear
    };
    /**
     * Converted with the display density in init: 100 dp at density 2 is a 200 px square.
     */
    private static final int LOUPE_SIZE_DP = 100;
    // A touch this close to a marker's edge still picks it up.
    private static final int TOUCH_SLOP_DP = 12;

    private ImageView mImageView;
    private LoupeView mLoupeView;
    private final ImageView[] mMarkers = new ImageView[MARKERS.length];
    /**
     * The points themselves; the marker views only mirror them, and the getters read from here.
     */
    private final PointF[] mCentres = new PointF[MARKERS.length];
    /**
     * Index of the marker under the finger, or -1 when no drag is going on.
     */
    private int mDragged = -1;
    private float mOffsetX;
    private float mOffsetY;

    public EyesAndMouthView(Context context) {
        super(context);
        init();
    }

    public EyesAndMouthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mImageView = new ImageView(getContext());
        // FIT_XY stretches the bitmap over the whole view, so a point's view coordinates scale to
        // the bitmap on each axis alone.
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        for (int i = 0; i < MARKERS.length; i++) {
            mMarkers[i] = new ImageView(getContext());
            mMarkers[i].setImageResource(MARKERS[i]);
            addView(mMarkers[i], new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            mCentres[i] = new PointF();
        }
        int loupeSize = (int) (LOUPE_SIZE_DP * getResources().getDisplayMetrics().density);
        mLoupeView = new LoupeView(getContext());
        mLoupeView.setVisibility(View.INVISIBLE);
        addView(mLoupeView, new LayoutParams(loupeSize, loupeSize));
    }

    public void setPreviewImageBitmap(Bitmap bitmap) {
        mImageView.setImageBitmap(bitmap);
        mLoupeView.setPreviewImage(bitmap, mImageView);
    }

    public void setEarsEnabled(boolean enabled) {
        // INVISIBLE rather than GONE: hidden ears are skipped by markerAt, yet their points stay
        // and keep rescaling with the view.
        mMarkers[LEFT_EAR].setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        mMarkers[RIGHT_EAR].setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    public PointF getLeftEyePoint() {
        // A copy, so changing the returned point does not move the marker.
        return new PointF(mCentres[LEFT_EYE].x, mCentres[LEFT_EYE].y);
    }

    public PointF getRightEyePoint() {
        return new PointF(mCentres[RIGHT_EYE].x, mCentres[RIGHT_EYE].y);
    }

    public PointF getMouthPoint() {
        return new PointF(mCentres[MOUTH].x, mCentres[MOUTH].y);
    }

    public PointF getLeftEarPoint() {
        return new PointF(mCentres[LEFT_EAR].x, mCentres[LEFT_EAR].y);
    }

    public PointF getRightEarPoint() {
        return new PointF(mCentres[RIGHT_EAR].x, mCentres[RIGHT_EAR].y);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first size places the markers at their start; a later one keeps them on the same
        // spot of the photo.
        for (int i = 0; i < mCentres.length; i++) {
            if (oldw == 0 || oldh == 0) {
                mCentres[i].set(START[i][0] * w, START[i][1] * h);
            } else {
                // Example: with the left eye started at (350, 420) in a 1000 by 1000 view, a
                // resize to 500 by 800 moves it to (175, 336).
                mCentres[i].set(mCentres[i].x * w / oldw, mCentres[i].y * h / oldh);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 0; i < mMarkers.length; i++) {
            // Done after super.onLayout, when the marker views have their sizes, since placeMarker
            // centres them using their width and height.
            placeMarker(i);
        }
    }

    private void placeMarker(int i) {
        mMarkers[i].setX(mCentres[i].x - mMarkers[i].getWidth() / 2f);
        mMarkers[i].setY(mCentres[i].y - mMarkers[i].getHeight() / 2f);
    }

    /**
     * The shown marker nearest to the point among those under it, or -1.
     */
    private int markerAt(float x, float y) {
        float slop = TOUCH_SLOP_DP * getResources().getDisplayMetrics().density;
        int found = -1;
        float nearest = Float.MAX_VALUE;
        for (int i = 0; i < mMarkers.length; i++) {
            float dx = Math.abs(x - mCentres[i].x);
            float dy = Math.abs(y - mCentres[i].y);
            // A marker qualifies when the touch falls in its box grown by the slop on every side;
            // among those the smallest squared distance to the centre wins. Example: a 40 px wide
            // marker with 24 px slop (12 dp at density 2) still takes a touch 40 px right of its
            // centre, as 40 ≤ 20 + 24.
            if (mMarkers[i].getVisibility() == View.VISIBLE
                    && dx <= mMarkers[i].getWidth() / 2f + slop
                    && dy <= mMarkers[i].getHeight() / 2f + slop
                    && dx * dx + dy * dy < nearest) {
                nearest = dx * dx + dy * dy;
                found = i;
            }
        }
        return found;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragged = markerAt(event.getX(), event.getY());
                if (mDragged == -1) {
                    // False on ACTION_DOWN means the rest of this gesture is not sent to this
                    // view.
                    return false;
                }
                // The marker keeps its place under the finger instead of jumping to it.
                mOffsetX = mCentres[mDragged].x - event.getX();
                mOffsetY = mCentres[mDragged].y - event.getY();
                mLoupeView.attachTo(mMarkers[mDragged], RETICULES[mDragged]);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDragged != -1) {
                    // Kept on the photo.
                    mCentres[mDragged].set(
                        Math.max(0, Math.min(getWidth(), event.getX() + mOffsetX)),
                        Math.max(0, Math.min(getHeight(), event.getY() + mOffsetY)));
                    // Moves just this marker straight away, without waiting for a layout pass.
                    placeMarker(mDragged);
                    // Re-attached on every move, with the marker at its new place.
                    mLoupeView.attachTo(mMarkers[mDragged], RETICULES[mDragged]);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cancel ends the drag like a lift, so a gesture taken over by a parent does not
                // leave a marker held.
                mDragged = -1;
                mLoupeView.release();
                return true;
        }
        return true;
    }
}
