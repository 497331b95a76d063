// Plain stand-in for the JSR 184 (M3G) API: no registry serves it, so this
// holds only what src/main/java calls, written from those callers.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {

    public static final int RGB = 99;
    public static final int RGBA = 100;

    int format;
    Image image;

    public Image2D(int format, Object image) {
        if (!(image instanceof Image))
            throw new IllegalArgumentException("not an Image");
        this.format = format;
        this.image = (Image) image;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }
}
