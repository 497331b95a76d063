// Plain stand-in for the JSR 184 (M3G) API: no registry serves it, so this
// holds only what src/main/java calls, written from those callers.
package javax.microedition.m3g;

public class World extends Group {

    Camera activeCamera;
    Background background;

    public Object3D duplicate() {
        World copy = (World) super.duplicate();
        // the active camera is one of the children: point at its duplicate
        int index = children.indexOf(activeCamera);
        if (index >= 0)
            copy.activeCamera = (Camera) copy.children.elementAt(index);
        return copy;
    }
}
