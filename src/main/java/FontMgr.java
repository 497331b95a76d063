/*
 * Draws and measures text with a fixed table of LCDUI system fonts picked by index. When the class
 * loads, it fills public arrays with each font's height, baseline and 'W' width. drawString sets
 * the chosen font on the Graphics before drawing, so that font stays set there afterwards.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text drawing with the system fonts, font ids 0 .. Constants.FONT_COUNT-1.
 */
public class FontMgr implements Constants
{
	private static final Font[] FONTS = {
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),   // TITLE_FONT
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),   // MENU_FONT
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),  // FORM_FONT
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),   // GAME_FONT
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL) }; // DEMO_FONT

	public static int[] charHeight = new int[FONT_COUNT];
	public static int[] baseline = new int[FONT_COUNT];
	public static int[] maxCharWidth = new int[FONT_COUNT];

	static
	{
		for (int i = 0; i < FONT_COUNT; i++)
		{
			charHeight[i] = FONTS[i].getHeight();
			baseline[i] = FONTS[i].getBaselinePosition();
			// Only the width of 'W' is measured, as a sample wide letter; in a proportional font,
			// other characters can be wider.
			maxCharWidth[i] = FONTS[i].charWidth('W');
		}
	}

	public static void drawString(int font, Graphics g, String s, int x, int y, int anchor)
	{
		g.setFont(FONTS[font]);
		g.drawString(s, x, y, anchor);
	}

	public static int stringWidth(int font, String s)
	{
		return FONTS[font].stringWidth(s);
	}

	public static int substringWidth(int font, String s, int offset, int length)
	{
		return FONTS[font].substringWidth(s, offset, length);
	}
}
