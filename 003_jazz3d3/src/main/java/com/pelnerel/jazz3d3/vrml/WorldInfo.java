/*
 * Holds a VRML WorldInfo node's title and info lines; the title starts as an empty string, while
 * info stays null until setInfo stores the given array.
 */
package com.pelnerel.jazz3d3.vrml;

/**
 * Represents the VRML "WorldInfo" node.
 */
public class WorldInfo {

    String[] info;
    String title = "";

    public String[] getInfo() {
        return info;
    }

    public String getTitle() {
        return title;
    }

    public void setInfo(String[] value) {
        info = value;
    }

    public void setTitle(String value) {
        title = value;
    }
}
