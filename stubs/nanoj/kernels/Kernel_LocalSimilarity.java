package nanoj.kernels;

import ij.process.FloatProcessor;

/**
 * Stand-in for NanoJ's Kernel_LocalSimilarity, an outside library that can't be had here: the
 * Pearson correlation of two images over the (2*radius+1)^2 window around each pixel, cut at the
 * border, 0 where a window is flat.
 */
public class Kernel_LocalSimilarity {

	public FloatProcessor calculate(FloatProcessor a, FloatProcessor b, int radius) {
		int w = a.getWidth(), h = a.getHeight();
		float[] pa = (float[]) a.getPixels(), pb = (float[]) b.getPixels();
		FloatProcessor similarity = new FloatProcessor(w, h);
		for (int y=0; y<h; y++) {
			for (int x=0; x<w; x++) {
				double n = 0, sa = 0, sb = 0, saa = 0, sbb = 0, sab = 0;
				for (int y_=Math.max(0, y-radius); y_<=Math.min(h-1, y+radius); y_++) {
					for (int x_=Math.max(0, x-radius); x_<=Math.min(w-1, x+radius); x_++) {
						double va = pa[x_+y_*w], vb = pb[x_+y_*w];
						n++;
						sa += va;
						sb += vb;
						saa += va*va;
						sbb += vb*vb;
						sab += va*vb;
					}
				}
				double varA = saa - sa*sa/n, varB = sbb - sb*sb/n;
				if (varA > 0 && varB > 0) similarity.setf(x, y, (float) ((sab - sa*sb/n)/Math.sqrt(varA*varB)));
			}
		}
		return similarity;
	}
}
