// Stand-in for ML Kit's Face (not served): one face found in an image, by its bounding box.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

public class Face {
    private final Rect boundingBox;

    Face(Rect boundingBox) {
        this.boundingBox = boundingBox;
    }
}
