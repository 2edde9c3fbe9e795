/*
 * Stores a VRML Fog node's colour, range and type, with defaults of white, range 0 and "LINEAR".
 * Its setters are package-private, so only this package fills it in, while callers read it through
 * the public getters.
 */
package com.pelnerel.jazz3d3.vrml;

/**
 * Represents the VRML "Fog" node.
 */
public class Fog {

    /**
     * RgbColor scales each channel by 255, so white becomes 255, 255, 255.
     */
    RgbColor color = new RgbColor(1.0, 1.0, 1.0);
    float range;
    String type = "LINEAR";

    public int getColorB() {
        return color.blue;
    }

    public int getColorG() {
        return color.green;
    }

    public int getColorR() {
        return color.red;
    }

    public float getRange() {
        return range;
    }

    public String getType() {
        return type;
    }

    void setColor(RgbColor rgbColor) {
        color = rgbColor;
    }

    void setRange(float range) {
        this.range = range;
    }

    void setType(String type) {
        this.type = type;
    }
}
