import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.WindowManager;
import ij.gui.PlotWindow;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BratebexIT {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() {
		ImageJCommands.start();
	}

	// 64x64 float slices 0.3 um apart; each point {x, y, slice (0 for every slice)} set to value
	static ImagePlus stack(String title, int slices, double pixelWidth, float value, int[]... points) {
		ImageStack ims = new ImageStack(64, 64);
		for (int z=1; z<=slices; z++) {
			FloatProcessor fp = new FloatProcessor(64, 64);
			for (int[] p : points)
				if (p[2] == 0 || p[2] == z) fp.setf(p[0], p[1], value);
			ims.addSlice(fp);
		}
		ImagePlus imp = new ImagePlus(title, ims);
		imp.getCalibration().pixelWidth = pixelWidth;
		imp.getCalibration().pixelHeight = pixelWidth;
		imp.getCalibration().pixelDepth = 0.3;
		return imp;
	}

	// Lamp1 spots at (10,10), (40,40) and (20,50) in 3 slices; UIS4 one pixel from (10,10) in every
	// slice, 1.4 pixels from (20,50) in slice 1, and 3 pixels from (40,40) in every slice.
	static void showChannels() {
		stack("Lamp1", 3, 0.1, 100, new int[]{10, 10, 0}, new int[]{40, 40, 0}, new int[]{20, 50, 0}).show();
		stack("UIS4", 3, 0.1, 50, new int[]{11, 10, 0}, new int[]{21, 51, 1}, new int[]{40, 43, 0}).show();
	}

	@Test
	public void bratebexAnalysisCountsColocalisedPeaks() {
		showChannels();
		String log = ImageJCommands.run("Bratebex Analysis", "lamp1=Lamp1 uis4=UIS4 sphere=200 snr=2");
		assertTrue(log, log.contains("Found 9 peaks in Lamp1 image"));
		assertTrue(log, log.contains("Total Lamp1 peaks = 9, colocalized Lamp1 peaks = 4, % colocalized = 44%"));
		ImageJCommands.image("mean subtracted UIS4");
		ImageStack map = ImageJCommands.image("lamp1 maxima within 200.0nm of uis4").getStack();
		assertEquals(1, map.getVoxel(10, 10, 2), 0);
		assertEquals(1, map.getVoxel(20, 50, 0), 0);
		assertEquals(0, map.getVoxel(20, 50, 1), 0);
	}

	@Test
	public void uis4OutsideTheSphereRadiusDoesNotColocalise() {
		showChannels();
		ImageJCommands.run("Bratebex Analysis", "lamp1=Lamp1 uis4=UIS4 sphere=200 snr=2");
		assertEquals(0, ImageJCommands.image("lamp1 maxima within 200.0nm of uis4").getStack().getVoxel(40, 40, 0), 0);
		ImageJCommands.run("Bratebex Analysis", "lamp1=Lamp1 uis4=UIS4 sphere=400 snr=2");
		// 400 nm reaches the next slice too, so both of its UIS4 pixels count
		assertEquals(2, ImageJCommands.image("lamp1 maxima within 400.0nm of uis4").getStack().getVoxel(40, 40, 0), 0);
	}

	@Test
	public void nearestNeighbourHistogramBinsTheDistanceToUis4() {
		showChannels();
		// a background of 1, so the spots stand above the mean of the positive pixels
		for (String title : new String[]{"Lamp1", "UIS4"})
			IJ.run(ImageJCommands.image(title), "Add...", "value=1 stack");
		String log = ImageJCommands.run("Nearest Neighbour Bratebex", "lamp1=Lamp1 uis4=UIS4 maximum=0.5");
		ImageJCommands.image("mean subtracted UIS4");
		ImageJCommands.image("mean subtracted Lamp1");
		// 6 bins of 0.1 um: (10,10) at 0.1 um, (20,50) at 0.14 um, 0.33 um (a slice away) and none
		// (two slices away, the last bin), (40,40) at 0.3 um
		assertTrue(log, log.contains("Histogram is: [0, 4, 0, 4, 0, 1]"));
	}

	@Test
	public void shellBratebexPlotsPeakDensityPerMask() throws Exception {
		String dir = folder.getRoot().getPath()+"/";
		// 0.5 um pixels: a 10x10 block is 25 um^2
		int[][] spots = {{5, 5, 0}, {20, 20, 0}, {25, 5, 0}};
		IJ.saveAsTiff(stack("Lamp1", 2, 0.5, 100, spots), dir+"Lamp1.tif");
		IJ.saveAsTiff(block(0, 0, 2), dir+"mask0.tif");
		// shell 1 holds (20,20) in slice 1 and is empty in slice 2; the others are empty
		IJ.saveAsTiff(block(15, 15, 1), dir+"shell1.tif");
		for (int s=2; s<=16; s++) IJ.saveAsTiff(stack("shell", 2, 0.5, 0), dir+"shell"+s+".tif");

		String log = ImageJCommands.run("Shell Bratebex", "choose=["+dir+"]");
		assertTrue(log, log.contains("Found 6 peaks in Lamp1 image"));
		ImageJCommands.image("Lamp1.tif");
		float[] density = ((PlotWindow) ImageJCommands.image("peaks per micron^2 per shell").getWindow()).getYValues();
		assertEquals(17, density.length);
		// one peak in 25 um^2 in each of 2 slices
		assertEquals(0.08, density[0], 1e-6);
		// the empty slice adds nothing
		assertEquals(0.04, density[1], 1e-6);
		assertEquals(0, density[2], 0);
	}

	@Test
	public void shellBratebexStopsWhenTheFolderChooserIsCancelled() {
		ImageJCommands.cancelFolderChooser();
		try {
			ImageJCommands.run("Shell Bratebex", "");
		} catch (RuntimeException e) {
			// ImageJ aborts the command that a cancelled chooser was shown for
			assertEquals(Macro.MACRO_CANCELED, e.getMessage());
		}
		assertNull(WindowManager.getWindow("Exception"));
	}

	// A 2-slice mask with a 10x10 block at (x, y) in its first slices
	static ImagePlus block(int x, int y, int slices) {
		ImagePlus imp = stack("mask", 2, 0.5, 0);
		for (int z=1; z<=slices; z++) {
			ImageProcessor ip = imp.getStack().getProcessor(z);
			ip.setValue(255);
			ip.setRoi(x, y, 10, 10);
			ip.fill();
		}
		return imp;
	}
}
