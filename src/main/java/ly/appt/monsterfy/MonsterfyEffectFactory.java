/*
 * Instantiates an Effect for each class named in the effects string-array resource, building a new
 * array on every call without reading the static field.
 */
package ly.appt.monsterfy;

import android.util.Log;

import com.artstudio.livemonstercamera.R;

import java.util.ArrayList;
import java.util.List;

import ly.appt.ApptlyApplication;
import ly.appt.model.Effect;

public class MonsterfyEffectFactory {

  private static Effect[] effects = null;

  public static Effect[] getEffects() {
      String[] effectClassNames = ApptlyApplication.context().getResources().getStringArray(R.array.effects);
      List<Effect> effects = new ArrayList<Effect>(10);
      for(String effectClassName : effectClassNames) {
        try {
          Class effectClass = Class.forName(effectClassName);
          Object effectObj = effectClass.getConstructor().newInstance();

          Effect effect = (Effect) effectObj;
          effects.add(effect);
        } catch(Exception ex) {
          Log.w("MonsterEffectFactory", "Implementation for Effect " + effectClassName + " not found or is not correct", ex);
        }
      }
      Effect[] e = new Effect[effects.size()];
      effects.toArray(e);
      return e;
  }

}
