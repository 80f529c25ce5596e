// Plain stand-in for the maker's face-animation renderer (ly.appt.GLView and ly.appt.blazar), which
// is not rebuilt: the effect file of a working folder. It holds the serialized effect object
// followed by the face's isMale flag; subclasses (MonsterfyEffectFile) write their own data after
// the effect object.
package ly.appt.blazar;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import ly.appt.model.Effect;

public class EffectFile {

  protected Effect effect;
  protected boolean isMale;

  public EffectFile(Effect effect, boolean isMale) {
    this.effect = effect;
    this.isMale = isMale;
  }

  public void writeFile(String fname) {
    try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(fname))) {
      oos.writeObject(effect);
      oos.writeBoolean(isMale);
    } catch (Exception ex) {
      Log.e("EffectFile", "Could not record effect", ex);
    }
  }

  /**
   * A missing or unreadable file gives no effect.
   */
  public static EffectFile read(String fname) {
    try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(fname))) {
      return new EffectFile((Effect) ois.readObject(), ois.readBoolean());
    } catch (Exception ex) {
      Log.e("EffectFile", "Could not read effect file", ex);
      return new EffectFile(null, false);
    }
  }
}
