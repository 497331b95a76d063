// Plain stand-in for the JSR 184 (M3G) API: no registry serves it, so this
// holds only what src/main/java calls, written from those callers.
package javax.microedition.m3g;

/**
 * Stores vertex components in a byte array when componentSize is 1 and a short array otherwise;
 * set copies numVertices * numComponents values starting at firstVertex * numComponents.
 */
public class VertexArray extends Object3D {

    int numVertices, numComponents, componentSize;
    byte[] bytes;   // componentSize 1
    short[] shorts; // componentSize 2

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        this.numVertices = numVertices;
        this.numComponents = numComponents;
        this.componentSize = componentSize;
        if (componentSize == 1)
            bytes = new byte[numVertices * numComponents];
        else
            shorts = new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, byte[] values) {
        System.arraycopy(values, 0, bytes, firstVertex * numComponents, numVertices * numComponents);
    }

    public void set(int firstVertex, int numVertices, short[] values) {
        System.arraycopy(values, 0, shorts, firstVertex * numComponents, numVertices * numComponents);
    }

    public Object3D duplicate() {
        VertexArray copy = (VertexArray) super.duplicate();
        if (bytes != null)
            copy.bytes = bytes.clone();
        if (shorts != null)
            copy.shorts = shorts.clone();
        return copy;
    }
}
