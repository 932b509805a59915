/*
 * Maps a point in [0,1] to a heat-map color passing blue, cyan, green, yellow and red at steps of
 * 0.25. One channel ramps by 255 over each quarter, a slope of 1020.
 */
package com.rennevik.depict.blur.impl;

import com.rennevik.bloom.IColorGradient;

import java.awt.Color;

public class StandardGradient implements IColorGradient {

    @Override
    public Color getColor(double point) {
        float red = 0, green = 0, blue = 0;
        // For example, point 0.1 gives green 1020*(-0.15)+255 = 102 with blue 254. Points outside
        // [0,1] push a channel past 0..255, and Color's int constructor then throws
        // IllegalArgumentException.
        if (point < 0.25) {
            green = (float) (1020 * (point - 0.25) + 255f);
            blue = 254;
        } else if (point < 0.50f && point >= 0.25) {
            green = 255f;
            blue = (float) (-1020 * (point - 0.50) + 0.0f);
        } else if (point < 0.75f && point >= 0.50) {
            red = (float) (1020 * (point - 0.75) + 255f);
            green = 255f;
        } else {
            red = 255f;
            green = (float) (-1020 * (point - 1.0f) + 0);
        }
        return new Color((int) red, (int) green, (int) blue);
    }
}
