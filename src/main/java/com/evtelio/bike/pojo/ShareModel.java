package com.evtelio.bike.pojo;

import android.graphics.Bitmap;

/**
 * What to share: an optional text and the picture.
 */
public class ShareModel {

    private String text;
    private Bitmap bitmap;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
