/*
 * Static equality helpers used by message equals methods. Primitives compare with ==. equalObjects
 * calls a.equals(b), so a null first argument throws NullPointerException.
 */
package unnamed;

public final class Equality {

    public static boolean equalBytes(final byte a, final byte b) {
        return a == b;
    }

    public static boolean equalShorts(final short a, final short b) {
        return a == b;
    }

    public static boolean equalInts(final int a, final int b) {
        return a == b;
    }

    public static boolean equalLongs(final long a, final long b) {
        return a == b;
    }

    public static boolean equalObjects(Object a, Object b) {
        return a.equals(b);
    }

}
