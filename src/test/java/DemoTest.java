import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** Demo (trial) mode, from the demo JAD: its screens, 30 s of play, and buy. */
public class DemoTest
{
	@After
	public void stop() throws Exception
	{
		Emu.stop();
	}

	@Test
	public void demoScreensTimedPlayAndBuy() throws Exception
	{
		Vector requests = new Vector();
		// The device's request to open the buy URL shows up as a message, which is collected here.
		Message.addListener((level, title, text, e) -> requests.addElement(text));

		Emu.launch("target/game-demo.jad", "demo-" + System.nanoTime());
		Emu.waitFor("the demo screen", () -> Engine.state == 30, 10000);
		assertTrue(Demo.isEnabled());
		assertFalse("no online features without Glu-Host", Engine.online);
		assertEquals("Demo " + "Quiz Game", Engine.text[183]);
		Thread.sleep(200);

		// select: the choice of profile, then the main menu
		Emu.press(-6);
		Emu.waitFor("the choice", () -> Engine.currentStage == Engine.newStage.profileSelectMenu, 5000);
		assertEquals(Engine.text[193], Engine.newStage.profileSelectMenu.titleLozenge.texts[0]);
		Emu.waitMenu(Engine.newStage.profileSelectMenu);
		Emu.press(-6);
		// The profile is unnamed, so choosing it opens name entry; one key makes the name and
		// select confirms it.
		Emu.waitFor("name entry", () -> InputString.state == InputString.STATE_ENTER_PROFILE_NAME, 5000);
		Emu.press(Canvas.KEY_NUM2);
		Emu.press(-6);
		Emu.waitMenu(MainStage.rootMenu);
		// Like the main menu's build, the demo option is second from last.
		assertEquals(Engine.text[249], MainStage.rootMenu.curLozenges[MainStage.rootMenu.numLines - 2].texts[0]);

		// play stops by itself after the demo time
		Emu.choose(MainStage.rootMenu, Engine.text[0]);
		Emu.waitFor("the game", () -> Engine.state == Engine.STATE_GAME, 5000);
		Emu.press(Canvas.KEY_NUM5);
		long started = System.currentTimeMillis();
		Emu.waitFor("the end of the demo", () -> Engine.currentStage == Demo.menuDemoEnd, 40000);
		// The 500 ms allows for frame timing.
		assertTrue(System.currentTimeMillis() - started >= Constants.DEMO_LENGTH * 1000 - 500);

		// buy asks the device to open the JAD's URL, and the MIDlet ends
		Emu.waitMenu(Demo.menuDemoEnd);
		assertEquals(Engine.text[161], Demo.menuDemoEnd.curLozenges[Demo.menuDemoEnd.selectedIndex].texts[0]);
		Emu.press(-6);
		Emu.waitFor("the MIDlet to end", () -> !Engine.running, 5000);
		Emu.waitFor("the URL request", () -> requests.toString().contains("http://localhost/buy"), 5000);
	}
}
