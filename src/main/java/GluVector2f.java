/**
 * Static 2D vector math on float[2] arrays that writes into the caller's arrays instead of
 * allocating: most operators change their first argument, while assign copies the first into the
 * second. getPerpendicularDistanceSquared works in the static scratch arrays tempV1 and tempV2, so
 * its calls must not overlap across threads.
 */
public class GluVector2f
{
    /**
     * Negative sentinels, distinct from any real squared distance, which is never below 0.
     */
    public static final int PERPENDICULAR_DISTANCE_BEFORE_LINE = -1;
    public static final int PERPENDICULAR_DISTANCE_AFTER_LINE = -2;
        
    static float[] tempV1 = new float[2];
    static float[] tempV2 = new float[2];
        
    public static float dot(float[] v1, float[] v2)
    {
        return v1[0] * v2[0] + v1[1] * v2[1];
    }

    public static void mul(float[] v, float scale)
    {
        v[0] *= scale;
        v[1] *= scale;
    }

    public static void div(float[] v, float divisor)
    {
        // A zero divisor gives an infinite inverse, so the components become infinite or NaN.
        float inverse = 1.0F / divisor;
        v[0] *= inverse;
        v[1] *= inverse;
    }

    public static float magnitude(float[] v)
    {
        return GluFloat.sqrt(v[0] * v[0] + v[1] * v[1]);
    }

    public static float magnitudeSquared(float[] v)
    {
        return v[0] * v[0] + v[1] * v[1];
    }

    public static void neg(float[] v)
    {
        v[0] = -v[0];
        v[1] = -v[1];
    }

    public static void add(float[] v1, float[] v2)
    {
        v1[0] += v2[0];
        v1[1] += v2[1];
    }

    public static void sub(float[] v1, float[] v2)
    {
        v1[0] -= v2[0];
        v1[1] -= v2[1];
    }

    public static void sub(float[] v1, float[] v2, float[] v3)
    {
        v1[0] = v2[0] - v3[0];
        v1[1] = v2[1] - v3[1];
    }

    /**
     * Copies v1 into v2; here the source is the first argument.
     */
    public static void assign(float[] v1, float[] v2)
    {
        v2[0] = v1[0];
        v2[1] = v1[1];
    }

    public static float distance(float[] v1, float[] v2)
    {
        return GluFloat.sqrt(GluVector2f.squaredDistance(v1,v2));
    }

    public static float squaredDistance(float[] v1, float[] v2)
    {
        float dx = v2[0] - v1[0];
        float dy = v2[1] - v1[1];
        return dx * dx + dy * dy;
    }

    public static boolean lineIntersection(float[] va, float[] vb, float[] vc, float[] vd, float[] vi)
    {
        float rn = (va[1]-vc[1])*(vd[0]-vc[0]) - (va[0]-vc[0])*(vd[1]-vc[1]);
        float sn = (va[1]-vc[1])*(vb[0]-va[0]) - (va[0]-vc[0])*(vb[1]-va[1]);
        float  d = (vb[0]-va[0])*(vd[1]-vc[1]) - (vb[1]-va[1])*(vd[0]-vc[0]);

        float r = rn / d;
        float s = sn / d;

        // Both parameters must lie in [0,1], endpoints included. Example: va=(0,0), vb=(2,0),
        // vc=(1,-1), vd=(1,1) give rn=2, sn=2, d=4, so r=s=0.5 and vi=(1,0). Parallel segments
        // make d zero, and the infinite or NaN r then fails this test.
        if (!(r >= 0.0f && r <= 1.0f && s >= 0.0f && s <= 1.0f)) return false;

        if (GluFloat.verboseDebug)
        {
            System.out.println("v3_LineIntersectionXZ:");
            GluVector2f.debug("va", va);
            GluVector2f.debug("vb", vb);
            GluVector2f.debug("vc", vc);
            GluVector2f.debug("vd", vd);
            GluFloat.debug("rn", rn);
            GluFloat.debug("sn", sn);
            GluFloat.debug("r", r);
            GluFloat.debug("s", s);
        }

        // vi may be null when only a yes/no answer is needed.
        if (vi != null)
        {
            vi[0] = va[0] + r * (vb[0] - va[0]);
            vi[1] = va[1] + r * (vb[1] - va[1]);
        }
        return true;
    }
    
    public static float getPerpendicularDistanceSquared(float[] v1, float[] v2, float[] testPoint, boolean onVector) 
    {
        // Project the test point onto the segment v1-v2.
        tempV1[0] = testPoint[0] - v1[0];
        tempV1[1] = testPoint[1] - v1[1];
        tempV2[0] = v2[0] - v1[0];
        tempV2[1] = v2[1] - v1[1];
        float dot = dot(tempV1, tempV2);
        
        // A negative dot product means the point lies behind v1.
        if (dot < 0.0f)
        {
            return PERPENDICULAR_DISTANCE_BEFORE_LINE;
        }
        else
        {
            float lsq = GluVector2f.magnitudeSquared(tempV2);  
            // dot/lsq is the foot's fraction along the segment; 1 or more, or a zero-length
            // segment (0 >= 0), gives AFTER_LINE. Example: v1=(0,0), v2=(4,0), testPoint=(1,3):
            // dot=4, lsq=16, fraction 0.25, foot (1,0), result 9.
            if (dot >= lsq)
            {
                return PERPENDICULAR_DISTANCE_AFTER_LINE;
            }
            else
            {
                dot /= lsq;
                float dx = testPoint[0] - (v1[0] + tempV2[0] * dot);
                float dy = testPoint[1] - (v1[1] + tempV2[1] * dot);
                return dx*dx + dy*dy;
            }
        }
    }

    public static void lerp(float[] a, float[] b, float t)
    {
        // t=0 keeps a, t=1 gives b.
        a[0] = a[0] + (b[0] - a[0])*t;
        a[1] = a[1] + (b[1] - a[1])*t;
    }

    public static void lerp(float[] a, float[] b, float t, float[] out)
    {
        out[0] = a[0] + (b[0] - a[0])*t;
        out[1] = a[1] + (b[1] - a[1])*t;
    }

    public static void normalize(float[] v)
    {
        float f = GluFloat.sqrt(v[0]*v[0] + v[1]*v[1]);
        // A zero vector is left unchanged instead of dividing by zero.
        if (f == 0) return;
        f = 1.0f / f;
        v[0] *= f;
        v[1] *= f;
    }

    public static void debug(String s, float[] v)
    {
        System.out.println(s + " = " + GluFloat.value(v[0]) + ", " + GluFloat.value(v[1]));
    }
}
