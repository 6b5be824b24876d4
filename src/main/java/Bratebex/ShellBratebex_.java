/*
 * Measures how densely Lamp1 peaks fall inside a series of masks and plots the result for each
 * mask. execute asks for a folder and loads Lamp1.tif, mask0.tif and shell1.tif to shell16.tif
 * from it. It then detects peaks in every Lamp1 slice, and for mask0 and each shell it computes
 * the masked area per slice from the spatial calibration and counts the peaks that land on masked
 * pixels. Each slice adds its peaks divided by its area to the mask's total, and the totals for
 * index 0 (mask0) to 16 are drawn as a point plot.
 */
package Bratebex;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Plot;

import java.util.ArrayList;

import nanoj.core.java.array.ImageStackToFromArray;
import nanoj.core.java.gui._BaseDialog_;
import nanoj.kernels.Kernel_CalculatePeaks;

public class ShellBratebex_ extends _BaseDialog_{
	
	// shells should be in the same folder as the Lamp1 image and the mask
	
	int numShells = 16;

	/**
	 * Passed to the peak kernel as a float threshold; a higher value yields fewer peaks.
	 */
	double SNR = 2; 	// min SNR for Lamp1 peaks

	Kernel_CalculatePeaks calculatePeaks = new Kernel_CalculatePeaks();

	@Override
	public boolean beforeSetupDialog(String arg) {
		// Clears the base dialog's autoOpenImp and useSettingsObserver flags; execute loads its
		// own images from disk instead.
		autoOpenImp = false;
		useSettingsObserver = false;
		return true;
	}

	@Override
	public void setupDialog() {

		// No images

	}

	@Override
	public boolean loadSettings() {

		// No images

		return true;
	}

	@Override
	public void execute() {

        //initialise
		String dir = IJ.getDir("Choose directory containing files");
		// IJ.getDir returns null when the chooser is cancelled, so the run ends before any file is
		// opened.
		if (dir == null) return;

		// Get Lamp1 channel image and size

		ImagePlus impLamp1 = IJ.openImage(dir+"Lamp1.tif");
		impLamp1.show();

		// Lamp1's width sets the row stride for every mask pixel lookup below, and its stack size
		// sets the slice count for all per-slice arrays.
		int width = impLamp1.getWidth();
		int height = impLamp1.getHeight();
		int numSlices = impLamp1.getStackSize();

		// Get mask

		ImagePlus impMask0 = IJ.openImage(dir+"mask0.tif");

		// These checks run only when the JVM has assertions enabled; otherwise the masks are read
		// unchecked and the indexing below relies on them matching Lamp1.
		assert impMask0.getStackSize()==numSlices;
        assert impMask0.getHeight()==height;
        assert impMask0.getWidth()==width;

        ImageStack imsMask0 = impMask0.getImageStack();

		// Get shells

		// list of shell image stacks

		ArrayList<ImageStack> imsShellsList = new ArrayList<ImageStack>();


		// Shells are numbered from 1 in file names but stored from list index 0, so shellk.tif
		// lives at imsShellsList.get(k-1).
		for (int s = 1; s <= numShells;s++) {

		    // get shell s

            log.status("Opeining shell " + s + " of " + numShells);
			ImagePlus impShell = IJ.openImage(dir + "shell" + s + ".tif");

			assert impShell.getStackSize()==numSlices;
            assert impShell.getHeight()==height;
            assert impShell.getWidth()==width;

            // add to list
            imsShellsList.add(impShell.getImageStack());


        }

		float[] pixelsLamp1 = ImageStackToFromArray.ImagePlusToFloatArray(impLamp1);
		// Peaks are found across the whole Lamp1 stack in one call, and calculateXYPoints is
		// called next, before coordinates are read per slice by index t.
		calculatePeaks.calculate(pixelsLamp1, width, height, (float) SNR, true);
		calculatePeaks.calculateXYPoints();

		// Get coordinates

        // store
        ArrayList<float[]> xCoordinates = new ArrayList<float[]>(numSlices);
        ArrayList<float[]> yCoordinates = new ArrayList<float[]>(numSlices);
		int numPeaks = 0;


		// Peak list t lines up with stack slice t+1 in the 1-based ImageStack loops below.
		for (int t = 0; t< numSlices;t++)
		{

			// 1 frame at a time
            float[] xCoordinatesInSlice = calculatePeaks.getXPoints(t);
            float[] yCoordinatesInSlice = calculatePeaks.getYPoints(t);

            // store
            xCoordinates.add(xCoordinatesInSlice);
            yCoordinates.add(yCoordinatesInSlice);

            // number of peaks
            numPeaks = numPeaks + xCoordinatesInSlice.length;

        }

		log.msg("Found "+numPeaks+" peaks in Lamp1 image");

		// Get area per shell (in um^2)

        double pixelArea = impLamp1.getCalibration().pixelWidth * impLamp1.getCalibration().pixelHeight;

        log.msg("Pixel area is "+pixelArea+ " um^2");

		// use an array list of size of number of shells (+1 shell for mask0)

		ArrayList<double[]> areas = new ArrayList<double[]>(numShells+1);

		// mask0

		double[] mask0Areas = new double[numSlices];

		// ImageStack.getPixels is 1-based, hence z from 1 and storage at z-1. Area is the count of
		// pixels above zero times pixelArea, e.g. 200 such pixels at 0.01 um^2 give 2.0 um^2.
		for (int z = 1; z <= numSlices ; z++) {

		    float[] mask0Pixels = (float[]) imsMask0.convertToFloat().getPixels(z);

		    for (int p = 0; p<mask0Pixels.length;p++) {

		        if (mask0Pixels[p]>0) {

		            mask0Areas[z-1] = mask0Areas[z-1] + pixelArea;

                }

            }

        }

        areas.add(mask0Areas);

		for (int s = 0; s < numShells; s++) {

			// get shell s

			ImageStack imsShell = imsShellsList.get(s);

			// zero the area
            double[] shellAreas = new double[numSlices];

			for (int z = 1; z <= numSlices; z++) {

				float[] shellPixels = (float[]) imsShell.convertToFloat().getPixels(z);

				for (int p = 0; p < shellPixels.length; p++) {

					if (shellPixels[p] > 0) {

						shellAreas[z - 1] = shellAreas[z - 1] + pixelArea;

					}

				}

			}

			areas.add(shellAreas);

		}

		// Find number of coordinates in mask0

		double[] peakCountPerShell = new double[numShells+1];

		for (int z = 1; z <= numSlices ; z++) {

            // in slice z

            float[] mask0Pixels = (float[]) imsMask0.convertToFloat().getPixels(z);

            // get coordinates in z

            float[] mask0XPeaks = xCoordinates.get(z-1);
            float[] mask0YPeaks = yCoordinates.get(z-1);

            int matchingPeaks = 0;

            for (int p = 0; p < mask0XPeaks.length ; p++) {

                // pixel location

                int pixelIndex = (int) mask0XPeaks[p] + width * (int) mask0YPeaks[p];

                if (mask0Pixels[pixelIndex] > 0) {

                    // match
                    matchingPeaks++;

                }

            }

            double area = areas.get(0)[z-1];

            // Slices with an empty mask are skipped, so there is no division by zero area.
            // Otherwise the density is added: 3 peaks over 1.5 um^2 add 2.0, and the totals are
            // sums across slices, not means.
            if ( area > 0) {
                peakCountPerShell[0] = peakCountPerShell[0] + (matchingPeaks/area);
            }

        }

		for (int s = 0; s < numShells; s++) {

            ImageStack imsShell = imsShellsList.get(s);

            for (int z = 1; z <= numSlices ; z++) {

                // in slice z

                float[] shellPixels = (float[]) imsShell.convertToFloat().getPixels(z);

                // get coordinates in z

                float[] shellXPeaks = xCoordinates.get(z-1);
                float[] shellYPeaks = yCoordinates.get(z-1);

                int matchingPeaks = 0;

                for (int p = 0; p < shellXPeaks.length; p++) {

                    // pixel location

                    int pixelIndex = (int) shellXPeaks[p] + width * (int) shellYPeaks[p];

                    if (shellPixels[pixelIndex] > 0) {
                        // match
                        matchingPeaks++;

                    }

                }

                // Shell s sits at areas index s+1 because mask0 occupies index 0, and the result
                // goes to the same index in peakCountPerShell.
                double area = areas.get(s + 1)[z - 1];

                if (area > 0) {
                    peakCountPerShell[s + 1] = peakCountPerShell[s+1] + (matchingPeaks / area);
                }

            }

        }

		// Plot distribution

		double[] shellNumber = new double[numShells+1];

		// X values are plain indices, so 0 is mask0 and k is shellk.tif.
		for (int i= 0; i < numShells+1;i++)
			shellNumber[i] = i;

		Plot peakCountPlot = new Plot("peaks per micron^2 per shell","shell","peaks per um^2");
		peakCountPlot.addPoints(shellNumber,peakCountPerShell,0);
		peakCountPlot.show();

       }

	
}
