/*
 * Stand-in for ML Kit's face detection entry point (the face-detection artifact is not served
 * here): hands out a FaceDetector with the given options.
 */
package com.google.mlkit.vision.face;

public class FaceDetection {

    private FaceDetection() {}

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}
