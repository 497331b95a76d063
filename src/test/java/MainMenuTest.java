/*
 * Drives the running MIDlet through Emu and inspects its static state. One test moves through the
 * root menu and exits. Another swaps the soft keys and checks word wrapping, a third fills the
 * in-game menu's prize and score lozenges, and the last deletes a menu item and scans a painted
 * lozenge's pixels for its label. Each test starts with a fresh emulator id, so record stores from
 * earlier runs do not carry over.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MainMenuTest
{
	@Test
	public void keysMoveTheSelectionAndExitEndsTheMidlet() throws Exception
	{
		Emu.start("target/game.jad", "main-menu-" + System.nanoTime());
		MenuStage root = MainStage.rootMenu;
		assertEquals(0, root.selectedIndex);

		Emu.pressAction(Canvas.DOWN);
		assertEquals(1, root.selectedIndex);
		// Keypad 8 is expected to move down just as the DOWN action does.
		Emu.press(Canvas.KEY_NUM8);
		assertEquals(2, root.selectedIndex);
		Emu.pressAction(Canvas.UP);
		assertEquals(1, root.selectedIndex);
		// From index 1, the first up reaches 0 and the second wraps round.
		Emu.pressAction(Canvas.UP);
		Emu.pressAction(Canvas.UP);
		assertEquals("up from the first item wraps to the last", root.curLozenges.length - 1, root.selectedIndex);
		// The last root item must be the one carrying Engine.text[3], since FIRE on it is expected
		// to end the loop.
		assertEquals(Engine.text[3], root.curLozenges[root.selectedIndex].texts[0]);

		Emu.pressAction(Canvas.FIRE);
		// The loop stops on its own thread, so the check polls rather than reading Engine.running
		// at once.
		Emu.waitFor("the loop to end", () -> !Engine.running, 5000);
		assertFalse(Engine.running);
	}

	@Test
	public void reversedTooltipsSwapTheSoftKeysAndTextWrapsAtWordsAndNewlines() throws Exception
	{
		Emu.start("target/game.jad", "soft-keys-" + System.nanoTime());
		Emu.pressAction(Canvas.DOWN);
		// With reversed tooltips, -7 opens the profile menu and -6 goes back, the opposite of
		// Emu.choose, which selects with -6. The flag is cleared again so later presses use the
		// usual mapping.
		Engine.reverseTooltips = true;
		Emu.press(-7);
		Emu.waitMenu(Engine.newStage.profileMenu);
		Emu.press(-6);
		Emu.waitMenu(MainStage.rootMenu);
		Engine.reverseTooltips = false;

		// The width is exactly that of "aaa bbb" in font 0, so two words fill a line and "ccc"
		// wraps. In the second call each newline ends a line, so the two in a row give an empty
		// middle line.
		int width = FontMgr.stringWidth(0, "aaa bbb");
		assertArrayEquals(new String[] { "aaa bbb", "ccc" }, Engine.getStrings("aaa bbb ccc", width, 0));
		assertArrayEquals(new String[] { "a", "", "b" }, Engine.getStrings("a\n\nb", width, 0));
		Emu.stop();
	}

	@Test
	public void inGameMenuShowsThePrizeLevelAndTheScore() throws Exception
	{
		Emu.start("target/game.jad", "in-game-" + System.nanoTime());
		// Level 3 is expected to show a prize of 500 on the first info lozenge, and the score on
		// the second.
		MainStage.curMoneyTreeLevel = 3;
		Engine.newStage.curScore = 250;
		MenuStage menu = new MenuStage(Engine.instance);
		menu.initInGameMenuList(new String[] { "Resume", "Quit" }, Engine.newStage, Engine.newStage);
		Engine.setCurrentGameStage(menu);

		// initInGameMenuList fills the info lozenges before the menu is painted, so they can be
		// read before waitMenu.
		assertEquals("500", menu.infoLozenges[0].texts[0]);
		assertEquals("250", menu.infoLozenges[1].texts[0]);
		Emu.waitMenu(menu);
		assertEquals(2, menu.curLozenges.length);
		Emu.stop();
	}

	@Test
	public void deletingTheSelectedLastItemKeepsTheMenuAndALabelFollowsItsLozenge() throws Exception
	{
		Emu.start("target/game.jad", "menu-items-" + System.nanoTime());
		MenuStage menu = new MenuStage(Engine.instance);
		menu.initMenuList("Title", null, new String[] { "a", "b", "c" }, true, 0, null);
		Engine.setCurrentGameStage(menu);
		Emu.waitMenu(menu);
		Emu.pressAction(Canvas.UP);
		assertEquals(2, menu.selectedIndex);
		// Deletes the item that is selected and also last; the next up press must still find a
		// valid index.
		menu.deleteMenuItem(2);
		Emu.pressAction(Canvas.UP);
		assertEquals("up from the new last item", 0, menu.selectedIndex);

		// a labelled lozenge at x 100 draws its label inside itself
		Lozenge lozenge = new Lozenge("L", null, 100, 0, Lozenge.LEFT, (byte) 0, 0, menu);
		lozenge.setState(Lozenge.OPENED);
		// The image is 340 wide so a lozenge placed at x 100 fits. Each pixel's column is i % 340,
		// and only label-coloured pixels at or right of 100 + textStartX count; the 0xffffff mask
		// drops the alpha that getRGB returns.
		Image image = Image.createImage(340, lozenge.getHeight());
		lozenge.paint(image.getGraphics());
		int[] rgb = new int[340 * lozenge.getHeight()];
		image.getRGB(rgb, 0, 340, 0, 0, 340, lozenge.getHeight());
		boolean label = false;
		for (int i = 0; i < rgb.length; i++)
			label |= (rgb[i] & 0xffffff) == Lozenge.LABEL_COLOUR && i % 340 >= 100 + lozenge.textStartX;
		assertTrue(label);
		Emu.stop();
	}
}
