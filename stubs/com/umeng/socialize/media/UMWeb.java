package com.umeng.socialize.media;

/**
 * Small replacement for UMeng share's UMWeb (not the real SDK): a web link with title,
 * description and thumbnail.
 */
public class UMWeb {
    private final String url;
    private String title;
    private String description;
    private UMImage thumb;

    public UMWeb(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }

    public String toUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "UMWeb{" + title + " | " + description + " | " + url + " | " + thumb + "}";
    }
}
