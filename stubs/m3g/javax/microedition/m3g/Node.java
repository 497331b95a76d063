// Plain stand-in for the JSR 184 (M3G) API: no registry serves it, so this
// holds only what src/main/java calls, written from those callers.
package javax.microedition.m3g;

// Holds the Transformable components: composite C = T R S M
public abstract class Node extends Object3D {

    float tx, ty, tz;
    float sx = 1.0f, sy = 1.0f, sz = 1.0f;
    float angle, ax, ay, az;
    Transform matrix = new Transform();

    public void setTransform(Transform transform) {
        if (transform == null)
            matrix.setIdentity();
        else
            matrix.set(transform);
    }

    public void translate(float x, float y, float z) {
        tx += x;
        ty += y;
        tz += z;
    }

    // This node's own composite transform T R S M (its parents are not included)
    public void getCompositeTransform(Transform transform) {
        transform.setIdentity();
        transform.postTranslate(tx, ty, tz);
        transform.postRotate(angle, ax, ay, az);
        transform.postScale(sx, sy, sz);
        transform.postMultiply(matrix);
    }

    public Object3D duplicate() {
        Node copy = (Node) super.duplicate();
        copy.matrix = new Transform();
        copy.matrix.set(matrix);
        return copy;
    }
}
