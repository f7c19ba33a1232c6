/*
 * Downloads an image from a URL on a new background thread and posts the decoded bitmap to the
 * main looper, because a view may only be changed on the UI thread. Every setImageURL call starts
 * its own thread and nothing cancels an earlier one, so when calls overlap, the download that
 * finishes last sets the picture.
 */
package com.ralmetix.countdown;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/** An ImageView that shows an image downloaded from a URL; a failed download leaves it as it was. */
public class ImageViewUrl extends ImageView {

    public ImageViewUrl(Context context) {
        super(context);
    }

    public ImageViewUrl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageURL(final String url) {
        new Thread() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // decodeStream returns null for data that is not an image, and returning here
                    // keeps the current picture.
                    if (bitmap == null) return;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
