/*
 * Static front end for 3D rendering that hands paint-pass calls to S3dGfxDriver, keeps the
 * viewport rectangle, creates and frees the tristrip, resource and object caches, forwards fog
 * settings to an S3dAppearance and builds a skybox mesh. The viewport fields are read only when
 * beginPaint3D binds the target, so prepareViewport must run before it to take effect. A frame
 * runs beginPaint3D, then setClearBuffer and clearBuffer, then drawing, then endPaint3D.
 * initCaches must run before release or any cached object is created.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class S3dEngine
{
	public static int viewport_x = 0;
	public static int viewport_y = 0;
	/**
	 * Defaults used until prepareViewport is called.
	 */
	public static int viewport_width = 240;
	public static int viewport_height = 320;
	
	/**
	 * Number of settings indices 0 to 6 below, so a settings byte array needs at least this many
	 * entries for getSettings and setSettings.
	 */
	public static final int SETTINGS_3D_AMOUNT = 7;
	
	// These need to map onto the 3D modes for setting settings
	public static final int ANTIALIASING               = 0;
	public static final int TRUECOLOR                  = 1;
	public static final int DITHERING                  = 2;
	public static final int MIPMAPPING                 = 3;
	public static final int LOCAL_CAMERA_LIGHTING      = 4;
	public static final int PERSPECTIVE_CORRECTION     = 5;
	public static final int FILTERING                  = 6;
	
	public static final int RENDER_BY_SCENEGRAPH       = 0x00;
	public static final int RENDER_BY_OBJECT_LIST      = 0x01;
	public static final int RENDER_BY_RUNTIME          = 0x02;
	public static final int RENDER_BY_POST_RUNTIME     = 0x03;
	
	public static final byte RENDER_LOD_DEFAULT = -1;
	/** See the closest representations. */
	public static final byte RENDER_LOD_NEAR = 0;
	/** See a lower resolution representation. */
	public static final byte RENDER_LOD_FAR = 5;
	/** Only see like a barely discernible blur. */
	public static final byte RENDER_LOD_DISTANT = 10;
	
	protected static int renderHints = 0;
	protected static int ambientIntensity = 0;
	
	/**
	 * Bit flags that can be ORed together, e.g. CLEAR_DEPTH_BUFFER | CLEAR_COLOR_BUFFER = 0x3 asks
	 * for both clears.
	 */
	public static final int CLEAR_DEPTH_BUFFER = 0x1;
	public static final int CLEAR_COLOR_BUFFER = 0x2;
	public static final int CLEAR_STENCIL_BUFFER= 0x4;
	
	public static void initCaches()
	{
		// Each cache size comes from an S3dDevice constant, and the caches are allocated up front.
		S3dPrimitiveTriStrip.createCache( S3dDevice.CACHE_SIZE_TRISTRIP );
		S3dResource.createCache( S3dDevice.CACHE_SIZE_RESOURCE );
		S3dObject.createCache( S3dDevice.CACHE_SIZE_OBJECTS );
	}
	
	public static void release()
	{
		// A non-null tristrip cache marks that initCaches has run, so a release without it does
		// nothing.
		if (S3dPrimitiveTriStrip.cacheInUseVB != null)
		{
			S3dPrimitiveTriStrip.release();
			S3dResource.releaseAll();
			S3dObject.release();
		}
	}
	
	
	
	/*--------------------------------------------------- Methods -----------------------------------------------------*/
	
	public static void beginPaint3D(Graphics g, S3dCamera camera)
	{
		// Binds the target with the viewport fields as they stand now and applies the camera.
		S3dGfxDriver.beginPaint3D(g, camera);
	}
	
	public static void setClearBuffer(int clearFlags)
	{
		S3dGfxDriver.setClearBuffer(clearFlags);
	}
	
	public static void clearBuffer()
	{
		S3dGfxDriver.clearBuffer();
	}
	
	public static void setBackgroundImage(Image image, int modeX, int modeY)
	{
		S3dGfxDriver.setBackgroundImage(image, modeX, modeY);
	}
	
	/**
	 * Ends the 3D paint and releases the target.
	 */
	public static void endPaint3D()
	{
		S3dGfxDriver.endPaint3D();
	}
	
	public static void flush()
	{		
		S3dGfxDriver.flush();
	}
	
	/**
	 * Only stores the rectangle; the driver reads it at the next beginPaint3D.
	 */
	public static void prepareViewport(int left, int top, int width, int height)
	{
		viewport_x = left;
		viewport_y = top;
		viewport_width = width;
		viewport_height = height;
	}
	
	public static int getAmbientLightIntensity()
	{
		return ambientIntensity;
	}
	
	public static void setFoggingMode(S3dAppearance appearance, boolean mode, int color, int nearDistance, int farDistance)
	{
		appearance.setFoggingMode(mode, color, nearDistance, farDistance);
	}
	
	/**
	 * Overload that always turns fog on.
	 */
	public static void setFoggingMode(S3dAppearance appearance, int color, int nearDistance, int farDistance)
	{
		appearance.setFoggingMode(true, color, nearDistance, farDistance);
	}
	
	public static void clearFoggingMode(S3dAppearance appearance)
	{
		// Fog is turned off, and colour and distances are zeroed as well.
		appearance.setFoggingMode(false, 0, 0.0f, 0.0f);
	}
	
	public static float getFoggingNearDistance(S3dAppearance appearance)
	{
		return appearance.getFoggingNearDistance();
	}
	
	public static float getFoggingFarDistance(S3dAppearance appearance)
	{
		return appearance.getFoggingFarDistance();
	}
	
	public static void setFoggingNearDistance(S3dAppearance appearance, float nearD)
	{
		appearance.setFoggingNearDistance(nearD);
	}
	
	public static void setFoggingFarDistance(S3dAppearance appearance, float farD)
	{
		appearance.setFoggingFarDistance(farD);
	}
	
	/*--------------------------------------------------- Skybox -----------------------------------------------------*/
	
	static int quadIndexBufferHandle;
	static int quadVertexBufferHandle;
	
	static int[]  wallVB;
	static int[]  wallIB;
	static int[]  wallZone;
	static S3dTransform[] wallXform;
	static S3dAppearance[] wallAppearance;
	static int firstWallSticker;
	static int lastWallSticker;
	
	/**
	 * Four corners of an 8 by 8 square on the y = 0 plane, three shorts per vertex.
	 */
	static short[] unitVertices =
	{
		//x,y,z
		4, 0, -4,
		4, 0,  4,
		-4, 0,  4,
		-4, 0, -4,
	};
	
	public static S3dResource buildSkyboxResource(int textureImg, short[] regions, int[] size)
												  throws Exception
	{
		S3dResource tex2d_skybox = new S3dResource();
		tex2d_skybox.loadTexture( textureImg, regions, S3dResource.FLAGS_NULL );
		// Texture region order for the six cube faces, passed to createPrimitive along with the
		// regions loaded into the texture.
		final int[] faces = { 0,4,3,1,2,5 };
		S3dResource mesh_skybox = new S3dResource();
		S3dAppearance app_skybox = S3dAppearance.createAppearance( tex2d_skybox, S3dAppearance.MODE_REPLACE );
		// IS_JSR184 is true whenever IS_JSR239 is false, so the skybox render mode is set in that
		// case.
		if (S3dGfxDriver.IS_JSR184)
		{
			app_skybox.setRenderMode( S3dAppearance.STD_RENDER_SKYBOX );
		}
		app_skybox.setCompositingMode( S3dAppearance.MODE_ZERO_Z );
		// In S3dPrimitiveCuboid this flag lowers every vertex by a quarter of the height, so a
		// height of 40 spans y from -10 to 30.
		mesh_skybox.createPrimitive( tex2d_skybox, S3dResource.PRIMITIVE_CUBE, false, faces, size, S3dPrimitiveCuboid.FLAGS_ORIGIN_AT_PLIMSOL_LINE );
		mesh_skybox.setMeshAppearance( app_skybox );
		return mesh_skybox;
	}
}
