/*
 * Stand-in for ML Kit's face detector options (the face-detection artifact is not served here).
 * Holds only what LivePhotoPlugin sets: the performance mode and the smallest face, as a share of
 * the image's width.
 */
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {

    public static final int PERFORMANCE_MODE_ACCURATE = 2;

    final int performanceMode;
    final float minFaceSize;

    private FaceDetectorOptions(int performanceMode, float minFaceSize) {
        this.performanceMode = performanceMode;
        this.minFaceSize = minFaceSize;
    }

    public static class Builder {
        private int performanceMode = 1;
        private float minFaceSize = 0.1f;

        public Builder setPerformanceMode(int mode) { performanceMode = mode; return this; }

        public Builder setMinFaceSize(float size) { minFaceSize = size; return this; }

        public FaceDetectorOptions build() { return new FaceDetectorOptions(performanceMode, minFaceSize); }
    }
}
