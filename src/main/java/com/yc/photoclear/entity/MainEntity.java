/*
 * Serializable holder for a name, an int photo value and an int type. All three are set by the
 * constructor but stay public and mutable.
 */
package com.yc.photoclear.entity;

import java.io.Serializable;

public class MainEntity implements Serializable {

    public String name;
    public int photo;
    public int type;

    public MainEntity(String name, int photo, int type) {
        this.name = name;
        this.photo = photo;
        this.type = type;
    }
}
