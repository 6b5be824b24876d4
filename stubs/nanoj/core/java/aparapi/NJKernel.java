package nanoj.core.java.aparapi;

import com.aparapi.Kernel;
import com.aparapi.Range;
import com.aparapi.device.Device;
import com.aparapi.device.JavaDevice;
import com.aparapi.internal.kernel.KernelManager;

import java.util.Arrays;
import java.util.LinkedHashSet;

/**
 * Stand-in for NanoJ's NJKernel, an outside library that can't be had here: an Aparapi kernel
 * that runs on Aparapi's best device, OpenCL where there is one, else the Java thread pool.
 */
public abstract class NJKernel extends Kernel {

	public void autoChooseDeviceForNanoJ() {
		KernelManager manager = KernelManager.instance();
		manager.setPreferredDevices(this, new LinkedHashSet<Device>(Arrays.asList(manager.bestDevice(), JavaDevice.THREAD_POOL)));
	}

	// Aparapi sizes the groups of its thread pool by the cores and drops the work items past the
	// last whole group; a fixed group size that divides the range runs every item.
	@Override
	protected Range createRange(int globalSize) {
		return Range.create(globalSize, Range.create(globalSize).getLocalSize_0());
	}
}
