/*
 * Loads images into Android image views through the shared Universal Image Loader instance, mostly
 * from local files keyed by an integer image id. init must configure the shared loader before the
 * file-based overloads are used; it installs FileStreamResolver, so the file URIs built from
 * ImageUtils.getImageFile are opened as plain file streams. The ImageModel overloads clear the
 * view when no model is given and otherwise pass the model's id on to the id overloads. The
 * Context overload instead builds its URI from a template and can drive a progress bar.
 */
package com.zalsano.betonvereniging.studiedag.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalsano.betonvereniging.studiedag.models.mainmodels.ImageModel;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public class AsyncImageLoader {
    /**
     * The file-based overloads use this shared singleton, and init configures this same instance.
     */
    private static ImageLoader imageLoader = ImageLoader.getInstance();

    public static void displayImage(ImageView view, ImageModel image) {
        if (view == null)
            return;
        // A null model clears any previous bitmap, so the view does not go on showing an earlier
        // picture.
        if (image == null) {
            view.setImageBitmap(null);
        } else {
            // This forwards to the overload that has no zero-id check, so an id of 0 is still
            // handed to the loader.
            displayImage(view, image.getId());
        }
    }

    public static void displayImage(Context context, final ImageView imageView, final int imageId, final ProgressBar progress, ImageLoadingListener imageLoadingListener, final String IMAGE_PROVIDER_EX) {
        // An id of 0 counts as no image here and leaves the view exactly as it was.
        if (imageId == 0 || imageView == null) return;

        // The view is cleared before loading and downloads are cached on disk. Images are scaled
        // to the view's exact size, decoded as RGB_565 at two bytes per pixel instead of four,
        // turned according to their EXIF orientation and faded in over 300 ms.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        ImageLoader imageLoader = ImageLoader.getInstance();

        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        // The URI is the given template with {0} replaced by the id, so logos/{0}.png with id 42
        // becomes logos/42.png. A listener supplied by the caller replaces the default one
        // entirely, and the progress bar is then never shown or hidden here.
        imageLoader.displayImage(IMAGE_PROVIDER_EX.replace("{0}", String.valueOf(imageId))
                , imageView
                , options
                , imageLoadingListener == null ? new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        if (progress != null)
                            progress.setVisibility(View.VISIBLE);
                        // On start the progress bar appears and the view is made visible. A
                        // failure only hides the progress bar and leaves the view's visibility
                        // unchanged.
                        imageView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        if (progress != null)
                            progress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (progress != null)
                            progress.setVisibility(View.GONE);
                        imageView.setVisibility(View.VISIBLE);
                    }

                } : imageLoadingListener);

    }

    public static void displayImage(ImageView view, ImageModel image, ImageLoadingListener imageLoadingListener) {
        if (view == null)
            return;
        if (image == null) {
            view.setImageBitmap(null);
        } else {
            displayImage(view, image.getId(), imageLoadingListener);
        }
    }

    public static void displayImage(ImageView view, int imageId) {
        File f = ImageUtils.getImageFile(imageId);
        imageLoader.displayImage(f.toURI().toString(), view);
    }

    public static void displayImage(ImageView view, int imageId, ImageLoadingListener imageLoadingListener) {
        // Unlike the overload without a listener, this one returns early on an id of 0, and the
        // listener is then never called.
        if (imageId == 0)
            return;
        File f = ImageUtils.getImageFile(imageId);
        imageLoader.displayImage(f.toURI().toString(), view, imageLoadingListener);
    }

    public static void init(Context context) {
        // The memory cache is an LRU of 2 * 1024 * 1024 = 2,097,152 bytes, and decoded images are
        // held at no more than 480 by 800 in memory. Three worker threads run one step below
        // normal priority, and only one size of each URI is kept in memory.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .memoryCacheExtraOptions(480, 800)
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 1)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .memoryCacheSizePercentage(13)
                .imageDownloader(new FileStreamResolver(context))
                .imageDecoder(new BaseImageDecoder(true))
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .build();
        imageLoader.init(config);
    }

    private static class FileStreamResolver extends BaseImageDownloader {
        public FileStreamResolver(Context context) {
            super(context);
        }

        @Override
        protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
            try {
                // Only file URIs are served. File.toURI() produces text that starts with file:/,
                // which is the form the id overloads pass in.
                if (!imageUri.startsWith("file:/"))
                    throw new IOException("Unknown uri, uri = " + imageUri);
                File f = new File(new URI(imageUri));
                return new FileInputStream(f);
            } catch (Exception ex) {
                // Any failure, including a malformed URI or a missing file, is rethrown as
                // IOException, the only checked exception this method declares.
                throw new IOException(ex);
            }
        }
    }

}
