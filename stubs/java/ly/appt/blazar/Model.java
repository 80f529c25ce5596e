// Plain stand-in for the maker's face-animation renderer (ly.appt.GLView and ly.appt.blazar), which
// is not rebuilt: the model of one photo. It draws the photo without effects and keeps the model's
// state and the working folder's files: the photo (image.png), the face vectors (face_vectors), the
// effect (effect, an EffectFile) and the thumbnail that the home list shows (fats.png). The share
// snapshot is the photo itself. It renders no video frames: saveVideo only names a video, no file
// is written and isSavingVideo stays false. There is no edit mode (didEditEnough is false) and no
// animation; the calls that would steer them do nothing. Once the photo shows (GLView's first
// frame) and when edit mode ends, it lets touches through again (lifts FLAG_NOT_TOUCHABLE on the
// activity's window), as the renderer does.
package ly.appt.blazar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.artstudio.livemonstercamera.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import ly.appt.datamanager.DataManager;
import ly.appt.model.Effect;
import ly.appt.model.FaceVectors;
import ly.appt.newphoto.NewPhotoActivity;

public class Model {

  static final String IMAGE_FILE = "image.png";
  static final String FACE_VECTORS_FILE = "face_vectors";
  static final String EFFECT_FILE = "effect";
  static final String THUMBNAIL_FILE = "fats.png";
  static final int THUMBNAIL_SIZE = 256;

  public boolean shouldLaunchShareMenu = false;
  public boolean isProcessing = false;
  public boolean isShowingProductInterstitial = false;
  public boolean didEdit = false;
  public boolean shouldExitEditMode = false;
  public volatile boolean isSavingVideo = false;
  public boolean isExportingGif = false;
  public int currentVideoAction;
  public String currentJpegName;
  public String currentVideoName;

  private Activity mActivity;
  private String mWorkingPath;
  private Bitmap mBitmap;
  private FaceVectors mFaceVectors;
  private boolean mIsMale;
  private Effect mEffect;
  // The effect the model was created or loaded with
  private Effect mSavedEffect;
  private volatile Bitmap mSnapshot;
  private Engine mEngine = new Engine();

  Model(Activity activity, String workingPath, Bitmap bitmap, FaceVectors faceVectors, Effect effect, boolean isMale) {
    mActivity = activity;
    mWorkingPath = workingPath;
    mBitmap = bitmap;
    mFaceVectors = faceVectors;
    mEffect = effect;
    mSavedEffect = effect;
    mIsMale = isMale;
  }

  public Bitmap getBitmap() {
    return mBitmap;
  }

  public Engine getEngine() {
    return mEngine;
  }

  public Effect getEffect() {
    return mEffect;
  }

  public void setEffect(Effect effect) {
    mEffect = effect;
    new EffectFile(effect, mIsMale).writeFile(mWorkingPath + "/" + EFFECT_FILE);
  }

  /**
   * Effects are told apart by their class, as the effects list matches them.
   */
  public boolean didChangeEffect() {
    return classOf(mEffect) != classOf(mSavedEffect);
  }

  private static Class classOf(Effect effect) {
    return effect == null ? null : effect.getClass();
  }

  /**
   * Writes the thumbnail when it is missing or the effect changed; says whether it did.
   */
  public boolean updateThumbnailIfNeeded() {
    File thumbnail = new File(mWorkingPath, THUMBNAIL_FILE);
    if (thumbnail.exists() && !didChangeEffect()) {
      return false;
    }
    writeImage(Bitmap.createScaledBitmap(mBitmap, THUMBNAIL_SIZE, THUMBNAIL_SIZE, true), thumbnail,
        Bitmap.CompressFormat.PNG);
    return true;
  }

  void writeImage() {
    writeImage(mBitmap, new File(mWorkingPath, IMAGE_FILE), Bitmap.CompressFormat.PNG);
  }

  private static void writeImage(Bitmap bitmap, File file, Bitmap.CompressFormat format) {
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(format, 90, out);
    } catch (Exception ex) {
      Log.e("Model", "Could not write " + file, ex);
    }
  }

  public void saveFeaturePoints() {
    try (ObjectOutputStream oos = new ObjectOutputStream(
        new FileOutputStream(new File(mWorkingPath, FACE_VECTORS_FILE)))) {
      oos.writeObject(mFaceVectors);
    } catch (Exception ex) {
      Log.e("Model", "Could not write face vectors", ex);
    }
  }

  public void takeSnapshotForShare() {
    mSnapshot = mBitmap;
  }

  public boolean hasTakenSnapshot() {
    return mSnapshot != null;
  }

  public void resetSnapshot() {
    mSnapshot = null;
  }

  /**
   * Writes the snapshot as a JPEG named currentJpegName into the export folder.
   */
  public void saveImageToGallery() {
    File exportDir = new File(DataManager.getExportPath());
    exportDir.mkdirs();
    currentJpegName = timestamp() + ".jpg";
    writeImage(mSnapshot, new File(exportDir, currentJpegName), Bitmap.CompressFormat.JPEG);
  }

  /**
   * Renders no video frames: only the name of the video is set.
   */
  public void saveVideo() {
    currentVideoName = timestamp() + ".mp4";
  }

  /**
   * The stand-in has one video action.
   */
  public int getRandomVideoAction() {
    return 0;
  }

  private static String timestamp() {
    return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
  }

  /**
   * Opens the share menu when the photo was opened to be shared.
   */
  public void onViewCreated() {
    if (shouldLaunchShareMenu) {
      shouldLaunchShareMenu = false;
      ((NewPhotoActivity) mActivity).mEffectsFragment.shareButtonClick();
    }
  }

  public void showProgressBar() {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ((NewPhotoActivity) mActivity).showProgressBar();
      }
    });
  }

  public void hideProgressBar() {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ((NewPhotoActivity) mActivity).hideProgressBar();
      }
    });
  }

  public void exitEditMode() {
    shouldExitEditMode = false;
    mActivity.findViewById(R.id.edit_control_view).setVisibility(View.GONE);
    liftTouchBlock();
  }

  public void liftTouchBlock() {
    mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
  }

  public boolean didEditEnough() {
    return false;
  }

  public void unlockEffect(Effect effect) {
  }

  public void prepareToGoBackToScrollView() {
  }

  public void updateEffectsHorizontalScrollView() {
  }

  public void setSelectedEffect() {
  }

  public void scrollToStore() {
  }
}
