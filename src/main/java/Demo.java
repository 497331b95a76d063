/*
 * Runs the demo build's splash screens and purchase flow. init(DEMO_INIT) reads the demo mode from
 * the JAD and, when it is positive, marks two title strings as demo and resolves demoUrl; init
 * with a splash state loads the logo, wraps the splash text and, after play, builds the
 * end-of-demo menu. tick reacts to the two soft keys by moving to the profile menu, the download
 * menu or the root menu, or by calling doPush, which hands demoUrl to the device and exits. paint
 * draws the splash from the state and text init left behind.
 */
import javax.microedition.lcdui.Graphics;

public class Demo
{

	public static final int DEMO_TYPE = DemoList.DEMO_GLU;

	public static String upsellUrl = "";

	private static int state;
	public static final int DEMO_NONE = 0;
	public static final int DEMO_STARTUP = -1;
	public static final int DEMO_INIT = 1;
	public static final int DEMO_PRE_SPLASH = 2;
	public static final int DEMO_POST_SPLASH = 3;
	public static final int DEMO_INGAME_SPLASH = 4;

	private static final int BG_COLOUR = 0xFF0000;
	private static final int TEXT_COLOUR = 0xFFFFFF;
	private static DeviceImage imgLogo = null;

	private static String splitText[] = null;
	private static String[] strDemoEndText;
	public static MenuStage menuDemoEnd;
	public static Lozenge fullScreenQuizLozenge;

	public static int demoMode;
	public static final int DEMO_OFF = 0;
	public static final int DEMO_ON = 1;
	public static final int DEMO_BROWSER = 2;

	public static int demoQuestionLimit = -1;

	private static String demoUrl = null;

	private static String[] gameNameWrapped = null;

	public static int LEFT_SOFTKEY_WIDTH = 0;
	public static int RIGHT_SOFTKEY_WIDTH = 0;

	/**
	 * Builds and shows the four-option end-of-demo menu, then deletes the mid-game save for the
	 * current profile, resets the current question pack to "-1" and saves record store slot 0.
	 */
	private static void setEndOfDemoMillionaireMenu()
	{
		// copy across menu text options
		String[] menuTextOptions =
		{ Engine.text[161], Engine.text[231], Engine.text[232], Engine.text[162] };

		/*
		 * Menu lozenge options
		 */
		menuDemoEnd = new MenuStage(Main.instance.engine);
		String[] menuOptions = new String[menuTextOptions.length];
		// Option labels are letters counted from 'A': i = 0 gives "A", i = 3 gives "D".
		for (int i = 0; i < menuTextOptions.length; i++)
		{
			StringBuffer sb = new StringBuffer();
			sb.append((char) ('A' + i));
			menuOptions[i] = sb.toString();
		}

		menuDemoEnd.initMenuList(Engine.text[119], menuOptions, menuTextOptions, true, 0, Engine.newStage);
		for (int i = 0; i < menuTextOptions.length; i++)
		{
			menuDemoEnd.curLozenges[i].alignment = 1;
		}

		menuDemoEnd.setCallback(MainStage.rootMenu, Main.instance.engine);		// On 'back' return to main menu
		menuDemoEnd.setMenuAction((byte) 0, true);
		menuDemoEnd.setMenuAction((byte) 1, true);

		menuDemoEnd.selectedIndex = 0;
		// The quiz lozenge sits 2 pixels below the title, and the menu list starts 2 pixels below
		// that lozenge.
		int yPos = menuDemoEnd.titleLozenge.getHeight() + menuDemoEnd.titleLozenge.y;
		yPos += 2;

		// Full screen quiz lozenge
		fullScreenQuizLozenge = new Lozenge(null, null, 0, yPos, 0, (byte) 1, 55, Main.instance.engine.newStage);
		fullScreenQuizLozenge.setState((byte) 0);
		fullScreenQuizLozenge.setText(null, Engine.text[230], 0);
		menuDemoEnd.isEndOfDemoMenu = true;

		menuDemoEnd.startY = fullScreenQuizLozenge.y + fullScreenQuizLozenge.getHeight() + 2;

		Engine.setCurrentGameStage(menuDemoEnd);

		Engine.state = 100;

		// The save key is text 122, "save" and the profile name joined, so only the active
		// profile's mid-game save is removed.
		Engine.deleteBytes(Engine.text[122] + "save" + PlayerProfile.currProfileName()); // Delete mid-game save game


		Engine.currQuestionPackBeingPlayed = "-1";
		Engine.saveRMS(0);
	}

	/**
	 * Accepts only non-null values starting with "http", which also admits "https".
	 */
	private static boolean jadParamOK(String s)
	{
		if (s != null && s.startsWith("http"))
			return true;
		return false;
	}

	public static void init(int state)
	{
		Demo.state = state;

		if (Demo.state == DEMO_INIT)
		{
			// A missing key leaves demoMode at its current value; a non-numeric value makes
			// Integer.valueOf throw.
			String demoModeString = Engine.getJadValue("ms-demoMode");
			if (demoModeString != null)
			{
				demoMode = Integer.valueOf(demoModeString);
			}

			if (demoMode > 0)
			{


				System.out.println("***INIT:");


				// Prefixes texts 183 and 126 with "Demo " in place; paint later wraps text 183 as
				// its heading.
				String name = "Demo " + Engine.getText(183);
				Engine.text[183] = name;
				name = "Demo " + Engine.getText(126);
				Engine.text[126] = name;

				demoUrl = null;

				// First source: a system property whose value names the JAD key holding the URL.
				String ca = System.getProperty("LGE.CA");
				if (ca != null)
				{
					demoUrl = Engine.getJadValue(ca);
				}

				String sms = null;
				// Second source: the SMS centre number's international prefix picks a
				// country-keyed JAD entry, e.g. "+44..." reads the UK key and, if that is absent,
				// the GB key. Unmatched prefixes leave demoUrl null.
				if (demoUrl == null)
				{
					// pick the operator URL from the SMS centre's country code
					sms = System.getProperty("wireless.messaging.sms.smsc");
					if (sms != null)
					{
						System.out.println("###sms " + sms);
						Engine.debugWrite("###sms " + sms, false);

						if (sms.startsWith("+351"))
						{
							System.out.println("getting T-MOBILE_PT");
							Engine.debugWrite("getting T-MOBILE_PT", false);
							demoUrl = Engine.getJadValue("T-MOBILE_PT");
						}
						else if (sms.startsWith("+421"))
						{
							System.out.println("getting T-MOBILE_SK");
							Engine.debugWrite("getting T-MOBILE_SK", false);
							demoUrl = Engine.getJadValue("T-MOBILE_SK");
						}
						else if (sms.startsWith("+420"))
						{
							System.out.println("getting T-MOBILE_CZ");
							Engine.debugWrite("getting T-MOBILE_CZ", false);
							demoUrl = Engine.getJadValue("T-MOBILE_CZ");
						}
						else if (sms.startsWith("+385"))
						{
							System.out.println("getting T-MOBILE_HR");
							Engine.debugWrite("getting T-MOBILE_HR", false);
							demoUrl = Engine.getJadValue("T-MOBILE_HR");
						}
						else if (sms.startsWith("+31"))
						{
							System.out.println("getting T-MOBILE_NL");
							Engine.debugWrite("getting T-MOBILE_NL", false);
							demoUrl = Engine.getJadValue("T-MOBILE_NL");
						}
						else if (sms.startsWith("+43"))
						{
							System.out.println("getting T-MOBILE_AT");
							Engine.debugWrite("getting T-MOBILE_AT", false);
							demoUrl = Engine.getJadValue("T-MOBILE_AT");
						}
						else if (sms.startsWith("+44"))
						{
							System.out.println("getting T-MOBILE_UK");
							Engine.debugWrite("getting T-MOBILE_UK", false);
							demoUrl = Engine.getJadValue("T-MOBILE_UK");
							if(demoUrl == null)
							{
								System.out.println("T-MOBILE_UK failed");
								System.out.println("getting T-MOBILE_GB");							
								demoUrl = Engine.getJadValue("T-MOBILE_GB");
							}
							
							if(demoUrl == null)
								System.out.println("*** SHIT!");
						}
						else if (sms.startsWith("+33"))
						{
							System.out.println("getting T-MOBILE_FR");
							Engine.debugWrite("getting T-MOBILE_FR", false);
							demoUrl = Engine.getJadValue("T-MOBILE_FR");
						}
						else if (sms.startsWith("+32"))
						{
							System.out.println("getting T-MOBILE_BE");
							Engine.debugWrite("getting T-MOBILE_BE", false);
							demoUrl = Engine.getJadValue("T-MOBILE_BE");
						}
						else if (sms.startsWith("+48"))
						{
							System.out.println("getting T-MOBILE_PL");
							Engine.debugWrite("getting T-MOBILE_PL", false);
							demoUrl = Engine.getJadValue("T-MOBILE_PL");
						}
						else if (sms.startsWith("+40"))
						{
							System.out.println("getting T-MOBILE_RO");
							Engine.debugWrite("getting T-MOBILE_RO", false);
							demoUrl = Engine.getJadValue("T-MOBILE_RO");
						}
						else if (sms.startsWith("+34"))
						{
							System.out.println("getting T-MOBILE_ES");
							Engine.debugWrite("getting T-MOBILE_ES", false);
							demoUrl = Engine.getJadValue("T-MOBILE_ES");
						}
						else if (sms.startsWith("+41"))
						{
							System.out.println("getting T-MOBILE_CH");
							Engine.debugWrite("getting T-MOBILE_CH", false);
							demoUrl = Engine.getJadValue("T-MOBILE_CH");
						}
						else if (sms.startsWith("+49"))
						{
							System.out.println("getting T-MOBILE_DE");
							Engine.debugWrite("getting T-MOBILE_DE", false);
							demoUrl = Engine.getJadValue("T-MOBILE_DE");
						}
						else if (sms.startsWith("+36"))
						{
							System.out.println("getting T-MOBILE_HU");
							Engine.debugWrite("getting T-MOBILE_HU", false);
							demoUrl = Engine.getJadValue("T-MOBILE_HU");
						}
					} else
					{
						System.out.println("### sms is null!");
						Engine.debugWrite("###demoUrl " + demoUrl, false);
						
					}
					System.out.println("###demoUrl " + demoUrl);
					Engine.debugWrite("###demoUrl " + demoUrl, false);
				}

				// Third source: the last two locale characters as the country code, e.g. "pt-PT"
				// gives "PT" and a bare "en" gives "EN", mapped to "GB".
				if (demoUrl == null)
				{
					String locale = System.getProperty("microedition.locale");

					if (locale != null)
					{
						String locKey = locale.substring(locale.length() - 2);
						locKey = locKey.toUpperCase();
						if (locKey.equals("EN"))
							locKey = "GB";

						demoUrl = Engine.getJadValue("T-MOBILE_" + locKey); //Use 'en' as locale for default GB URL
					}
				}

				// Only values failing jadParamOK fall through, so a non-null earlier value that
				// does not start with "http" is replaced here; the final literal guarantees
				// demoUrl is set whenever demoMode is positive.
				if (!jadParamOK(demoUrl))
				{
					demoUrl = Engine.getJadValue("ms-demoUrl");
				}
				
				if (!jadParamOK(demoUrl))
				{
				    demoUrl = Engine.getJadValue("Glu-Demo-URL");
				}
				if (!jadParamOK(demoUrl))
				{
					demoUrl = "http://www.demo-publisher.example";
				}

			}
		} else
		{
			// The logo is loaded once and kept until close(true); if the resource is missing,
			// imgLogo stays null and paint reserves no room for it.
			if (imgLogo == null)
			{
				byte[] logoData = ResourceMaster.getResourceFromJar("demo.png");
				if (logoData != null)
					imgLogo = new DeviceImage(logoData);
			}

			Engine.state = 30;

			String text = null;
			// DEMO_PRE_SPLASH shows texts 145 and 248; the post-play states show 249 and 250 and
			// also build the end-of-demo menu. Any other state leaves text null before wrapping.
			if (Demo.state == DEMO_PRE_SPLASH)
			{
				text = Engine.text[145] + "\n\n" + Engine.text[248];
			} else if (Demo.state == DEMO_POST_SPLASH || Demo.state == DEMO_INGAME_SPLASH)
			{
				text = Engine.text[249] + "\n\n" + Engine.text[250];
				setEndOfDemoMillionaireMenu();
			}

			// Wrapped at width 225; paint draws each line centred at x = 120.
			splitText = Engine.getStrings(text, 225, 0);
		}
	}

	/**
	 * Releases the logo and wrapped text only when state is true; false does nothing.
	 */
	public static void close(boolean state)
	{
		if (state)
		{
			if (imgLogo != null)
			{
				imgLogo = null;
			}

			if (splitText != null)
			{
				splitText = null;
			}
		}
	}

	public static boolean isEnabled()
	{
		return (demoMode != DEMO_OFF);
	}

	/**
	 * Only option 0 is handled: getMenuOption returns text 249 for it and null otherwise, and
	 * setMenuOption runs doPush for it.
	 */
	public static Object getMenuOption(int opt)
	{
		switch (opt)
		{
			case 0:
				return Engine.text[249];
		}
		return null;
	}

	public static void setMenuOption(int opt, String str)
	{
		switch (opt)
		{
			case 0:
				doPush();
				break;
		}
	}

	/**
	 * Only the pre-splash and post-play states react: select goes forward (profile menu, download
	 * menu in DEMO_ON mode, or doPush for any other mode), and back either exits from the
	 * pre-splash or returns to the root menu.
	 */
	public static void tick()
	{
		if (Engine.key(Constants.K_SOFT_SELECT))
		{
			if (state == DEMO_PRE_SPLASH)
			{
				close(true);
				Engine.state = 100;
				Engine.showSelectProfileMenu(-1, MainStage.rootMenu, Engine.text[193]);
			} else if (state == DEMO_POST_SPLASH || state == Demo.DEMO_INGAME_SPLASH)
			{
				if (demoMode == DEMO_ON)
				{
					MainStage.demoDownloadMenu.setCallback(MainStage.rootMenu, GameStage.gameScreen);
					Engine.setCurrentGameStage(MainStage.demoDownloadMenu);
					Engine.state = 100;
				} else
				{
					doPush();
				}
			}
		}
		else if (Engine.key(Constants.K_SOFT_BACK))
		{
			if (state == DEMO_PRE_SPLASH)
			{
				Engine.exit();
			} else if (state == DEMO_POST_SPLASH || state == Demo.DEMO_INGAME_SPLASH)
			{
				close(true);
				Engine.setCurrentGameStage(MainStage.rootMenu);
				Engine.state = 100;
			}
		}
	}

	public static void paint(Graphics g)
	{
		int X = 0;
		int Y = 0;

		int logoY = Engine.scaleY(3);

		if(Engine.newStage.bgImage == null)
		{
			g.setColor(0x131216);
			g.fillRect(0, 0, 240, 320);
		}
		else
			Engine.newStage.bgImage.drawImage(g, 0, 0);

		// Text starts below the logo: e.g. a 40-pixel logo gives Y = scaleY(3) + 40 + scaleY(5); a
		// missing logo counts as height 0.
		Y = logoY + (imgLogo != null ? imgLogo.height : 0) + Engine.scaleY(5);

		int height = FontMgr.charHeight[0];

		g.setColor(TEXT_COLOUR);

		// The wrapped heading is cached on first paint and not rebuilt, so later changes to text
		// 183 do not show.
		if (gameNameWrapped == null)
		{
			gameNameWrapped = Engine.getStrings(Engine.text[183], 230, 0);
		}
		// Stepping Y back one line first lets the loop add height before each line, so the first
		// line lands on the starting Y and splitText follows straight after the heading.
		Y -= height;
		for (int i = 0; i < gameNameWrapped.length; i++)
		{
			Y += height;
			FontMgr.drawString(0, g, gameNameWrapped[i], 120, Y, Graphics.HCENTER | Graphics.TOP);
		}
		if (splitText != null)
		{
			for (int i = 0; i < splitText.length; i++)
			{
				Y += height;
				FontMgr.drawString(0, g, splitText[i], 120, Y, Graphics.HCENTER | Graphics.TOP);
			}
		}

		if (imgLogo != null)
		{
			// Centres the logo on the 240-pixel width, e.g. width 100 gives X = 70.
			X = (240 - imgLogo.width) >> 1;

			if (imgLogo != null)
			{
				imgLogo.drawImageNoClipping(g, X, logoY);
			}
		}

		if (state == DEMO_PRE_SPLASH)
			paintTextTips(g, 252, 254);
		else
			paintTextTips(g, 251, 253);
	}

	// Draws the softkey labels; the two sides swap when tooltips are reversed
	private static void paintTextTips(Graphics g, int leftTextId, int rightTextId)
	{
		// Tips sit on the bottom row: with a 14-pixel font, tipY = 320 - 14 - 1 = 305.
		int tipY = 320 - FontMgr.charHeight[0] - 1;

		// The measured widths are stored in the public softkey width fields on every paint.
		LEFT_SOFTKEY_WIDTH = FontMgr.stringWidth(0, Engine.text[!Engine.reverseTooltips ? leftTextId : rightTextId]);
		FontMgr.drawString(0, g, Engine.text[!Engine.reverseTooltips ? leftTextId : rightTextId], 1, tipY, Graphics.LEFT | Graphics.TOP);

		RIGHT_SOFTKEY_WIDTH = FontMgr.stringWidth(0, Engine.text[!Engine.reverseTooltips ? rightTextId : leftTextId]);
		FontMgr.drawString(0, g, Engine.text[!Engine.reverseTooltips ? rightTextId : leftTextId], 239, tipY, Graphics.RIGHT | Graphics.TOP);
	}

	/**
	 * Passes demoUrl with command 0 to the device, ignores any failure, and exits in every case,
	 * even when demoUrl is null.
	 */
	public static void doPush()
	{
		try
		{
			if (demoUrl != null)
			{
				Device.deviceFunction(0, demoUrl);
			} 
		} catch (Exception e)
		{
		}

		Engine.exit();
	}

}
