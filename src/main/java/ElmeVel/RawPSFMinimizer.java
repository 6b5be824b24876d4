package ElmeVel;

import ij.process.FloatProcessor;

import nanoj.core.java.image.filtering.Convolve;

/**
 * Finds the sigma (in SRRF pixels) of the Gaussian PSF for which the reblurred SRRF, with its best
 * gain and offset, is closest to the raw image.
 */
public class RawPSFMinimizer extends SRRFMinimizer {

	public double sigma;
	private final double magnification;

	public RawPSFMinimizer(Convolve cv, FloatProcessor fpRAW, FloatProcessor fpSRRF) {
		super(cv, fpRAW, fpSRRF);
		magnification = (double) fpSRRF.getWidth() / fpRAW.getWidth();
	}

	// Returns the Gaussian of the best sigma
	public FloatProcessor calculate() {
		sigma = minimize(new double[]{magnification}, new double[]{magnification/2}, 1e-6)[0];
		return gaussian(sigma);
	}

	public double userFunction(double[] params, double dummy) {
		if (params[0] <= 0) return Double.NaN;
		float[] reblurred = reblur(fpSRRF, gaussian(params[0]));
		double[] gainOffset = fitGainOffset(reblurred);
		return sumOfSquaredDifferences(reblurred, gainOffset[0], gainOffset[1]);
	}

	// Odd sides of 2*ceil(3*sigma)+1, summing to 1
	static FloatProcessor gaussian(double sigma) {
		int r = (int) Math.ceil(3*sigma), side = 2*r+1;
		float[] pixels = new float[side*side];
		double sum = 0;
		for (int y=-r; y<=r; y++) {
			for (int x=-r; x<=r; x++) {
				double v = Math.exp(-(x*x + y*y)/(2*sigma*sigma));
				pixels[(x+r) + (y+r)*side] = (float) v;
				sum += v;
			}
		}
		for (int i=0; i<pixels.length; i++) pixels[i] /= sum;
		return new FloatProcessor(side, side, pixels);
	}
}
