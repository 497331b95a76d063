// Plain stand-in for the JSR 184 (M3G) API: no registry serves it, so this
// holds only what src/main/java calls, written from those callers.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {

    public static final int CULL_BACK = 160;
    public static final int CULL_FRONT = 161;
    public static final int CULL_NONE = 162;
    public static final int SHADE_FLAT = 164;
    public static final int SHADE_SMOOTH = 165;
    public static final int WINDING_CCW = 168;
    public static final int WINDING_CW = 169;

    int culling = CULL_BACK;
    int shading = SHADE_SMOOTH;
    int winding = WINDING_CCW;
    boolean localCameraLighting;
    boolean perspectiveCorrection;

    public void setCulling(int mode) {
        // Any int is kept; M3G's culling, shading and winding setters throw
        // IllegalArgumentException for other values.
        culling = mode;
    }

    public int getCulling() {
        return culling;
    }

    public void setShading(int mode) {
        shading = mode;
    }

    public int getShading() {
        return shading;
    }

    public void setWinding(int mode) {
        winding = mode;
    }

    public int getWinding() {
        return winding;
    }

    public void setLocalCameraLightingEnable(boolean enable) {
        localCameraLighting = enable;
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrection = enable;
    }
}
