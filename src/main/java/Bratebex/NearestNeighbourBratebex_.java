/*
 * Builds a histogram of distances from bright Lamp1 voxels to the nearest bright UIS4 voxel.
 * execute reads both stacks, subtracts from each the mean of its positive pixels, clamps at zero
 * and shows the results, then lists every voxel still positive in Lamp1. These indices and the
 * UIS4 array go to Kernel_NearestNeighbourPixels, which returns the histogram with bin width 0.1
 * and a last bin for voxels without a neighbour in range. ThreadedNeighbourFinder is a CPU form of
 * the same search that updates the shared histogram under lock.
 */
package Bratebex;

import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.NonBlockingGenericDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import nanoj.core.java.array.ArrayCasting;
import nanoj.core.java.array.ImageStackToFromArray;
import nanoj.core.java.gui._BaseDialog_;

public class NearestNeighbourBratebex_ extends _BaseDialog_{

	// Gd dialog parameters
	String Lamp1Title;
	String UIS4Title;
	double maxSearchRadius; // in um

	// Header read info
	ImagePlus impLamp1;
	ImagePlus impUIS4;
	int width, height, numSlices;
	double pixelWidth, pixelDepth;

	// Searchspace calculation
	int searchRadiusPixels;
	int searchRadiusSlices;
	float[] pixelsUIS4MS;
	float[] pixelsLamp1MS;

	// NanoJ kernels
	private static Kernel_NearestNeighbourPixels KNNP = new Kernel_NearestNeighbourPixels();

	// Histogram array
	double binSize;
	int nBins;
	int[] histogram;

	// Guards histogram updates from worker threads
	private final Lock lock = new ReentrantLock();

	public boolean beforeSetupDialog(String arg) {
		autoOpenImp = false;
		useSettingsObserver = false;
		return true;
	}

	public void setupDialog() {

		String[] imageTitles = WindowManager.getImageTitles();

		gd = new NonBlockingGenericDialog("Select images for bratebex");
		gd.addChoice("Lamp1 channel..", imageTitles, imageTitles[0]);
		gd.addChoice("UIS4 channel...", imageTitles, imageTitles[1]);
		// Preselects the second open image, so at least two images must be open.
		gd.addNumericField("Maximum radius for searching / um", getPrefs("maxSearchRadius", 5), 1);
	}

	public boolean loadSettings() {

		Lamp1Title = gd.getNextChoice();
		UIS4Title = gd.getNextChoice();
		maxSearchRadius = gd.getNextNumber();

		setPrefs("maxSearchRadius", maxSearchRadius);

		return true;
	}

	public void execute() {

		impLamp1 = WindowManager.getImage(Lamp1Title);
		impUIS4 = WindowManager.getImage(UIS4Title);

		// get voxel size, make sphere radius for search in pixels
		pixelWidth = impLamp1.getCalibration().pixelWidth;
		pixelDepth = impLamp1.getCalibration().pixelDepth;

		// Truncated box half-widths: 5 µm with pixelWidth 0.1 and pixelDepth 0.5 gives 50 pixels
		// and 10 slices.
		searchRadiusPixels = (int) (maxSearchRadius/pixelWidth);
		searchRadiusSlices = (int) (maxSearchRadius/pixelDepth);

		numSlices = impLamp1.getStackSize();
		width = impLamp1.getWidth();
		height = impLamp1.getHeight();

		// Read in channels as pixel arrays
		float[] pixelsUIS4 = ImageStackToFromArray.ImagePlusToFloatArray(impUIS4);
		float[] pixelsLamp1 = ImageStackToFromArray.ImagePlusToFloatArray(impLamp1);

		// mean subtraction of both channels
		float meanUIS4 = 0, meanLamp1 = 0;
		int nonZeroCounterLamp1 = 0, nonZeroCounterUIS4 = 0;
		// The loop indexes both arrays by the UIS4 length, so both stacks must have the same
		// dimensions; zero and negative pixels are left out of each mean.
		for (int i=0; i<pixelsUIS4.length; i++) {
			if(pixelsUIS4[i]>0) {
				meanUIS4 += pixelsUIS4[i];
				nonZeroCounterUIS4++;
			}

			if(pixelsLamp1[i]>0) {
				meanLamp1 += pixelsLamp1[i];
				nonZeroCounterLamp1++;
			}
		}
		meanUIS4 = meanUIS4/nonZeroCounterUIS4;
		meanLamp1 = meanLamp1/nonZeroCounterLamp1;

		pixelsUIS4MS = new float[pixelsUIS4.length];
		pixelsLamp1MS = new float[pixelsLamp1.length];

		ArrayList<Integer> pixelsLamp1IDs = new ArrayList<Integer>();

		for (int i=0; i<pixelsUIS4.length; i++) {
			// Clamping at zero makes positive mean "above the mean of positive pixels", the test
			// both the Lamp1 ID list and the neighbour search rely on.
			pixelsUIS4MS[i] = Math.max(0, pixelsUIS4[i] - meanUIS4);
			pixelsLamp1MS[i] = Math.max(0, pixelsLamp1[i] - meanLamp1);

			if(pixelsLamp1MS[i]>0)
				pixelsLamp1IDs.add(i);
		}

		ImagePlus impUIS4MS = ImageStackToFromArray.ImagePlusFromFloatArray(pixelsUIS4MS, width, height);
		impUIS4MS.setTitle("mean subtracted UIS4");
		impUIS4MS.show();
		ImagePlus impLamp1MS = ImageStackToFromArray.ImagePlusFromFloatArray(pixelsLamp1MS, width, height);
		impLamp1MS.setTitle("mean subtracted Lamp1");
		impLamp1MS.show();

		// Move ArrayList to 1D array
		int[] lamp1IDs = ArrayCasting.toArray(pixelsLamp1IDs, 1);
		// Reports the count of positive raw Lamp1 pixels rather than the length of lamp1IDs.
		log.msg(""+nonZeroCounterLamp1+" pixels to search...");

		// Run nearest neighbour pixel search on the NanoJ kernel
		binSize = 0.1;
		// One bin per 0.1 µm up to the radius plus a final bin: 5 µm gives 51 bins, the last
		// (index 50) for voxels with no neighbour found.
		nBins = (int) (maxSearchRadius/binSize)+1;

		log.status("Finding neighbours....");
		histogram = KNNP.calculate(lamp1IDs, pixelsUIS4MS, width, height, numSlices, (float) pixelWidth, (float) pixelDepth, searchRadiusPixels, searchRadiusSlices, (float) maxSearchRadius, nBins, (float) binSize);
		log.msg("Histogram is: "+Arrays.toString(histogram));
	}

	/**
	 * Decodes the voxel index p set by setup and searches the same half-open xy box and inclusive
	 * slice range as the kernel.
	 */
	class ThreadedNeighbourFinder extends Thread
	{
		private int p;

		public void setup(int p) {
			this.p = p;
		}
		@Override
		public void run() {
			int x = p % width;
			int y = (p/width)%height;
			int z = p/(width*height);

			// Starting from Double.MAX_VALUE marks "no positive pixel found" for the check after
			// the loops.
			double dist2 = 0, currentMin = Double.MAX_VALUE;

			for(int z_=Math.max(0, z-searchRadiusSlices); z_<=Math.min(numSlices-1, z+searchRadiusSlices); z_++) {
				for(int y_=Math.max(0, y-searchRadiusPixels); y_<Math.min(height, y+searchRadiusPixels); y_++) {
					for(int x_=Math.max(0, x-searchRadiusPixels); x_<Math.min(width, x+searchRadiusPixels); x_++) {
						int p_ = x_ + y_*width + z_*width*height;
						if(pixelsUIS4MS[p_]>0) {
							dist2 = Math.pow((x-x_)*pixelWidth, 2) + Math.pow((y-y_)*pixelWidth, 2) + Math.pow((z-z_)*pixelDepth, 2);
							if(dist2<currentMin)
								currentMin=dist2;
						}
					}
				}
			}

			// Out-of-range or unmatched voxels go to the last bin, mirroring the kernel.
			if(currentMin == Double.MAX_VALUE || currentMin > maxSearchRadius) {
				lock.lock();
				histogram[nBins-1]++;
				lock.unlock();
				return;
			}

			double dist = Math.sqrt(currentMin);
			// The lock serialises increments so concurrent workers do not lose counts.
			lock.lock();
			histogram[(int) (dist/binSize)]++;
			lock.unlock();

		}
	}

}
