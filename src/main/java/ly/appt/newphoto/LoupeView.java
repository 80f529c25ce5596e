/*
 * Overlay that shows the part of an ImageView snapshot lying under a target view, at 1:1 scale,
 * with a reticule bitmap and a zoom frame drawn on top. setPreviewImage posts a snapshot of the
 * ImageView and also sets the overlay's own position. attachTo stores the target's centre, loads
 * the reticule and shows the overlay. release hides it and moves it off-screen by its own size.
 * onDraw draws nothing until the snapshot, the frame and a reticule all exist.
 */
package ly.appt.newphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.artstudio.livemonstercamera.R;
import com.nineoldandroids.view.ViewHelper;

public class LoupeView extends FrameLayout {
    private static final String TAG = LoupeView.class.getSimpleName();

    /**
     * Resource id of the currently loaded reticule, so a repeated attachTo with the same id skips
     * decoding; starts at 0.
     */
    private int mResId;
    /**
     * Position applied by attachTo; setPreviewImage computes it.
     */
    private int mLeft = 0;
    private int mTop = 0;
    private Bitmap mBitmap;
    private Bitmap mZoomFrame;
    private Bitmap mReticule;
    private Point mPoint;

    public LoupeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public LoupeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoupeView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // A FrameLayout skips onDraw by default, so drawing must be enabled explicitly.
        setWillNotDraw(false);
        mZoomFrame = BitmapFactory.decodeResource(getResources(), R.drawable.btn_zoom);
    }

    /**
     * The work is posted to the ImageView so it runs once that view has measured sizes.
     */
    public void setPreviewImage(final Bitmap bitmap, final ImageView imageView) {
        if (imageView != null) {
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        // A fixed 66 dp top offset; at density 3.0 that is 198 px.
                        mTop = (int) (66 * metrics.density);
                        // Centres an ImageView that is wider than the screen; for example, a 1200
                        // px image on a 1080 px screen gives 60.
                        mLeft = (imageView.getMeasuredWidth() - metrics.widthPixels) / 2;
                        if (imageView.getMeasuredWidth() > 0 && imageView.getMeasuredHeight() > 0) {
                            // RGB_565 snapshot, without alpha, at the ImageView's size; taken only
                            // when both measured sizes are positive. Any exception is swallowed,
                            // which leaves the earlier snapshot in place.
                            mBitmap = Bitmap.createBitmap(imageView.getWidth(),
                                imageView.getHeight(), Bitmap.Config.RGB_565);
                            Canvas canvas = new Canvas(mBitmap);
                            imageView.draw(canvas);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    public void attachTo(View view, int resId) {
        ViewHelper.setX(this, mLeft);
        ViewHelper.setY(this, mTop);
        mPoint = new Point();
        // The target's centre, from its X and Y plus half its size, is the spot onDraw centres on.
        mPoint.x = (int) ViewHelper.getX(view) + (view.getWidth() / 2);
        mPoint.y = (int) ViewHelper.getY(view) + (view.getHeight() / 2);
        if (mResId != resId) {
            mReticule = BitmapFactory.decodeResource(getResources(), resId);
            mResId = resId;
        }
        setVisibility(View.VISIBLE);
        invalidate();
    }

    public void release() {
        setVisibility(View.INVISIBLE);
        // Moves the overlay fully off-screen by its own measured size.
        ViewHelper.setX(this, -getMeasuredWidth());
        ViewHelper.setY(this, -getMeasuredHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap != null && mZoomFrame != null && mReticule != null) {
            int shiftX = 0;
            int shiftY = 0;
            Rect destRect = new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight());
            switch (getVisibility()) {
                case VISIBLE: {
                    Rect srcRect = new Rect();
                    // The source rectangle is the view's own size centred on mPoint, so the
                    // snapshot is drawn at 1:1.
                    srcRect.left = mPoint.x - getMeasuredWidth() / 2;
                    srcRect.right = mPoint.x + getMeasuredWidth() / 2;
                    srcRect.top = mPoint.y - getMeasuredHeight() / 2;
                    srcRect.bottom = mPoint.y + getMeasuredHeight() / 2;

                    // Shifts the window back inside the snapshot and keeps the shift. For example,
                    // a 200 px view with mPoint.x 30 gives a left of -70 and shiftX -70, so the
                    // source becomes 0..200. The reticule then moves 70 px left so it stays over
                    // the point.
                    if (srcRect.left < 0) {
                        shiftX = srcRect.left;
                        srcRect.left -= shiftX;
                        srcRect.right -= shiftX;
                    } else if (srcRect.right > mBitmap.getWidth()) {
                        shiftX = srcRect.right - mBitmap.getWidth();
                        srcRect.left -= shiftX;
                        srcRect.right -= shiftX;
                    }
                    if (srcRect.top < 0) {
                        shiftY = srcRect.top;
                        srcRect.top -= shiftY;
                        srcRect.bottom -= shiftY;
                    } else if (srcRect.bottom > mBitmap.getHeight()) {
                        shiftY = srcRect.bottom - mBitmap.getHeight();
                        srcRect.top -= shiftY;
                        srcRect.bottom -= shiftY;
                    }
                    canvas.drawBitmap(mBitmap, srcRect, destRect, null);
                    canvas.drawBitmap(mReticule,
                        shiftX + (destRect.width() - mReticule.getWidth()) / 2,
                        shiftY + (destRect.height() - mReticule.getHeight()) / 2, null);
                    // The frame is stretched over the whole view, on top of the snapshot and the
                    // reticule.
                    canvas.drawBitmap(mZoomFrame, null, destRect, null);
                    break;
                }
                // When not visible, the view is cleared to transparent.
                default: {
                    final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    clearPaint.setColor(0x00000000);
                    clearPaint.setAntiAlias(true);
                    canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
                    canvas.drawRect(destRect, clearPaint);
                    break;
                }
            }
        }
    }
}
