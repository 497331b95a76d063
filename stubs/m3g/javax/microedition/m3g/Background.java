// Plain stand-in for the JSR 184 (M3G) API: no registry serves it, so this
// holds only what src/main/java calls, written from those callers.
package javax.microedition.m3g;

public class Background extends Object3D {

    int color;
    boolean colorClear = true;
    boolean depthClear = true;
    Image2D image;
    int modeX = 32, modeY = 32; // BORDER

    public void setColor(int ARGB) {
        color = ARGB;
    }

    public void setColorClearEnable(boolean enable) {
        colorClear = enable;
    }

    public void setDepthClearEnable(boolean enable) {
        depthClear = enable;
    }

    public void setImage(Image2D image) {
        this.image = image;
    }

    public void setImageMode(int modeX, int modeY) {
        this.modeX = modeX;
        this.modeY = modeY;
    }
}
