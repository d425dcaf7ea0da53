package com.umeng.socialize.media;

import android.content.Context;

import java.io.File;

/**
 * Small replacement for UMeng share's UMImage (not the real SDK): an image given by URL or local
 * file, kept as the web link's thumbnail.
 */
public class UMImage {
    private final String url;
    private final File file;

    public UMImage(Context context, String url) {
        this.url = url;
        this.file = null;
    }

    public UMImage(Context context, File file) {
        this.url = null;
        this.file = file;
    }

    @Override
    public String toString() {
        return file != null ? file.getPath() : url;
    }
}
