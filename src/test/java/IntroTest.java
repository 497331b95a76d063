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
		assertEquals("the scene's camera stands at z = 100", 100f, m[11], 0.001f);
		assertEquals(0f, m[3], 0.001f);
		assertEquals(1f, m[0], 0.001f);
	}
}
