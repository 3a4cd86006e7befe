/*
 * Computes the 16-byte MD5 digest of a string or byte array: the input is padded to whole 64-byte
 * blocks, each block is read as sixteen little-endian words and mixed into a four-word state over
 * 64 steps, and the state is written out little-endian.
 */
package unnamed;

/**
 * MD5 (RFC 1321), which CLDC lacks: the login sends the digest of the stored password digest.
 */
public final class Md5 {
	/**
	 * Four rotation amounts per round, picked by round * 4 + step % 4.
	 */
	private static final int[] SHIFTS = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };

	private static final int[] SINES = new int[64];

	static {
		// The constants are the integer parts of |sin(i + 1)| * 2^32.
		for (int i = 0; i < 64; i++) {
			SINES[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
		}
	}

	public static byte[] digest(String text) {
		try {
			return digest(text.getBytes("UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			return digest(text.getBytes());
		}
	}

	public static byte[] digest(byte[] input) {
		// Leaves room for the 0x80 byte and the 8-byte length: 55 bytes fit one block, while 56
		// need two, since (56 + 8) / 64 + 1 = 2.
		int blocks = (input.length + 8) / 64 + 1;
		byte[] padded = new byte[blocks * 64];
		System.arraycopy(input, 0, padded, 0, input.length);
		padded[input.length] = (byte) 0x80;
		// The message length in bits fills the last eight bytes, low byte first.
		long bits = (long) input.length * 8;
		for (int i = 0; i < 8; i++) {
			padded[padded.length - 8 + i] = (byte) (bits >>> (8 * i));
		}
		int[] state = { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };
		int[] words = new int[16];
		for (int block = 0; block < blocks; block++) {
			for (int i = 0; i < 16; i++) {
				int at = block * 64 + i * 4;
				words[i] = (padded[at] & 0xFF) | (padded[at + 1] & 0xFF) << 8 | (padded[at + 2] & 0xFF) << 16 | (padded[at + 3] & 0xFF) << 24;
			}
			int a = state[0], b = state[1], c = state[2], d = state[3];
			for (int i = 0; i < 64; i++) {
				int f, g;
				if (i < 16) {
					f = (b & c) | (~b & d);
					g = i;
				} else if (i < 32) {
					f = (d & b) | (~d & c);
					g = (5 * i + 1) % 16;
				} else if (i < 48) {
					f = b ^ c ^ d;
					g = (3 * i + 5) % 16;
				} else {
					f = c ^ (b | ~d);
					g = (7 * i) % 16;
				}
				// The four registers shift one place each step, so only b takes the newly rotated
				// sum.
				int sum = a + f + SINES[i] + words[g];
				int shift = SHIFTS[(i / 16) * 4 + i % 4];
				a = d;
				d = c;
				c = b;
				b = b + (sum << shift | sum >>> (32 - shift));
			}
			state[0] += a;
			state[1] += b;
			state[2] += c;
			state[3] += d;
		}
		byte[] result = new byte[16];
		for (int i = 0; i < 16; i++) {
			result[i] = (byte) (state[i / 4] >>> (8 * (i % 4)));
		}
		return result;
	}
}
