/*
 * Creates Effect objects by reflection from class names in the effects string-array resource,
 * returning the static array instead when it is non-null.
 */
package ly.appt.model;

import android.util.Log;

import com.artstudio.livemonstercamera.R;

import java.util.ArrayList;
import java.util.List;

import ly.appt.ApptlyApplication;

public class AppEffectFactory {

  private static Effect[] effects = null;

  public static Effect[] getEffects() {
    if(effects != null) {
      return effects;
    } else {
      // Effect implementations are listed by class name in R.array.effects
      String[] effectClassNames = ApptlyApplication.context().getResources().getStringArray(R.array.effects);
      List<Effect> effects = new ArrayList<Effect>(10);
      for(String effectClassName : effectClassNames) {
        try {
          Class effectClass = Class.forName(effectClassName);
          Object effectObj = effectClass.getConstructor().newInstance();

          Effect effect = (Effect) effectObj;
          effects.add(effect);
        } catch(Exception ex) {
          // Bad entries (missing class, no public no-argument constructor, not an Effect) are
          // logged and skipped, so five names with one bad entry yield four effects.
          Log.w("AppEffectFactory", "Implementation for Effect " + effectClassName + " not found or is not correct", ex);
        }
      }
      Effect[] e = new Effect[effects.size()];
      effects.toArray(e);
      return e;
    }
  }
}
