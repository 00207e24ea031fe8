/*
 * Stand-in for ML Kit's detected face (the face-detection artifact is not served here): only its
 * bounding box, in the image's pixels.
 */
package com.google.mlkit.vision.face;

import android.graphics.Rect;

public class Face {

    private final Rect box;

    Face(Rect box) { this.box = box; }

    public Rect getBoundingBox() { return box; }
}
