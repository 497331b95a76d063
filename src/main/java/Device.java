import javax.microedition.lcdui.Canvas;

/**
 * The device layer the Engine stands on: the canvas, its size and the key mapping.
 */
public abstract class Device extends Canvas implements Constants
{
	public static int canvasWidth;
	public static int canvasHeight;
	public static int viewWidth;

	public static final boolean USE_BITMAP_FONTS = false;

	/** the height of a lozenge's inside for each lozenge frame; [2] is the full height */
	public static final int[] TEXT_HEIGHT_FOR_FRAME = { 4, 14, 28, 28, 28, 28 };

	/** keys pressed since the last tick, and the keys of this tick */
	protected static int keyBuffer;
	protected static int keys;

	/** the raw code of the last key press */
	public static int keyUnmapped;

	public static boolean reverseTooltips = false;

	public Device()
	{
		setFullScreenMode(true);
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		viewWidth = canvasWidth;
	}

	public static void deviceFunction(int function, String param)
	{
		try
		{
			if (function == DEVICE_PLATFORM_REQUEST)
				Engine.parent.platformRequest(param);
		}
		catch (Exception e)
		{
		}
	}

	public void repaintScreen()
	{
		repaint();
	}

	public void keyPressed(int keyCode)
	{
		keyUnmapped = keyCode;

		int k = K_NOKEY;
		switch (keyCode)
		{
			case -6: k = reverseTooltips ? K_SOFT_BACK : K_SOFT_SELECT; break;
			case -7: k = reverseTooltips ? K_SOFT_SELECT : K_SOFT_BACK; break;
			case KEY_NUM2: k = K_UP; break;
			case KEY_NUM8: k = K_DOWN; break;
			case KEY_NUM4: k = K_LEFT; break;
			case KEY_NUM6: k = K_RIGHT; break;
			case KEY_NUM5: k = K_FIRE; break;
			default:
				try
				{
					switch (getGameAction(keyCode))
					{
						case UP: k = K_UP; break;
						case DOWN: k = K_DOWN; break;
						case LEFT: k = K_LEFT; break;
						case RIGHT: k = K_RIGHT; break;
						case FIRE: k = K_FIRE; break;
						default: k = K_OTHER; break;
					}
				}
				catch (Exception e)
				{
					k = K_OTHER;
				}
		}
		keyBuffer |= k;
	}

	protected void pointerPressed(int x, int y)
	{
		GameStage.xp = x;
		GameStage.yp = y;
		keyBuffer |= 16384;
	}
}
