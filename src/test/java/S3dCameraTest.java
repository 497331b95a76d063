import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class S3dCameraTest {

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
        float h = (float) Math.tan(Math.toRadians(22.5)) * 10;
        float[] pos = { 0.75f * h, h, -10, 1 };
        camera.transformToScreen(pos);

        assertEquals(240, pos[0], 0.01f);
        assertEquals(0, pos[1], 0.01f);
    }

    @Test
    public void gluFloatMatchesMath() {
        float[][] points = { { 1, 0 }, { 1, 1 }, { 0, 1 }, { -1, 2 }, { -1, 0.5f }, { -3, 0 },
                             { -1, -0.5f }, { -1, -2 }, { 0, -1 }, { 2, -1 }, { 0.3f, -0.01f } };
        for (int i = 0; i < points.length; i++) {
            float x = points[i][0], y = points[i][1];
            assertEquals("atan2(" + y + ", " + x + ")", Math.atan2(y, x), GluFloat.atan2(y, x), 1e-4);
        }
        assertEquals(1.4142135f, GluFloat.sqrt(2), 1e-6f);
        assertEquals(12, GluFloat.sqrt(144), 1e-6f);
    }
}
