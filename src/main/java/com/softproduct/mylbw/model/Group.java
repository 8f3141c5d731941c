/*
 * A mutable annotation group identified by a uuid made at construction. Its flags describe its
 * role (master, personal, shared) and whether it exists only locally. isPersonal and isNew have
 * getters but no setters, so they stay false unless filled from outside.
 */
package com.softproduct.mylbw.model;

/**
 * An annotation group. Stored in the local store with the uuid as key.
 */
public class Group {

    private String uuid;
    private String name;
    private String description;
    private boolean isMaster;
    private boolean isPersonal;
    private boolean isShared;
    private String shareName;
    /** True while the group exists only locally and is not yet on the server. */
    private boolean isNew;

    /** A new group gets its uuid at once, so it can be referred to before the server knows it. */
    public Group() {
        // UUID.randomUUID gives a random 36-character string, so separately built groups get
        // distinct uuids in practice. The uuid has no setter, so this value stays with the object.
        uuid = java.util.UUID.randomUUID().toString();
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The description the group was created or renamed with; null if none. */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isMaster() {
        return isMaster;
    }

    public void setMaster(boolean isMaster) {
        this.isMaster = isMaster;
    }

    public boolean isPersonal() {
        return isPersonal;
    }

    public boolean isShared() {
        return isShared;
    }

    public void setShared(boolean isShared) {
        this.isShared = isShared;
    }

    public String getShareName() {
        return shareName;
    }

    /**
     * shareName is independent of isShared: setting one does not change the other.
     */
    public void setShareName(String shareName) {
        this.shareName = shareName;
    }

    /** True while the group exists only locally and is not yet on the server. */
    public boolean isNew() {
        return isNew;
    }
}
