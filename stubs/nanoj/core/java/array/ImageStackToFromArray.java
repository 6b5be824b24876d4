package nanoj.core.java.array;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;

import java.util.Arrays;

/**
 * Stand-in for NanoJ's ImageStackToFromArray, an outside library that can't be had here: a stack
 * as one flat float array, slice after slice, and back.
 */
public class ImageStackToFromArray {

	public static float[] ImagePlusToFloatArray(ImagePlus imp) {
		ImageStack ims = imp.getImageStack();
		int sliceLength = ims.getWidth()*ims.getHeight();
		float[] pixels = new float[sliceLength*ims.getSize()];
		for (int n=1; n<=ims.getSize(); n++) {
			float[] slice = (float[]) ims.getProcessor(n).convertToFloatProcessor().getPixels();
			System.arraycopy(slice, 0, pixels, (n-1)*sliceLength, sliceLength);
		}
		return pixels;
	}

	public static ImagePlus ImagePlusFromFloatArray(float[] pixels, int width, int height) {
		int sliceLength = width*height;
		ImageStack ims = new ImageStack(width, height);
		for (int start=0; start<pixels.length; start+=sliceLength)
			ims.addSlice(new FloatProcessor(width, height, Arrays.copyOfRange(pixels, start, start+sliceLength)));
		return new ImagePlus("", ims);
	}
}
