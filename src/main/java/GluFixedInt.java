/**
 * Fixed-point helpers with 10 fractional bits, so ONE is 1024.
 */
public class GluFixedInt {

    public static int PRECISION = 10;
    public static int ONE = 1 << PRECISION;

    public static int mul(int a, int b) {
        // Each operand drops 5 fraction bits first, leaving 10 in the product: mul(2048, 1536) is
        // 64 * 48 = 3072, i.e. 2 * 1.5 = 3.
        return (a >> (PRECISION >> 1)) * (b >> (PRECISION >> 1));
    }

    public static int div(int a, int b) {
        // Return without division by zero
        if (b == 0)
            return a;
        return (int) (((long) a << PRECISION) / b);
    }

    public static String value(int value) {
        int abs = value;
        if (abs < 0)
            abs = -value;
        return (value < 0 ? "-" : "") + (abs >> PRECISION) + ".xxx";
    }

    public static void debug(String label, int value) {
        System.out.println(label + " = " + value(value));
    }

}
