package com.zalsano.betonvereniging.studiedag.utils;

import android.content.Context;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.LFImage;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The app's files on the device: the database, copied at first start from a database bundled in
 * the assets when the app ships one, the images bundled beside it, and the downloaded PDF files.
 */
public abstract class FilesUtils {

    /**
     * Asset folder of the bundled images, one file per image id, as the image folder keeps them.
     */
    private static final String ASSET_IMAGES_FOLDER = "images";

    private static final String PDF_FOLDER = "pdf";

    /**
     * Puts the bundled database in place when there is no database yet. True when it was copied;
     * false when a database exists already, or the app ships none, or the copy failed (the partly
     * written file is removed then, so the helper starts an empty database).
     */
    public static boolean copyDBToFS(Context context) {
        File database = context.getDatabasePath(Global.DB_NAME);
        if (database.exists()) {
            return false;
        }
        InputStream in;
        try {
            in = context.getAssets().open(Global.DB_NAME);
        } catch (IOException e) {
            // no database bundled
            return false;
        }
        try {
            copy(in, database, Long.MAX_VALUE);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            database.delete();
            return false;
        } finally {
            IoUtils.closeSilently(in);
        }
    }

    /**
     * Deletes the database file with its journal.
     */
    public static void removeDBFromFS(Context context) {
        context.deleteDatabase(Global.DB_NAME);
    }

    /**
     * Deletes the file, or the folder with everything in it.
     */
    public static void recursivelyRemoveFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                recursivelyRemoveFile(child);
            }
        }
        file.delete();
    }

    /**
     * Copies the bundled variant for this screen of each look-and-feel image into the image
     * folder, where GetLFTask would have downloaded it. Images that are not bundled, or are there
     * already, are skipped.
     */
    public static void copyImagesToFS(Context context, List<LFImage> images, LFUtils.Dpi dpi) {
        for (LFImage image : images) {
            int id;
            switch (dpi) {
                case MDPI:
                    id = image.getImageMdpi();
                    break;
                case HDPI:
                    id = image.getImageHdpi();
                    break;
                case XHDPI:
                    id = image.getImageXHdpi();
                    break;
                case XXHDPI:
                    id = image.getImageXXHdpi();
                    break;
                default:
                    id = 0;
                    break;
            }
            if (id == 0) {
                continue;
            }
            File file = ImageUtils.getDecorFile(id);
            if (file.exists()) {
                continue;
            }
            InputStream in = null;
            try {
                in = context.getAssets().open(ASSET_IMAGES_FOLDER + "/" + id);
                copy(in, file, Long.MAX_VALUE);
            } catch (FileNotFoundException e) {
                // not bundled
            } catch (IOException e) {
                e.printStackTrace();
                file.delete();
            } finally {
                IoUtils.closeSilently(in);
            }
        }
    }

    /**
     * Copies at most maxBytes bytes of src into dst, replacing dst.
     */
    public static void copyFile(File src, File dst, long maxBytes) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            copy(in, dst, maxBytes);
        } finally {
            IoUtils.closeSilently(in);
        }
    }

    /**
     * The local file of a downloaded PDF. My-content PDFs use their item id plus 1000000.
     */
    public static File getPdfFile(Context context, int id) {
        File folder = new File(context.getFilesDir(), PDF_FOLDER);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return new File(folder, id + ".pdf");
    }

    public static boolean isPdfFileExists(Context context, int id) {
        return getPdfFile(context, id).exists();
    }

    public static void deletePdfFile(Context context, int id) {
        File file = getPdfFile(context, id);
        if (file.exists()) {
            file.delete();
        }
    }

    private static void copy(InputStream in, File dst, long maxBytes) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(dst);
        try {
            byte[] buffer = new byte[8192];
            long left = maxBytes;
            int count;
            while (left > 0 && (count = in.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
                out.write(buffer, 0, count);
                left -= count;
            }
        } finally {
            out.close();
        }
    }
}
