package nanoj.core.java.image.transform;

import ij.process.FloatProcessor;

/**
 * Stand-in for NanoJ's NJ_FHT, an outside library that can't be had here.
 */
public class NJ_FHT {

	// turns the image by 180 degrees in place
	public static void flip(FloatProcessor fp) {
		fp.flipHorizontal();
		fp.flipVertical();
	}
}
