// Plain stand-in for the JSR 184 (M3G) API: no registry serves it, so this
// holds only what src/main/java calls, written from those callers.
package javax.microedition.m3g;

public class Sprite3D extends Node {

    boolean scaled;
    Image2D image;
    Appearance appearance;
    int cropX, cropY, cropWidth, cropHeight;

    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
        if (image == null)
            throw new NullPointerException("image");
        this.scaled = scaled;
        this.image = image;
        this.appearance = appearance;
        cropWidth = image.getWidth();
        cropHeight = image.getHeight();
    }

    public void setCrop(int cropX, int cropY, int width, int height) {
        this.cropX = cropX;
        this.cropY = cropY;
        cropWidth = width;
        cropHeight = height;
    }
}
