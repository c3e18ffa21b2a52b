/*
 * Turns a photo given as a path or URI into JPEG bytes at quality 82. The longer side is capped at
 * 1280 pixels and the image is turned upright from its EXIF orientation; the bytes can also be
 * written to a cache file. The source is opened three times: once for dimensions only, once for a
 * subsampled decode, and once for EXIF. Exceptions are caught and reported as a null result.
 */
package com.example.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ImageCompressionHelper {

    private static final String TAG = "ImageCompressionHelper";
    public static final int MAX_DIMENSION = 1280;
    public static final int JPEG_QUALITY   = 82;

    public static byte[] compressImageToBytes(Context context, String imagePathOrUri) {
        if (imagePathOrUri == null || imagePathOrUri.isEmpty()) return null;
        
        try {
            if (imagePathOrUri.startsWith("content://") || imagePathOrUri.startsWith("file://")) {
                return compressImageToBytes(context, Uri.parse(imagePathOrUri));
            }
            File file = new File(imagePathOrUri);
            if (file.exists()) {
                return compressImageToBytes(context, Uri.fromFile(file));
            }
            return compressImageToBytes(context, Uri.parse(imagePathOrUri));
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] compressImageToBytes(Context context, Uri imageUri) {
        if (imageUri == null) return null;

        try {
            // First pass: read dimensions only
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // In bounds-only mode the decoder fills outWidth and outHeight without allocating
            // pixels.
            opts.inJustDecodeBounds = true;
            
            try (InputStream is = context.getContentResolver().openInputStream(imageUri)) {
                if (is == null) return null;
                BitmapFactory.decodeStream(is, null, opts);
            }

            int srcWidth  = opts.outWidth;
            int srcHeight = opts.outHeight;
            // Non-positive dimensions mean the stream did not decode as an image.
            if (srcWidth <= 0 || srcHeight <= 0) return null;

            // Power-of-two subsampling until the larger side is within 1.5x of the target
            int scaleFactor = 1;
            int maxOriginal = Math.max(srcWidth, srcHeight);
            while (maxOriginal / scaleFactor > MAX_DIMENSION * 1.5) {
                scaleFactor *= 2;
            }

            opts.inJustDecodeBounds = false;
            opts.inSampleSize       = scaleFactor;
            // RGB_565 uses two bytes per pixel instead of four and drops alpha, which JPEG output
            // does not keep anyway.
            opts.inPreferredConfig  = Bitmap.Config.RGB_565;

            Bitmap sampled;
            try (InputStream is = context.getContentResolver().openInputStream(imageUri)) {
                if (is == null) return null;
                sampled = BitmapFactory.decodeStream(is, null, opts);
            }
            if (sampled == null) return null;

            // 0 when the tag is missing, mirrored or unreadable.
            int orientation = getExifOrientation(context, imageUri);
            Bitmap oriented = rotateBitmap(sampled, orientation);

            Bitmap finalBitmap;
            int finalMax = Math.max(oriented.getWidth(), oriented.getHeight());
            if (finalMax > MAX_DIMENSION) {
                // Example: finalMax 1500 gives scale 0.8533, so 1500x1000 becomes 1280 by
                // round(853.3)=853.
                float scale = (float) MAX_DIMENSION / finalMax;
                int dstW = Math.round(oriented.getWidth()  * scale);
                int dstH = Math.round(oriented.getHeight() * scale);
                finalBitmap = Bitmap.createScaledBitmap(oriented, dstW, dstH, true);
                // Frees the rotated intermediate only when it differs from both the decoded bitmap
                // and the scaled result.
                if (finalBitmap != oriented && oriented != sampled) {
                    oriented.recycle();
                }
            } else {
                finalBitmap = oriented;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, baos);
            // The bytes are already in baos; finalBitmap may be the same object as sampled or
            // oriented.
            finalBitmap.recycle();

            byte[] result = baos.toByteArray();
            Log.d(TAG, "Image compressed from (" + srcWidth + "x" + srcHeight + ") to " + result.length + " bytes");
            return result;

        } catch (Exception e) {
            Log.e(TAG, "Error compressing image: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Appending the current milliseconds to baseName makes repeated calls with the same base name
     * produce separate files under cache/compressed_kyc.
     */
    public static File compressImageToFile(Context context, Uri imageUri, String baseName) {
        byte[] bytes = compressImageToBytes(context, imageUri);
        if (bytes == null) return null;

        try {
            File cacheDir = new File(context.getCacheDir(), "compressed_kyc");
            if (!cacheDir.exists()) cacheDir.mkdirs();

            File out = new File(cacheDir, baseName + "_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream os = new FileOutputStream(out)) {
                os.write(bytes);
                os.flush();
            }
            return out;
        } catch (Exception e) {
            Log.e(TAG, "Error writing compressed file: " + e.getMessage());
            return null;
        }
    }

    /**
     * Maps the EXIF orientation tag to rotation degrees; any other tag value, and any read error,
     * gives 0.
     */
    private static int getExifOrientation(Context context, Uri uri) {
        try {
            try (InputStream is = context.getContentResolver().openInputStream(uri)) {
                if (is == null) return 0;
                ExifInterface exif = new ExifInterface(is);
                int orient = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orient) {
                    case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                    case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                    case ExifInterface.ORIENTATION_ROTATE_90:  return 90;
                    default: return 0;
                }
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns src itself for 0 degrees; otherwise it returns a new filtered copy, and createBitmap
     * fits it to the rotated bounds, so 90 or 270 swap width and height.
     */
    private static Bitmap rotateBitmap(Bitmap src, int degrees) {
        if (degrees == 0 || src == null) return src;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }
}
