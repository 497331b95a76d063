import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Pay per play in the online build: billing answers unpaid, so no game starts; a pack chosen afterwards downloads. */
public class PayPerPlayTest
{
	private GameServer server;

	@Before
	public void startServer() throws Exception
	{
		// Each test gets a fresh server, which is stopped in @After.
		server = GameServer.start(new File("stubs/server/packs"), 80);
	}

	@After
	public void stop() throws Exception
	{
		Emu.stop();
		server.stop();
	}

	@Test
	public void unpaidPlayIsDeniedNoGameStartsThenAFreePackDownloads() throws Exception
	{
		Emu.start("target/game.jad", "play-unpaid-" + System.nanoTime());

		PlayTest.chooseBilling("Yes");
		Emu.waitFor("the failure screen", () -> Engine.currentStage instanceof MenuStage
			&& "Payment Denied".equals(((MenuStage) Engine.currentStage).titleLozenge.texts[0]), 10000);
		MenuStage screen = (MenuStage) Engine.currentStage;
		// 3002 is the denial code shown in the screen's text.
		assertTrue(String.join(" ", screen.curLozenges[0].texts).contains("3002"));
		assertNotEquals(Engine.STATE_GAME, Engine.state);

		Emu.waitMenu(screen);
		Emu.press(-7);
		Emu.waitMenu(MainStage.rootMenu);

		// Answering "No" returns to the root menu without starting a game.
		PlayTest.chooseBilling("No");
		Emu.waitMenu(MainStage.rootMenu);
		assertNotEquals(Engine.STATE_GAME, Engine.state);
		// Neither answer used up a play at the server.
		assertEquals(0, GameServer.usedPlays());

		// the pack chosen next answers the pack list, not the Play question before it
		Emu.choose(QuestionPacksTest.openPacks(), "Sport");
		QuestionPacksTest.waitTextBox(Engine.text[143]);
		// A pack is stored under text[122] + "pack" + its name. Non-null bytes mean it was
		// downloaded.
		assertNotEquals(null, Engine.readBytes(Engine.text[122] + "packSport"));
	}
}
