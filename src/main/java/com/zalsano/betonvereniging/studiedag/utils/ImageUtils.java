package com.zalsano.betonvereniging.studiedag.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.InputStream;

/**
 * Where the downloaded images live on the device, and the bitmap work on pictures the user picks
 * or takes: scaling, orientation and cropping.
 *
 * Every image is one file in the image folder named after its id in the "images" table. init must
 * run before any of the file methods.
 */
public abstract class ImageUtils {

    private static String imageFolder;

    /**
     * Sets up the image folder in the app's private files and creates it when missing.
     */
    public static void init(Context context) {
        File folder = new File(context.getFilesDir(), "images");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        imageFolder = folder.getAbsolutePath();
    }

    public static String getImageFolder() {
        return imageFolder;
    }

    public static File getImageFile(int id) {
        return new File(imageFolder, String.valueOf(id));
    }

    /**
     * A look-and-feel image. GetLFTask stores these in the "images" table under their logoId, so
     * they share the id space, and the file, of the other images.
     */
    public static File getDecorFile(int id) {
        return getImageFile(id);
    }

    /**
     * The plan image of a floor, read from the floor's map page.
     */
    public static File getImageFileForFloor(int floorId) {
        return new File(imageFolder, "floor_" + floorId);
    }

    /**
     * The icon that marks the venue on the map.
     */
    public static File getMapVenueIcon() {
        return new File(imageFolder, "map_venue_icon");
    }

    public static boolean isImageFileExists(int id) {
        return getImageFile(id).exists();
    }

    /**
     * Downloads the image at url into the file of id. False when the download failed.
     */
    public static boolean saveImage(String url, int id) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            Network.downloadImage(getImageFile(id), new NetworkRequest(url));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void deleteImage(int id) {
        File file = getImageFile(id);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * The width of the window in pixels.
     */
    public static float getXWindowSize(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The file path behind a picked or taken picture: the path of a file uri, or the data column
     * of a media store uri. Null when the uri names no file.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                return index != -1 ? cursor.getString(index) : null;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A picture decoded from its file at a reduced size, with the sample size used for it.
     */
    public static class ScaledImage {
        private final Bitmap scaledBitmap;
        private final int scaledOptions;

        public ScaledImage(Bitmap scaledBitmap, int scaledOptions) {
            this.scaledBitmap = scaledBitmap;
            this.scaledOptions = scaledOptions;
        }

        public Bitmap getScaledBitmap() {
            return scaledBitmap;
        }

        /**
         * How many times smaller each side was decoded (the sample size).
         */
        public int getScaledOptions() {
            return scaledOptions;
        }
    }

    /**
     * Decodes the picture so that it fits within maxWidth by maxHeight, keeping its proportions.
     * The bitmap is null when the file doesn't decode.
     */
    public static ScaledImage getScaledImage(File file, int maxWidth, int maxHeight) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, maxWidth, maxHeight);
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return new ScaledImage(fitInto(bitmap, maxWidth, maxHeight), options.inSampleSize);
    }

    /**
     * Decodes the picture behind uri at most maxWidth wide. bt is a bitmap of an earlier decode
     * that is released first. Null when the picture can't be read.
     */
    public static Bitmap getResizedBitmapFromUri(Context context, Uri uri, Bitmap bt, int maxWidth) {
        if (bt != null && !bt.isRecycled()) {
            bt.recycle();
        }
        InputStream in = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, bounds);
            IoUtils.closeSilently(in);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, maxWidth, Integer.MAX_VALUE);
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            return fitInto(bitmap, maxWidth, Integer.MAX_VALUE);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            IoUtils.closeSilently(in);
        }
    }

    /**
     * Decodes the image file at path and scales it so that its shorter side is size pixels. Null
     * when the file doesn't decode.
     */
    public static Bitmap getResizeBitmapFromUrl(String path, int size) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null || size <= 0) {
            return bitmap;
        }
        float scale = (float) size / Math.min(bitmap.getWidth(), bitmap.getHeight());
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * A round cut of the centre of the bitmap, as wide as its shorter side.
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix shift = new Matrix();
        shift.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(shift);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    /**
     * Turns the bitmap upright as the picture's EXIF orientation says. A picture without that
     * information comes back as it is.
     */
    public static Bitmap getBitmapInCorrectOrientation(Context context, Bitmap bitmap, Uri uri) {
        if (bitmap == null) {
            return null;
        }
        String path = getRealPathFromURI(context, uri);
        if (TextUtils.isEmpty(path)) {
            path = uri.getPath();
        }
        int degrees = 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The largest power of two that still decodes the picture at least as large as it will be
     * shown within the bounds, so that fitInto only ever scales down.
     */
    private static int sampleSize(int width, int height, int maxWidth, int maxHeight) {
        int sample = 1;
        if (width <= 0 || height <= 0) {
            return sample;
        }
        while (width / (sample * 2) >= maxWidth || height / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * Scales the bitmap down, keeping proportions, until it fits within the bounds.
     */
    private static Bitmap fitInto(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (scale >= 1f) {
            return bitmap;
        }
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
