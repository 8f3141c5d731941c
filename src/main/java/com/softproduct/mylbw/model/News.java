/*
 * A news item whose content lives in files under a directory. The path is kept as a string and
 * turned into a File on each getDataDir call, so nothing here touches the file system.
 */
package com.softproduct.mylbw.model;

import java.io.File;

/**
 * A news item; its content is an index.html in its data directory.
 */
public class News {

    private long id;
    private String title;
    private boolean isViewed;
    /** Path of the directory that holds the item's files. */
    private String dataDir;

    public News() {
    }

    public News(long id, String title, String dataDir) {
        this.id = id;
        this.title = title;
        this.dataDir = dataDir;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isViewed() {
        return isViewed;
    }

    /**
     * The viewed flag is the only field that can change after construction.
     */
    public void setViewed(boolean viewed) {
        isViewed = viewed;
    }

    /** The directory that holds the item's files, or null when none is known. */
    public File getDataDir() {
        return dataDir == null ? null : new File(dataDir);
    }
}
