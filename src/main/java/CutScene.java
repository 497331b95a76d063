/*
 * Plays camera animations from a loaded M3G scene as cut scenes. init prepares the 3D engine and a
 * 240x320 viewport, loads the scene and selects the intro; setScene switches the animated camera;
 * tick advances it once per call and reports when the animation has ended; paint draws the mesh
 * through mainCamera. init must run first, since tick and setScene use the loaded scene and cam1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;

public class CutScene
{
	/** main camera */
	public static S3dCamera mainCamera;
	/** object scene */
	private static S3dResource studioMaxScene;
	/** cutscene camera */
	private static Camera cam1;

	public static final int SCENE_INTRO_ID = 0;
	public static final int SCENE_START_GAME_ID = 1;
	public static final int SCENE_ASK_THE_AUDIENCE_ID = 4;
	static long startTime = 0;

	/**
	 * Time added per tick, indexed by scene id, so ids must be 0 to 4; entry 2 is 0, so that
	 * scene's time never advances, while at 60 ten ticks reach time 600.
	 */
	public static final int[] SCENE_ANIM_SPEED =
	{ 60, 60, 0, 60, 60 };
	static int animId;

	private static int time;
	private static int cameId = 0;
	static S3dTransform testTransform = new S3dTransform();
	static int animCount = 0;

	public static void init()
	{
		// init graphic engine
		S3dGfxDriver.init(null);
		S3dEngine.initCaches();

		/*
		 * init the viewport
		 */
		S3dEngine.prepareViewport(0, 0, 240, 320);
		// clear only color buffer
		S3dEngine.setClearBuffer(1);

		/*
		 * load animations scene w/ at least one animation
		 */
		studioMaxScene = S3dResource.create(false);
		
		// load animation
		try
		{
			// If loading throws, the empty catch swallows it and setScene is skipped, so cam1
			// stays unset.
			studioMaxScene.loadMesh("/test_15.m3g", 1, 0);
			mainCamera = new S3dCamera();

			setScene(SCENE_INTRO_ID);
		} catch (Exception e)
		{

		}
	}

	public static void setScene(int animId)
	{
		CutScene.animId = animId;
		time = 0;
		// init one time
		startTime = System.currentTimeMillis();
		cam1 = studioMaxScene.getCamera(animId);

		cam1.getCompositeTransform(mainCamera.cameraTransform);

		mainCamera.matrixDirty = false;
		mainCamera.cameraDirty = true;
	}

	public static boolean tick()
	{
		// animation update
		time += SCENE_ANIM_SPEED[animId];
		// animate returning Integer.MAX_VALUE ends the scene: time resets and true is returned
		// without copying the transform.
		if (cam1.animate(time) == Integer.MAX_VALUE)
		{
			// reset time
			time = 0;
			return true;
		}
		cam1.getCompositeTransform(mainCamera.cameraTransform);
		mainCamera.cameraDirty = true;

		return false;
	}

	public static void paint(Graphics g)
	{
		Engine.cls(g, Constants.COL_BLACK);
		try
		{

			S3dEngine.beginPaint3D(g, mainCamera);
			S3dEngine.clearBuffer();
			S3dResource.paint3DMesh(studioMaxScene);

		} catch (Exception e)
		{
		} finally
		{
			// endPaint3D sits in finally so it runs even when drawing throws.
			S3dEngine.endPaint3D();
		}
	}

}
