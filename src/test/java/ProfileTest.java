import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/** Player profiles: keypad name entry, kept across restarts, statistics, reset. */
public class ProfileTest
{
	@After
	public void stop() throws Exception
	{
		Emu.stop();
	}

	private static MainStage stage()
	{
		return Engine.newStage;
	}

	@Test
	public void nameByKeypadKeptAcrossRestartThenStatisticsAndReset() throws Exception
	{
		// The same id is reused below, so the restart opens the same record stores.
		String id = "profiles-" + System.nanoTime();
		Emu.start("target/game.jad", id);

		Emu.choose(MainStage.rootMenu, Engine.text[1]);
		Emu.choose(stage().profileMenu, Engine.text[4]);
		Emu.waitFor("the choice", () -> Engine.currentStage == stage().profileSelectMenu, 5000);
		MenuStage choice = stage().profileSelectMenu;
		Emu.waitMenu(choice);
		// Moves the selection to the first profile whatever it started on.
		while (choice.selectedIndex != 0)
			Emu.pressAction(Canvas.UP);
		Emu.press(-6);
		Emu.waitFor("name entry", () -> InputString.state == InputString.STATE_ENTER_PROFILE_NAME, 5000);

		// 4 gives g; 6 three times cycles m, n, o; 2 gives a, and Delete, once the cursor moved on, takes it back
		Emu.press(Canvas.KEY_NUM4);
		Emu.press(Canvas.KEY_NUM6);
		Emu.press(Canvas.KEY_NUM6);
		Emu.press(Canvas.KEY_NUM6);
		Emu.press(Canvas.KEY_NUM2);
		// The pause lets the cursor move on past "a" before Delete is pressed.
		Thread.sleep(2000);
		// -7 deletes "a" and -6 confirms the name "go".
		Emu.press(-7);
		Emu.press(-6);
		Emu.waitMenu(stage().profileMenu);
		assertEquals("go", PlayerProfile.profileName[0]);
		assertEquals(-1, InputString.state);

		// start again on the same record stores
		Emu.stop();
		// Clearing the in-memory values shows that the name and current profile come back from
		// storage, not from statics.
		PlayerProfile.profileName[0] = null;
		PlayerProfile.currProfile = 1;
		Emu.start("target/game.jad", id);
		assertEquals("go", PlayerProfile.profileName[0]);
		assertEquals(0, PlayerProfile.currProfile);

		Emu.choose(MainStage.rootMenu, Engine.text[1]);
		Emu.choose(stage().profileMenu, Engine.text[5]);
		Emu.waitFor("the statistics", () -> Engine.currentStage == PlayerProfile.profileForm, 5000);
		assertEquals("go", PlayerProfile.profileForm.titleLozenge.texts[0]);
		assertEquals(Engine.text[207], PlayerProfile.profileForm.curLozenges[0].texts[0]);
		Emu.waitMenu(PlayerProfile.profileForm);
		Emu.press(-7);

		// the statistics of the other profile are its own
		Emu.waitMenu(stage().profileMenu);
		// Set directly, so profile 1 shows 3 games while profile 0 keeps its own count.
		PlayerProfile.gamesPlayed[1] = 3;
		PlayerProfile.showProfileForm(1, stage().profileMenu);
		assertEquals("3", PlayerProfile.profileForm.curLozenges[0].texts[1]);
		Emu.waitMenu(PlayerProfile.profileForm);
		Emu.press(-7);

		// text[7] resets the profile, which restores the default name text[192].
		Emu.choose(stage().profileMenu, Engine.text[7]);
		Emu.waitMenu(stage().profileMenu);
		assertEquals(Engine.text[192], PlayerProfile.profileName[0]);

		// rename starts on an empty field: back leaves for the choice of profile
		Emu.choose(stage().profileMenu, Engine.text[6]);
		Emu.waitFor("name entry", () -> InputString.state == InputString.STATE_ENTER_PROFILE_NAME, 5000);
		// Back on an empty name field leaves name entry entirely.
		Emu.press(-7);
		Emu.waitMenu(stage().profileSelectMenu);
		assertEquals(-1, InputString.state);
		assertEquals("the list shows the current names", Engine.text[192], stage().profileSelectMenu.curLozenges[0].texts[0]);
	}
}
