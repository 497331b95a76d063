import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator without a window, on the large 240x320 device
 * with a JAD's properties and file record stores under the emulator id, and drives it with keys.
 */
public class Emu
{
	public interface Condition
	{
		boolean holds() throws Exception;
	}

	public static void launch(String jad, String id) throws Exception
	{
		// The file RMS is kept under the id, so each test's unique id gives fresh record stores.
		Headless.main(new String[] { "--id", id, "--rms", "file", "--usesystemclassloader",
			"--device", "org/microemu/device/large/device.xml", "--propertiesjad", jad, "Main" });
	}

	/** launches the MIDlet and waits for its main menu */
	public static void start(String jad, String id) throws Exception
	{
		launch(jad, id);
		// NORMAL means the menu has finished its transition and takes keys.
		waitFor("the main menu", () -> Engine.state == 100 && Engine.currentStage == MainStage.rootMenu
			&& MainStage.rootMenu.curState == MenuStage.NORMAL, 10000);
	}

	/** ends the MIDlet as Exit does and waits for its loop to stop */
	public static void stop() throws Exception
	{
		if (Engine.running)
			Engine.exit();
		// This leaves time for the 60 ms frame in progress to finish.
		Thread.sleep(300);
	}

	public static void waitFor(String what, Condition c, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (!c.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (state " + Engine.state + ", stage "
					+ (Engine.currentStage instanceof MenuStage ? ((MenuStage) Engine.currentStage).titleLozenge.texts[0] : Engine.currentStage) + ")");
			Thread.sleep(20);
		}
	}

	/** waits until the menu is the current stage and takes keys */
	public static void waitMenu(MenuStage menu) throws Exception
	{
		waitFor("a menu", () -> Engine.state == 100 && Engine.currentStage == menu && menu.curState == MenuStage.NORMAL, 10000);
	}

	/** presses a key and lets the loop take it */
	public static void press(int keyCode) throws Exception
	{
		Engine.instance.keyPressed(keyCode);
		// 150 ms is longer than a 60 ms frame, so a tick has latched the key before the next
		// press.
		Thread.sleep(150);
	}

	public static void pressAction(int gameAction) throws Exception
	{
		press(Engine.instance.getKeyCode(gameAction));
	}

	/** chooses the item of the current menu with this text */
	public static void choose(MenuStage menu, String item) throws Exception
	{
		waitMenu(menu);
		int i = 0;
		// If the item is missing, the index runs past the array and throws.
		while (!menu.curLozenges[i].texts[0].equals(item))
			i++;
		while (menu.selectedIndex != i)
			pressAction(Canvas.DOWN);
		press(-6);
	}
}
