/*
 * Runs a GameServer on port 80 from the stub pack folder and uploads two profiles through the
 * profile menu. It then checks the downloaded list and opens one entry's statistics form. Each
 * upload writes its figures straight into the static PlayerProfile arrays before choosing the
 * upload item. The emulator is stopped before the server.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.After;
import org.junit.Test;

/** Online profiles: upload the current profile, browse the uploaded ones, view one. */
public class OnlineProfilesTest
{
	private GameServer server;

	@After
	public void stop() throws Exception
	{
		Emu.stop();
		server.stop();
	}

	/**
	 * Makes the slot current with the given name and figures, then chooses the upload item,
	 * text[8]. It waits for the result screen titled text[200] and backs out with -7, so the next
	 * choose finds the profile menu current.
	 */
	private static void upload(int profile, String name, int highScore, int games) throws Exception
	{
		PlayerProfile.currProfile = profile;
		PlayerProfile.profileName[profile] = name;
		PlayerProfile.highestScoreEarned[profile] = highScore;
		PlayerProfile.gamesPlayed[profile] = games;
		Emu.choose(Engine.newStage.profileMenu, Engine.text[8]);
		Emu.waitFor("the upload", () -> Engine.currentStage instanceof MenuStage
			&& Engine.text[200].equals(((MenuStage) Engine.currentStage).titleLozenge.texts[0]), 10000);
		MenuStage done = (MenuStage) Engine.currentStage;
		// The result screen only takes the key once it is in its NORMAL state.
		Emu.waitMenu(done);
		Emu.press(-7);
	}

	@Test
	public void uploadedProfilesAreListedAndOpenWithTheirStatistics() throws Exception
	{
		server = GameServer.start(new File("stubs/server/packs"), 80);
		Emu.start("target/game.jad", "online-profiles-" + System.nanoTime());
		Emu.choose(MainStage.rootMenu, Engine.text[1]);

		upload(0, "ann", 120, 3);
		upload(1, "bob", 450, 7);

		Emu.choose(Engine.newStage.profileMenu, Engine.text[9]);
		Emu.waitFor("the list", () -> Engine.currentStage != null && Engine.currentStage == Engine.downloadedProfileListMenu, 10000);
		MenuStage list = Engine.downloadedProfileListMenu;
		assertEquals(Engine.text[201], list.titleLozenge.texts[0]);
		assertEquals(2, list.curLozenges.length);
		// Entries are numbered from 1; bob, uploaded second with 450, is expected above ann with
		// 120.
		assertEquals("1. bob", list.curLozenges[0].texts[0]);
		assertEquals("2. ann", list.curLozenges[1].texts[0]);

		Emu.choose(list, "2. ann");
		Emu.waitFor("the profile", () -> Engine.currentStage != null && Engine.currentStage == PlayerProfile.profileForm, 10000);
		MenuStage form = PlayerProfile.profileForm;
		assertEquals("ann", form.titleLozenge.texts[0]);
		assertEquals(Engine.text[207], form.curLozenges[0].texts[0]);
		// The first lozenge's texts hold the figures: index 1 is ann's games played and index 7
		// her high score.
		assertEquals("3", form.curLozenges[0].texts[1]);
		assertEquals("120", form.curLozenges[0].texts[7]);

		Emu.waitMenu(form);
		// Back from the form must return to the downloaded list, not the profile menu.
		Emu.press(-7);
		Emu.waitMenu(list);
	}
}
