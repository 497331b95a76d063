/**
 * Static integer helpers for comparing, clamping, wrapping and scaling values; none keep state.
 */
public class GluInt {

    public static int max(int a, int b) {
        if (a > b)
            return a;
        else
            return b;
    }

    public static int sign(int value) {
        if (value < 0)
            return -1;
        else if (value > 0) return 1;
        return 0;
    }

    public static int abs(int value) {
        if (value < 0)
            return -value;
        else
            return value;
    }

    /**
     * Moves value one step toward target and snaps to it once within step: closer(10, 13, 5)
     * returns 13.
     */
    public static int closer(int value, int target, int step) {
        if (value + step < target)
            value += step;
        else if (value - step > target)
            value -= step;
        else
            value = target;
        return value;
    }

    /**
     * Clamps value into [in0, in1] and maps it linearly: rescale(5, 0, 10, 100, 200) is 150, and
     * an empty input range gives out0.
     */
    public static int rescale(int value, int in0, int in1, int out0, int out1) {
        if (value < in0)
            value = in0;
        if (value > in1)
            value = in1;
        if (in0 == in1)
            return out0;
        return out0 + ((value - in0) * (out1 - out0)) / (in1 - in0);
    }

    public static int rangeWrap(int value, int min, int max) {
        // The range is inclusive, so rangeWrap(-1, 0, 59) gives 59.
        int range = max - min + 1;
        while (value < min)
            value += range;
        while (value > max)
            value -= range;
        return value;
    }

    public static int rangeLimit(int value, int min, int max) {
        if (value < min)
            return min;
        if (value > max)
            return max;
        return value;
    }

    /**
     * True when value lies within transition of target, both ends included.
     */
    public static boolean isWithin(int value, int target, int transition) {
        int delta = value - target;
        if (delta >= -transition && delta <= transition) return true;
        return false;
    }

    public static int quantize(int value, int delta) {
        // Integer division truncates toward zero, so quantize(-7, 4) is -4.
        return (value / delta) * delta;
    }

    public static void debug(String label, int value) {
        System.out.println(label + " = " + value);
    }

}
