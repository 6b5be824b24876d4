package ElmeVel;

import ij.measure.Minimizer;
import ij.measure.UserFunction;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import nanoj.core.java.image.filtering.Convolve;

/**
 * What the three minimizers share: the raw image upscaled bicubically to the SRRF size, as
 * TestSimpleDeconv_ does, compared with a reblurred SRRF by the sum of squared differences.
 */
abstract class SRRFMinimizer implements UserFunction {

	final Convolve cv;
	final FloatProcessor fpSRRF;
	final float[] pixelsRawUpscaled;
	// Iterations of the last search
	public int iterations;

	SRRFMinimizer(Convolve cv, FloatProcessor fpRAW, FloatProcessor fpSRRF) {
		this.cv = cv;
		this.fpSRRF = fpSRRF;
		FloatProcessor fpImaged = (FloatProcessor) fpRAW.duplicate();
		fpImaged.setInterpolationMethod(ImageProcessor.BICUBIC);
		pixelsRawUpscaled = (float[]) fpImaged.resize(fpSRRF.getWidth(), fpSRRF.getHeight()).getPixels();
	}

	float[] reblur(FloatProcessor fp, FloatProcessor fpPSF) {
		return (float[]) cv.convolve2D(fp, fpPSF).getPixels();
	}

	double sumOfSquaredDifferences(float[] pixels, double gain, double offset) {
		double sum = 0;
		for (int i=0; i<pixels.length; i++) {
			double d = gain*pixels[i] + offset - pixelsRawUpscaled[i];
			sum += d*d;
		}
		return sum;
	}

	// Gain and offset that bring the pixels closest to the upscaled raw image (linear regression)
	double[] fitGainOffset(float[] pixels) {
		int n = pixels.length;
		double sx = 0, sy = 0, sxx = 0, sxy = 0;
		for (int i=0; i<n; i++) {
			sx += pixels[i];
			sy += pixelsRawUpscaled[i];
			sxx += pixels[i]*pixels[i];
			sxy += pixels[i]*pixelsRawUpscaled[i];
		}
		double varX = sxx - sx*sx/n;
		double gain = varX > 0 ? (sxy - sx*sy/n)/varX : 0;
		return new double[]{gain, (sy - gain*sx)/n};
	}

	// Searches from start with ij.measure.Minimizer; with null steps it picks the first steps itself
	double[] minimize(double[] start, double[] steps, double maxError) {
		Minimizer minimizer = new Minimizer();
		minimizer.setFunction(this, start.length);
		minimizer.setMaxError(maxError);
		minimizer.minimize(start, steps);
		iterations = minimizer.getIterations();
		return minimizer.getParams();
	}
}
