package ElmeVel;

import ij.process.FloatProcessor;

import nanoj.core.java.image.filtering.Convolve;

/**
 * Fits gain and offset so that the reblurred gain*SRRF + offset is closest to the raw image; the
 * search stops at the relative error given.
 */
public class SRRFLinearBalancingMinimizer extends SRRFBalancingMinimizer {

	public SRRFLinearBalancingMinimizer(Convolve cv, FloatProcessor fpRAW, FloatProcessor fpSRRF, FloatProcessor fpPSF, double maxError) {
		super(cv, fpRAW, fpSRRF, fpPSF);
		this.nParams = 2;
		this.maxError = maxError;
	}
}
