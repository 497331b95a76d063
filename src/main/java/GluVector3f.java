/**
 * Static 3D vector math on float[3] arrays, writing into the caller's arrays: most operators
 * change their first argument, assign copies the first into the second and cross writes its third.
 * The XZ methods treat points as lying on the horizontal plane, leaving y out of segment
 * intersection, circle overlap and point-to-segment distance. The non-accurate distance paths work
 * in the static scratch arrays tempV1 and tempV2, so those calls must not overlap across threads.
 */
public class GluVector3f
{
    /**
     * Unit vectors for 0, 90, 180 and 270 degrees with 90 along +Z; final fixes only the
     * reference, so passing one to a mutating method changes it for every user.
     */
    public static final float[] theta0 = {1.0F, 0.0F, 0.0F};
    public static final float[] theta90 = {0.0F, 0.0F, 1.0F};
    public static final float[] theta180 = {-1.0F, 0.0F, 0.0F};
    public static final float[] theta270 = {0.0F, 0.0F, -1.0F};
    
    /**
     * Negative sentinels from the non-accurate perpendicular-distance paths; a real distance is
     * never below 0.
     */
    public static final int PERPENDICULAR_DISTANCE_BEFORE_LINE = -1;
    public static final int PERPENDICULAR_DISTANCE_AFTER_LINE = -2;
        
    static float[] tempV1 = new float[3];
    static float[] tempV2 = new float[3];

    public static float magnitude(float[] v)
    {
        return GluFloat.sqrt(v[0]*v[0] + v[1]*v[1] + v[2]*v[2]);
    }

    public static float magnitudeSquared(float[] v)
    {
        return v[0]*v[0] + v[1]*v[1] + v[2]*v[2];
    }

    /**
     * Exact compare: 0.0f equals -0.0f, and a NaN component makes the result false.
     */
    public static boolean equals(float[] a, float[] b)
    {
        if (a[0] != b[0]) return false;
        if (a[1] != b[1]) return false;
        if (a[2] != b[2]) return false;
        return true;
    }
    
    /**
     * Truncates each component toward zero to a multiple of q; e.g. q=10 maps 27.9 to 20 and -27.9
     * to -20, and q=0 turns every component into 0.
     */
    public static void quantize(float[] a, int q)
    {
        a[0] = (int)(a[0]/q);
        a[1] = (int)(a[1]/q);
        a[2] = (int)(a[2]/q);
        a[0] *= q;
        a[1] *= q;
        a[2] *= q;
    }

    public static boolean equals(float[] a, float[] b, float tolerance)
    {
        float f = a[0] - b[0];
        // Inclusive: a difference exactly equal to tolerance still passes.
        if (f < -tolerance || f > tolerance) return false;
        f = a[1] - b[1];
        if (f < -tolerance || f > tolerance) return false;
        f = a[2] - b[2];
        if (f < -tolerance || f > tolerance) return false;
        return true;
    }

    public static void normalize(float[] v)
    {
        float f = GluFloat.sqrt(v[0]*v[0] + v[1]*v[1] + v[2]*v[2]);
        // A zero vector is left unchanged.
        if (f == 0) return;
        f = 1.0f / f;
        v[0] *= f;
        v[1] *= f;
        v[2] *= f;
    }

    public static float distance(float[] v1, float[] v2)
    {
        // distance roots squaredDistance; distanceSquared computes the same sum.
        return GluFloat.sqrt(squaredDistance(v1,v2));
    }

    public static float distanceSquared(float[] v1, float[] v2)
    {
        float dx = (v2[0] - v1[0]);
        float dy = (v2[1] - v1[1]);
        float dz = (v2[2] - v1[2]);
        return dx*dx + dy*dy + dz*dz;
    }

    public static float squaredDistance(float[] v1, float[] v2)
    {
        float dx = v2[0] - v1[0];
        float dy = v2[1] - v1[1];
        float dz = v2[2] - v1[2];
        return dx*dx + dy*dy + dz*dz;
    }

    public static float dot(float[] v1, float[] v2)
    {
        return v1[0]*v2[0] + v1[1]*v2[1] + v1[2]*v2[2];
    }

    /**
     * v3 must be a separate array, as later lines read v1 and v2 after earlier ones wrote v3.
     * Example: theta0 × theta90 gives (0,-1,0).
     */
    public static void cross(float[] v1, float[] v2, float[] v3)
    {
        v3[0] = v1[1]*v2[2] - v1[2]*v2[1];
        v3[1] = v1[2]*v2[0] - v1[0]*v2[2];
        v3[2] = v1[0]*v2[1] - v1[1]*v2[0];
    }

    public static void assign(float[] v1, float[] v2)
    {
        v2[0] = v1[0];
        v2[1] = v1[1];
        v2[2] = v1[2];
    }

    public static void neg(float[] v)
    {
        v[0] = -v[0];
        v[1] = -v[1];
        v[2] = -v[2];
    }

    public static void add(float[] v1, float[] v2)
    {
        v1[0] += v2[0];
        v1[1] += v2[1];
        v1[2] += v2[2];
    }

    public static void sub(float[] v1, float[] v2)
    {
        v1[0] -= v2[0];
        v1[1] -= v2[1];
        v1[2] -= v2[2];
    }

    public static void sub(float[] v1, float[] v2, float[] v3)
    {
        v1[0] = v2[0] - v3[0];
        v1[1] = v2[1] - v3[1];
        v1[2] = v2[2] - v3[2];
    }

    public static void mul(float[] v, float scale)
    {
        v[0] *= scale;
        v[1] *= scale;
        v[2] *= scale;
    }

    public static void div(float[] v, float divisor)
    {
        // One reciprocal and three multiplies; a zero divisor gives an infinite inverse.
        float inverse = 1.0F / divisor;
        v[0] *= inverse;
        v[1] *= inverse;
        v[2] *= inverse;
    }

    public static void lerp(float[] a, float[] b, float t, float[] out)
    {
        out[0] = a[0] + (b[0] - a[0])*t;
        out[1] = a[1] + (b[1] - a[1])*t;
        out[2] = a[2] + (b[2] - a[2])*t;
    }

    public static void lerp(float[] a, float[] b, float t)
    {
        a[0] = a[0] + (b[0] - a[0])*t;
        a[1] = a[1] + (b[1] - a[1])*t;
        a[2] = a[2] + (b[2] - a[2])*t;
    }

    public static void closer(float[] a, float[] b, float step)
    {
        // Moves each axis with GluFloat.closer using the same step.
        a[0] = GluFloat.closer(a[0], b[0], step);
        a[1] = GluFloat.closer(a[1], b[1], step);
        a[2] = GluFloat.closer(a[2], b[2], step);
    }

    public static boolean lineIntersectionXZ(float[] va, float[] vb, float[] vc, float[] vd, float[] vi)
    {
        // vi is the intersection point

        float rn = (va[2]-vc[2])*(vd[0]-vc[0]) - (va[0]-vc[0])*(vd[2]-vc[2]);
        float sn = (va[2]-vc[2])*(vb[0]-va[0]) - (va[0]-vc[0])*(vb[2]-va[2]);
        // Same parametric test as the 2D lineIntersection with z in place of y, and the same
        // outcome for parallel segments.
        float  d = (vb[0]-va[0])*(vd[2]-vc[2]) - (vb[2]-va[2])*(vd[0]-vc[0]);

        float r = rn / d;
        float s = sn / d;

        if (!(r >= 0.0f && r <= 1.0f && s >= 0.0f && s <= 1.0f)) return false;

        if (GluFloat.verboseDebug)
        {
            System.out.println("v3_LineIntersectionXZ:");
            GluVector3f.debug("va", va);
            GluVector3f.debug("vb", vb);
            GluVector3f.debug("vc", vc);
            GluVector3f.debug("vd", vd);
            GluFloat.debug("rn", rn);
            GluFloat.debug("sn", sn);
            GluFloat.debug("r", r);
            GluFloat.debug("s", s);
        }

        // Only vi[0] and vi[2] are written, so vi[1] keeps whatever the caller left there.
        if (vi != null)
        {
            vi[0] = va[0] + r * (vb[0] - va[0]);
            vi[2] = va[2] + r * (vb[2] - va[2]);
        }
        return true;
    }

    public static boolean circleIntersectionXZ(float[] c1, float r1, float[] c2, float r2)
    {
        // Compares the squared centre distance in XZ with the squared radius sum, avoiding a root;
        // touching circles do not count. Example: centres 3 apart with radii 1 and 2 give 9 > 9,
        // false.
        if ((r1+r2)*(r1+r2) > (c1[0]-c2[0])*(c1[0]-c2[0])+(c1[2]-c2[2])*(c1[2]-c2[2]))
        {
            return true;
        }
        return false;
    }
    
    // In the non-accurate mode, returns PERPENDICULAR_DISTANCE_BEFORE_LINE or PERPENDICULAR_DISTANCE_AFTER_LINE
    // when the point projects outside the segment, otherwise the distance.
    public static float getPerpendicularDistanceXZ(float[] va, float[] vb, float[] vc, boolean accurate) 
    {
        // Projects onto the infinite line with no clamping, so points past either end still get a
        // distance; a zero-length segment makes u 0/0, NaN.
        if (accurate)
        {
            float _v2_v1_x = vb[0] - va[0];
            float _v2_v1_z = vb[2] - va[2];
            float u = ((vc[0] - va[0])*_v2_v1_x + (vc[2] - va[2])*_v2_v1_z) / (_v2_v1_x*_v2_v1_x + _v2_v1_z*_v2_v1_z);
            float dx = vc[0] - (va[0] + u * _v2_v1_x);
            float dz = vc[2] - (va[2] + u * _v2_v1_z);
            return GluFloat.sqrt(dx*dx + dz*dz);
        }
        else
        {
            // Project the point onto the segment in the XZ plane.
            tempV1[0] = vc[0] - va[0];
            tempV1[1] = 0.0F;
            tempV1[2] = vc[2] - va[2];
            tempV2[0] = vb[0] - va[0];
            tempV2[1] = 0.0F;
            tempV2[2] = vb[2] - va[2];
            float dot = dot(tempV1, tempV2);

            if (dot < 0)
            {
                return PERPENDICULAR_DISTANCE_BEFORE_LINE;
            }
            else
            {
                float lsq = dot(tempV2, tempV2);  
                // Mirror of the 2D check: a foot at or past vb, or a zero-length segment with dot
                // and lsq both 0, returns AFTER_LINE.
                if (lsq <= dot)
                {
                    return PERPENDICULAR_DISTANCE_AFTER_LINE;
                }
                else
                {
                    dot /= lsq;
                    // The foot takes vc's own y, so only XZ separation counts. Example:
                    // va=(0,0,0), vb=(4,0,0), vc=(1,5,3): dot=4, lsq=16, fraction 0.25, foot
                    // (1,5,0), distance 3.
                    return distance(vc, new float[] {va[0] + tempV2[0] * dot, vc[1], va[2] + tempV2[2] * dot});
                }
            }
        }
    }
    
    public static float getPerpendicularDistanceSquaredXZ(float[] v1, float[] v2, float[] v3, boolean accurate) 
    {
        // Same two modes as getPerpendicularDistanceXZ without the final root, so the accurate
        // mode on that example yields 9.
        if (accurate)
        {
            float _v2_v1_x = v2[0] - v1[0];
            float _v2_v1_z = v2[2] - v1[2];
            float u = ((v3[0] - v1[0])*_v2_v1_x + (v3[2] - v1[2])*_v2_v1_z) / (_v2_v1_x*_v2_v1_x + _v2_v1_z*_v2_v1_z);
            float dx = v3[0] - (v1[0] + u * _v2_v1_x);
            float dz = v3[2] - (v1[2] + u * _v2_v1_z);
            return dx*dx + dz*dz;
        }
        else
        {
            // Project the point onto the segment in the XZ plane.
            tempV1[0] = v3[0] - v1[0];
            tempV1[1] = 0.0F;
            tempV1[2] = v3[2] - v1[2];
            tempV2[0] = v2[0] - v1[0];
            tempV2[1] = 0.0F;
            tempV2[2] = v2[2] - v1[2];
            float dot = dot(tempV1, tempV2);

            if (dot < 0)
            {
                return PERPENDICULAR_DISTANCE_BEFORE_LINE;
            }
            else
            {
                float lsq = dot(tempV2, tempV2);  
                if (lsq <= dot)
                {
                    return PERPENDICULAR_DISTANCE_AFTER_LINE;
                }
                else
                {
                    dot /= lsq;
                    return distanceSquared(v3, new float[] {v1[0] + tempV2[0] * dot, v3[1], v1[2] + tempV2[2] * dot});
                }
            }
        }
    }
    
    public static void debug(String s, float[] v)
    {
        System.out.println(s + " = " + GluFloat.value(v[0]) + ", " + GluFloat.value(v[1]) + ", " + GluFloat.value(v[2]));
    }
}
