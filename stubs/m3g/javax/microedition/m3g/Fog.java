// Plain stand-in for the JSR 184 (M3G) API: no registry serves it, so this
// holds only what src/main/java calls, written from those callers.
package javax.microedition.m3g;

public class Fog extends Object3D {

    int color;
    float near;
    float far = 1.0f;

    /**
     * Skips M3G's argument checks.
     */
    public void setColor(int RGB) {
        color = RGB & 0x00FFFFFF;
    }

    public int getColor() {
        return color;
    }

    public void setLinear(float near, float far) {
        this.near = near;
        this.far = far;
    }

    public float getNearDistance() {
        return near;
    }

    public float getFarDistance() {
        return far;
    }
}
