/*
 * Finds Lamp1 intensity peaks slice by slice with a NanoJ peak kernel, then counts for each peak
 * the positive pixels of the mean-subtracted UIS4 stack that lie within a chosen radius.
 * setupDialog builds the dialog, loadSettings reads it and stores preferences, and execute reads
 * both stacks, shows the mean-subtracted UIS4 image and queues one ThreadedColocFinder per slice.
 * The workers write into the shared colocMap and pointsPerSlice arrays, which are read only after
 * the executor finishes, to show a colocalisation map and log a percentage.
 */
package Bratebex;

import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.NonBlockingGenericDialog;

import java.util.ArrayList;
import java.util.Arrays;

import nanoj.core.java.array.ImageStackToFromArray;
import nanoj.core.java.gui._BaseDialog_;
import nanoj.core.java.threading.NanoJThreadExecutor;
import nanoj.kernels.Kernel_CalculatePeaks;

public class BratebexAnalysis_ extends _BaseDialog_{

	// Gd dialog parameters
	String Lamp1Title;
	String UIS4Title;
	double sphereRadius; // in nm
	double SNR;

	ImagePlus impLamp1;
	ImagePlus impUIS4;
	int width, height, numSlices;
	double sphereRadiusPixels;
	int sphereRadiusSlices;
	/**
	 * UIS4 minus its global mean, not clamped, so a positive value means above-average signal.
	 */
	float[] pixelsUIS4MS;
	/**
	 * Same voxel layout as the stacks; only each peak's truncated centre voxel is written, holding
	 * how many positive UIS4 pixels lie within the radius.
	 */
	float[] colocMap;
	/**
	 * Per slice, the number of peaks with at least one positive UIS4 pixel in range.
	 */
	float[] pointsPerSlice;

	// NanoJ kernels
	Kernel_CalculatePeaks calculatePeaks = new Kernel_CalculatePeaks();
	
	public boolean beforeSetupDialog(String arg) {
		autoOpenImp = false;
		useSettingsObserver = false;
		return true;
	}
	
	public void setupDialog() {

		String[] imageTitles = WindowManager.getImageTitles();
		
		gd = new NonBlockingGenericDialog("Select images for bratebex");
		gd.addChoice("Lamp1 channel..", imageTitles, imageTitles[0]);
		// Preselects the second open image, so at least two images must be open when the dialog is
		// built.
		gd.addChoice("UIS4 channel...", imageTitles, imageTitles[1]);
		gd.addNumericField("Sphere radius (nm)...", getPrefs("sphereRadius", 200), 0);
		gd.addNumericField("SNR for peak detection...", getPrefs("SNR", 2), 0);
	}
	
	public boolean loadSettings() {

		Lamp1Title = gd.getNextChoice();
		UIS4Title = gd.getNextChoice();
		sphereRadius = gd.getNextNumber();
		SNR = gd.getNextNumber();
		
		setPrefs("sphereRadius", sphereRadius);
		setPrefs("SNR", SNR);
		
		return true;
	}

	public void execute() {

		impLamp1 = WindowManager.getImage(Lamp1Title);
		impUIS4 = WindowManager.getImage(UIS4Title);

		// sphere radius in pixels and slices
		double pixelWidth = impLamp1.getCalibration().pixelWidth;
		double pixelDepth = impLamp1.getCalibration().pixelDepth;
		
		// The radius is in nm and the calibration is read as µm, so 200 nm with pixelWidth 0.1
		// gives 2.0 pixels; it stays a double so the xy distance test keeps sub-pixel precision.
		sphereRadiusPixels = sphereRadius/(pixelWidth*1000);
		// Truncated to whole slices: with pixelDepth 0.3, 200/300 = 0.67 becomes 0 and only the
		// peak's own slice is searched.
		sphereRadiusSlices = (int) (sphereRadius / (pixelDepth*1000));
		
		numSlices = impLamp1.getStackSize();
		width = impLamp1.getWidth();
		height = impLamp1.getHeight();
		
		// Detect lamp1 peaks as points per slice using NanoJ
		float[] pixelsLamp1 = ImageStackToFromArray.ImagePlusToFloatArray(impLamp1);
		// Peaks must be computed before calculateXYPoints, whose per-slice coordinate lists are
		// read in the loop below.
		calculatePeaks.calculate(pixelsLamp1, width, height, (float) SNR, true);
		calculatePeaks.calculateXYPoints();
				
		ArrayList<float[]> xCoordinates = new ArrayList<float[]>(numSlices);
		ArrayList<float[]> yCoordinates = new ArrayList<float[]>(numSlices);
		int numPeaks = 0;
		for(int t=0; t<numSlices; t++) {
			float[] xCoordinatesInSlice = calculatePeaks.getXPoints(t);
			float[] yCoordinatesInSlice = calculatePeaks.getYPoints(t);
			xCoordinates.add(xCoordinatesInSlice);
			yCoordinates.add(yCoordinatesInSlice);
			numPeaks += xCoordinatesInSlice.length;
		}
		log.msg("Found "+numPeaks+" peaks in Lamp1 image");
		
		float[] pixelsUIS4 = ImageStackToFromArray.ImagePlusToFloatArray(impUIS4);
		
		// mean subtraction of UIS4 channel
		float meanUIS4 = 0;
		// Each term is divided before summing, so the accumulator stays near the mean's size.
		for (int i=0; i<pixelsUIS4.length; i++) meanUIS4 += pixelsUIS4[i]/pixelsUIS4.length;
		
		pixelsUIS4MS = new float[pixelsUIS4.length];
		for (int i=0; i<pixelsUIS4.length; i++) pixelsUIS4MS[i] = pixelsUIS4[i] - meanUIS4;
		
		ImagePlus impUIS4MS = ImageStackToFromArray.ImagePlusFromFloatArray(pixelsUIS4MS, width, height);
		impUIS4MS.setTitle("mean subtracted UIS4");
		impUIS4MS.show();
		
		// bratebex analysis
		colocMap = new float[pixelsUIS4.length];
		pointsPerSlice = new float[numSlices];
		
		// All slices run in parallel; finish blocks until every worker is done, which must happen
		// before colocMap and pointsPerSlice are read.
		NanoJThreadExecutor NTE = new NanoJThreadExecutor(false);
		for(int slice=0; slice<numSlices; slice++) {
			
			ThreadedColocFinder cf = new ThreadedColocFinder();
			cf.setup(slice, xCoordinates.get(slice), yCoordinates.get(slice));
			NTE.execute(cf);
			
		}
		NTE.finish();
		
		ImagePlus impColoc = ImageStackToFromArray.ImagePlusFromFloatArray(colocMap, width, height);
		impColoc.setTitle("lamp1 maxima within "+sphereRadius+"nm of uis4");
		impColoc.show();
		
		int numColocalizedPeaks = 0;
		// The compound assignment casts each float count back to int.
		for(int t=0; t<numSlices; t++)
			numColocalizedPeaks += pointsPerSlice[t];
		
		System.out.println(Arrays.toString(pointsPerSlice));
		// Integer percentage, truncated; 0 when no peaks were found.
		log.msg("Total Lamp1 peaks = "+numPeaks+", colocalized Lamp1 peaks = "+numColocalizedPeaks+", % colocalized = "+(numPeaks>0 ? 100*numColocalizedPeaks/numPeaks : 0)+"%");
	}
	
	/**
	 * Handles the peaks of one slice; setup must be called before the worker runs.
	 */
	class ThreadedColocFinder extends Thread
	{
		private int slice;
		private float[] xCentres;
		private float[] yCentres;
		
		public void setup(int slice, float[] xCentres, float[] yCentres) {
			this.slice = slice;
			this.xCentres = xCentres;
			this.yCentres = yCentres;
		}
		@Override
		public void run() {

			for(int p=0; p<xCentres.length; p++) {
				float xpos = xCentres[p];
				float ypos = yCentres[p];
				
				// Sub-pixel coordinates are truncated, e.g. (3.7, 5.2) in slice 1 of a 100×50
				// stack gives 3 + 500 + 5000 = 5503.
				int indCentre = ((int) xpos) + ((int) ypos)*width + slice*width*height;
				
				// Slices are scanned inclusively, while x and y scan the half-open box [pos−r,
				// pos+r); the distance test uses only x and y, so neighbouring slices are tested
				// against the same circle.
				for(int z=Math.max(0, slice-sphereRadiusSlices); z<=Math.min(numSlices-1, slice+sphereRadiusSlices); z++) {
					for(int y=Math.max(0, (int) (ypos-sphereRadiusPixels)); y<Math.min(height, (int) (ypos+sphereRadiusPixels)); y++) {
						for(int x=Math.max(0, (int) (xpos-sphereRadiusPixels)); x<Math.min(width, (int) (xpos+sphereRadiusPixels)); x++) {
							int ind = x + y*width + z*width*height;
							float dist2 = (x-xpos)*(x-xpos) + (y-ypos)*(y-ypos);
							
							// Each qualifying pixel adds one to colocMap, so the map counts pixels
							// while pointsPerSlice counts peaks.
							if(pixelsUIS4MS[ind] > 0 && dist2<sphereRadiusPixels*sphereRadiusPixels) {
								// count each peak only once per slice
								if(colocMap[indCentre]==0)
									pointsPerSlice[slice]++;
								colocMap[indCentre]++;
							}
						}
					}
				}
				
			}
		}
	}
}
