// Plain stand-in for the JSR 184 (M3G) API: no registry serves it, so this
// holds only what src/main/java calls, written from those callers.
package javax.microedition.m3g;

/**
 * Holds one vertex buffer and a single submesh with its appearance; duplicate gives the copy its
 * own appearance array but shares the buffers.
 */
public class Mesh extends Node {

    VertexBuffer vertices;
    IndexBuffer[] submeshes;
    Appearance[] appearances;

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        if (vertices == null || submesh == null)
            throw new NullPointerException();
        this.vertices = vertices;
        submeshes = new IndexBuffer[] { submesh };
        appearances = new Appearance[] { appearance };
    }

    public VertexBuffer getVertexBuffer() {
        return vertices;
    }

    public int getSubmeshCount() {
        return submeshes.length;
    }

    public IndexBuffer getIndexBuffer(int index) {
        return submeshes[index];
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }

    public Object3D duplicate() {
        Mesh copy = (Mesh) super.duplicate();
        copy.appearances = appearances.clone();
        return copy;
    }
}
