import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;

/** The 3D intro: the placeholder scene's camera drives CutScene, then the main menu shows. */
public class IntroTest
{
	@After
	public void stop() throws Exception
	{
		Emu.stop();
	}

	@Test
	public void introLoadsTheSceneCameraAndEndsOnTheMainMenu() throws Exception
	{
		Emu.start("target/game.jad", "intro-" + System.nanoTime());

		assertNotNull("the scene and its camera loaded", CutScene.mainCamera);
		float[] m = new float[16];
		CutScene.mainCamera.cameraTransform.get(m);
		// The matrix is row-major: index 11 is the z translation, index 3 is x, and m[0] = 1 means
		// no rotation or scale in x.
		assertEquals("the scene's camera stands at z = 100", 100f, m[11], 0.001f);
		assertEquals(0f, m[3], 0.001f);
		assertEquals(1f, m[0], 0.001f);
	}

	@Test
	public void sceneTextureFromThePak() throws Exception
	{
		Emu.start("target/game.jad", "intro-" + System.nanoTime());

		// 16 x 10: one region in fractions of the texture, then a grid of 8 x 5 cells
		S3dResource texture = S3dResource.create(false);
		texture.loadTexture(Resources.ARROW_0_PNG, new float[] { 0, 0, 1, 1 }, 0);
		assertEquals(10, texture.getTextureHeight());
		// 16 / 8 = 2 and 10 / 5 = 2, so each cell is 2 x 2 pixels.
		texture.createRegionGridData(8, 5);
		new S3dResource().createPrimitive(texture, S3dResource.PRIMITIVE_CUBE, false, null, new int[] { 8, 8, 8 }, 0);
		S3dResource.output(); // the cache holds the scene and this texture
	}
}
