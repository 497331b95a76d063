/**
 * Works on 16-float row-major 4 by 4 matrices, with the translation at indices 3, 7 and 11 and the
 * bottom row at 12 to 15. Rotation and lookAt delegate to GluMatrix43f, which writes only the
 * upper 3 by 3 part. As a result, setRotation leaves the translation and the bottom row as they
 * were, and lookAt sets only the bottom row itself. project chains two transform calls to map an
 * object point through modelview and projection into a 0 to 1 range.
 */
public class GluMatrix44f {

    /**
     * Copies the contents of one matrix to another.
     * @param a matrix to copy
     * @param b destination matrix
     */
    public static void assign(float[] a, float[] b) {
        System.arraycopy(a, 0, b, 0, 16);
    }

    /**
     * other scales the old translation: 0 replaces it, and 1 adds (x, y, z) to it.
     */
    public static void setPosition(float[] m, float x, float y, float z, int other) {
        m[3] = (m[3] * other) + x;
        m[7] = (m[7] * other) + y;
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
     * out must differ from m, since m is read at mirrored indices after out has been written
     * there.
     */
    public static void transpose(float[] m, float[] out) {
        out[0] = m[0];
        out[1] = m[4];
        out[2] = m[8];
        out[3] = m[12];
        out[4] = m[1];
        out[5] = m[5];
        out[6] = m[9];
        out[7] = m[13];
        out[8] = m[2];
        out[9] = m[6];
        out[10] = m[10];
        out[11] = m[14];
        out[12] = m[3];
        out[13] = m[7];
        out[14] = m[11];
        out[15] = m[15];
    }

    public static void transform(float[] m, float[] v) {
        transform(m, v, v);
    }

    public static void transform(float[] m, float[] v, float[] r) {
        // All four results are held in locals first, so r may be the same array as v.
        float v0 = (m[0] * v[0]) + (m[1] * v[1]) + (m[2] * v[2]) + (m[3] * v[3]);
        float v1 = (m[4] * v[0]) + (m[5] * v[1]) + (m[6] * v[2]) + (m[7] * v[3]);
        float v2 = (m[8] * v[0]) + (m[9] * v[1]) + (m[10] * v[2]) + (m[11] * v[3]);
        float v3 = (m[12] * v[0]) + (m[13] * v[1]) + (m[14] * v[2]) + (m[15] * v[3]);
        r[0] = v0;
        r[1] = v1;
        r[2] = v2;
        r[3] = v3;
    }

    /**
     * Vector or point may be transformed by a matrix with: (Matrix * Vector)
     */
    public static void mul(float[] a, float[] b, float[] c) {
        // Computes a * b including the bottom row; c must be an array other than a and b, because
        // c is written while they are still being read.
        c[0] = (a[0] * b[0]) + (a[1] * b[4]) + (a[2] * b[8]) + (a[3] * b[12]);
        c[1] = (a[0] * b[1]) + (a[1] * b[5]) + (a[2] * b[9]) + (a[3] * b[13]);
        c[2] = (a[0] * b[2]) + (a[1] * b[6]) + (a[2] * b[10]) + (a[3] * b[14]);
        c[3] = (a[0] * b[3]) + (a[1] * b[7]) + (a[2] * b[11]) + (a[3] * b[15]);

        c[4] = (a[4] * b[0]) + (a[5] * b[4]) + (a[6] * b[8]) + (a[7] * b[12]);
        c[5] = (a[4] * b[1]) + (a[5] * b[5]) + (a[6] * b[9]) + (a[7] * b[13]);
        c[6] = (a[4] * b[2]) + (a[5] * b[6]) + (a[6] * b[10]) + (a[7] * b[14]);
        c[7] = (a[4] * b[3]) + (a[5] * b[7]) + (a[6] * b[11]) + (a[7] * b[15]);

        c[8] = (a[8] * b[0]) + (a[9] * b[4]) + (a[10] * b[8]) + (a[11] * b[12]);
        c[9] = (a[8] * b[1]) + (a[9] * b[5]) + (a[10] * b[9]) + (a[11] * b[13]);
        c[10] = (a[8] * b[2]) + (a[9] * b[6]) + (a[10] * b[10]) + (a[11] * b[14]);
        c[11] = (a[8] * b[3]) + (a[9] * b[7]) + (a[10] * b[11]) + (a[11] * b[15]);

        c[12] = (a[12] * b[0]) + (a[13] * b[4]) + (a[14] * b[8]) + (a[15] * b[12]);
        c[13] = (a[12] * b[1]) + (a[13] * b[5]) + (a[14] * b[9]) + (a[15] * b[13]);
        c[14] = (a[12] * b[2]) + (a[13] * b[6]) + (a[14] * b[10]) + (a[15] * b[14]);
        c[15] = (a[12] * b[3]) + (a[13] * b[7]) + (a[14] * b[11]) + (a[15] * b[15]);
    }

    public static void setRotation(float angle, float[] xyz, float[] dest) {
        GluMatrix43f.setRotation(angle, xyz[0], xyz[1], xyz[2], dest);
    }

    public static void setRotation(float angle, float x, float y, float z, float[] dest) {
        GluMatrix43f.setRotation(angle, x, y, z, dest);
    }

    public static void lookAt(float[] eye, float[] center, float[] upVector, float[] r) {
        GluMatrix43f.lookAt(eye, center, upVector, r);
        // The 3 by 4 lookAt leaves the bottom row alone, so it is set to 0 0 0 1 here; entries 3,
        // 7 and 11 are still not written.
        r[12] = r[13] = r[14] = 0.0f;
        r[15] = 1.0f;
    }

    public static boolean project(float[] obj, float[] matModelView, float[] matProjection, float[] out) {
        // Two scratch arrays are allocated on each call.
        float[] objPoint = new float[4];
        float[] objTemp = new float[4];
        objPoint[0] = obj[0];
        objPoint[1] = obj[1];
        objPoint[2] = obj[2];
        // w is set to 1 so the modelview translation applies to the point.
        objPoint[3] = 1.0f;
        transform(matModelView, objPoint, objTemp);
        transform(matProjection, objTemp, objPoint);

        // A zero w allows no perspective divide; this is reported as false with out unchanged.
        if (GluFloat.isZero(objPoint[3]))
            return false;

        objPoint[0] /= objPoint[3];
        objPoint[1] /= objPoint[3];
        objPoint[2] /= objPoint[3];

        // Maps normalized coordinates from -1..1 to 0..1: x 0.5 with w 1 becomes 0.75.
        objPoint[0] = objPoint[0] * 0.5f + 0.5f;
        objPoint[1] = objPoint[1] * 0.5f + 0.5f;
        objPoint[2] = objPoint[2] * 0.5f + 0.5f;

        out[0] = objPoint[0];
        out[1] = objPoint[1];
        out[2] = objPoint[2];

        return true;
    }

    public static void setIdentity(float[] m) {
        m[15] = 1.0f;
        m[10] = 1.0f;
        m[5] = 1.0f;
        m[0] = 1.0f;
        m[14] = m[13] = m[12] = m[11] = m[9] = m[8] = m[7] = m[6] = m[4] = m[3] = m[2] = m[1] = 0.0f;
    }

    /**
     * Prints one labelled matrix row per line.
     */
    public static void debug(String label, float[] v) {
        System.out.println(label + " = " + GluFloat.value(v[0]) + " " + GluFloat.value(v[1]) + " " + GluFloat.value(v[2]) + " " + GluFloat.value(v[3]) );
        System.out.println(label + " = " + GluFloat.value(v[4]) + " " + GluFloat.value(v[5]) + " " + GluFloat.value(v[6]) + " " + GluFloat.value(v[7]) );
        System.out.println(label + " = " + GluFloat.value(v[8]) + " " + GluFloat.value(v[9]) + " " + GluFloat.value(v[10]) + " " + GluFloat.value(v[11]) );
        System.out.println(label + " = " + GluFloat.value(v[12]) + " " + GluFloat.value(v[13]) + " " + GluFloat.value(v[14]) + " " + GluFloat.value(v[15]) );
    }

}
