/*
 * Maps a point to an AWT color by linear interpolation of float channels between the two endpoint
 * colors.
 */
package com.rennevik.depict.blur.impl;

import com.rennevik.bloom.IColorGradient;

import java.awt.Color;

/**
 * Linear gradient from blue at 0 to light grey (220, 220, 220) at 1.
 */
public class NearNeighborGradient implements IColorGradient {

    @Override
    public Color getColor(double point) {
        // Each channel is slope*(point-1)+220/255, so at point 0.5 red and green are about 0.431
        // and blue about 0.931. The float Color constructor needs every channel in 0..1, so point
        // must stay within [0,1].
        return new Color((float) (0.8627450980392157 * (point - 1.0) + 0.8627450980392157),
                (float) (0.8627450980392157 * (point - 1.0) + 0.8627450980392157),
                (float) (-0.13725490196078427 * (point - 1.0) + 0.8627450980392157));
    }

}
