// Plain stand-in for the maker's face-animation renderer (ly.appt.GLView and ly.appt.blazar), which
// is not rebuilt: the native side of the renderer. The stand-in draws the photo without effects and
// has no edits and no animation, so these calls have nothing to do.
package ly.appt.blazar;

public class Gl2jniLib {

  public void applyEditResult() {
  }

  public void cancelEditResult() {
  }

  public void stopBiteAnimation() {
  }
}
