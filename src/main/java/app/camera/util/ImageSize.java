/*
 * Immutable width and height pair built from a Point, a legacy camera size or a platform Size,
 * with orientation helpers, aspect ratio and value equality. toLandscape and toPortrait return
 * this when already oriented and a transposed copy otherwise; a square counts as both, so it comes
 * back unchanged.
 */
package app.camera.util;

import android.annotation.TargetApi;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build.VERSION_CODES;
import android.util.Size;

import app.common.HashUtil;

public class ImageSize {

	private final int width;
	private final int height;

	public ImageSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public ImageSize(Point point) {
		this.width = point.x;
		this.height = point.y;
	}

	@SuppressWarnings("deprecation")
	public ImageSize(Camera.Size size) {
		this.width = size.width;
		this.height = size.height;
	}

	@TargetApi(VERSION_CODES.LOLLIPOP)
	public ImageSize(Size size) {
		this.width = size.getWidth();
		this.height = size.getHeight();
	}

	private boolean isLandscape() {
		return width >= height;
	}

	private boolean isPortrait() {
		return height >= width;
	}

	public long area() {
		return width * height;
	}

	public ImageSize toLandscape() {
		return isLandscape() ? this : transpose();
	}

	public ImageSize toPortrait() {
		return isPortrait() ? this : transpose();
	}

	/**
	 * For 1920x1080 this gives about 1.78; a transposed size gives the reciprocal.
	 */
	public float aspectRatio() {
		return (float) width / (float) height;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ImageSize)) {
			return false;
		}
		ImageSize other = (ImageSize) obj;
		// Compares the fields in order, so 1920x1080 and 1080x1920 are not equal.
		return other.width == width && other.height == height;
	}

	public int getWidth() {
		return width;
	}

	public int getRawHeight() {
		return height;
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields equals compares, keeping equal sizes in one hash bucket.
		return HashUtil.hash(width, height);
	}

	public ImageSize transpose() {
		return new ImageSize(height, width);
	}

	public int getRawWidth() {
		return width;
	}

	/**
	 * 1080x1920 and 1920x1080 both give 1920 here and 1080 from getShortSide.
	 */
	public int getLongSide() {
		return Math.max(width, height);
	}

	public int getShortSide() {
		return Math.min(width, height);
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
