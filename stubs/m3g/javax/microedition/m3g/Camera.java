// Plain stand-in for the JSR 184 (M3G) API: no registry serves it, so this
// holds only what src/main/java calls, written from those callers.
package javax.microedition.m3g;

/**
 * Records the last perspective or parallel projection set: each setter checks its arguments,
 * builds the matrix shown above it and passes it with its four parameters to setProjection, which
 * both getters read.
 */
public class Camera extends Node {

    public static final int GENERIC = 48;
    public static final int PARALLEL = 49;
    public static final int PERSPECTIVE = 50;

    int projectionType = GENERIC;
    float[] params = new float[4];
    Transform projection = new Transform();

    // JSR 184: h = tan(fovy / 2), w = aspectRatio * h, d = far - near
    //   1/w  0    0             0
    //   0    1/h  0             0
    //   0    0    -(near+far)/d -2*near*far/d
    //   0    0    -1            0
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        if (fovy <= 0.0f || fovy >= 180.0f || aspectRatio <= 0.0f || near <= 0.0f || far <= 0.0f || near == far)
            throw new IllegalArgumentException();
        float h = (float) Math.tan(Math.toRadians(fovy) * 0.5);
        float w = aspectRatio * h;
        float d = far - near;
        setProjection(PERSPECTIVE, fovy, aspectRatio, near, far, new float[] {
            1.0f / w, 0.0f,     0.0f,               0.0f,
            0.0f,     1.0f / h, 0.0f,               0.0f,
            0.0f,     0.0f,     -(near + far) / d,  -2.0f * near * far / d,
            0.0f,     0.0f,     -1.0f,              0.0f });
    }

    // JSR 184: h = fovy (height of the view volume), w = aspectRatio * h, d = far - near
    //   2/w  0    0     0
    //   0    2/h  0     0
    //   0    0    -2/d  -(near+far)/d
    //   0    0    0     1
    public void setParallel(float fovy, float aspectRatio, float near, float far) {
        if (fovy <= 0.0f || aspectRatio <= 0.0f || near == far)
            throw new IllegalArgumentException();
        float h = fovy;
        float w = aspectRatio * h;
        float d = far - near;
        setProjection(PARALLEL, fovy, aspectRatio, near, far, new float[] {
            2.0f / w, 0.0f,     0.0f,         0.0f,
            0.0f,     2.0f / h, 0.0f,         0.0f,
            0.0f,     0.0f,     -2.0f / d,    -(near + far) / d,
            0.0f,     0.0f,     0.0f,         1.0f });
    }

    private void setProjection(int type, float fovy, float aspectRatio, float near, float far, float[] matrix) {
        projectionType = type;
        params[0] = fovy;
        params[1] = aspectRatio;
        params[2] = near;
        params[3] = far;
        projection.set(matrix);
    }

    public int getProjection(Transform transform) {
        if (transform != null)
            transform.set(projection);
        return projectionType;
    }

    public int getProjection(float[] params) {
        if (params != null && projectionType != GENERIC)
            System.arraycopy(this.params, 0, params, 0, 4);
        return projectionType;
    }

    public Object3D duplicate() {
        Camera copy = (Camera) super.duplicate();
        copy.params = params.clone();
        copy.projection = new Transform();
        copy.projection.set(projection);
        return copy;
    }
}
