import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.WindowManager;

/**
 * Runs menu commands in an ImageJ whose plugins folder is the one the build lays (plugins.dir), as
 * a macro's run("Command", "options") does, and reads back its log and images.
 */
class ImageJCommands {

	static void start() {
		if (IJ.getInstance() == null) new ImageJ(ImageJ.NO_SHOW);
		IJ.run("Close All");
		IJ.log("\\Clear");
	}

	static String run(String command, String options) {
		IJ.run(command, options);
		return IJ.getLog();
	}

	static ImagePlus image(String title) {
		ImagePlus imp = WindowManager.getImage(title);
		if (imp == null) throw new AssertionError("no image \""+title+"\" shown");
		return imp;
	}
}
