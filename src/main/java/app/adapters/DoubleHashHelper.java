/*
 * Hashes a double by XOR-folding the high and low 32-bit halves of its bit pattern, the same
 * result as Double.hashCode.
 */
package app.adapters;

public abstract class DoubleHashHelper {

    public static int hashDouble(double value) {
        long bits = Double.doubleToLongBits(value);
        // The shift binds tighter than the XOR, so this is bits ^ (bits >>> 32). Example: 1.0 has
        // bits 0x3FF0000000000000, high half 0x3FF00000 XOR low half 0 gives 1072693248.
        // doubleToLongBits collapses every NaN to one pattern, so all NaNs hash alike, while 0.0
        // and -0.0 differ.
        return (int) (bits ^ bits >>> 32);
    }
}
