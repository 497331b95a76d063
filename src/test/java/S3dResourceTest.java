/*
 * Builds small M3G scene graphs in memory and checks S3dResource against them. It looks up meshes,
 * cameras and appearance ids through nested groups and maps S3dAppearance culling modes onto
 * PolygonMode. It checks the alpha threshold of a blended appearance and where paint3DMultiple
 * leaves its nodes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

import org.junit.Test;

public class S3dResourceTest
{
	/**
	 * A minimal mesh: an empty vertex buffer, one strip of three indices starting at 0, and its
	 * own Appearance.
	 */
	private static Mesh mesh()
	{
		return new Mesh(new VertexBuffer(), new TriangleStripArray(0, new int[] { 3 }), new Appearance());
	}

	@Test
	public void nestedGroupsCountTheirMeshesAndCameras()
	{
		// world: [ group: [ mesh a, camera a ], mesh b, camera b ]
		Mesh a = mesh(), b = mesh();
		Camera cameraB = new Camera();
		Group group = new Group();
		group.addChild(a);
		group.addChild(new Camera());
		World world = new World();
		world.addChild(group);
		world.addChild(b);
		world.addChild(cameraB);

		// The cache must exist before create.
		S3dResource.createCache(1);
		S3dResource scene = S3dResource.create(false);
		scene.ref = new Object[] { world, a }; // as loadMesh leaves it

		// Counting goes through the group in child order: a is mesh 0 and b mesh 1; likewise the
		// group's camera is 0 and cameraB is 1.
		assertSame(b, S3dResource.getSubMesh(world, 1));
		assertSame(cameraB, scene.getCamera(1));
		// Appearances are gathered first; each mesh has its own Appearance, so the two ids must
		// differ.
		S3dResource.fillAppearanceArray();
		int idB = S3dResource.getAppearanceID(scene, 1);
		assertNotEquals(-1, idB);
		assertNotEquals(S3dResource.getAppearanceID(scene, 0), idB);
	}

	@Test
	public void cullingAndTranslucentSurfaces()
	{
		Appearance app = new Appearance();
		app.setPolygonMode(new PolygonMode());
		// S3dAppearance's culling constants are translated into PolygonMode's.
		S3dResource.changePolygonMode(app, S3dAppearance.CULL_FRONT);
		assertEquals(PolygonMode.CULL_FRONT, app.getPolygonMode().getCulling());
		S3dResource.changePolygonMode(app, S3dAppearance.CULL_NONE);
		assertEquals(PolygonMode.CULL_NONE, app.getPolygonMode().getCulling());

		// no partly transparent texel is cut away before blending
		S3dAppearance surface = S3dAppearance.createAppearance(S3dAppearance.MODE_ALPHA_DEPTH);
		assertEquals(0, surface.getNativeModeParameter(S3dAppearance.NATIVE_ALPHATHRESHOLD));
	}

	@Test
	public void paintMultipleLeavesBothNodesAtTheFirstTransform()
	{
		Mesh a = mesh(), b = mesh();
		Group group = new Group();
		group.addChild(a);
		group.addChild(b);
		S3dResource scene = new S3dResource();
		scene.ref = new Object[] { group };
		S3dTransform first = new S3dTransform(), second = new S3dTransform();
		first.postTranslate(1, 2, 3);
		second.postTranslate(4, 6, 8);

		// The driver is set up before anything is painted.
		S3dGfxDriver.init(null);
		scene.paint3DMultiple(a, first, b, second);

		Transform t = new Transform();
		float[] m = new float[16];
		b.getCompositeTransform(t);
		t.get(m);
		// b's composite translation must be first's (1, 2, 3), not second's (4, 6, 8).
		assertArrayEquals(new float[] { 1, 2, 3 }, new float[] { m[3], m[7], m[11] }, 0);
	}
}
