/*
 * Saves an Effect plus an integer setting to a file with Java serialization and restores them
 * later. read deserializes an existing file. If the file is absent or cannot be read, it builds a
 * default from the factory's first effect with setting 400, writes that default to the same path
 * and returns it.
 */
package ly.appt.monsterfy;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import ly.appt.blazar.EffectFile;
import ly.appt.model.Effect;

class MonsterfyEffectFile extends EffectFile {

  protected int monster_effect;

  MonsterfyEffectFile(Effect effect, int monster_effect) {
    super(effect, true);
    this.monster_effect = monster_effect;
  }

  @Override
  public void writeFile(String fname) {
    File file = new File(fname);
    if(file.exists()) {
      file.delete();
    }
    ObjectOutputStream oos = null;
    try {
      oos = new ObjectOutputStream(new FileOutputStream(file));
      // The object is written before the int, so read must consume them in this same order or
      // deserialization fails.
      oos.writeObject(effect);
      oos.writeInt(monster_effect);
      oos.flush();
    } catch(Exception ex) {
      Log.e("MonsterfyEffectFile", "Could not record effect", ex);
    } finally {
      if(oos != null) {
        try {
          oos.close();
        } catch (Exception closeEx) {
          Log.e("MonsterfyEffectFile", "Could not close ObjectInputStream", closeEx);
        }
      }
    }
  }

  private static MonsterfyEffectFile createDefaultEffectFile(String fname) {
    Effect[] effects = MonsterfyEffectFactory.getEffects();

    // Relies on the factory yielding at least one effect, since index 0 is taken without a check.
    MonsterfyEffectFile file = new MonsterfyEffectFile(effects[0], 400);

    file.writeFile(fname);
    return file;
  }

  public static MonsterfyEffectFile read(String fname) {
    File file = new File(fname);

    if(file.exists()) {
      ObjectInputStream ois = null;
      try {
        ois = new ObjectInputStream(new FileInputStream(file));
        return new MonsterfyEffectFile((Effect) ois.readObject(), ois.readInt());
      } catch (Exception ex) {
        Log.e("MonsterfyEffectFile", "Could not read effect file", ex);
        // A corrupt or mismatched file is replaced on disk by the default rather than reported to
        // the caller as an error.
        return createDefaultEffectFile(fname);
      } finally {
        if (ois != null) {
          try {
            ois.close();
          } catch (Exception closeEx) {
            Log.e("MonsterfyEffectFile", "Could not close ObjectInputStream", closeEx);
          }
        }
      }
    } else {
      Log.i("MonsterfyEffectFile", "Could not find an effect file. Setting defaults.");
      return createDefaultEffectFile(fname);
    }
  }
}
