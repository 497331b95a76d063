// Plain stand-in for the JSR 184 (M3G) API: no registry serves it, so this
// holds only what src/main/java calls, written from those callers.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {

    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;
    public static final int MODULATE = 66;
    public static final int REPLACE = 68;

    int blending = REPLACE;
    float alphaThreshold;
    boolean colorWrite = true;
    boolean alphaWrite = true;
    boolean depthTest = true;
    boolean depthWrite = true;
    float depthOffsetFactor;
    float depthOffsetUnits;

    public void setBlending(int mode) {
        // Any int is stored, where M3G throws IllegalArgumentException for a mode that is not one
        // of its blending constants.
        blending = mode;
    }

    public int getBlending() {
        return blending;
    }

    public void setAlphaThreshold(float threshold) {
        // No range check here, while M3G rejects a threshold outside 0 to 1.
        alphaThreshold = threshold;
    }

    public float getAlphaThreshold() {
        return alphaThreshold;
    }

    public void setColorWriteEnable(boolean enable) {
        colorWrite = enable;
    }

    public boolean isColorWriteEnabled() {
        return colorWrite;
    }

    public void setAlphaWriteEnable(boolean enable) {
        alphaWrite = enable;
    }

    public boolean isAlphaWriteEnabled() {
        return alphaWrite;
    }

    public void setDepthTestEnable(boolean enable) {
        depthTest = enable;
    }

    public boolean isDepthTestEnabled() {
        return depthTest;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWrite = enable;
    }

    public boolean isDepthWriteEnabled() {
        return depthWrite;
    }

    public void setDepthOffset(float factor, float units) {
        depthOffsetFactor = factor;
        depthOffsetUnits = units;
    }

    public float getDepthOffsetFactor() {
        return depthOffsetFactor;
    }

    public float getDepthOffsetUnits() {
        return depthOffsetUnits;
    }
}
