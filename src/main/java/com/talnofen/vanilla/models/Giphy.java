/*
 * Mutable holder for one GIF result with two renditions: url, mp4, width and height describe one,
 * while originalURL, originalMp4, originalWidth and originalHeight describe the original. It has
 * no Gson annotations and only one constructor, so each instance is built in code with all eight
 * values and may then be changed through the setters.
 */
package com.talnofen.vanilla.models;

public class Giphy {
    private String url;
    private String originalURL;
    private String mp4;
    private String originalMp4;
    private int height;
    private int width;
    private int originalWidth;
    private int originalHeight;

    /**
     * Width comes before height in both pairs of arguments, e.g. new Giphy(u, o, m, om, 200, 100,
     * 480, 240) gives width 200, height 100, originalWidth 480 and originalHeight 240.
     */
    public Giphy(String url, String originalURL, String mp4, String originalMp4, int width, int height, int originalWidth, int originalHeight) {
        this.url = url;
        this.originalURL = originalURL;
        this.mp4 = mp4;
        this.originalMp4 = originalMp4;
        this.height = height;
        this.width = width;
        this.originalWidth = originalWidth;
        this.originalHeight = originalHeight;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getOriginalURL() {
        return originalURL;
    }

    public void setOriginalURL(String originalURL) {
        this.originalURL = originalURL;
    }

    public String getMp4() {
        return mp4;
    }

    public void setMp4(String mp4) {
        this.mp4 = mp4;
    }

    public String getOriginalMp4() {
        return originalMp4;
    }

    public void setOriginalMp4(String originalMp4) {
        this.originalMp4 = originalMp4;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getOriginalHeight() {
        return originalHeight;
    }

    public void setOriginalHeight(int originalHeight) {
        this.originalHeight = originalHeight;
    }

    public int getOriginalWidth() {
        return originalWidth;
    }

    public void setOriginalWidth(int originalWidth) {
        this.originalWidth = originalWidth;
    }
}
