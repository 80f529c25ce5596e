package ly.appt.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Turns the bytes of a picture (camera JPEG, gallery file) into the square bitmap the app works
 * on: the centre square, at most SIZE pixels a side. Bytes that are no image give null.
 */
public class ByteImageToSquareBitmapConverter {
    /** The side the app works at; NewPhotoActivity decodes camera files towards the same size. */
    private static final int SIZE = 1024;

    public static byte[] readBytesFromInputStream(InputStream inputStream) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int count;
        try {
            while ((count = inputStream.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes.toByteArray();
    }

    public static Bitmap scaleAndCropBytes(byte[] bytes) {
        return scaleCropAndRotateBytes(0f, bytes);
    }

    public static Bitmap scaleCropAndRotateBytes(float degrees, byte[] bytes) {
        // Decodes at the largest power-of-two reduction that still leaves the short side at
        // least SIZE, so big camera pictures do not take full memory.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        int side = Math.min(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        while (side / (options.inSampleSize * 2) >= SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap == null) {
            return null;
        }

        // One pass: the centre square, scaled down to SIZE (never up), then turned.
        side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        float scale = Math.min(1f, (float) SIZE / side);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(degrees);
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
                (bitmap.getHeight() - side) / 2, side, side, matrix, true);
        if (square != bitmap) {
            bitmap.recycle();
        }
        return square;
    }
}
