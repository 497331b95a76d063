/*
 * Drives the whole MIDlet from one thread. The constructor loads the string table and resources,
 * restores the profiles and the saved online state, and decides whether the online features are
 * on. It then builds the main stage and starts the loop. Each pass of the loop takes a snapshot of
 * the keys, advances the current state (cut scene, demo, game world or the stage of menus) and
 * repaints, aiming at one pass per 60 ms. Stages are switched only through setCurrentGameStage,
 * and the switch takes effect at the start of the next state-100 tick. The static client fields
 * are filled by Listener and read here by the menu builders.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas, main loop and glue: it starts every part and runs the current state.
 */
public class Engine extends Device implements Runnable
{
	/** the string table, one string a line of /text.txt, the first line is id 0 */
	public static String[] text;

	public static Engine instance;
	public static MIDlet parent;
	public static boolean running;
	public static boolean handleEvent;

	// states: 30 Demo splash (Demo), 40 the game finished (GameWorld), 100 the current GameStage runs
	public static int state;
	public static final int STATE_CUTSCENE = 20;
	public static final int STATE_GAME = 50;

	/** frame counter */
	public static int tick;

	public static MainStage newStage;
	static GameStage currentStage;
	private static GameStage nextStage;

	public static DeviceImage[] imgFriends;
	public static DeviceImage[] phoneFriendArrows;

	private GameWorld gameWorld;
	private long demoTimerEnd;

	/** the online features are on: Client started with Glu-Host */
	public static boolean online;
	/** the game being played was paid for through the server */
	private static boolean paidPlay;

	// ---- online, read and written by Listener ----
	public static int clientState, clientPrevState;
	public static String clientSerial, clientQATitle, clientQABody;
	public static int clientCurrAnswer;
	public static String[] clientAnswerName;
	public static long[] clientAnswerId;
	public static int[] clientAnswerFileSize;
	public static int clientBillingCurrAnswer;
	public static String[] clientBillingAnswerName;
	public static long[] clientBillingAnswerId;
	public static String strBillingQuestionTitle, strBillingQuestionBody;
	public static byte downloadConfirmSequence;
	public static int pppGameType = -1, billingPPPLevels;
	public static long billingPPPTime;
	public static String currQuestionPackName, currQuestionPackBeingPlayed = "-1";
	public static Vector downloadPackNames = new Vector();
	public static Vector vOnlineProfiles = new Vector();
	public static Vector vOnlineProfileDataIds = new Vector();
	public static MenuStage questionPackMenu, downloadedProfileListMenu, billingMenu;

	public Engine(MIDlet midlet)
	{
		instance = this;
		parent = midlet;
		Display.getDisplay(midlet).setCurrent(this);

		try
		{
			// The string table comes first because every later step reads Engine.text; it is read
			// from the jar as UTF-8 and split only on '\n', since the width is unlimited, so each
			// line becomes one entry.
			text = getStrings(new String(ResourceMaster.getResourceFromJar("text.txt"), "UTF-8"), Integer.MAX_VALUE, 0);
			ResourceMaster.getResource(Resources.BG_PNG);	// opens pak 1, whose entries it preloads

			MenuStage.init();
			Lozenge.init();
			MenuStage.confirmLabelSprite = new DeviceSprite("confirm");
			MenuStage.backLabelSprite = new DeviceSprite("back");
			Lozenge.ellipseSprite = new DeviceSprite("ellipse");
		}
		catch (Exception e)
		{
			// A resource failure is only logged, and construction goes on with whatever was
			// loaded.
			debugWrite("resources: " + e, true);
		}

		// Profiles are loaded before anything shows them; a null first name means nothing was
		// stored, so all profiles are reset to their defaults.
		PlayerProfile.loadProfilesFromRMS();
		if (PlayerProfile.profileName[0] == null)
			PlayerProfile.resetAllProfiles();
		// loadRMS builds its store name from text[122], so it has to run after the string table is
		// loaded.
		loadRMS();

		Demo.init(Demo.DEMO_INIT);

		online = false;
		// The online features turn on only when the JAD has the host property and the client
		// starts; an exception from the client leaves online false.
		if (getJadValue("Glu-Host") != null)
		{
			try
			{
				Client.init(parent);
				Client.override(text[122]);
				online = true;
			}
			catch (Exception e)
			{
				debugWrite("online features off: " + e, true);
			}
		}

		// The main stage is built after online is settled, because its constructor drops the
		// online menu items when online is false.
		newStage = new MainStage(this);
		MenuStage.bgMainStage = newStage;

		CutScene.init();
		state = STATE_CUTSCENE;

		running = true;
		// The loop thread starts last, once every static above is set.
		new Thread(this).start();
	}

	// ========================================
	// MAIN LOOP
	public void run()
	{
		while (running)
		{
			long start = System.currentTimeMillis();
			if (handleEvent)
			{
				// the MIDlet was paused: keep what must outlive it, drop the keys held meanwhile
				handleEvent = false;
				saveRMS(0);
				resetKeyBuffers();
			}

			ProfileManager.preTick();
			// The keys pressed since the last pass become this pass's keys and the buffer is
			// emptied. A press that arrives mid-tick is therefore seen on the next pass, and key()
			// gives the same answer for a whole tick.
			keys = keyBuffer;
			keyBuffer = 0;
			try
			{
				// An exception in a tick is logged and the loop keeps running.
				tickState();
			}
			catch (Exception e)
			{
				debugWrite("tick: " + e, true);
			}
			repaint();
			// serviceRepaints waits until paint has run, so postTick and the next tick come after
			// the frame is drawn.
			serviceRepaints();
			ProfileManager.postTick();
			tick++;

			// Each pass aims at 60 ms: a tick that took 45 ms sleeps 15 ms, and one that took 70
			// ms still sleeps 1 ms.
			long wait = 60 - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(wait > 0 ? wait : 1);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	private void tickState() throws Exception
	{
		switch (state)
		{
			case STATE_CUTSCENE:
				// A missing camera ends the cut scene at once. When the cut scene ends, the demo
				// build shows its splash; otherwise the root menu is queued and the stage state
				// begins.
				if (CutScene.mainCamera == null || CutScene.tick())
				{
					if (Demo.isEnabled())
						Demo.init(Demo.DEMO_PRE_SPLASH);
					else
					{
						setCurrentGameStage(MainStage.rootMenu);
						state = 100;
					}
				}
				break;
			case 30:
				Demo.tick();
				break;
			// State 40 is left on its first tick. The demo build shows its closing splash;
			// otherwise a paid game is reported to the server, the flag is cleared and the root
			// menu returns. On both paths the finished game world is dropped.
			case 40:
				if (Demo.isEnabled())
					Demo.init(Demo.DEMO_POST_SPLASH);
				else
				{
					if (paidPlay)
						Listener.tellServerUsedLevel();
					paidPlay = false;
					setCurrentGameStage(MainStage.rootMenu);
					state = 100;
				}
				gameWorld = null;
				break;
			case STATE_GAME:
				gameWorld.tick();
				break;
			case 100:
				// A stage requested since the last tick replaces the current one here, before
				// anything ticks, and is told that it is shown.
				if (nextStage != null)
				{
					currentStage = nextStage;
					nextStage = null;
					currentStage.showNotify();
				}
				// While name entry is live it takes the input first, and a finished name goes to
				// the main stage.
				if (InputString.state != InputString.STATE_DEAD)
				{
					String name = InputString.tickInputString();
					if (name != null)
						newStage.nameEntered(name);
				}
				if (currentStage != null)
					currentStage.tick();
				break;
		}
	}

	protected void paint(Graphics g)
	{
		// States 20, 30, 50 and 100 paint something; any other state draws nothing in this pass.
		g.setClip(0, 0, canvasWidth, canvasHeight);
		switch (state)
		{
			case STATE_CUTSCENE:
				if (CutScene.mainCamera != null)
					CutScene.paint(g);
				break;
			case 30:
				Demo.paint(g);
				break;
			case STATE_GAME:
				if (gameWorld != null)
					gameWorld.paint(g);
				break;
			case 100:
				if (currentStage != null)
					currentStage.paintScreen(g);
				if (InputString.state != InputString.STATE_DEAD)
					InputString.paintInputString(g, canvasWidth / 2, canvasHeight / 2);
				break;
		}
	}

	public static void setCurrentGameStage(GameStage stage)
	{
		// This only records the request, and tickState makes the switch in state 100. The current
		// stage therefore finishes its tick, and callers also set state 100 so that the switch is
		// reached.
		nextStage = stage;
	}

	/** starts the snake game */
	public void play()
	{
		// A new world is made each time, so nothing carries over from the last game; state 40
		// drops it when the game ends.
		gameWorld = new GameWorld(this);
		state = STATE_GAME;
	}

	/** the play item: in the online build the game server is asked first */
	public void playFromMenu()
	{
		if (online)
		{
			// Online, play goes to the server first with client state 7 instead of starting the
			// world directly.
			clientState = 7;
			goOnline();
		}
		else
			play();
	}

	/** a profile was chosen after a paid play was granted */
	public void playPaid()
	{
		// The flag is read in state 40, when the game ends, to report the used level to the
		// server.
		paidPlay = true;
		play();
	}

	public static void exit()
	{
		// The state is saved before the MIDlet is destroyed; clearing running ends the loop after
		// its current pass.
		saveRMS(0);
		parent.notifyDestroyed();
		running = false;
	}

	// ========================================
	// TEXT
	public static String getText(int id)
	{
		return text[id];
	}

	/** word-wraps text into lines no wider than width; '\n' breaks a line */
	public static String[] getStrings(String text, int width, int font)
	{
		Vector lines = new Vector();
		int start = 0;
		// Each '\n'-separated paragraph is wrapped on its own. Because the loop runs while start
		// <= length, text that ends in '\n' gives a final empty line, and empty text gives one
		// empty line.
		while (start <= text.length())
		{
			int end = text.indexOf('\n', start);
			if (end < 0)
				end = text.length();
			String para = text.substring(start, end);
			while (FontMgr.stringWidth(font, para) > width)
			{
				int cut = para.length();
				// cut shrinks until the first cut characters fit, and the break then moves back to
				// the last space at or before cut. For example, "ab cd" with room for four
				// characters gives cut 4 and a space at 2, so the lines are "ab" and "cd".
				while (cut > 0 && FontMgr.substringWidth(font, para, 0, cut) > width)
					cut--;
				int space = para.lastIndexOf(' ', cut);
				if (space > 0)
					cut = space;
				else if (cut == 0)
					cut = 1;
				lines.addElement(para.substring(0, cut));
				para = para.substring(cut).trim();
			}
			lines.addElement(para);
			start = end + 1;
		}
		String[] ret = new String[lines.size()];
		lines.copyInto(ret);
		return ret;
	}

	public static String getJadValue(String key)
	{
		return parent.getAppProperty(key);
	}

	// ========================================
	// KEYS
	public static boolean key(int mask)
	{
		// The mask is tested against the snapshot taken at the start of the pass; a touch sets bit
		// 16384.
		return (keys & mask) != 0;
	}

	public static void resetKeyBuffers()
	{
		// Both the snapshot and the buffer are cleared, so nothing pressed earlier is acted on.
		keys = 0;
		keyBuffer = 0;
		keyUnmapped = 0;
	}

	public boolean hasAnyKeyPressed()
	{
		return keys != 0;
	}

	// ========================================
	// DRAWING
	public static void cls(Graphics g, int colour)
	{
		g.setColor(colour);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
	}

	public static void setColor(Graphics g, int colour)
	{
		g.setColor(colour);
	}

	/** from the 240x320 layout to the canvas */
	public static int scale(int v)
	{
		// Maps the 240x320 layout onto the canvas, rounding down. On a canvas 176 wide, scale(120)
		// = 120*176/240 = 88.
		return v * canvasWidth / 240;
	}

	public static int scaleY(int v)
	{
		return v * canvasHeight / 320;
	}

	/** the soft-key hints: 16 confirm on the select key, 2 delete and 1 back on the back key */
	public static void paintTooltips(Graphics g, int tips)
	{
		g.setColor(COL_WHITE);
		int y = canvasHeight - FontMgr.charHeight[0] - 1;
		int select = reverseTooltips ? Graphics.RIGHT : Graphics.LEFT;
		int back = reverseTooltips ? Graphics.LEFT : Graphics.RIGHT;
		// The select hint sits on the left unless reverseTooltips is set, and the back hint on the
		// other side, each 1 pixel from its edge. When bits 2 and 1 are both set, bit 2 chooses
		// the text.
		if ((tips & 16) != 0)
			FontMgr.drawString(0, g, text[17], select == Graphics.LEFT ? 1 : canvasWidth - 1, y, select | Graphics.TOP);
		if ((tips & 3) != 0)
			FontMgr.drawString(0, g, text[(tips & 2) != 0 ? 18 : 19], back == Graphics.LEFT ? 1 : canvasWidth - 1, y, back | Graphics.TOP);
	}

	// ========================================
	// RANDOM AND DEMO TIMER
	public int rndPositive(int max)
	{
		return GluRandom.rndPositive(max);
	}

	public void initDemoTimer(int seconds)
	{
		// seconds * 1000L is computed as a long, so large values do not overflow an int.
		demoTimerEnd = System.currentTimeMillis() + seconds * 1000L;
	}

	/** true when the demo time is up */
	public boolean tickDemoTimer()
	{
		// Once the end has passed, this stays true; before initDemoTimer runs, the end is 0, so it
		// is already true.
		return System.currentTimeMillis() >= demoTimerEnd;
	}

	// ========================================
	// STORAGE: one record store per name
	public static byte[] readBytes(String name)
	{
		RecordStore rs = null;
		try
		{
			// Each name is its own store holding one record, id 1. A missing store (create is
			// false) or a missing record throws, and the method then returns null.
			rs = RecordStore.openRecordStore(name, false);
			byte[] b = rs.getRecord(1);
			rs.closeRecordStore();
			return b;
		}
		catch (Exception e)
		{
			try
			{
				// The store is closed on the failure path too, so the open is matched.
				if (rs != null)
					rs.closeRecordStore();
			}
			catch (Exception e2)
			{
			}
			return null;
		}
	}

	public static void writeBytes(String name, byte[] data)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(name, true);
			// A new store has no records, so the first write adds record 1 and later writes
			// replace it, keeping one record per store.
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
			debugWrite("writeBytes " + name + ": " + e, true);
			try
			{
				if (rs != null)
					rs.closeRecordStore();
			}
			catch (Exception e2)
			{
			}
		}
	}

	public static void deleteBytes(String name)
	{
		try
		{
			// Deleting a store that is missing or still open throws, and that exception is
			// ignored.
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception e)
		{
		}
	}

	/** saves what must outlive the MIDlet: the downloaded packs and the pay-per-play terms */
	public static void saveRMS(int what)
	{
		try
		{
			// Layout, read back in the same order by loadRMS: a short count of pack names, then
			// each name as UTF, pppGameType and billingPPPLevels as ints, billingPPPTime as a
			// long, and the pack being played as UTF. The two methods must change together.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeShort(downloadPackNames.size());
			for (int i = 0; i < downloadPackNames.size(); i++)
				dos.writeUTF((String) downloadPackNames.elementAt(i));
			dos.writeInt(pppGameType);
			dos.writeInt(billingPPPLevels);
			dos.writeLong(billingPPPTime);
			dos.writeUTF(currQuestionPackBeingPlayed);
			writeBytes(text[122] + "state", baos.toByteArray());
		}
		catch (Exception e)
		{
		}
	}

	private static void loadRMS()
	{
		// The list is emptied first, so a load never adds to old names.
		downloadPackNames.removeAllElements();
		try
		{
			// With no stored record, readBytes returns null and building the stream fails at once,
			// leaving the defaults. A record that is cut short stops at the first field it lacks,
			// and the fields read before that keep their values.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(readBytes(text[122] + "state")));
			for (int i = dis.readShort(); i > 0; i--)
				downloadPackNames.addElement(dis.readUTF());
			pppGameType = dis.readInt();
			billingPPPLevels = dis.readInt();
			billingPPPTime = dis.readLong();
			currQuestionPackBeingPlayed = dis.readUTF();
		}
		catch (Exception e)
		{
		}
	}

	// ========================================
	// DEBUG
	public static void debugWrite(String s, boolean always)
	{
		if (always || DEBUG_WRITE)
			System.out.println(s);
	}

	public static void setOnScreenDebug(String s)
	{
	}

	public static void drawClientDebug()
	{
	}

	// ========================================
	// ONLINE
	/** shows the connecting box and sends what clientState asks for */
	public void goOnline()
	{
		// The connecting box is shown first, with rootMenu as its callback, so something is on
		// screen while the connection runs.
		MenuStage box = new MenuStage(this);
		box.initTextBox(text[10], text[11], newStage, true);
		box.setCallback(MainStage.rootMenu, this);
		setCurrentGameStage(box);
		state = 100;
		try
		{
			if (!Client.running())
			{
				// Client.start runs on its own thread so the loop keeps ticking and painting
				// meanwhile; a failure there swaps the box for the failure screen.
				new Thread()
				{
					public void run()
					{
						try
						{
							Client.start(Client.property("game"));
						}
						catch (Exception e)
						{
							setCommunicationFailureScreen(text[20], e.toString());
						}
					}
				}.start();
			}
			else if (clientSerial == null)
				Client.retry();	// the hello never got through: send it again
			else
			{
				// Already connected with a serial: the hello step is sent and flushed at once.
				Listener.doHelloStuff();
				Client.flush();
			}
		}
		catch (Exception e)
		{
			setCommunicationFailureScreen(text[20], e.toString());
		}
	}

	public static void setCurrClientAnswer(String name, long id, int size)
	{
		// Appends at clientCurrAnswer. The arrays must already have room, because an answer past
		// their end throws.
		clientAnswerName[clientCurrAnswer] = name;
		clientAnswerId[clientCurrAnswer] = id;
		clientAnswerFileSize[clientCurrAnswer] = size;
		clientCurrAnswer++;
	}

	public static void setCurrClientBillingAnswer(String name, long id)
	{
		clientBillingAnswerName[clientBillingCurrAnswer] = name;
		clientBillingAnswerId[clientBillingCurrAnswer] = id;
		clientBillingCurrAnswer++;
	}

	public static boolean checkAllQPacksDownloaded()
	{
		// Returns true when every offered pack is already downloaded, and also when no pack was
		// offered.
		for (int i = 0; i < clientCurrAnswer; i++)
		{
			if (!downloadPackNames.contains(clientAnswerName[i]))
				return false;
		}
		return true;
	}

	public static void setAllQPacksDownloadedForm()
	{
		setTextBox(text[12], text[13], MainStage.rootMenu);
	}

	/** the packs the server offers, the downloaded ones marked */
	public static void setQuestionPackMenu()
	{
		String[] items = new String[clientCurrAnswer];
		for (int i = 0; i < clientCurrAnswer; i++)
			items[i] = clientAnswerName[i] + (downloadPackNames.contains(clientAnswerName[i]) ? text[14] : "");
		questionPackMenu = new MenuStage(instance);
		questionPackMenu.initMenuList(clientQATitle, null, items, true, 0, newStage);
		questionPackMenu.setCallback(MainStage.rootMenu, instance);
		setCurrentGameStage(questionPackMenu);
		state = 100;
	}

	public static void setBillingQuestionMenu(String title, String body, MenuStage callback)
	{
		String[] items = new String[clientBillingCurrAnswer];
		// Only the first clientBillingCurrAnswer names are shown.
		System.arraycopy(clientBillingAnswerName, 0, items, 0, clientBillingCurrAnswer);
		billingMenu = new MenuStage(instance);
		billingMenu.initMenuList(title, null, items, true, 0, newStage);
		billingMenu.setCallback(callback, instance);
		setCurrentGameStage(billingMenu);
		state = 100;
	}

	/** keeps a downloaded pack in a record store under its name */
	public static void saveDownloadedPackToRMS(byte[] data)
	{
		// The store name joins text[122], "pack" and the pack name recorded by MainStage, so each
		// pack has a store of its own.
		writeBytes(text[122] + "pack" + currQuestionPackName, data);
	}

	public static void setDownloadInfoForm(String title, String body)
	{
		setTextBox(title, body, MainStage.rootMenu);
	}

	public static void setCommunicationFailureScreen(String title, String reason)
	{
		setTextBox(title, reason, MainStage.rootMenu);
	}

	private static void setTextBox(String title, String body, MenuStage back)
	{
		// Each text box made here confirms and then returns to the given menu.
		MenuStage box = new MenuStage(instance);
		box.initTextBox(title, body, newStage);
		box.setMenuAction(MenuStage.CONFIRM_ACTION, false);
		box.setCallback(back, instance);
		setCurrentGameStage(box);
		state = 100;
	}

	public static void showSelectProfileMenu(int profile, MenuStage callback, String title)
	{
		// callback becomes where the confirmed profile leads; null leads to a paid game.
		newStage.showProfileChoice(title, callback);
	}
}
