/**
 * Compile-time device settings read by the rendering code; the S3dCamera constructor takes its
 * default perspective from the three CAMERA_ values.
 */
public class S3dDevice
{

	public static final boolean isCullingSlow = false;
    public static final boolean useLoaderLoad = false;
    public static final boolean permitPerspectiveCorrection = true;
    public static final boolean renderAntiAliasedScreen = false;

	public static final int CACHE_SIZE_TRISTRIP = 12;
	public static final int CACHE_SIZE_RESOURCE = 109;
	public static final int CACHE_SIZE_OBJECTS = 82;

    public static final boolean includeProfileStates = false;
    
	/**
	 * Vertical view angle in degrees, with the near and far plane distances that setPerspective
	 * receives.
	 */
	public static final int CAMERA_VISIBLE_ANGLE = 45;
	public static final int CAMERA_NEAR_PLANE = 1;
	public static final int CAMERA_FAR_PLANE = 1000;
	
	public static final boolean FORCE_SHADING = false;
	/**
	 * These values come from the shading and filter flag groups of S3dAppearance.
	 */
	public static final int SHADING = S3dAppearance.SHADING_SMOOTH;
	public static final int TEXTURE_LEVEL_FILTERING = S3dAppearance.FILTER_LEVEL_NEAREST;
	public static final int TEXTURE_IMAGE_FILTERING = S3dAppearance.FILTER_IMAGE_NEAREST;
	
	
	public static final boolean TRISTRIP_USES_COMMANDLISTS = false;
	
	public static final int QUADS_COMMANDLIST_SIZE = 1;
	public static final int TRI_COMMANDLIST_SIZE = 1;
	
}
