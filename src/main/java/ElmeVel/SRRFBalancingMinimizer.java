package ElmeVel;

import ij.gui.Plot;
import ij.process.FloatProcessor;

import nanoj.core.java.image.filtering.Convolve;

/**
 * Fits gain, gamma and offset so that the reblurred gain*SRRF^gamma + offset is closest to the raw
 * image.
 */
public class SRRFBalancingMinimizer extends SRRFMinimizer {

	public double gain = 1, gamma = 1, offset = 0;
	final FloatProcessor fpPSF;
	// Searched parameters: gain, offset and, with 3, gamma
	int nParams = 3;
	double maxError = 1e-6;

	public SRRFBalancingMinimizer(Convolve cv, FloatProcessor fpRAW, FloatProcessor fpSRRF, FloatProcessor fpPSF) {
		super(cv, fpRAW, fpSRRF);
		this.fpPSF = fpPSF;
	}

	public void calculate() {
		// Start from the linear regression of the reblurred SRRF
		double[] start = fitGainOffset(reblur(fpSRRF, fpPSF));
		if (nParams == 3) start = new double[]{start[0], start[1], 1};
		double[] params = minimize(start, null, maxError);
		gain = params[0];
		offset = params[1];
		gamma = nParams == 3 ? params[2] : 1;
	}

	public double userFunction(double[] params, double dummy) {
		FloatProcessor fp = (FloatProcessor) fpSRRF.duplicate();
		balance(fp, params[0], nParams == 3 ? params[2] : 1, params[1]);
		return sumOfSquaredDifferences(reblur(fp, fpPSF), 1, 0);
	}

	public void balance(FloatProcessor fp) {
		balance(fp, gain, gamma, offset);
	}

	private static void balance(FloatProcessor fp, double gain, double gamma, double offset) {
		float[] pixels = (float[]) fp.getPixels();
		for (int i=0; i<pixels.length; i++) pixels[i] = (float) (gain*Math.pow(pixels[i], gamma) + offset);
	}

	// The raw value against the reblurred balanced SRRF value, per pixel
	public void showPlot() {
		FloatProcessor fp = (FloatProcessor) fpSRRF.duplicate();
		balance(fp);
		Plot plot = new Plot("SRRF balancing fit", "reblurred balanced SRRF", "raw");
		plot.addPoints(reblur(fp, fpPSF), pixelsRawUpscaled, Plot.DOT);
		plot.show();
	}
}
