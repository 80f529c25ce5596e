/*
 * Second step of the photo flow: shows the bitmap NewPhotoActivity holds inside an
 * EyesAndMouthView, where the face points are placed, with an ad banner below. onViewCreated takes
 * the bitmap stored by CameraFragment and lifts the touch block left by the capture. When the
 * bitmap is missing, it pops back instead. Next logs an event, and nextStep then packs the view's
 * points into FaceVectors scaled against the bitmap height. It stores these and a new
 * EffectsFragment on the activity and swaps to that fragment. bitmapHeight carries the height from
 * onViewCreated to nextStep.
 */
package ly.appt.newphoto;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.artstudio.livemonstercamera.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.splunk.mint.Mint;

import ly.appt.ALAppController;
import ly.appt.EyesAndMouthView;
import ly.appt.model.FaceVectors;

public class EyesAndMouthFragment extends LargeViewFragment {
    private static final String TAG = EyesAndMouthFragment.class.getSimpleName();
    ImageView previewImageView;
    EyesAndMouthView mEyesAndMouthTouchView;
    private View mBackView;
    private View mNextView;
    /**
     * Set only when a usable bitmap arrives; otherwise it stays 0.
     */
    private int bitmapHeight;
    private AdView mAdView;

    public EyesAndMouthFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_eyes_and_mouth, container, false);
        mEyesAndMouthTouchView = (EyesAndMouthView) layout.findViewById(R.id.eyes_and_mouth_touch_view);
        previewImageView = (ImageView) layout.findViewById(R.id.preview_image);

        Mint.initAndStartSession(inflater.getContext(), getString(R.string.bugsence_id));

        // One banner request with default settings is made per view creation.
        mAdView = (AdView)layout.findViewById(R.id.adView1);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mBackView = layout.findViewById(R.id.btn_back);
        mBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backClicked();
            }
        });

        mNextView = layout.findViewById(R.id.btn_next);
        mNextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNextClick();
            }
        });

        if (ALAppController.isImageCaptured) {

        }
        return  layout;
    }
        /**
         * Semi-transparent black (alpha 0x77) when enabled, fully transparent otherwise;
         * invalidate forces the redraw.
         */
        public void highlightImageButton(Button button, boolean isEnabled) {
            if (isEnabled) {
                button.setBackgroundColor(0x77000000);
                button.invalidate();
            } else {
                button.setBackgroundColor(0x00000000);
                button.invalidate();
            }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bitmap bitmap = ((NewPhotoActivity) getActivity()).getCurrentBitmap();

        // A recycled bitmap can't be drawn, so it is handled like a missing one.
        if (bitmap == null || bitmap.isRecycled()) {
            Toast.makeText(getActivity(), "Please retake photo", Toast.LENGTH_LONG).show();
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            getActivity().getFragmentManager().popBackStack();
        } else {
            // Kept for the scaling in nextStep.
            bitmapHeight = bitmap.getHeight();
            mEyesAndMouthTouchView.setEarsEnabled(false);
            mEyesAndMouthTouchView.setPreviewImageBitmap(bitmap);
            scaleLargeView(mEyesAndMouthTouchView);
            scaleLargeView(previewImageView);
        }
        // Lifts the touch block set by CameraFragment.disableUI. Without a bitmap it is lifted
        // above, before the pop detaches this fragment and getActivity() turns null.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The posted runnable can run after the fragment is detached, when getActivity()
                // is null.
                if (getActivity() != null) {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            }
        });
    }

    public void backClicked() {
        // The gallery and device camera routes put this screen in place without a back stack
        // entry: there BACK leaves as the back key does.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            getActivity().onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * The content format comes from the static isImageCaptured: takePicture sets it true, and a
     * gallery pick sets it false. Event tracking is initialized lazily, only when didInitTapstream
     * is not yet set. The "effect_creation" event is logged before moving on.
     */
    public void onNextClick() {
        String identifier;
        
        if (ALAppController.isImageCaptured) {
           identifier = "capture_image";
        } else {
           identifier = "upload_image";
        }

        if (!ALAppController.didInitTapstream) {
            ALAppController.initTapstream(getActivity().getApplication());
        }
        Bundle bundle = new Bundle();
        bundle.putString("content_format", identifier);
        ALAppController.logEvent(getActivity(), "effect_creation", bundle);
        // Always passes false for isMale.
        nextStep(false);
    }

    private void nextStep(final boolean isMale) {
        // Touches stay blocked until the renderer has shown the photo on the effects screen.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        ((NewPhotoActivity) getActivity()).setIsMale(isMale);

        // Points are read from the view in this order: left eye, left ear, right eye, right ear,
        // mouth.
        final FaceVectors faceVectors = new FaceVectors(mEyesAndMouthTouchView.getLeftEyePoint(),
            mEyesAndMouthTouchView.getLeftEarPoint(), mEyesAndMouthTouchView.getRightEyePoint(),
            mEyesAndMouthTouchView.getRightEarPoint(), mEyesAndMouthTouchView.getMouthPoint());
        // Arguments are the view height, then the bitmap height; for example, 1000 and 500 for a
        // 1000 px tall view showing a 500 px bitmap.
        faceVectors.scale(mEyesAndMouthTouchView.getHeight(), bitmapHeight);
        ((NewPhotoActivity) getActivity()).setCurrentFaceVectors(faceVectors);
        // replace removes every fragment in android.R.id.content, including the CameraFragment
        // added underneath; popping this back stack entry restores them.
        EffectsFragment effectsFragment = new EffectsFragment();
        ((NewPhotoActivity) getActivity()).setEffectsFragment(effectsFragment);
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, effectsFragment)
                .addToBackStack(null)
                .commit();
    }
}
