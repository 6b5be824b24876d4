package nanoj.core.java.array;

/**
 * Stand-in for NanoJ's ArrayMath, an outside library that can't be had here: element-wise
 * operations that return new arrays.
 */
public class ArrayMath {

	public static float[] multiply(float[] a, float[] b) {
		float[] result = new float[a.length];
		for (int i=0; i<a.length; i++) result[i] = a[i]*b[i];
		return result;
	}

	// 0 where the divisor is 0
	public static float[] divideWithZeroDivisionCheck(float[] a, float[] b) {
		float[] result = new float[a.length];
		for (int i=0; i<a.length; i++) result[i] = b[i]==0 ? 0 : a[i]/b[i];
		return result;
	}
}
