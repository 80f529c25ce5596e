package ly.appt.newphoto;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Camera preview of CameraFragment. It holds the open camera, shows its preview turned upright
 * on this surface, as wide as the view and at most setMaxHeight tall, and takes the picture.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = Preview.class.getSimpleName();

    private Camera mCamera;
    private boolean mHasSurface;
    private int mMaxHeight = Integer.MAX_VALUE;

    public Preview(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /**
     * The id of the first camera facing that way; fallbackId when there is none.
     */
    public int getCameraId(int facing, int fallbackId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        return fallbackId;
    }

    /**
     * Opens that camera (throws when it cannot be opened) and starts its preview once the
     * surface exists. The app is portrait and both facings are shown turned by 90 degrees.
     */
    public void setCameraId(int cameraId) {
        releaseCamera();
        mCamera = Camera.open(cameraId);
        mCamera.setDisplayOrientation(90);
        requestLayout();
        if (mHasSurface) {
            startPreview();
        }
    }

    public void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public void takePicture(Camera.PictureCallback callback) {
        mCamera.takePicture(null, null, callback);
    }

    public void setMaxHeight(int maxHeight) {
        mMaxHeight = maxHeight;
        requestLayout();
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(getHolder());
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Could not start the camera preview", e);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The preview size is landscape; turned upright it is width * w / h tall.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = width;
        if (mCamera != null) {
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            height = width * size.width / size.height;
        }
        setMeasuredDimension(width, Math.min(height, mMaxHeight));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }
}
