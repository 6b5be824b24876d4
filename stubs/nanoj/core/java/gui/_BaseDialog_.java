package nanoj.core.java.gui;

import ij.Prefs;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

import nanoj.core.java.tools.Log;

/**
 * Stand-in for NanoJ's _BaseDialog_, an outside library that can't be had here. run() sets up the
 * dialog, shows it when there is one, reads its values and executes; prefs are kept by ij.Prefs
 * under keys prefixed by the plug-in's class.
 */
public abstract class _BaseDialog_ implements PlugIn {

	protected GenericDialog gd = null;
	protected Log log = new Log();
	// Every plug-in here sets both false; the stand-in has no code for true.
	protected boolean autoOpenImp, useSettingsObserver;

	public abstract boolean beforeSetupDialog(String arg);

	public abstract void setupDialog();

	public abstract boolean loadSettings();

	public abstract void execute();

	public void run(String arg) {
		if (!beforeSetupDialog(arg)) return;
		setupDialog();
		if (gd != null) {
			gd.showDialog();
			if (gd.wasCanceled()) return;
		}
		if (!loadSettings()) return;
		execute();
	}

	private String prefsKey(String key) {
		return getClass().getName()+"."+key;
	}

	public double getPrefs(String key, double defaultValue) {
		return Prefs.get(prefsKey(key), defaultValue);
	}

	public String getPrefs(String key, String defaultValue) {
		return Prefs.get(prefsKey(key), defaultValue);
	}

	public void setPrefs(String key, double value) {
		Prefs.set(prefsKey(key), value);
	}

	public void setPrefs(String key, String value) {
		Prefs.set(prefsKey(key), value);
	}

	public void savePrefs() {
		Prefs.savePreferences();
	}
}
