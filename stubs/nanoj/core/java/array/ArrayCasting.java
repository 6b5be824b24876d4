package nanoj.core.java.array;

import java.util.ArrayList;

/**
 * Stand-in for NanoJ's ArrayCasting, an outside library that can't be had here.
 */
public class ArrayCasting {

	// The int argument is not used by the stand-in: the only caller passes 1 and wants int[].
	public static int[] toArray(ArrayList<Integer> list, int unused) {
		int[] array = new int[list.size()];
		for (int i=0; i<array.length; i++) array[i] = list.get(i);
		return array;
	}
}
