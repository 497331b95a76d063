// Plain stand-in for the JSR 184 (M3G) API: no registry serves it, so this
// holds only what src/main/java calls, written from those callers.
package javax.microedition.m3g;

// A 4x4 matrix stored row-major (m[row * 4 + column]), as Transform.get/set use it.
// Vectors are columns: transform(v) computes M v, postMultiply(T) computes M T.
public class Transform {

    final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++)
            m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
    }

    public void set(Transform transform) {
        System.arraycopy(transform.m, 0, m, 0, 16);
    }

    public void set(float[] matrix) {
        // A shorter array makes arraycopy throw an index exception, where M3G throws
        // IllegalArgumentException for fewer than 16 elements.
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        // Likewise, fewer than 16 elements gives an index exception here but
        // IllegalArgumentException in M3G.
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    // Gauss-Jordan elimination with partial pivoting
    public void invert() {
        float[] a = new float[16];
        float[] inv = new float[16];
        System.arraycopy(m, 0, a, 0, 16);
        for (int i = 0; i < 16; i++)
            inv[i] = (i % 5 == 0) ? 1.0f : 0.0f;

        for (int col = 0; col < 4; col++) {
            int pivot = col;
            for (int row = col + 1; row < 4; row++)
                if (Math.abs(a[row * 4 + col]) > Math.abs(a[pivot * 4 + col]))
                    pivot = row;
            if (a[pivot * 4 + col] == 0.0f)
                throw new ArithmeticException("singular transform");
            if (pivot != col) {
                for (int k = 0; k < 4; k++) {
                    float t = a[col * 4 + k];
                    a[col * 4 + k] = a[pivot * 4 + k];
                    a[pivot * 4 + k] = t;
                    t = inv[col * 4 + k];
                    inv[col * 4 + k] = inv[pivot * 4 + k];
                    inv[pivot * 4 + k] = t;
                }
            }
            float d = a[col * 4 + col];
            for (int k = 0; k < 4; k++) {
                a[col * 4 + k] /= d;
                inv[col * 4 + k] /= d;
            }
            for (int row = 0; row < 4; row++) {
                if (row == col)
                    continue;
                float f = a[row * 4 + col];
                if (f == 0.0f)
                    continue;
                for (int k = 0; k < 4; k++) {
                    a[row * 4 + k] -= f * a[col * 4 + k];
                    inv[row * 4 + k] -= f * inv[col * 4 + k];
                }
            }
        }
        System.arraycopy(inv, 0, m, 0, 16);
    }

    public void transpose() {
        for (int r = 0; r < 4; r++)
            for (int c = r + 1; c < 4; c++) {
                float t = m[r * 4 + c];
                m[r * 4 + c] = m[c * 4 + r];
                m[c * 4 + r] = t;
            }
    }

    public void postMultiply(Transform transform) {
        postMultiply(transform.m);
    }

    private void postMultiply(float[] b) {
        float[] r = new float[16];
        for (int row = 0; row < 4; row++)
            for (int col = 0; col < 4; col++) {
                float s = 0.0f;
                for (int k = 0; k < 4; k++)
                    s += m[row * 4 + k] * b[k * 4 + col];
                r[row * 4 + col] = s;
            }
        System.arraycopy(r, 0, m, 0, 16);
    }

    // Rotation by angle degrees around the axis (ax ay az), counter-clockwise
    // when looking from the axis tip towards the origin
    public void postRotate(float angle, float ax, float ay, float az) {
        if (angle == 0.0f)
            return;
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0.0f)
            throw new IllegalArgumentException("rotation axis is zero");
        float x = ax / len, y = ay / len, z = az / len;
        double rad = Math.toRadians(angle);
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        float t = 1.0f - c;
        postMultiply(new float[] {
            t * x * x + c,     t * x * y - s * z, t * x * z + s * y, 0.0f,
            t * x * y + s * z, t * y * y + c,     t * y * z - s * x, 0.0f,
            t * x * z - s * y, t * y * z + s * x, t * z * z + c,     0.0f,
            0.0f,              0.0f,              0.0f,              1.0f });
    }

    public void postScale(float sx, float sy, float sz) {
        for (int row = 0; row < 4; row++) {
            m[row * 4] *= sx;
            m[row * 4 + 1] *= sy;
            m[row * 4 + 2] *= sz;
        }
    }

    public void postTranslate(float tx, float ty, float tz) {
        for (int row = 0; row < 4; row++)
            m[row * 4 + 3] += m[row * 4] * tx + m[row * 4 + 1] * ty + m[row * 4 + 2] * tz;
    }

    // Each consecutive 4 floats (x y z w) are replaced by M (x y z w)
    public void transform(float[] vectorArray) {
        if ((vectorArray.length & 3) != 0)
            throw new IllegalArgumentException("length is not a multiple of 4");
        for (int i = 0; i < vectorArray.length; i += 4) {
            float x = vectorArray[i], y = vectorArray[i + 1], z = vectorArray[i + 2], w = vectorArray[i + 3];
            for (int row = 0; row < 4; row++)
                vectorArray[i + row] = m[row * 4] * x + m[row * 4 + 1] * y + m[row * 4 + 2] * z + m[row * 4 + 3] * w;
        }
    }
}
