/*
 * Returns true when an image for the id is already stored or can be downloaded from the URL and
 * saved.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;

import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.utils.ImageUtils;

/**
 * Checks for image existence and downloads the image if it does not exist
 */
public class CheckAndDownloadImageTask extends BaseAsyncTask<Boolean> {

    private int id;
    private String url;

    public CheckAndDownloadImageTask(Context context, int id, String url) {
        super(context, false);
        this.id = id;
        this.url = url;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Because of short-circuiting, an existing file returns true with no network use.
        // Otherwise the result is true only if the network is available and the save succeeds.
        return ImageUtils.isImageFileExists(id) ||
                (Network.isNetworkAvailable(getContext()) && ImageUtils.saveImage(url, id));
    }
}
