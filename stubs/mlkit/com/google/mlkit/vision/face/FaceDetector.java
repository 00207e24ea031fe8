/*
 * Stand-in for ML Kit's on-device face model (the face-detection artifact is not served here).
 * It reports each 4-connected patch of skin-toned pixels in the image's bitmap as one face, boxed
 * by the patch's bounds; a patch narrower than minFaceSize times the image's width is no face.
 */
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector {

    private final FaceDetectorOptions options;

    FaceDetector(FaceDetectorOptions options) { this.options = options; }

    public Task<List<Face>> process(InputImage image) {
        Bitmap bmp = image.getBitmapInternal();
        if (bmp == null) return Tasks.forException(new IllegalArgumentException("no bitmap in the image"));
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        boolean[] seen = new boolean[w * h];
        int[] stack = new int[w * h];
        List<Face> faces = new ArrayList<>();
        for (int start = 0; start < px.length; start++) {
            if (seen[start] || !skin(px[start])) continue;
            Rect box = new Rect(w, h, -1, -1);
            int top = 0;
            stack[top++] = start;
            seen[start] = true;
            while (top > 0) {
                int p = stack[--top], x = p % w, y = p / w;
                box.union(x, y, x + 1, y + 1);
                int[] next = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1};
                for (int n : next) {
                    if (n >= 0 && !seen[n] && skin(px[n])) { seen[n] = true; stack[top++] = n; }
                }
            }
            if (box.width() >= options.minFaceSize * w) faces.add(new Face(box));
        }
        return Tasks.forResult(faces);
    }

    private static boolean skin(int c) {
        int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
        return r > 95 && g > 40 && b > 20 && r > g && r > b && r - Math.min(g, b) > 15;
    }

    public void close() {}
}
