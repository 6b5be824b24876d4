/*
 * Prepares a SRRF image for comparison with its raw average in an interactive ImageJ plugin.
 * setupDialog offers the open images, and loadSettings reads the choices back and saves them as
 * preferences. execute then takes or estimates a PSF and can rebalance the SRRF intensities with a
 * linear or gamma fit. Next it normalizes the PSF, upsamples the raw image to SRRF size and, only
 * when no balancing is chosen, applies one Richardson–Lucy style multiplicative update to SRRF. It
 * ends by showing a local similarity map between the upsampled raw image and the reblurred SRRF.
 */
package ElmeVel;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.NonBlockingGenericDialog;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import nanoj.core.java.array.ArrayMath;
import nanoj.core.java.gui._BaseDialog_;
import nanoj.core.java.image.filtering.Convolve;
import nanoj.core.java.image.transform.NJ_FHT;
import nanoj.kernels.Kernel_LocalSimilarity;

public class TestSimpleDeconv_ extends _BaseDialog_ {
	/**
	 * Position matters: execute tests balanceMethod 0, 1 and 2 against these entries, while
	 * preferences store the label text.
	 */
	String[] balanceMethods = new String[]{"No intensity balancing", "Linear regression", "Gamma fit"};
		
	String SRRFTitle;
	String rawAverageTitle;
	String rawPSFTitle;
	int balanceMethod;

	ImagePlus impSRRF;
	ImagePlus impRawAverage;
	ImagePlus impRawPSF;
	Convolve cv = new Convolve();
	Kernel_LocalSimilarity ls = new Kernel_LocalSimilarity();
	private int radius;
	private int nIterations;
	private int balanceInt;
	private float minImprovement;
	private float weightSim;
	private float weightSE;
	
	@Override
	public boolean beforeSetupDialog(String arg) {
		// Clears the same base-dialog flags; images are picked by title in the dialog instead.
		autoOpenImp = false;
		useSettingsObserver = false;
		return true;
	}
	
	@Override
	public void setupDialog() {
		String[] imageTitles = WindowManager.getImageTitles();
		// Shifts all open titles one slot down so the PSF choice begins with the estimate option,
		// whose exact text execute compares against.
		String[] imageTitlesUnknown = new String[imageTitles.length+1];
		imageTitlesUnknown[0] = "Unknown... (estimate)";
		System.arraycopy(imageTitles, 0, imageTitlesUnknown, 1, imageTitles.length);
		gd = new NonBlockingGenericDialog("Select images for bratebex");
		gd.addChoice("SRRF image..", imageTitles, imageTitles[0]);
		gd.addChoice("Raw average image..", imageTitles, imageTitles[0]);
		gd.addChoice("Raw PSF image (magnified)..", imageTitlesUnknown, imageTitlesUnknown[0]);
		gd.addNumericField("Similarity radius", getPrefs("radius",1), 0);
		gd.addNumericField("Maximum number of iterations", getPrefs("nIterations",100), 0);
		gd.addNumericField("Minimal improvement between iterations", getPrefs("minImprovement",0.001), 6);
		gd.addChoice("Image balancing method...", balanceMethods, getPrefs("balanceMethod",balanceMethods[0]));
		gd.addSlider("Ratio of frequency similarity:intensity similarity in weighting", 0, 1, getPrefs("weightSim",0.5f));
	}
	
	@Override
	public boolean loadSettings() {
		// GenericDialog returns choices and numbers each in the order they were added, so this
		// order must match setupDialog; the slider is read as the fourth number, after the minimal
		// improvement field.
		SRRFTitle = gd.getNextChoice();
		rawAverageTitle = gd.getNextChoice();
		rawPSFTitle = gd.getNextChoice();
		radius = (int)gd.getNextNumber();
		nIterations = (int)gd.getNextNumber();
		minImprovement = (float)gd.getNextNumber();
		balanceMethod = gd.getNextChoiceIndex();
		weightSim = (float)gd.getNextNumber();
		
		// Save settings
		setPrefs("radius", radius);
		setPrefs("nIterations",nIterations);
		setPrefs("minImprovement",minImprovement);
		// Saved by name, not index, to match the label default that getPrefs uses in setupDialog.
		setPrefs("balanceMethod",balanceMethods[balanceMethod]);
		setPrefs("weightSim", weightSim);
		savePrefs();
		return true;
	}
	
	@Override
	public void execute() {
		
		//-----------------
		// Acquire images
		//-----------------

		FloatProcessor fpSRRF = WindowManager.getImage(SRRFTitle).getProcessor().convertToFloatProcessor();
		FloatProcessor fpRAW = WindowManager.getImage(rawAverageTitle).getProcessor().convertToFloatProcessor();

		final int w = fpRAW.getWidth(), h = fpRAW.getHeight();
		final int wM = fpSRRF.getWidth(), hM = fpSRRF.getHeight();

		// Integer division, so only whole ratios are exact: 1024 over 256 gives 4, while 1000 over
		// 256 truncates to 3.
		final int m = wM / w; //magnification

		FloatProcessor fpRawPSF = null; //will be set later in the workflow (estimation), so not final
		
		//---------------------------------------------
		// Estimate PSF if not already user-selected
		//---------------------------------------------

		if(!"Unknown... (estimate)".equals(rawPSFTitle)) {
			fpRawPSF = WindowManager.getImage(rawPSFTitle).getProcessor().convertToFloatProcessor();
		} else {
			// Search for best sigma of psf (in demagnified units)
			log.status("Estimating PSF...");
			// Built from the raw and SRRF processors; its sigma is logged both as reported and
			// divided by m.
			RawPSFMinimizer rawPSFMinimizer = new RawPSFMinimizer(cv, fpRAW, fpSRRF);
			fpRawPSF = rawPSFMinimizer.calculate();
			new ImagePlus("PSF - estimated", fpRawPSF).show();
			log.msg("PSF-sigma="+rawPSFMinimizer.sigma+" ("+(rawPSFMinimizer.sigma / m)+" demagnified)");
		}
		
		//----------------------------------------------------------------
		// Linear balancing of SRRF
		//----------------------------------------------------------------

		if (balanceMethod==1){
			log.status("Balancing SRRF - linear regression...");
			SRRFLinearBalancingMinimizer srrfLinearBalancingMinimizer = new SRRFLinearBalancingMinimizer(cv, fpRAW, fpSRRF, fpRawPSF, 0.01);
			srrfLinearBalancingMinimizer.calculate();
			srrfLinearBalancingMinimizer.showPlot();
			log.msg("Balancing with equation bSRRF(i) = " + srrfLinearBalancingMinimizer.gain + " * SRRF(i) + "
					+ srrfLinearBalancingMinimizer.offset);
			log.msg("Number of iterations = " + srrfLinearBalancingMinimizer.iterations);
			// From here on fpSRRF is the image that later steps use and the one shown as
			// rebalanced.
			srrfLinearBalancingMinimizer.balance(fpSRRF);
			new ImagePlus("SRRF - linear rebalanced", fpSRRF).show();
		}

		//----------------------------------------------------------------
		// Gamma balancing of SRRF
		//----------------------------------------------------------------

		log.status("Balancing SRRF...");
		if (balanceMethod==2) {
			SRRFBalancingMinimizer srrfBalancingMinimizer = new SRRFBalancingMinimizer(cv, fpRAW, fpSRRF, fpRawPSF);
			srrfBalancingMinimizer.calculate();
			srrfBalancingMinimizer.showPlot();
			log.msg("Balancing with equation bSRRF(i) = " + srrfBalancingMinimizer.gain + " * SRRF(i)^"
					+ srrfBalancingMinimizer.gamma + " + " + srrfBalancingMinimizer.offset);
			srrfBalancingMinimizer.balance(fpSRRF);
			new ImagePlus("SRRF - gamma rebalanced", fpSRRF).show();
		}

		//----------------------
		// Deconvolve SRRF
		//----------------------

		log.status("Deconvolving SRRF...");
				
		//sum of pixels in PSF has to equal 1
		double sum = 0.0;
		// The sum is taken in double, and each float pixel is divided by it so the kernel
		// integrates to 1; pixels summing to 4 are each quartered. getPixels returns the
		// processor's own array, so fpRawPSF itself is rescaled.
		float[] pixelsPSF = (float[])fpRawPSF.getPixels();
		for(int i = 0; i < pixelsPSF.length; i++){
			sum += pixelsPSF[i];
		}
		for(int i = 0; i < pixelsPSF.length; i++){
			pixelsPSF[i] /= sum;
		}
		
		// Duplicating first leaves fpRawPSF intact for forward blurring, while the flipped copy
		// serves the correction convolution.
		FloatProcessor fpPSFFlip = (FloatProcessor) fpRawPSF.duplicate();		

		NJ_FHT.flip(fpPSFFlip);

		//---------------------
		// Scale RAW
		//---------------------

		// scale the image to match the SRRF
		FloatProcessor fpImaged = (FloatProcessor) fpRAW.duplicate();
		// Bicubic interpolation is set on the copy before resize, so the raw image is interpolated
		// up to the SRRF pixel grid.
		fpImaged.setInterpolationMethod(ImageProcessor.BICUBIC);

		fpImaged = (FloatProcessor)fpImaged.resize(fpSRRF.getWidth(), fpSRRF.getHeight());

		FloatProcessor fpSRRFOriginal;
		FloatProcessor fpEstimate;

		// Only the unbalanced path deconvolves: SRRF is blurred by the PSF, the upsampled raw is
		// divided by that blur, the ratio is convolved with the flipped PSF, and the result is
		// multiplied into SRRF pixel by pixel. Where the blur already matches the raw, the ratio
		// is near 1 and the pixels stay nearly unchanged.
		if (balanceMethod == 0){

			// Start with deconvSRRF

			//---------------------
			// Estimate imaged RAW
			//---------------------

			// estimate the image from SRRF
			FloatProcessor fpEstimateCvPSF = cv.convolve2D(fpSRRF, fpRawPSF);

			FloatProcessor fpDivided = new FloatProcessor(wM, hM, ArrayMath.divideWithZeroDivisionCheck((float[]) fpImaged.getPixels(),
					(float[]) fpEstimateCvPSF.getPixels()));
			FloatProcessor fpDividedCvFlip = cv.convolve2D(fpDivided, fpPSFFlip);

			FloatProcessor fpSRRFDeconv1 = new FloatProcessor(wM, hM);
			fpSRRFDeconv1.setPixels(ArrayMath.multiply((float[]) fpSRRF.getPixels(), (float[]) fpDividedCvFlip.getPixels()));

			fpSRRFOriginal = (FloatProcessor) fpSRRFDeconv1.duplicate();
			fpEstimate = (FloatProcessor) fpSRRFDeconv1.duplicate();
		} else { 
			// start with SRRF
			fpSRRFOriginal = (FloatProcessor) fpSRRF.duplicate();
			fpEstimate = (FloatProcessor) fpSRRF.duplicate();
		}

		final float weightSE = 1.0f-weightSim;

		ImageStack measuredImage = new ImageStack(wM, hM);

		// Compares the upsampled raw image with SRRF reblurred by the normalized PSF over the
		// chosen radius, then convolves the map with the PSF once more before showing it.
		FloatProcessor fpSimilarityOriginal = ls.calculate(fpImaged, cv.convolve2D(fpSRRFOriginal, fpRawPSF), radius);
		fpSimilarityOriginal = cv.convolve2D(fpSimilarityOriginal, fpRawPSF);
		new ImagePlus("Similarity map", fpSimilarityOriginal).show();
				
	}
	
	/**
	 * Returns a new array holding 1 - x for each element, e.g. 0.25 becomes 0.75; clone only
	 * supplies a same-length array, and the input is not modified.
	 */
	public float[] oneMinus(float[] array){
		float[] array_ = array.clone();
		for (int i = 0; i < array.length;i++) {
			array_[i] = (1 - array[i]);
		}
		return array_;
	}
}
