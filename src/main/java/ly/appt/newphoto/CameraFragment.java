/*
 * Shows a live camera preview and turns either a captured picture or a gallery image into a
 * bitmap, which it stores on NewPhotoActivity before stacking an EyesAndMouthFragment on top. The
 * camera is opened 100 ms after each resume and released on each pause. mActiveCameraId is the
 * state shared by that resume runnable, flipCamera and the picture callback. takePicture blocks
 * touches on the window before capturing, and the next screen lifts that block once it has the
 * bitmap. A gallery result is read as bytes, scaled and cropped, then rotated by the orientation
 * the media store reports for it.
 */
package ly.appt.newphoto;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.artstudio.livemonstercamera.R;
import com.splunk.mint.Mint;

import java.io.FileNotFoundException;

import ly.appt.ALAppController;
import ly.appt.ApptlyApplication;
import ly.appt.helper.ByteImageToSquareBitmapConverter;

public class CameraFragment extends LargeViewFragment {
    private static final String TAG = CameraFragment.class.getSimpleName();
    /**
     * Request code matched in onActivityResult; both the direct pick and the chooser fallback use
     * it.
     */
    private static final int SELECT_IMAGE = 1;

    /**
     * Static, so one Handler serves every instance; it is bound to the looper of the thread that
     * first initializes this class.
     */
    private static final Handler handler = new Handler();
    FrameLayout cameraFragment;
    Preview mPreview;
    ImageButton mButtonPhotoCapture;
    ImageButton mButtonFlipCamera;
    ImageButton mButtonGallery;
    ImageButton mBackButton;
    View mPictureBox;
    private View mPhotoCaptureView;
    private View mFlipCameraView;
    private View mGalleryView;
    private View mBackView;
    /**
     * Camera id handed to Preview.setCameraId; the picture callback also reads it to choose the
     * rotation.
     */
    private int mActiveCameraId;

    public CameraFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_camera, container, false);

        // Starts the crash-reporting session each time the view is created.
        Mint.initAndStartSession(inflater.getContext(), getString(R.string.bugsence_id));

        cameraFragment = (FrameLayout) layout.findViewById(R.id.cameraFragment);
        mPreview = (Preview) layout.findViewById(R.id.preview);


        // The same button is looked up twice: as a View for the click listener and as an
        // ImageButton for its layout params and visibility.
        mPhotoCaptureView = layout.findViewById(R.id.btn_photo_capture);
        mButtonPhotoCapture = (ImageButton) layout.findViewById(R.id.btn_photo_capture);
        mPhotoCaptureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePicture();
            }
        });

        mBackView = layout.findViewById(R.id.btn_back);
        mBackButton = (ImageButton) layout.findViewById(R.id.btn_back);
        mBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backClicked();
            }
        });

        mFlipCameraView = layout.findViewById(R.id.btn_photo_flip_camera);
        mButtonFlipCamera = (ImageButton) layout.findViewById(R.id.btn_photo_flip_camera);
        mFlipCameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flipCamera();
            }
        });

        mGalleryView = layout.findViewById(R.id.btn_gallery);
        mButtonGallery = (ImageButton) layout.findViewById(R.id.btn_gallery);
        mGalleryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                galleryClicked();
            }
        });

        mPictureBox = layout.findViewById(R.id.faceFrame);
        // Asks for the front camera with 0 as the second argument, the same form flipCamera uses
        // with the current id.
        mActiveCameraId = mPreview.getCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT, 0);
        // The flip button is hidden on devices that report one camera or none.
        mButtonFlipCamera.setVisibility(Camera.getNumberOfCameras() > 1 ? View.VISIBLE : View.GONE);
        // The face frame starts invisible; onViewCreated shows it 500 ms later.
        mPictureBox.setVisibility(View.INVISIBLE);



        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        float buttonHeight;
        // Available preview height is the screen height minus the capture button height. A layout
        // height below 100, which includes the negative MATCH_PARENT and WRAP_CONTENT markers, is
        // replaced by 120 dp. For example, with density 2.0 and a 1920 px screen, that gives 240
        // px and a max preview height of 1680.
        buttonHeight = mButtonPhotoCapture.getLayoutParams().height;
        if (buttonHeight < 100) {
            buttonHeight = 120 * getResources().getDisplayMetrics().density;
        }
        mPreview.setMaxHeight(getResources().getDisplayMetrics().heightPixels - (int)buttonHeight);

        PackageManager pm = ApptlyApplication.context().getPackageManager();
        boolean hasFront = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        boolean hasRear = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);

        // With neither camera feature, the capture and flip controls are hidden and the picker
        // opens straight away.
        if (!hasFront && !hasRear) {
            mButtonPhotoCapture.setVisibility(View.INVISIBLE);
            mButtonFlipCamera.setVisibility(View.INVISIBLE);
            galleryClicked();
        }

        cameraFragment.setBackgroundColor(Color.parseColor("#ff1d1b1b"));
        // show the face frame after a short delay

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPictureBox.setVisibility(View.VISIBLE);
            }
        }, 500);
    }

    @Override
    public void onResume() {

        super.onResume();

        // open the camera after a short delay, unless the screen was paused meanwhile (the next
        // onResume opens it then)
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isResumed()) {
                    return;
                }
                // A failure to open the camera is only printed as a stack trace; the user sees no
                // message.
                try {
                    mPreview.setCameraId(mActiveCameraId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 100);

        // Static flag checked on every resume; it is reset before finishing, so it acts once.
        if (NewPhotoActivity.shouldGoHome) {
            NewPhotoActivity.shouldGoHome = false;
            getActivity().finish();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Released on every pause; the delayed runnable in onResume reopens it with
        // mActiveCameraId.
        mPreview.releaseCamera();
    }

    public void galleryClicked() {
        // Tries the gallery pick intent on external images first. Only when no activity handles it
        // does the catch block build a chooser.
        try {
            Intent intent = new Intent (Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(intent, SELECT_IMAGE);

        } catch (ActivityNotFoundException anfe) {
            // fall back to a chooser offering both a content picker and the gallery picker
            Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getContentIntent.setType("image/*");
            Intent pickImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickImageIntent.setType("image/*");
            Intent chooserIntent = Intent.createChooser(getContentIntent, ApptlyApplication.context().getString(R.string.select_source));
            // EXTRA_INITIAL_INTENTS lists the pick intent in the chooser alongside the handlers of
            // GET_CONTENT.
            chooserIntent.putExtra(
                Intent.EXTRA_INITIAL_INTENTS,
                new Intent[] { pickImageIntent });

            startActivityForResult(chooserIntent, SELECT_IMAGE);
        }
    }
    /**
     * Finishes the whole activity, not just this fragment.
     */
    public void backClicked() {
        getActivity().finish();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick is handled; a cancelled pick or any other request code is
        // ignored.
        if (requestCode == SELECT_IMAGE && resultCode == Activity.RESULT_OK) {
            try {
                // Marks the photo as uploaded; EyesAndMouthFragment.onNextClick reports
                // "upload_image" from this flag.
                ALAppController.isImageCaptured = false;
                // Reads the whole image into memory; openInputStream throws FileNotFoundException
                // when the URI can't be opened, which is caught below.
                final byte[] bytes = ByteImageToSquareBitmapConverter
                        .readBytesFromInputStream(getActivity()
                        .getContentResolver().openInputStream(data.getData()));

                Bitmap bitmap = ByteImageToSquareBitmapConverter
                        .scaleAndCropBytes(bytes);
                // getOrientation returns -1 when the provider gives no single row: the orientation
                // is unknown and the bitmap is not turned.
                int orientation = getOrientation(getActivity(),
                        data.getData());
                // The angle is in degrees, so a stored 90 turns the bitmap a quarter turn.
                Bitmap rotatedBitmap = orientation != -1 ? rotateBitmap(bitmap, orientation) : bitmap;
                addNextFragment(rotatedBitmap);
            } catch (FileNotFoundException e) {
                // Only a missing file is caught: it is logged, and the screen stays on the camera.
                Log.e(TAG, "Could not find file at URI: " + data.getData(), e);
            }
        }
    }

    /**
     * Rotates by angle degrees through a Matrix; the filter flag smooths the result. For example,
     * a 400x300 source turned by 90 comes back 300x400. On OutOfMemoryError the unrotated source
     * is returned; on any other exception the result is null.
     */
    public static Bitmap rotateBitmap(Bitmap source, int angle)
    {
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                    matrix, true);
        }
        catch (OutOfMemoryError ex) {
            return source;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the ORIENTATION column for the URI. Returns -1 when the query yields no cursor or not
     * exactly one row; the finally block closes the cursor on both remaining paths.
     */
    private static int getOrientation(Context context, Uri photoUri) {
        Cursor cursor = context.getContentResolver().query(photoUri,
                new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

        if (cursor == null) {
            return -1;
        }
        try {
            if (cursor.getCount() != 1) {
                return -1;
            }

            cursor.moveToFirst();
            // Index 0 is the only column in the projection.
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * The bitmap must be stored on the activity before the commit, because EyesAndMouthFragment
     * reads it in onViewCreated. The new screen is added over this one rather than replacing it.
     * The back stack entry named after this class lets back return to the camera.
     */
    private void addNextFragment(Bitmap bitmap) {
        ((NewPhotoActivity) getActivity()).setCurrentBitmap(bitmap);

        getFragmentManager().beginTransaction()
                .add(android.R.id.content, new EyesAndMouthFragment())
                .addToBackStack(CameraFragment.class.getName())
                .commit();
    }
    /**
     * Blocks touches, then asks the preview to capture; the image arrives in mPicture.
     * isImageCaptured is set once the request returns without throwing.
     */
    public void takePicture() {
        try {
            disableUI(); //ensure that the user doesn't click a button
            mPreview.takePicture(mPicture);
            ALAppController.isImageCaptured = true;
        } catch (Exception e) {
            Toast.makeText(getActivity(),
                "Camera is inaccessible. If the problem persists, restart your device.",
                Toast.LENGTH_LONG).show();
            // enableUI posts to the same handler queue as disableUI, so the clear runs after the
            // pending set.
            enableUI();
        }
    }

    /**
     * Front-facing cameras get 270 degrees and all others 90, passed with the raw bytes to the
     * helper. The result then goes through the same addNextFragment path as gallery images. The
     * touch block set by takePicture stays until EyesAndMouthFragment lifts it.
     */
    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(mActiveCameraId, info);
            final float rotation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90;
            final Bitmap bitmap = ByteImageToSquareBitmapConverter.scaleCropAndRotateBytes(rotation, data);
            addNextFragment(bitmap);
        }
    };

    /**
     * Releases the current camera before opening the one facing the other way. Any failure only
     * shows a toast.
     */
    public void flipCamera() {
        try {
            mPreview.releaseCamera();
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(mActiveCameraId, info);
            // For example, if the active camera faces back, CAMERA_FACING_FRONT is requested; any
            // other facing asks for the back camera.
            int id = info.facing == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            mActiveCameraId = mPreview.getCameraId(id, mActiveCameraId);
            mPreview.setCameraId(mActiveCameraId);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Unable to flip the camera", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posted to the handler, so the flag is set after the current message finishes.
     * FLAG_NOT_TOUCHABLE makes the window ignore touches. getActivity() is read when the runnable
     * runs.
     */
    void disableUI() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        });
    }

    /**
     * Clears the flag that disableUI sets.
     */
    void enableUI() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        });
    }
}
