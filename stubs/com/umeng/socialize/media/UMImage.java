/* Stand-in for the Umeng share SDK's image (see ShareAction.java): the image's URL. */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    public String url;

    public UMImage(Context context, String url) {
        this.url = url;
    }
}
