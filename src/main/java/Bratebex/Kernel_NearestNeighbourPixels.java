/*
 * GPU kernel that, for each listed voxel, finds the squared calibrated distance to the nearest
 * positive pixel inside a box around it and adds one to a distance histogram bin, returning the
 * histogram to the caller.
 */
package Bratebex;

import nanoj.core.java.aparapi.NJKernel;
import nanoj.core.java.tools.Log;

/**
 * One work item per entry of pixelIDs. It bins the calibrated distance to the nearest positive
 * pixel of the pixels array inside the search box.
 */
public class Kernel_NearestNeighbourPixels extends NJKernel{
	
	private int width;
	private int height;
	private int numSlices;
	private int xyRadius;
	private int zRadius;
	private int nBins;
	private float pixelWidth;
	private float pixelDepth;
	private float maxRadius;
	private float binSize;
	private float[] pixels;
	private int[] pixelIDs;
	private int[] histogram;

	
	Log log = new Log();
	
	/**
	 * Histogram bins are binSize wide; maxRadius must be in the same calibrated units as
	 * pixelWidth and pixelDepth.
	 */
	public int[] calculate(int[] pixelIDs, float[] pixels, int width, int height, int numSlices, float pixelWidth, float pixelDepth, int xyRadius, int zRadius, float maxRadius, int nBins, float binSize) {
		
		this.pixelIDs = pixelIDs;
		this.pixels = pixels;
		this.width = width;
		this.height = height;
		this.numSlices = numSlices;
		this.pixelWidth = pixelWidth;
		this.pixelDepth = pixelDepth;
		this.xyRadius = xyRadius;
		this.zRadius = zRadius;
		this.maxRadius = maxRadius;
		this.nBins = nBins;
		this.binSize = binSize;
		
		this.histogram = new int[this.nBins];
		
		// In explicit mode, arrays move only through put and get, so every input must be uploaded
		// before execute and the histogram fetched afterwards.
		setExplicit(true);
		autoChooseDeviceForNanoJ();
		
		put(this.pixelIDs);
		log.msg("Lamp1 IDs uploaded");
		put(this.pixels);
		log.msg("UIS4 pixels uploaded");
		put(this.histogram);
		log.msg("Histogram array uploaded");
		
		execute(this.pixelIDs.length);
		get(histogram);
		
		return histogram;
	}
	
	@Override
	public void run() {
		
		// Decodes the linear index, e.g. p = 12345 in a 100×50 stack gives x = 45, y = 23, z = 2.
		int p = pixelIDs[getGlobalId(0)];
		int x = p % width;
		int y = (p/width)%height;
		int z = p/(width*height);
		
		// Starting at maxRadius² means only neighbours strictly closer than maxRadius are
		// recorded.
		float dist2 = 0, currentMin = maxRadius * maxRadius;
		
		for(int z_=max(0, z-zRadius); z_<=min(numSlices-1, z+zRadius); z_++) {
			for(int y_=max(0, y-xyRadius); y_<min(height, y+xyRadius); y_++) {
				for(int x_=max(0, x-xyRadius); x_<min(width, x+xyRadius); x_++) {
					int p_ = x_ + y_*width + z_*width*height;
					if(pixels[p_]>0) {
						dist2 = (x-x_)*pixelWidth*((x-x_)*pixelWidth) + (y-y_)*pixelWidth*((y-y_)*pixelWidth) + (z-z_)*pixelDepth*((z-z_)*pixelDepth);
						if(dist2<currentMin)
							currentMin=dist2;
					}
				}
			}
		}
		
		// A positive pixel at the same voxel gives distance 0 and goes straight to bin 0.
		if(currentMin == 0) {
			atomicAdd(histogram, 0, 1);
			return;
		}
		// no neighbour within the search radius goes into the last bin
		if(currentMin == maxRadius * maxRadius) {
			atomicAdd(histogram, nBins-1, 1);
			return;
		}
		
		// With binSize 0.1, a distance of 0.37 lands in bin 3.
		float dist = sqrt(currentMin);
		atomicAdd(histogram, (int) (dist/binSize), 1);
		
	}


}
