/**
 * Distinct integer codes 0 to 10 for demo variants, with 0 meaning none; Demo.DEMO_TYPE is set to
 * one of them.
 */
public class DemoList
{
	public static final int DEMO_NONE = 0;
	public static final int DEMO_GLU = 1;
	public static final int DEMO_O2 = 2;
	public static final int DEMO_SAMSUNG_TNP = 3;
	public static final int DEMO_TIM = 4;

	public static final int DEMO_VODAFONE = 5;
	public static final int DEMO_VODAFONE_NEW = 6;
	public static final int DEMO_GLU_NOKIA_DISCLAIMER = 7;

	public static final int DEMO_THREE_RENT_BUY = 8;
	public static final int DEMO_TELEFONICA = 9;

	public static final int DEMO_ORANGE = 10;
}
