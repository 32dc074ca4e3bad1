/*
 * Wraps Universal Image Loader. The static display methods turn a path into a full URL and load it
 * with options built by a lazily created singleton, plus a listener that fades each image in only
 * the first time. Both option builders overwrite the shared options field and return the new
 * object; display uses the placeholder variant with a colour resource, memory and disc caching,
 * and no rounding.
 */
package com.evtelio.bike.image;

import android.text.TextUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.evtelio.bike.constants.ApiUrls;
import com.evtelio.kupper.R;

public class ImageDisplayHelper {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static ImageDisplayHelper instance;

    private DisplayImageOptions options;


    public static ImageDisplayHelper getInstance() {
        if (instance == null) {
            instance = new ImageDisplayHelper();
        }
        return instance;
    }

    /**
     * 
     * @param isRounded 是否圆角
     */
    public DisplayImageOptions buildOptions(boolean isRounded) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(false)
                .cacheOnDisc(false);
        if (isRounded) {
            // RoundedBitmapDisplayer takes the corner radius in pixels, here 20.
            builder.displayer(new RoundedBitmapDisplayer(20));
        }
        options = builder.build();
        return options;
    }

    /**
     * 
     * @param isRounded 是否圆角
     * @param resId 设置图片加载资源
     */
    public DisplayImageOptions buildOptionsWithStub(boolean isRounded, int resId) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.imageScaleType(ImageScaleType.EXACTLY) // 图像将被以原图方式缩小来适应ImageView
        .showStubImage(resId) // 设置图片下载期间显示的图片
        .showImageForEmptyUri(resId) // 设置图片Uri为空或是错误的时候显示的图片
        .showImageOnFail(resId) // 设置图片加载/解码过程中错误时候显示的图片
        .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
        .cacheOnDisc(true); // 设置下载的图片是否缓存在SD卡中

        if (isRounded) {
            builder.displayer(new RoundedBitmapDisplayer(20));
        }
        options = builder.build();
        return options;
    }
    
    public static ImageLoadingListener createListener () {
    	// A new listener is made on each call, but all instances share its static list of shown
    	// URIs, so the show-once fade holds across them.
    	return new ImageLoadFadeListener();
    }
    
    public static void display(String uri, ImageView imageView) {
    	// A fresh options object is built on every display call.
    	ImageLoader.getInstance().displayImage(uri, imageView, getInstance()
				.buildOptionsWithStub(false, R.color.actionbar_bg_s), createListener());
	}
    
    public static void displayPath(String relativePath, ImageView imageView) {
		if (!TextUtils.isEmpty(relativePath)) { 
			// Example: "/uploads/a.png" gets BASE_HOST in front, "uploads/a.png" gets BASE_URL; a
			// null or empty path displays nothing.
			String prefix = relativePath.startsWith("/")?ApiUrls.BASE_HOST:ApiUrls.BASE_URL;
			display(prefix + relativePath, imageView);
		}
	}
    
    public static void displayUrl(String url, ImageView imageView) {
    	// Null or empty values are skipped and nothing is displayed. Otherwise BASE_HOST is always
    	// prepended, whatever the value starts with.
    	if (!TextUtils.isEmpty(url)) {
    		display(ApiUrls.BASE_HOST + url, imageView);
    	}
    }
}
