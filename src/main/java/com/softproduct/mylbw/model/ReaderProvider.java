/*
 * A read-only OpenID provider entry: a name, a local icon path and a downloaded flag. No field has
 * a setter, so a bare instance has null strings and the flag false.
 */
package com.softproduct.mylbw.model;

/**
 * An external (OpenID) provider a reader can log in with.
 */
public class ReaderProvider {

    private String name;
    /** Path of the downloaded icon file. */
    private String iconPath;
    private boolean isIconDownloaded;

    public ReaderProvider() {
    }

    public String getName() {
        return name;
    }

    /** Path of the downloaded icon file; meaningful when {@link #isIconDownloaded()}. */
    public String getIconPath() {
        return iconPath;
    }

    public boolean isIconDownloaded() {
        return isIconDownloaded;
    }
}
