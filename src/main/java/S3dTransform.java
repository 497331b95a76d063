/*
 * Wraps an M3G Transform so callers can compose, invert and copy transforms and read or write the
 * translation directly. Most methods forward to the wrapped xform; the position methods copy the
 * whole 4x4 matrix into a shared scratch array, edit it and write it back.
 */
import javax.microedition.m3g.Transform;

public class S3dTransform
{
    public S3dTransform()
    {
        xform = new Transform();
    }
    public Transform xform;

    /**
     * Indices into the 16-float row-major array used by get and setTransform, so M14, M24 and M34
     * (3, 7, 11) hold the translation.
     */
    public static final int M11 = 0;
    public static final int M12 = 1;
    public static final int M13 = 2;
    public static final int M14 = 3;
    public static final int M21 = 4;
    public static final int M22 = 5;
    public static final int M23 = 6;
    public static final int M24 = 7;
    public static final int M31 = 8;
    public static final int M32 = 9;
    public static final int M33 = 10;
    public static final int M34 = 11;
    public static final int M41 = 12;
    public static final int M42 = 13;
    public static final int M43 = 14;
    public static final int M44 = 15;
    
    public void setIdentity()
    {
        xform.setIdentity();
    }

    public void set(S3dTransform other)
    {
        xform.set(other.xform);
    }

    public void set(Transform other)
    {
        xform.set(other);
    }
    
    public void invert()
    {
        xform.invert();
    }

    public void postMultiply(S3dTransform t)
    {
        xform.postMultiply(t.xform);
    }

    public void postTranslate(float x, float y, float z)
    {
        xform.postTranslate(x, y, z);
    }

    public void postRotate(float angle, int x, int y, int z)
    {
        xform.postRotate(angle, x, y, z);
    }

    public void postScale(float x, float y, float z)
    {
        xform.postScale(x, y, z);
    }

    /**
     * Scratch array shared by every instance and overwritten by each position call.
     */
    private static final float tmpMatrix[] = new float[16];
    public void getPosition(float[] v)
    {
        xform.get(tmpMatrix);
        v[0] = tmpMatrix[3];
        v[1] = tmpMatrix[7];
        v[2] = tmpMatrix[11];
    }
    
    public void setPosition(float[] v)
    {
        // Reading the full matrix first keeps rotation and scale intact; only the three
        // translation entries change before the set.
        xform.get(tmpMatrix);
        tmpMatrix[3] = v[0];
        tmpMatrix[7] = v[1];
        tmpMatrix[11] = v[2];
        xform.set(tmpMatrix);
    }

    public void setPosition(float x, float y, float z)
    {
        xform.get(tmpMatrix);
        tmpMatrix[3] = x;
        tmpMatrix[7] = y;
        tmpMatrix[11] = z;
        xform.set(tmpMatrix);
    }

    /**
     * t must hold at least 16 floats.
     */
    public void get(float t[])
    {
        xform.get(t);
    }

    public void setTransform(float t[])
    {
        xform.set(t);
    }
}
