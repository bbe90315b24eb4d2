// Stand-in for ML Kit's Face (not served): one face found in an image, around its eyes' midpoint.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

public class Face {
    private final PointF midPoint;

    Face(PointF midPoint) {
        this.midPoint = midPoint;
    }
}
