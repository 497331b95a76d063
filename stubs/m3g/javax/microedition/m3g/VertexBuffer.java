// Plain stand-in for the JSR 184 (M3G) API: no registry serves it, so this
// holds only what src/main/java calls, written from those callers.
package javax.microedition.m3g;

/**
 * Keeps position, normal, color and two texture-coordinate arrays with their scales and biases;
 * getVertexCount is 0 until positions are set.
 */
public class VertexBuffer extends Object3D {

    VertexArray positions, normals, colors;
    float positionScale = 1.0f;
    float[] positionBias;
    VertexArray[] texCoords = new VertexArray[2]; // two texture units
    float[] texCoordScale = new float[2];
    float[][] texCoordBias = new float[2][];
    int defaultColor = 0xFFFFFFFF;

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        positionScale = scale;
        positionBias = bias;
    }

    public void setNormals(VertexArray normals) {
        this.normals = normals;
    }

    public void setColors(VertexArray colors) {
        this.colors = colors;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords[index] = texCoords;
        texCoordScale[index] = scale;
        texCoordBias[index] = bias;
    }

    public int getVertexCount() {
        return positions == null ? 0 : positions.numVertices;
    }

    public void setDefaultColor(int ARGB) {
        defaultColor = ARGB;
    }

    public Object3D duplicate() {
        VertexBuffer copy = (VertexBuffer) super.duplicate();
        copy.texCoords = texCoords.clone();
        copy.texCoordScale = texCoordScale.clone();
        copy.texCoordBias = texCoordBias.clone();
        return copy;
    }
}
