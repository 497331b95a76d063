/**
 * Compile-time debug switches, all false; DEBUG_LOADING is ANDed with DEBUG so it stays off unless
 * DEBUG is on.
 */
public interface Debug
{
	public static final boolean DEBUG = false;
	
	public static final boolean DEBUG_TIMING = false;
	public static final boolean DEBUG_STEP_BY_STEP = false;
	public static final boolean SKIP_UI = false;
	public static final boolean DEBUG_FONTS = false;
	
	public static final boolean DEBUG_LOADING = false && DEBUG;
	public static final boolean DEBUG_WRITE = false;
}
