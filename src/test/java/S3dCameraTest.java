/*
 * Checks S3dCamera's projection onto a 240x320 viewport, the transform it hands to Graphics3D, and
 * that translate keeps the camera's own direction. GluFloat's atan2 and sqrt are also checked
 * against java.lang.Math.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.m3g.Graphics3D;

import org.junit.Before;
import org.junit.Test;

public class S3dCameraTest {

    /**
     * The viewport is static engine state that transformToScreen maps onto, so it is set again
     * before each test.
     */
    @Before
    public void setUpViewport() {
        // as CutScene.init does
        S3dEngine.prepareViewport(0, 0, 240, 320);
    }

    @Test
    public void pointStraightAheadLandsAtViewportCentre() {
        S3dCamera camera = new S3dCamera();
        camera.moveCameraPosition(10, 5, 20, S3dCamera.MOVE_ABSOLUTE);
        camera.setCameraLookAt(-3, 2, -7);

        // halfway between the camera and the point it looks at
        float[] pos = { 3.5f, 3.5f, 6.5f, 1 };
        camera.transformToScreen(pos);

        assertEquals(120, pos[0], 0.01f);
        assertEquals(160, pos[1], 0.01f);
    }

    @Test
    public void frustumCornerLandsAtViewportCorner() {
        // default camera: at the origin looking down -Z, fovy 45, aspect 240/320
        S3dCamera camera = new S3dCamera();
        // Half the frustum height 10 ahead is tan(22.5°) * 10, and half the width is 240/320 =
        // 0.75 of that, so the point is the top right corner: x 240 and, with screen y growing
        // down, y 0.
        float h = (float) Math.tan(Math.toRadians(22.5)) * 10;
        float[] pos = { 0.75f * h, h, -10, 1 };
        camera.transformToScreen(pos);

        assertEquals(240, pos[0], 0.01f);
        assertEquals(0, pos[1], 0.01f);
    }

    @Test
    public void movedCameraKeepsItsDepthAndReachesTheGraphics() {
        S3dCamera camera = new S3dCamera();
        camera.moveCameraPosition(0, 0, 10, S3dCamera.MOVE_ABSOLUTE);
        camera.setCameraLookAt(0, 0, 0);

        // on the near plane, 1 ahead of the camera
        float[] pos = { 0, 0, 9, 1 };
        camera.transformToScreen(pos);
        // The near plane maps to a normalized depth of -1.
        assertEquals(-1, pos[2], 0.001f);

        camera.applyCamera(Graphics3D.getInstance());
        float[] m = new float[16];
        camera.cameraTransform.get(m);
        // The camera transform is read row-major, so m[11] is the z translation, the camera's 10.
        assertEquals(10, m[11], 0.001f);
    }

    @Test
    public void translateKeepsTheCamerasOwnDirection() {
        // another camera, looking along +X, updates its transform first
        S3dCamera other = new S3dCamera();
        other.setCameraLookAt(1, 0, 0);
        // If translate used direction left behind by this update, the look-at below would move off
        // the Z axis.
        other.transformToScreen(new float[] { 1, 0, 0, 1 });

        S3dCamera camera = new S3dCamera();
        // Default camera at the origin looking down -Z; moving 10 along Z shifts the look-at point
        // with it to (0, 0, 9).
        camera.translate(0, 0, 10);
        float[] lookAt = new float[3];
        camera.getCameraLookAt(lookAt);
        assertArrayEquals(new float[] { 0, 0, 9 }, lookAt, 0.001f);
    }

    @Test
    public void gluFloatMatchesMath() {
        // The points cover all four quadrants, both axes, and the negative x-axis at (-3, 0),
        // where atan2 gives π.
        float[][] points = { { 1, 0 }, { 1, 1 }, { 0, 1 }, { -1, 2 }, { -1, 0.5f }, { -3, 0 },
                             { -1, -0.5f }, { -1, -2 }, { 0, -1 }, { 2, -1 }, { 0.3f, -0.01f } };
        for (int i = 0; i < points.length; i++) {
            float x = points[i][0], y = points[i][1];
            assertEquals("atan2(" + y + ", " + x + ")", Math.atan2(y, x), GluFloat.atan2(y, x), 1e-4);
        }
        assertEquals(1.4142135f, GluFloat.sqrt(2), 1e-6f);
        // A perfect square must come out whole.
        assertEquals(12, GluFloat.sqrt(144), 1e-6f);
    }
}
