/*
 * Holds one shared constant array of the bytes 0 through 5 in ascending order.
 */
package unnamed;

public class ByteSequence {
	public static final byte[] VALUES = new byte[] {
		0, 1, 2, 3, 4, 5
	};
}
