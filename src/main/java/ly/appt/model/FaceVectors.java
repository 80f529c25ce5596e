package ly.appt.model;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * The face's five points (eyes, ears, mouth) that the renderer places its effects on. The
 * coordinates are plain floats, so the object both parcels and serializes.
 */
public class FaceVectors implements Parcelable, Serializable {
  private static final long serialVersionUID = 1L;

  public float leftEyeX, leftEyeY;
  public float leftEarX, leftEarY;
  public float rightEyeX, rightEyeY;
  public float rightEarX, rightEarY;
  public float mouthX, mouthY;

  public FaceVectors(PointF leftEye, PointF leftEar, PointF rightEye, PointF rightEar, PointF mouth) {
    leftEyeX = leftEye.x;
    leftEyeY = leftEye.y;
    leftEarX = leftEar.x;
    leftEarY = leftEar.y;
    rightEyeX = rightEye.x;
    rightEyeY = rightEye.y;
    rightEarX = rightEar.x;
    rightEarY = rightEar.y;
    mouthX = mouth.x;
    mouthY = mouth.y;
  }

  /**
   * Moves every point from a picture fromHeight tall to one toHeight tall (the pictures are
   * square, so one factor serves both axes).
   */
  public void scale(int fromHeight, int toHeight) {
    float factor = (float) toHeight / fromHeight;
    leftEyeX *= factor;
    leftEyeY *= factor;
    leftEarX *= factor;
    leftEarY *= factor;
    rightEyeX *= factor;
    rightEyeY *= factor;
    rightEarX *= factor;
    rightEarY *= factor;
    mouthX *= factor;
    mouthY *= factor;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeFloatArray(new float[] {leftEyeX, leftEyeY, leftEarX, leftEarY, rightEyeX, rightEyeY,
        rightEarX, rightEarY, mouthX, mouthY});
  }

  public static final Creator<FaceVectors> CREATOR = new Creator<FaceVectors>() {
    @Override
    public FaceVectors createFromParcel(Parcel source) {
      float[] f = source.createFloatArray();
      return new FaceVectors(new PointF(f[0], f[1]), new PointF(f[2], f[3]), new PointF(f[4], f[5]),
          new PointF(f[6], f[7]), new PointF(f[8], f[9]));
    }

    @Override
    public FaceVectors[] newArray(int size) {
      return new FaceVectors[size];
    }
  };
}
