/*
 * Holds one patch: its pixelated bitmap, image-pixel bounds and stroke path.
 */
package com.lanravan.photohide;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.RectF;

public class FaceItem {
	public Bitmap bitmap;
	public RectF bounds;
	public Path path;

}
