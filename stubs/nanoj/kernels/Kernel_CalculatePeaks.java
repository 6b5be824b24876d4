package nanoj.kernels;

import java.util.ArrayList;

/**
 * Stand-in for NanoJ's Kernel_CalculatePeaks, an outside library that can't be had here. A peak
 * is a pixel that is the largest of its 3x3 neighbourhood (an equal neighbour earlier in the slice
 * wins a tie) and stands at least SNR standard deviations above its slice's mean.
 */
public class Kernel_CalculatePeaks {

	private float[] pixels;
	private int width, height, numSlices;
	private float SNR;
	private ArrayList<float[]> xPoints = new ArrayList<float[]>();
	private ArrayList<float[]> yPoints = new ArrayList<float[]>();

	// The boolean is not used by the stand-in; every caller passes true.
	public void calculate(float[] pixels, int width, int height, float SNR, boolean unused) {
		this.pixels = pixels;
		this.width = width;
		this.height = height;
		this.numSlices = pixels.length/(width*height);
		this.SNR = SNR;
	}

	public void calculateXYPoints() {
		xPoints.clear();
		yPoints.clear();
		int sliceLength = width*height;
		for (int t=0; t<numSlices; t++) {
			int start = t*sliceLength;
			double sum = 0, sum2 = 0;
			for (int i=start; i<start+sliceLength; i++) {
				sum += pixels[i];
				sum2 += pixels[i]*pixels[i];
			}
			double mean = sum/sliceLength;
			double threshold = mean + SNR*Math.sqrt(Math.max(0, sum2/sliceLength - mean*mean));

			ArrayList<Integer> peaks = new ArrayList<Integer>();
			for (int y=0; y<height; y++)
				for (int x=0; x<width; x++)
					if (pixels[start+x+y*width] >= threshold && isLocalMaximum(start, x, y)) peaks.add(x+y*width);

			float[] xs = new float[peaks.size()], ys = new float[peaks.size()];
			for (int p=0; p<xs.length; p++) {
				xs[p] = peaks.get(p) % width;
				ys[p] = peaks.get(p) / width;
			}
			xPoints.add(xs);
			yPoints.add(ys);
		}
	}

	private boolean isLocalMaximum(int start, int x, int y) {
		int i = x+y*width;
		float v = pixels[start+i];
		for (int y_=Math.max(0, y-1); y_<=Math.min(height-1, y+1); y_++) {
			for (int x_=Math.max(0, x-1); x_<=Math.min(width-1, x+1); x_++) {
				int i_ = x_+y_*width;
				float v_ = pixels[start+i_];
				if (v_ > v || (v_ == v && i_ < i)) return false;
			}
		}
		return true;
	}

	public float[] getXPoints(int slice) {
		return xPoints.get(slice);
	}

	public float[] getYPoints(int slice) {
		return yPoints.get(slice);
	}
}
