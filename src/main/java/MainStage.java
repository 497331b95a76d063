/*
 * Builds the game's menus at start-up and routes every menu choice through menuAction. The root
 * menu, the profile menu, the profile choice and the server-built pack, billing and profile-list
 * menus all report there, and menuAction moves to another menu, starts name entry, starts a game
 * or sends the server an answer. The profile choice is rebuilt each time it is shown, and
 * profileChoiceNext says where a confirmed profile leads. Name entry runs through InputString and
 * comes back through nameEntered. Every switch goes through Engine.setCurrentGameStage with state
 * 100.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The stage behind all menus: it paints the background and the soft-key labels,
 * holds the main and profile menus and is the listener of the menus the game builds.
 */
public class MainStage extends GameStage implements Constants
{
	public static MenuStage rootMenu;
	public static MenuStage demoDownloadMenu;

	/** the score scope sent with profile uploads */
	public static String strScoreScope = "DEFAULT";

	public static int curMoneyTreeLevel;
	public static final String[] MONEY_TREE_ITEMS = { "100", "200", "300", "500", "1,000", "2,000", "4,000", "8,000",
		"16,000", "32,000", "64,000", "125,000", "250,000", "500,000", "1,000,000" };
	public static boolean phoneFriendActive;
	public static boolean orangeUpsellMode;

	public MenuStage profileMenu;
	public MenuStage profileSelectMenu;
	/** where a profile choice leads: a menu, or the game when null */
	private MenuStage profileChoiceNext;

	public DeviceImage bgImage;
	public int selectedFriendIndex;
	public int curScore;
	public DeviceSprite timerSprite;

	private Engine engine;

	public MainStage(Engine e)
	{
		super(e);
		engine = e;
		bgImage = new DeviceImage("bg.png");
		timerSprite = new DeviceSprite("timer");

		// The items start as play, profiles, online, the demo option and exit. Offline drops the
		// online item; then, without the demo, the second-to-last item goes, which is the demo
		// option in both cases. Offline without the demo leaves play, profiles and exit.
		String[] items = { Engine.text[0], Engine.text[1], Engine.text[2], (String) Demo.getMenuOption(0), Engine.text[3] };
		if (!Engine.online)
			items = remove(items, 2);
		if (!Demo.isEnabled())
			items = remove(items, items.length - 2);
		rootMenu = new MenuStage(e);
		rootMenu.initMenuList(Engine.text[126], null, items, true, 0, this);

		items = new String[] { Engine.text[4], Engine.text[5], Engine.text[6], Engine.text[7], Engine.text[8], Engine.text[9] };
		// Offline keeps the first four items; indices 4 and 5 exist only online, and menuAction
		// maps them to client states 4 and 5.
		if (!Engine.online)
			items = new String[] { items[0], items[1], items[2], items[3] };
		profileMenu = new MenuStage(e);
		profileMenu.initMenuList(Engine.text[1], null, items, true, 0, this);

		demoDownloadMenu = new MenuStage(e);
		demoDownloadMenu.initMenuList(Engine.text[119], null, new String[] { Engine.text[249] }, true, 0, this);

		// The profile choice is built now, so profileSelectMenu exists before anything shows it.
		buildProfileChoice(Engine.text[193], profileMenu);
	}

	private static String[] remove(String[] items, int index)
	{
		// Copies every item except the one at index: remove({a,b,c}, 1) gives {a,c}.
		String[] ret = new String[items.length - 1];
		System.arraycopy(items, 0, ret, 0, index);
		System.arraycopy(items, index + 1, ret, index, ret.length - index);
		return ret;
	}

	// ========================================
	// PROFILES
	/** the choice of profile, for a game that was paid for */
	public void setSelectProfileMenu()
	{
		showProfileChoice(Engine.text[193], null);
	}

	public void showProfileChoice(String title, MenuStage next)
	{
		buildProfileChoice(title, next);
		Engine.setCurrentGameStage(profileSelectMenu);
		Engine.state = 100;
	}

	private void buildProfileChoice(String title, MenuStage next)
	{
		// Rebuilt on each call so that renamed profiles show. Back leads to next, or to rootMenu
		// when next is null, and the current profile is preselected.
		profileChoiceNext = next;
		String[] names = new String[PlayerProfile.NUM_PROFILES];
		System.arraycopy(PlayerProfile.profileName, 0, names, 0, names.length);
		profileSelectMenu = new MenuStage(engine);
		profileSelectMenu.initMenuList(title, null, names, true, 0, this);
		profileSelectMenu.setCallback(next == null ? rootMenu : next, engine);
		profileSelectMenu.selectedIndex = PlayerProfile.currProfile;
	}

	private void profileChosen()
	{
		// With no next menu, the chosen profile starts a paid game. Otherwise the next menu is
		// shown, and only the profile menu gets rootMenu as its back.
		if (profileChoiceNext == null)
			engine.playPaid();
		else
			show(profileChoiceNext, profileChoiceNext == profileMenu ? rootMenu : null);
	}

	private void startNameEntry()
	{
		// A slot still holding the default name starts empty; a named slot starts with its name.
		InputString.initInputString(PlayerProfile.profileName[PlayerProfile.currProfile].equals(Engine.text[192]) ? null : PlayerProfile.currProfileName());
		InputString.state = InputString.STATE_ENTER_PROFILE_NAME;
		// This stage becomes current, so its screen is painted under the entry box that Engine
		// runs in state 100.
		Engine.setCurrentGameStage(this);
	}

	/** name entry confirmed a name */
	public void nameEntered(String name)
	{
		// The name goes into the current slot, and both the profiles and the Engine state are
		// saved before moving on to where the choice leads.
		PlayerProfile.profileName[PlayerProfile.currProfile] = name;
		PlayerProfile.saveProfilesToRMS();
		Engine.saveRMS(0);
		InputString.reset();
		profileChosen();
	}

	private void show(MenuStage menu, MenuStage back)
	{
		if (back != null)
			menu.setCallback(back, engine);
		Engine.setCurrentGameStage(menu);
		Engine.state = 100;
	}

	// ========================================
	public void menuAction(MenuStage menu, int index, String text, byte action)
	{
		if (action != MenuStage.CONFIRM_ACTION)
			return;	// back: the menu's callback stage takes over

		if (menu == rootMenu)
		{
			// Items are matched by text, not by index, because which items exist depends on online
			// and demo; the demo option is the only item left for the else branch.
			if (text.equals(Engine.text[0]))
				engine.playFromMenu();
			else if (text.equals(Engine.text[1]))
				show(profileMenu, rootMenu);
			else if (text.equals(Engine.text[2]))
			{
				Engine.clientState = 0;
				engine.goOnline();
			}
			else if (text.equals(Engine.text[3]))
				Engine.exit();
			else
				Demo.setMenuOption(0, null);
		}
		else if (menu == profileMenu)
		{
			// The indices follow the item order built in the constructor, so reordering those
			// items means changing these cases.
			switch (index)
			{
				case 0:
					showProfileChoice(Engine.text[4], profileMenu);
					break;
				case 1:
					PlayerProfile.showProfileForm(PlayerProfile.currProfile, profileMenu);
					break;
				case 2:
					// Renaming rebuilds the choice with profileMenu as next, so a confirmed name
					// returns to the profile menu.
					buildProfileChoice(Engine.text[4], profileMenu);
					startNameEntry();
					break;
				case 3:
					PlayerProfile.resetProfile(PlayerProfile.currProfile);
					PlayerProfile.saveProfilesToRMS();
					show(profileMenu, rootMenu);
					break;
				default:
					Engine.clientState = index == 4 ? 4 : 5;
					engine.goOnline();
			}
		}
		else if (menu == profileSelectMenu)
		{
			// The index is the profile slot; a slot still holding the default name asks for a name
			// first.
			PlayerProfile.currProfile = index;
			PlayerProfile.saveProfilesToRMS();
			if (PlayerProfile.profileName[index].equals(Engine.text[192]))
				startNameEntry();
			else
				profileChosen();
		}
		else if (menu == Engine.questionPackMenu)
		{
			// The chosen pack's name is kept, so the downloaded data is stored under that name.
			Engine.currQuestionPackName = Engine.clientAnswerName[index];
			Engine.clientState = 1;
			sendAnswer(Engine.clientAnswerId[index]);
		}
		else if (menu == Engine.billingMenu)
		{
			// A billing answer restores the client state that was set before the billing question.
			Engine.clientState = Engine.clientPrevState;
			sendAnswer(Engine.clientBillingAnswerId[index]);
		}
		else if (menu == Engine.downloadedProfileListMenu)
		{
			Engine.clientState = 6;
			engine.goOnline();
		}
		else if (menu == Demo.menuDemoEnd || menu == demoDownloadMenu)
		{
			// Item 0 starts the push; any other item returns to the root menu.
			if (index == 0)
				Demo.doPush();
			else
				show(rootMenu, null);
		}
	}

	/** answers the server's question and waits for its reply */
	private void sendAnswer(long id)
	{
		// The waiting box replaces the menu before the send, and a send failure then replaces the
		// box with the failure screen.
		MenuStage box = new MenuStage(engine);
		box.initTextBox(Engine.text[10], Engine.text[11], this, true);
		Engine.setCurrentGameStage(box);
		try
		{
			Client.sendQA(Engine.downloadConfirmSequence, id);
			Client.flush();
		}
		catch (Exception e)
		{
			Engine.setCommunicationFailureScreen(Engine.text[20], e.toString());
		}
	}

	// ========================================
	public void paintScreen(Graphics g)
	{
		paintBackground(g);
		g.setColor(COL_WHITE);
		FontMgr.drawString(0, g, Engine.text[15], halfCanvasWidth, canvasHeight / 3, Graphics.HCENTER | Graphics.TOP);
	}

	public void paintBackground(Graphics g)
	{
		// Without the image, the screen is filled with a dark colour instead.
		if (bgImage != null)
			bgImage.drawImage(g, 0, 0);
		else
			Engine.cls(g, 0x131216);
	}

	/** a soft-key label: 64 the select key, 128 the back key */
	public void paintSoftKeyLabel(Graphics g, int key, DeviceSprite sprite)
	{
		// Select goes on the left unless reverseTooltips is set, and back on the opposite side;
		// for example, select with reverseTooltips on is drawn at the right edge. The label is
		// centred on the sprite both ways.
		boolean left = (key == K_SOFT_SELECT) != Engine.reverseTooltips;
		int x = left ? 0 : canvasWidth - sprite.getWidth();
		int y = canvasHeight - sprite.getHeight();
		sprite.paint(g, sprite.getFrame(), x, y);
		g.setColor(COL_WHITE);
		FontMgr.drawString(0, g, Engine.text[key == K_SOFT_SELECT ? 16 : 19], x + sprite.getWidth() / 2,
			y + (sprite.getHeight() - FontMgr.charHeight[0]) / 2, Graphics.HCENTER | Graphics.TOP);
	}

	/** the quiz's lifelines over the in-game menu; this game has none to paint */
	public void paintLifeLines(Graphics g, int y)
	{
	}
}
