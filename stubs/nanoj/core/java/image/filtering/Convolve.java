package nanoj.core.java.image.filtering;

import ij.plugin.filter.Convolver;
import ij.process.FloatProcessor;

/**
 * Stand-in for NanoJ's Convolve, an outside library that can't be had here: ImageJ's Convolver,
 * not normalised, on a copy of the image (the kernel needs odd sides).
 */
public class Convolve {

	public FloatProcessor convolve2D(FloatProcessor image, FloatProcessor kernel) {
		FloatProcessor result = (FloatProcessor) image.duplicate();
		Convolver convolver = new Convolver();
		convolver.setNormalize(false);
		convolver.convolve(result, (float[]) kernel.getPixels(), kernel.getWidth(), kernel.getHeight());
		return result;
	}
}
