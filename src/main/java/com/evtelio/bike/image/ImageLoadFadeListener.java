/*
 * Image-loading listener that fades an image in only the first time its URI is shown in this
 * process, tracking shown URIs in a static synchronized list that only grows. It logs load
 * failures by reason and, on out-of-memory, clears the loader's memory cache.
 */
package com.evtelio.bike.image;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.evtelio.bike.util.LogUtil;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ImageLoadFadeListener extends SimpleImageLoadingListener {

    /**
     * Shared by every listener instance; entries are never removed, and contains scans the whole
     * list.
     */
    public static final List<String> displayedUris = Collections
            .synchronizedList(new LinkedList<String>());

    @Override
    public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
        if (loadedImage != null) {
            ImageView imageView = (ImageView) view;
            // A URI that was shown before, for example in a recycled grid cell, appears at once
            // without animation.
            boolean firstDisplay = !displayedUris.contains(uri);
            if (firstDisplay) {
                displayedUris.add(uri);
                // The fade lasts 500 ms.
                FadeInBitmapDisplayer.animate(imageView, 500);
            }
        }
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        // Failure types not listed here are not logged.
        switch (failReason.getType()) {
            case DECODING_ERROR:
                LogUtil.log("----------解码错误----------");
                break;
            case NETWORK_DENIED:
                LogUtil.log("----------网络延迟----------");
                break;
            case OUT_OF_MEMORY:
                LogUtil.log("----------Out Of Memory error----------");
                // The memory cache is cleared to free cached bitmaps before asking for garbage
                // collection.
                ImageLoader.getInstance().clearMemoryCache();
                System.gc();
                break;
            case UNKNOWN:
                LogUtil.log("----------原因不明----------");
                break;
        }
    }

}
