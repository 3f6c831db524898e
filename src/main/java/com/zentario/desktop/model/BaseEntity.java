/*
 * Root of the model classes, holding only a mutable name, which some subclasses leave null.
 */
package com.zentario.desktop.model;

public class BaseEntity {

    protected String name;

    public BaseEntity(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
