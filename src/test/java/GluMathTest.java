/*
 * Checks two XZ-plane helpers of GluVector3f and one GluString replacement against values worked
 * out by hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GluMathTest {

    @Test
    public void circlesAndPerpendicularDistancesXZ() {
        float[] c = { 0, 0, 0 };
        // The radii sum to 4, more than the centre distance 3, so the circles meet; radii 1 and 1
        // sum to 2, short of 3, so they do not.
        assertTrue(GluVector3f.circleIntersectionXZ(c, 2, new float[] { 3, 0, 0 }, 2));
        assertFalse(GluVector3f.circleIntersectionXZ(c, 1, new float[] { 3, 0, 0 }, 1));

        // a point 5 above the segment and 2 beside it: in XZ it is 2 away
        float[] a = { 0, 0, 0 }, b = { 10, 0, 0 }, p = { 4, 5, 2 };
        assertEquals(2, GluVector3f.getPerpendicularDistanceXZ(a, b, p, false), 0.001f);
        // The squared form of the same distance: 2 * 2 = 4.
        assertEquals(4, GluVector3f.getPerpendicularDistanceSquaredXZ(a, b, p, false), 0.001f);
    }

    /**
     * The replacement text contains the searched text, so a replace that scanned its own inserted
     * text again would never finish; the timeout turns that into a failure instead of a hang.
     */
    @Test(timeout = 2000)
    public void replaceByTextHoldingWhatItReplaces() {
        assertEquals("50%%", GluString.replace("50%", "%", "%%"));
    }
}
