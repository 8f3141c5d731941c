/*
 * A named category with a numeric id. The id has no setter, so only the name can change after
 * creation.
 */
package com.softproduct.mylbw.model;

/**
 * A category the user sorts documents into.
 */
public class Category {

    private long id;
    private String name;

    public Category() {
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
