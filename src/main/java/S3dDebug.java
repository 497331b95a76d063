/**
 * Holds a global debug mode, which nextDebugMode cycles from DEBUGMODE_OFF through DEBUGMODE_END
 * and back, and a draw-feature bit set that starts at DRAW_ALL.
 */
public class S3dDebug
{
	
	// debug colour definitions;
	public static final int WHITE = 0xffffff;
	public static final int BLACK = 0x000000;
	public static final int YELLOW = 0xffff00;
	public static final int MENU_COLOUR = 0x7f9b3b;
	public static final int RED = 0xff0000;

	final static int DEBUGMODE_OFF = 0;
	final static int DEBUGMODE_RENDERFEATURES = 1;
	final static int DEBUGMODE_SCENE_GRAPH = 2;
	final static int DEBUGMODE_SPECIAL_FUNCTIONS = 3;
	final static int DEBUGMODE_COLLISION_RECTS = 4;
	final static int DEBUGMODE_FOLLOW_AI = 5;
	final static int DEBUGMODE_END = 5;

	/**
	 * -1 has every bit set, so it includes every DRAW_ flag.
	 */
	final static int DRAW_ALL = -1;
	final static int DRAW_M3G_MESHES = 1;
	final static int DRAW_SPRITES = 2;
	final static int DRAW_OBJECTS =  4;
	final static int DRAW_GAME_SPECIFIC =  8;

	static int debugMode = DEBUGMODE_OFF;
	static int drawFeatureSet = DRAW_ALL;

	public static void nextDebugMode()
	{
		// The post-increment compares the old value: at 5 it becomes 6, the test matches, and the
		// mode resets to 0.
		if( debugMode++ == DEBUGMODE_END )
			debugMode = DEBUGMODE_OFF;
	}


	public static boolean inDebugMode()
	{
		if( debugMode == DEBUGMODE_OFF )
			return false;
		return true;
	}
	
 
} // S3dDebug
