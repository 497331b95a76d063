/**
 * Float math helpers: square root, sine and cosine through Math, an atan2 built quadrant by
 * quadrant from a polynomial arctangent, a near-zero test with a tolerance of 0.000001, a helper
 * that steps a value towards a target, and labelled printing.
 */
public class GluFloat {

    public static final boolean verboseDebug = false;

    private static final float PI = 3.14159265f;
    private static final float HALF_PI = 1.57079633f;

    public static String value(float value) {
        return String.valueOf(value);
    }

    public static float sqrt(float value) {
        return (float) Math.sqrt(value);
    }

    public static float sin(float radians) {
        return (float) Math.sin(radians);
    }

    public static float cos(float radians) {
        return (float) Math.cos(radians);
    }

    // CLDC 1.1 has no Math.atan/atan2: polynomial for atan on [-1, 1]
    // (Abramowitz & Stegun 4.4.49, error below 1e-5 rad), then quadrant fix-up
    private static float atan(float z) {
        float z2 = z * z;
        return z * (0.9998660f + z2 * (-0.3302995f + z2 * (0.1801410f + z2 * (-0.0851330f + z2 * 0.0208351f))));
    }

    public static float atan2(float y, float x) {
        if (x == 0.0f && y == 0.0f)
            return 0.0f;
        // Dividing by the larger magnitude keeps atan's argument within -1 to 1. For example, y=1,
        // x=-1 gives atan(-1) ≈ -0.785, and because x<0 and y>=0, PI is added for ≈ 2.356.
        if (Math.abs(x) >= Math.abs(y)) {
            float a = atan(y / x);
            if (x < 0.0f)
                return y < 0.0f ? a - PI : a + PI;
            return a;
        }
        return (y > 0.0f ? HALF_PI : -HALF_PI) - atan(x / y);
    }

    public static boolean isZero(float value) {
        return value > -0.000001f && value < 0.000001f;
    }

    public static float closer(float value, float target, float step) {
        // Moves by step and snaps to target once within one step: value 0, target 1, step 0.4
        // gives 0.4, then 0.8, then 1.
        if (value + step < target)
            value += step;
        else if (value - step > target)
            value -= step;
        else
            value = target;
        return value;
    }

    public static void debug(String label, float value) {
        System.out.println(label + " = " + value(value));
    }

}
