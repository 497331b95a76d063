/*
 * Serves a temporary folder through GameServer and walks the pack screens. A file named Alpha is a
 * free pack and a name ending in .paid is paid for. The test downloads Alpha and restarts on the
 * same record stores to see it still marked. It then has Beta refused at billing, removes Beta to
 * get the all-downloaded message, and stops the server to get the failure screen. openPacks and
 * waitTextBox are also used by other tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/** Question packs from the game server stand-in on localhost. */
public class QuestionPacksTest
{
	/**
	 * Set to null once the test itself stops the server, so stop skips it.
	 */
	private GameServer server;

	@After
	public void stop() throws Exception
	{
		Emu.stop();
		if (server != null)
			server.stop();
	}

	/**
	 * Chooses text[2] on the root menu and waits until the pack list is the current stage.
	 */
	static MenuStage openPacks() throws Exception
	{
		Emu.choose(MainStage.rootMenu, Engine.text[2]);
		Emu.waitFor("the packs", () -> Engine.currentStage != null && Engine.currentStage == Engine.questionPackMenu, 10000);
		return Engine.questionPackMenu;
	}

	/**
	 * Waits for any MenuStage whose title is the given text, which is how result and failure
	 * screens are told apart.
	 */
	static MenuStage waitTextBox(String title) throws Exception
	{
		Emu.waitFor(title, () -> Engine.currentStage instanceof MenuStage
			&& title.equals(((MenuStage) Engine.currentStage).titleLozenge.texts[0]), 10000);
		return (MenuStage) Engine.currentStage;
	}

	@Test
	public void freePackDownloadsPaidPackIsRefusedAllDownloadedAndNoServer() throws Exception
	{
		// A fresh folder lets the test change what the server offers part way through by deleting
		// a file.
		File packs = Files.createTempDirectory("packs").toFile();
		byte[] alpha = "alpha questions".getBytes("UTF-8");
		Files.write(new File(packs, "Alpha").toPath(), alpha);
		Files.write(new File(packs, "Beta.paid").toPath(), "beta".getBytes("UTF-8"));
		server = GameServer.start(packs, 80);
		String id = "packs-" + System.nanoTime();
		Emu.start("target/game.jad", id);

		MenuStage list = openPacks();
		assertEquals("Alpha", list.curLozenges[0].texts[0]);
		Emu.choose(list, "Alpha");
		MenuStage done = waitTextBox(Engine.text[143]);
		// The pack is stored under text[122] + "pack" + its name, byte for byte as the server
		// file.
		assertArrayEquals(alpha, Engine.readBytes(Engine.text[122] + "packAlpha"));
		Emu.waitMenu(done);
		Emu.press(-7);

		// after a restart the pack is still marked downloaded
		Emu.stop();
		// The static list outlives Emu.stop in this JVM; emptying it means the mark checked next
		// comes from the record stores under the same id.
		Engine.downloadPackNames.removeAllElements();
		Emu.start("target/game.jad", id);
		list = openPacks();
		// A downloaded pack's name is shown with text[14] appended.
		assertEquals("Alpha" + Engine.text[14], list.curLozenges[0].texts[0]);

		// the paid pack asks to pay, and billing answers unpaid
		Emu.choose(list, "Beta");
		Emu.waitFor("the billing question", () -> Engine.currentStage == Engine.billingMenu, 10000);
		Emu.choose(Engine.billingMenu, "Yes");
		MenuStage denied = waitTextBox("Payment Denied");
		assertTrue(String.join(" ", denied.curLozenges[0].texts).contains("3002"));
		// Nothing is stored for a refused pack.
		assertEquals(null, Engine.readBytes(Engine.text[122] + "packBeta"));
		Emu.waitMenu(denied);
		Emu.press(-7);

		// every pack the server offers is downloaded
		new File(packs, "Beta.paid").delete();
		Emu.choose(MainStage.rootMenu, Engine.text[2]);
		// With Beta gone only Alpha is offered, and it is already downloaded, so the text[12] box
		// shows instead of a list.
		MenuStage all = waitTextBox(Engine.text[12]);
		Emu.waitMenu(all);
		Emu.press(-7);

		// with no server the failure screen shows
		server.stop();
		server = null;
		Emu.choose(MainStage.rootMenu, Engine.text[2]);
		MenuStage failed = waitTextBox("Connection Failed");
		// The failure text is expected to name the host it tried, localhost.
		assertTrue(String.join(" ", failed.curLozenges[0].texts).contains("localhost"));
	}
}
