/*
 * Wraps M3G Graphics3D: init fetches the single g3d instance, getSettings reads device capability
 * properties into a settings byte array, and setSettings turns that array into render hints that
 * bindTarget uses. One shared Background carries the clear colour, the clear enables and an
 * optional image. setClearColour must run before setClearBuffer, which copies the colour, and
 * setClearBuffer creates the Background, so it must run before clearBuffer or setBackgroundImage.
 * Each beginPaint3D must be paired with endPaint3D to release the bound target.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;

public class S3dGfxDriver
{
	/**
	 * Compile-time switch; with it false, IS_JSR184 is true.
	 */
	public static final boolean IS_JSR239 = false;
	public static final boolean IS_JSR184 = !IS_JSR239;
	
	public final static boolean IS_MASCOT = false;
	public static Graphics3D g3d;
	private static Background background;
	/**
	 * Copied into the Background only when setClearBuffer runs.
	 */
	private static int backgroundColor = 0x00000000; // ARGB color (transparent)
	/**
	 * Rebuilt by setSettings and passed to bindTarget in beginPaint3D.
	 */
	private static int renderHints = 0;
	
	/*--------------------------------------------------- Wrappers ----------------------------------------------------*/
	
	public static final void init(Graphics g)
	{		
		g3d = Graphics3D.getInstance();
	}
	
	public static final void getSettings( byte[] settings )
	{
		// Values are cast to Boolean, so each queried key must be present and hold a Boolean.
		// Filtering is always reported as 0.
		Hashtable table = Graphics3D.getProperties();
		
		// Features supported ----------------------------------------------------------
		
		settings[S3dEngine.ANTIALIASING] = (byte) ( ((Boolean)table.get("supportAntialiasing")).booleanValue()?1:0);
		settings[S3dEngine.TRUECOLOR]    = (byte) ( ((Boolean)table.get("supportTrueColor")).booleanValue()?1:0);
		settings[S3dEngine.DITHERING]    = (byte) ( ((Boolean)table.get("supportDithering")).booleanValue()?1:0);
		settings[S3dEngine.MIPMAPPING]   = (byte) ( ((Boolean)table.get("supportMipmapping")).booleanValue()?1:0);
		settings[S3dEngine.PERSPECTIVE_CORRECTION] = (byte) ( ((Boolean)table.get("supportPerspectiveCorrection")).booleanValue()?1:0);
		settings[S3dEngine.LOCAL_CAMERA_LIGHTING]  = (byte) ( ((Boolean)table.get("supportLocalCameraLighting")).booleanValue()?1:0);
		settings[S3dEngine.FILTERING]    = (byte) 0;
	}
	
	public static final void setSettings( byte[] settings )
	{
		renderHints = 0;
		// A hint is enabled only for values of 2 or more; the 1 that getSettings writes for a
		// supported feature leaves it off. Mipmapping, perspective correction, local camera
		// lighting and filtering never become hints.
		if (settings[S3dEngine.ANTIALIASING] > 1)
			renderHints |= Graphics3D.ANTIALIAS;
		if (settings[S3dEngine.TRUECOLOR] > 1)
			renderHints |= Graphics3D.TRUE_COLOR;
		if (settings[S3dEngine.DITHERING] > 1)
			renderHints |= Graphics3D.DITHER;
	}
		
	public static final Object createGroup()
	{
		return new Group();
	}
	
	public static final void beginPaint3D(Graphics g, S3dCamera camera)
	{
		// Depth buffering is requested. setViewport follows bindTarget so that the engine
		// rectangle applies to the bound target.
		g3d.bindTarget(g, true, renderHints);
		g3d.setViewport(S3dEngine.viewport_x, S3dEngine.viewport_y, S3dEngine.viewport_width, S3dEngine.viewport_height);
		camera.applyCamera( g3d );
	}
	
	public static final void clearBuffer()
	{
		// Clears only the buffers enabled on the shared Background.
		g3d.clear(background);
	}
	
	public static final void setClearBuffer(int flags)
	{
		if (background == null)
			background = new Background();
		
		background.setColor( backgroundColor );
		
		// Both clears are disabled first so that a flag left out turns its clear off, e.g. flags
		// 0x1 clears depth only. The stencil flag is ignored.
		background.setDepthClearEnable(false);
		background.setColorClearEnable(false);
		
		if ((flags & S3dEngine.CLEAR_DEPTH_BUFFER) != 0)
			background.setDepthClearEnable(true);
		
		if ((flags & S3dEngine.CLEAR_COLOR_BUFFER) != 0)
			background.setColorClearEnable(true);		
	}
	
	public static final void setClearColour(int colour)
	{
		backgroundColor = colour;
	}
	
	/**
	 * Converts a background image for the background of the 3D scene.
	 * 
	 * @param image The background image.
	 * @param modeX The X mode of the background, {@link Background#BORDER} or {@link Background#REPEAT}
	 * @param modeY The Y mode of the background, {@link Background#BORDER} or {@link Background#REPEAT}
	 */
	public static final void setBackgroundImage(Image image, int modeX, int modeY)
	{
		// Image2D.RGB drops any alpha in the image.
		background.setImage(new Image2D(Image2D.RGB, image));
		background.setImageMode(modeX, modeY);
	}
	
	/**
	 * No work is needed here for M3G.
	 */
	public static final void flush()
	{		
	}
	
	public static final void endPaint3D()
	{
		g3d.releaseTarget();
	}
	
	/**
	 * Clamps each channel and packs them with a zero top byte, e.g. (300, -5, 128) gives 0xFF0080.
	 */
	public static final int getColor(int argb_hex_R, int argb_hex_G, int argb_hex_B)
	{
		// RGB color, each channel clamped to 0..255
		int red = GluInt.rangeLimit(argb_hex_R, 0, 255);
		int green = GluInt.rangeLimit(argb_hex_G, 0, 255);
		int blue = GluInt.rangeLimit(argb_hex_B, 0, 255);
		return( (red<<16) | (green<<8) | blue );
	}
}
