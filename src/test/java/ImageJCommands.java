import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.WindowManager;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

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

	// Cancels the next file chooser that shows, as its Cancel button does
	static void cancelFolderChooser() {
		new Thread(() -> {
			for (int i=0; i<100; i++, IJ.wait(100))
				for (Window w : Window.getWindows())
					if (w.isShowing() && w instanceof JDialog)
						for (Component c : ((JDialog) w).getContentPane().getComponents())
							if (c instanceof JFileChooser) {
								SwingUtilities.invokeLater(((JFileChooser) c)::cancelSelection);
								return;
							}
		}).start();
	}

	static ImagePlus image(String title) {
		ImagePlus imp = WindowManager.getImage(title);
		if (imp == null) throw new AssertionError("no image \""+title+"\" shown");
		return imp;
	}
}
