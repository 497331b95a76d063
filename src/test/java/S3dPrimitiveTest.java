import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;

import org.junit.Test;

public class S3dPrimitiveTest {

    @Test
    public void cuboidHasAVertexForEachStripCorner() {
        // Four vertices for each of the six faces gives 24.
        Mesh mesh = S3dPrimitiveCuboid.create(null, null, null, new int[] { 10, 10, 10 }, 0);
        // six faces of four
        assertEquals(24, mesh.getVertexBuffer().getVertexCount());
    }

    @Test
    public void triStripSplitsTheTextureOverItsQuads() {
        // a texture without regions: each quad starts with the whole of it
        S3dResource texture = new S3dResource();
        texture.ref = new Object[] { new Texture2D(new Image2D(Image2D.RGB, new Image())), null };
        // The cache must exist before begin.
        S3dPrimitiveTriStrip.createCache(2);

        // one split along, two rows across showing the texture once: each row takes half its height
        S3dPrimitiveTriStrip.begin(texture, 2);
        S3dPrimitiveTriStrip.startNewRow(0, 0, 0, 0, 0, 20);
        S3dPrimitiveTriStrip.addTriStripSplit(0, 1, 1, 2, 1, 10, 0, 0, 10, 0, 20);
        byte[] uv = S3dPrimitiveTriStrip.lockedVBQuadUVCoordinateData;
        // v runs over bytes -128..127. Halving the height splits it at -1, so row one spans -128
        // to -1 and row two spans -1 to 127.
        assertEquals(-128, uv[1]);
        assertEquals(-1, uv[3]);
        assertEquals(-1, uv[9]);
        assertEquals(127, uv[11]);

        // two splits along showing the texture once, one row across asked to show it twice
        S3dPrimitiveTriStrip.begin(texture, 2);
        S3dPrimitiveTriStrip.startNewRow(0, 0, 0, 0, 0, 20);
        S3dPrimitiveTriStrip.addTriStripSplit(0, 2, 1, 1, 2, 10, 0, 0, 10, 0, 20);
        uv = S3dPrimitiveTriStrip.lockedVBQuadUVCoordinateData;
        // Along the strip, u meets at -1 between the two splits and ends at 127.
        assertEquals(-1, uv[4]);
        assertEquals(-1, uv[8]);
        assertEquals(127, uv[12]);
    }
}
