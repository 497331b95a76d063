import javax.microedition.lcdui.Graphics;

/**
 * Base class of the stages the Engine runs: it ticks and paints the current one.
 */
public class GameStage
{
	/** the Engine's canvas */
	public static Device gameScreen;

	/** the last touch point */
	public static int xp, yp;

	public int canvasWidth, canvasHeight, halfCanvasWidth, halfCanvasHeight;

	public GameStage(Engine e)
	{
		gameScreen = e;
		canvasWidth = Device.canvasWidth;
		canvasHeight = Device.canvasHeight;
		halfCanvasWidth = canvasWidth / 2;
		halfCanvasHeight = canvasHeight / 2;
	}

	public void tick() throws Exception
	{
	}

	public void paintScreen(Graphics g)
	{
	}

	public void showNotify()
	{
	}

	public void hideNotify(boolean removeBefore)
	{
	}

	/** called by a menu when one of its items is chosen or it is left */
	public void menuAction(MenuStage menu, int index, String text, byte action)
	{
	}
}
