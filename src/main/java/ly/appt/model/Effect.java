package ly.appt.model;

import java.io.Serializable;

/**
 * An effect the renderer puts on the face. Implementations are listed by class name in
 * R.array.effects and need a public no-argument constructor; they are written into the effect
 * files, hence Serializable.
 */
public interface Effect extends Serializable {
  String getTitle();
}
