// Plain stand-in for the maker's face-animation renderer (ly.appt.GLView and ly.appt.blazar), which
// is not rebuilt: makes a Model for a new photo, writing its working folder, or reads one back from
// a working folder. See Model for the folder's files.
package ly.appt.blazar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import ly.appt.datamanager.StorageHelper;
import ly.appt.model.Effect;
import ly.appt.model.FaceVectors;

public class AppModelFactory {

  /**
   * Starts the working folder afresh with the photo, its face vectors and the effect.
   */
  public static Model create(Activity activity, String workingPath, Bitmap bitmap,
      FaceVectors faceVectors, Effect effect, boolean isMale) {
    StorageHelper.deleteRecursive(new File(workingPath));
    new File(workingPath).mkdirs();

    Model model = new Model(activity, workingPath, bitmap, faceVectors, effect, isMale);
    model.writeImage();
    model.saveFeaturePoints();
    new EffectFile(effect, isMale).writeFile(workingPath + "/" + Model.EFFECT_FILE);
    return model;
  }

  public static Model load(Activity activity, String workingPath) {
    Bitmap bitmap = BitmapFactory.decodeFile(workingPath + "/" + Model.IMAGE_FILE);
    FaceVectors faceVectors = null;
    try (ObjectInputStream ois = new ObjectInputStream(
        new FileInputStream(workingPath + "/" + Model.FACE_VECTORS_FILE))) {
      faceVectors = (FaceVectors) ois.readObject();
    } catch (Exception ex) {
      Log.e("AppModelFactory", "Could not read face vectors", ex);
    }
    EffectFile effectFile = EffectFile.read(workingPath + "/" + Model.EFFECT_FILE);
    return new Model(activity, workingPath, bitmap, faceVectors, effectFile.effect, effectFile.isMale);
  }
}
