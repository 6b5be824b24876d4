/*
 * Integration tests for the Test Simple Deconv command: each test builds an SRRF image, derives
 * the raw image from it by a known blur and a 2x downscale, runs the command with macro options,
 * then checks the numbers parsed from the log and the images it shows. The tests cover PSF
 * estimation, linear balancing with a given PSF, and gamma balancing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.WindowManager;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

public class ElmeVelIT {

	/**
	 * Gaussian sigma, in SRRF pixels, that turns the SRRF into RAW before downscaling; the
	 * estimated PSF sigma is compared with it.
	 */
	static final double BLUR = 3;

	@Before
	public void setUp() {
		ImageJCommands.start();
	}

	// A 64x64 SRRF image of a few soft spots and a line
	static FloatProcessor srrf() {
		FloatProcessor fp = new FloatProcessor(64, 64);
		fp.setf(20, 20, 100);
		fp.setf(40, 30, 80);
		fp.setf(30, 45, 120);
		fp.setValue(50);
		fp.drawLine(5, 5, 60, 20);
		fp.blurGaussian(1);
		return fp;
	}

	// Shows the SRRF image as given and the raw image: the SRRF blurred by BLUR, averaged down 2x
	static void showImages(FloatProcessor fpSRRF) {
		new ImagePlus("SRRF", fpSRRF).show();
		FloatProcessor fpRaw = srrf();
		fpRaw.blurGaussian(BLUR);
		new ImagePlus("RAW", fpRaw.resize(32, 32, true)).show();
	}

	/**
	 * psf is a shown image's title or the estimate choice, balancing a balancing choice; both are
	 * bracketed because they hold spaces.
	 */
	static String run(String psf, String balancing) {
		return ImageJCommands.run("Test Simple Deconv", "srrf=SRRF raw=RAW raw_0=["+psf+"] similarity=1 maximum=100 minimal=0.001 image=["+balancing+"] ratio=0.5");
	}

	static double logged(String log, String regex) {
		// Parses group 1 of the first match; with no match the test fails and shows the whole log.
		Matcher m = Pattern.compile(regex).matcher(log);
		assertTrue(log, m.find());
		return Double.parseDouble(m.group(1));
	}

	@Test
	public void estimatesPSFAndShowsSimilarityMap() {
		showImages(srrf());
		String log = run("Unknown... (estimate)", "No intensity balancing");
		ImageProcessor psf = ImageJCommands.image("PSF - estimated").getProcessor();
		assertEquals(1, psf.getWidth() % 2);
		// The pixel sum, pixelCount times mean, must be 1 for a normalised PSF.
		assertEquals(1, psf.getStats().pixelCount*psf.getStats().mean, 1e-4);
		// the blur, widened a little by averaging down and upscaling
		assertEquals(BLUR, logged(log, "PSF-sigma=([-0-9.E]+)"), 0.3);
		ImageProcessor similarity = ImageJCommands.image("Similarity map").getProcessor();
		assertTrue(similarity.getf(20, 20) > 0.9);
	}

	@Test
	public void linearBalancingWithChosenPSFRecoversGainAndOffset() {
		FloatProcessor fpSRRF = srrf();
		fpSRRF.multiply(3);
		fpSRRF.add(5);
		showImages(fpSRRF);
		FloatProcessor fpPSF = new FloatProcessor(21, 21);
		fpPSF.setf(10, 10, 1);
		fpPSF.blurGaussian(BLUR);
		new ImagePlus("PSF", fpPSF).show();
		String log = run("PSF", "Linear regression");
		assertFalse(log, log.contains("PSF-sigma"));
		assertEquals(null, WindowManager.getImage("PSF - estimated"));
		// The SRRF is 3s+5, so the fit maps it back to s: (3s+5)/3 - 5/3 = s.
		assertEquals(1/3.0, logged(log, "= ([-0-9.E]+) \\* SRRF"), 0.01);
		assertEquals(-5/3.0, logged(log, "SRRF\\(i\\) \\+ ([-0-9.E]+)"), 0.1);
		ImageJCommands.image("SRRF - linear rebalanced");
		ImageJCommands.image("Similarity map");
	}

	@Test
	public void gammaBalancingUndoesAPower() {
		FloatProcessor fpSRRF = srrf();
		// Squaring the SRRF means a gamma near 0.5 undoes it, since (s^2)^0.5 = s.
		fpSRRF.sqr();
		showImages(fpSRRF);
		String log = run("Unknown... (estimate)", "Gamma fit");
		assertEquals(0.5, logged(log, "SRRF\\(i\\)\\^([-0-9.E]+)"), 0.03);
		ImageJCommands.image("SRRF - gamma rebalanced");
	}
}
