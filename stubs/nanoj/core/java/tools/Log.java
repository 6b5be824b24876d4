package nanoj.core.java.tools;

import ij.IJ;

/**
 * Stand-in for NanoJ's Log, an outside library that can't be had here: messages go to the ImageJ
 * log, status lines to ImageJ's status bar.
 */
public class Log {

	public void msg(String text) {
		IJ.log(text);
	}

	public void status(String text) {
		IJ.showStatus(text);
	}
}
