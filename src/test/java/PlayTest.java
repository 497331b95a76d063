import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Play in the online build: the play paid for (by the test's own call), then the snake game runs to game over. */
public class PlayTest
{
	private GameServer server;

	@Before
	public void startServer() throws Exception
	{
		// paid is static on GameServer, so it is reset before and after each test. Otherwise one
		// test's grant would carry into the next.
		GameServer.setPaid(false);
		server = GameServer.start(new File("stubs/server/packs"), 80);
	}

	@After
	public void stop() throws Exception
	{
		Emu.stop();
		server.stop();
		GameServer.setPaid(false);
	}

	/**
	 * The game world's fields are read by reflection. getDeclaredField finds only fields declared
	 * on the object's own class.
	 */
	private static Object field(Object o, String name) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static int intField(Object o, String name) throws Exception
	{
		// The field must hold an int. Any other type fails the cast.
		return ((Integer) field(o, name)).intValue();
	}

	/** the billing question the server asks before a game */
	static void chooseBilling(String answer) throws Exception
	{
		// text[0] opens play. The billing menu may still be null until the server asks its
		// question.
		Emu.choose(MainStage.rootMenu, Engine.text[0]);
		Emu.waitFor("the billing question", () -> Engine.billingMenu != null && Engine.currentStage == Engine.billingMenu, 10000);
		Emu.choose(Engine.billingMenu, answer);
	}

	@Test
	public void paidPlayRunsTheSnakeUntilGameOverAndReportsThePlay() throws Exception
	{
		GameServer.setPaid(true);	// the test's own call: billing grants the play
		Emu.start("target/game.jad", "play-paid-" + System.nanoTime());

		chooseBilling("Yes");
		Emu.waitFor("the profile choice", () -> Engine.currentStage == Engine.newStage.profileSelectMenu, 10000);
		// The billing answer's terms are stored as type 0 and 1 level.
		assertEquals("the terms are stored", 0, Engine.pppGameType);
		assertEquals(1, Engine.billingPPPLevels);

		// an empty profile is named first: "a", confirmed with select
		Emu.waitMenu(Engine.newStage.profileSelectMenu);
		// -6 selects the first, empty profile, which must be named before the game starts.
		Emu.press(-6);
		Emu.waitFor("name entry", () -> InputString.state == InputString.STATE_ENTER_PROFILE_NAME, 5000);
		// A single press of 2 gives "a".
		Emu.press(Canvas.KEY_NUM2);
		Emu.press(-6);
		Emu.waitFor("the game", () -> Engine.state == Engine.STATE_GAME, 5000);

		Object game = field(Engine.instance, "gameWorld");
		// The game state is -1 while ready, 0 while playing and 1 at game over.
		assertEquals("ready", -1, intField(game, "state"));
		Emu.press(Canvas.KEY_NUM5);	// any key starts
		assertEquals("playing", 0, intField(game, "state"));

		// the board, the snake and the food are drawn
		Image screen = Image.createImage(240, 320);
		Engine.instance.paint(screen.getGraphics());
		int[] rgb = new int[1];
		// Board cells are 4 pixels wide. Sampling at (cell * 4 + 1) hits inside the food's cell,
		// e.g. food at (5, 7) gives pixel (21, 29).
		screen.getRGB(rgb, 0, 1, intField(game, "foodX") * 4 + 1, intField(game, "foodY") * 4 + 1, 1, 1);
		assertEquals("the food is red", 0xff0000, rgb[0] & 0xffffff);

		// steer to the food, one key a tick
		int[] dir = { Canvas.LEFT, Canvas.UP, Canvas.RIGHT, Canvas.DOWN };
		long end = System.currentTimeMillis() + 60000;
		// snake[0] is the head's row and snake[1] its column. The deadline keeps a snake that
		// never reaches the food from hanging the test.
		while (intField(game, "score") == 0)
		{
			assertTrue("the snake reaches the food", System.currentTimeMillis() < end);
			waitTick();
			int[] snake = (int[]) field(game, "snake");
			int dx = intField(game, "foodX") - snake[1], dy = intField(game, "foodY") - snake[0];
			// A key is sent only to turn across the current axis, sideways when moving vertically
			// and up or down when moving horizontally.
			if (dx != 0 && intField(game, "prevDX") == 0)
				Engine.instance.keyPressed(Engine.instance.getKeyCode(dx < 0 ? dir[0] : dir[2]));
			else if (dx == 0 && dy != 0 && intField(game, "prevDY") == 0)
				Engine.instance.keyPressed(Engine.instance.getKeyCode(dy < 0 ? dir[1] : dir[3]));
		}
		assertEquals("food adds 10 points", 10, intField(game, "score"));

		// right turns in a row run the head into the body
		for (int i = 0; i < 3; i++)
			waitTick();
		for (int turn = 0; turn < 8 && intField(game, "state") == 0; turn++)
		{
			int dx = intField(game, "prevDX"), dy = intField(game, "prevDY");
			// Screen y grows downward. Moving right, a right turn goes down (dir[3]); moving down,
			// it goes left (dir[0]).
			int next = dx == 1 ? 3 : dx == -1 ? 1 : dy == 1 ? 0 : 2;	// (dx, dy) turned right
			Engine.instance.keyPressed(Engine.instance.getKeyCode(dir[next]));
			// dx and dy are fixed for each turn, so a change in direction shows the turn was
			// taken.
			Emu.waitFor("the turn", () -> intField(game, "prevDX") != dx || intField(game, "prevDY") != dy
				|| intField(game, "state") != 0, 2000);
		}
		assertEquals("game over", 1, intField(game, "state"));

		Emu.press(Canvas.KEY_NUM5);
		Emu.waitMenu(MainStage.rootMenu);
		// The server counts the used play only after the game ends.
		Emu.waitFor("the used play at the server", () -> GameServer.usedPlays() == 1, 5000);
	}

	private static void waitTick() throws Exception
	{
		// Engine.tick changes once per game tick.
		int t = Engine.tick;
		Emu.waitFor("a tick", () -> Engine.tick != t, 2000);
	}
}
