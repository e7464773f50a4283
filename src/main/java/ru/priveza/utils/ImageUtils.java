/*
 * Static bitmap helpers: decode from a uri, either whole or downsampled in two passes; crop to a
 * centred square; draw a rounded image with an optional drop shadow; read the EXIF orientation;
 * and rotate by 90 degrees. None of the methods recycles its input bitmap.
 */
package ru.priveza.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decoding of picked or captured photos and the rounded, shadowed avatars the screens show.
 */
public class ImageUtils {

    /**
     * Decodes the image at the uri, sampled down by a power of two so that its shorter side stays
     * at least size pixels.
     */
    public static Bitmap decodeResampled(Context context, Uri uri, int size) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The first pass reads only the size; a stream cannot be rewound, so the image is opened
        // again for the real decode.
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            in.close();
        }
        int shorter = Math.min(bounds.outWidth, bounds.outHeight);
        int sample = 1;
        // Example: a 3000x4000 image with size 500 stops at sample 4, giving a shorter side of
        // 750; sample 8 would drop it to 375.
        while (shorter / (sample * 2) >= size) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        in = context.getContentResolver().openInputStream(uri);
        try {
            // inSampleSize keeps every sample-th pixel in each direction.
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    public static Bitmap decodeFromURI(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            // Decodes at full size; BitmapFactory returns null when the data is not an image.
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    /**
     * The centred square of the bitmap.
     */
    public static Bitmap getCroppedToSquareBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width == height) {
            // The same instance comes back for a square input, so a caller must not recycle both.
            return bitmap;
        }
        int side = Math.min(width, height);
        // A 400x300 bitmap gives a 300 square starting at x 50, y 0.
        return Bitmap.createBitmap(bitmap, (width - side) / 2, (height - side) / 2, side, side);
    }

    /**
     * The bitmap scaled to width x height with rounded corners; a positive border leaves that
     * many pixels around it for a soft shadow.
     */
    public static Bitmap getResizedRoundedCornerWithShadowBitmap(Bitmap bitmap, int width, int height, int radius, int border) {
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // The image area is inset by border on every side: 100x100 with border 4 covers 4 to 96.
        RectF inner = new RectF(border, border, width - border, height - border);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        if (border > 0) {
            paint.setColor(Color.argb(80, 0, 0, 0));
            RectF shadow = new RectF(inner);
            // The shadow is the same rounded shape shifted down by half the border, drawn in black
            // at alpha 80 behind the image.
            shadow.offset(0, border / 2f);
            canvas.drawRoundRect(shadow, radius, radius, paint);
        }

        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas imageCanvas = new Canvas(image);
        paint.setColor(Color.BLACK);
        // An opaque rounded mask is drawn first; SRC_IN then keeps the photo only where the mask
        // is, which cuts the corners.
        imageCanvas.drawRoundRect(inner, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The whole source is stretched into the inner rectangle, so a source whose aspect ratio
        // differs is distorted.
        imageCanvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), inner, paint);

        canvas.drawBitmap(image, 0, 0, null);
        // The temporary layer is released once copied; only output is returned.
        image.recycle();
        return output;
    }

    /**
     * The EXIF orientation of the image (ExifInterface.ORIENTATION_*; 6 is rotated 90° clockwise),
     * or 0 when unknown.
     */
    public static int getImageOrientation(Context context, Uri uri) {
        try {
            String path = uri.getPath();
            // A content uri is resolved through the media store's DATA column to a file path,
            // because ExifInterface is given a path here; other uris use their own path.
            if ("content".equals(uri.getScheme())) {
                Cursor cursor = context.getContentResolver().query(uri,
                        new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            path = cursor.getString(0);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
            // A missing tag gives 0, as does any failure above.
            return path != null ? new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    public static Bitmap rotate90(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        // filter true smooths the rotated pixels; width and height swap in the result.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
