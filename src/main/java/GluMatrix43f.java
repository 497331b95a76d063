/**
 * Treats a 12-float array as a row-major 3 by 4 affine matrix: rows start at indices 0, 4 and 8,
 * the translation sits at 3, 7 and 11, and a bottom row of 0 0 0 1 is implied. Results go into
 * arrays the caller passes. mul adds a[3], a[7] and a[11] unscaled because of that implied row.
 * lookAt builds its axes in the three static scratch vectors, so their contents change on every
 * call.
 */
public class GluMatrix43f {

    static float[] forward = new float[3];
    static float[] side    = new float[3];
    static float[] up      = new float[3];

    public static void setIdentity(float[] a) {
        a[10] = 1.0f;
        a[5]  = 1.0f;
        a[0]  = 1.0f;
        a[11] = a[9] = a[8] = a[7] = a[6] = a[4] = a[3] = a[2] = a[1] = 0.0f;
    }

    public static void assign(float[] a, float[] b) {
        System.arraycopy(a, 0, b, 0, 12);
    }

    public static void setPosition(float[] m, float x, float y, float z, int other) {
        // other scales the old translation: 0 replaces it with (x, y, z), and 1 adds (x, y, z) to
        // it.
        m[3]  = (m[3]  * other) + x;
        m[7]  = (m[7]  * other) + y;
        m[11] = (m[11] * other) + z;
    }

    public static void getPosition(float[] m, float[] out) {
        out[0] = m[3];
        out[1] = m[7];
        out[2] = m[11];
        if (out.length == 4)
            out[3] = 1.0f;
    }

    /**
     * Transposes only the 3 by 3 part and zeroes the translation, which for a pure rotation gives
     * its inverse; out must be a different array from m.
     */
    public static void transpose(float[] m, float[] out) {
        out[0] = m[0];
        out[1] = m[4];
        out[2] = m[8];
        out[3] = 0.0f;
        out[4] = m[1];
        out[5] = m[5];
        out[6] = m[9];
        out[7] = 0.0f;
        out[8] = m[2];
        out[9] = m[6];
        out[10] = m[10];
        out[11] = 0.0f;
    }

    /**
     * Scales the rows of the 3 by 3 part by x, y and z and leaves the translation untouched, the
     * same as multiplying by a diagonal scale from the left.
     */
    public static void scale(float[] m, float scaleX, float scaleY, float scaleZ) {
        m[0] *= scaleX;
        m[1] *= scaleX;
        m[2] *= scaleX;

        m[4] *= scaleY;
        m[5] *= scaleY;
        m[6] *= scaleY;

        m[8] *= scaleZ;
        m[9] *= scaleZ;
        m[10] *= scaleZ;
    }

    public static void transform(float[] m, float[] v) {
        transform(m, v, v);
    }

    public static void transform(float[] m, float[] v, float[] r) {
        // v[3] acts as w, so v needs four elements: 1 applies the translation to a point, and 0
        // leaves a direction unmoved. Results go to locals first, so r may be v; only r[0..2] are
        // written.
        float v0 = (m[0] * v[0]) + (m[1] * v[1]) + (m[2] * v[2]) + (m[3] * v[3]);
        float v1 = (m[4] * v[0]) + (m[5] * v[1]) + (m[6] * v[2]) + (m[7] * v[3]);
        float v2 = (m[8] * v[0]) + (m[9] * v[1]) + (m[10] * v[2]) + (m[11] * v[3]);
        r[0] = v0;
        r[1] = v1;
        r[2] = v2;
    }

    /**
     * Vector or point may be transformed by a matrix with: (Matrix * Vector)
     */
    public static void mul(float[] a, float[] b, float[] c) {
        // Computes a * b; c must be a different array from a and b, since entries of c are written
        // while a and b are still being read.
        c[0]  = (a[0]  * b[0]) + (a[1]  * b[4]) + (a[2]  * b[8]);
        c[1]  = (a[0]  * b[1]) + (a[1]  * b[5]) + (a[2]  * b[9]);
        c[2]  = (a[0]  * b[2]) + (a[1]  * b[6]) + (a[2]  * b[10]);
        c[3]  = (a[0]  * b[3]) + (a[1]  * b[7]) + (a[2]  * b[11]) + a[3];
        c[4]  = (a[4]  * b[0]) + (a[5]  * b[4]) + (a[6]  * b[8]);
        c[5]  = (a[4]  * b[1]) + (a[5]  * b[5]) + (a[6]  * b[9]);
        c[6]  = (a[4]  * b[2]) + (a[5]  * b[6]) + (a[6]  * b[10]);
        c[7]  = (a[4]  * b[3]) + (a[5]  * b[7]) + (a[6]  * b[11]) + a[7];
        c[8]  = (a[8]  * b[0]) + (a[9]  * b[4]) + (a[10] * b[8]);
        c[9]  = (a[8]  * b[1]) + (a[9]  * b[5]) + (a[10] * b[9]);
        c[10] = (a[8]  * b[2]) + (a[9]  * b[6]) + (a[10] * b[10]);
        c[11] = (a[8]  * b[3]) + (a[9]  * b[7]) + (a[10] * b[11]) + a[11];
    }

    public static void mul(float[] a, float[] b) {
        // Computes into locals so the product a * b can replace a.
        float c0  = (a[0]  * b[0]) + (a[1]  * b[4]) + (a[2]  * b[8]);
        float c1  = (a[0]  * b[1]) + (a[1]  * b[5]) + (a[2]  * b[9]);
        float c2  = (a[0]  * b[2]) + (a[1]  * b[6]) + (a[2]  * b[10]);
        float c3  = (a[0]  * b[3]) + (a[1]  * b[7]) + (a[2]  * b[11]) + a[3];
        float c4  = (a[4]  * b[0]) + (a[5]  * b[4]) + (a[6]  * b[8]);
        float c5  = (a[4]  * b[1]) + (a[5]  * b[5]) + (a[6]  * b[9]);
        float c6  = (a[4]  * b[2]) + (a[5]  * b[6]) + (a[6]  * b[10]);
        float c7  = (a[4]  * b[3]) + (a[5]  * b[7]) + (a[6]  * b[11]) + a[7];
        float c8  = (a[8]  * b[0]) + (a[9]  * b[4]) + (a[10] * b[8]);
        float c9  = (a[8]  * b[1]) + (a[9]  * b[5]) + (a[10] * b[9]);
        float c10 = (a[8]  * b[2]) + (a[9]  * b[6]) + (a[10] * b[10]);
        float c11 = (a[8]  * b[3]) + (a[9]  * b[7]) + (a[10] * b[11]) + a[11];
        a[0] = c0;
        a[1] = c1;
        a[2] = c2;
        a[3] = c3;
        a[4] = c4;
        a[5] = c5;
        a[6] = c6;
        a[7] = c7;
        a[8] = c8;
        a[9] = c9;
        a[10] = c10;
        a[11] = c11;
    }

    public static void setRotation(float angle, float[] xyz, float[] r) {
        setRotation(angle, xyz[0], xyz[1], xyz[2], r);
    }

    /**
     * Fills only the 3 by 3 part with a rotation by angle about the axis (x, y, z). The formula
     * assumes a unit-length axis, and entries 3, 7 and 11 keep their values.
     */
    public static void setRotation(float angle, float x, float y, float z, float[] r) {
        float c = GluFloat.cos(angle);
        float s = GluFloat.sin(angle);
        float xx = x * x;
        float xy = x * y;
        float xz = x * z;
        float yy = y * y;
        float yz = y * z;
        float zz = z * z;

        r[0]  = xx + (c * (1.0f - xx));
        r[1]  = xy + (c * (0.0f - xy))  - (s * z);
        r[2]  = xz + (c * (0.0f - xz))  + (s * y);
        r[4]  = xy + (c * (0.0f - xy))  + (s * z);
        r[5]  = yy + (c * (1.0f - yy));
        r[6]  = yz + (c * (0.0f - yz))  - (s * x);
        r[8]  = xz + (c * (0.0f - xz))  - (s * y);
        r[9]  = yz + (c * (0.0f - yz))  + (s * x);
        r[10] = zz + (c * (1.0f - zz));
    }

    /**
     * Puts side, up and negated forward into columns 0, 1 and 2 of the 3 by 3 part. up is
     * recomputed as the cross product of side and forward, so the three axes are orthogonal. The
     * translation is not written, and eye only sets the direction.
     */
    public static void lookAt(float[] eye, float[] center, float[] upVector, float[] r) {
        forward[0] = center[0] - eye[0];
        forward[1] = center[1] - eye[1];
        forward[2] = center[2] - eye[2];
        GluVector3f.normalize(forward);
        GluVector3f.cross(forward, upVector, side);
        GluVector3f.normalize(side);
        GluVector3f.cross(side, forward, up);

        // Assume that the destination matrix is filled with zeroes
        r[0] = side[0];
        r[4] = side[1];
        r[8] = side[2];

        r[1] = up[0];
        r[5] = up[1];
        r[9] = up[2];

        r[2] = -forward[0];
        r[6] = -forward[1];
        r[10] = -forward[2];
    }

    public static void debug(String label, float[] v) {
        System.out.println(label + " = " + GluFloat.value(v[0]) + " " + GluFloat.value(v[1]) + " " + GluFloat.value(v[2]) + " " + GluFloat.value(v[3]) );
        System.out.println(label + " = " + GluFloat.value(v[4]) + " " + GluFloat.value(v[5]) + " " + GluFloat.value(v[6]) + " " + GluFloat.value(v[7]) );
        System.out.println(label + " = " + GluFloat.value(v[8]) + " " + GluFloat.value(v[9]) + " " + GluFloat.value(v[10]) + " " + GluFloat.value(v[11]) );
    }

}
