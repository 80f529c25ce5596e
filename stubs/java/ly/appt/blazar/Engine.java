// Plain stand-in for the maker's face-animation renderer (ly.appt.GLView and ly.appt.blazar), which
// is not rebuilt: the engine only hands out its (idle) native library.
package ly.appt.blazar;

public class Engine {

  private Gl2jniLib mGl2jniLib = new Gl2jniLib();

  public Gl2jniLib getGl2jniLib() {
    return mGl2jniLib;
  }
}
