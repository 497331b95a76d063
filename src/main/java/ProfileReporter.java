/**
 * Rotates a debug string through ProfileManager entries. tick subtracts t, and once the countdown
 * goes negative it fetches the next entry's report and restarts at timeDuration; an empty report
 * wraps back to entry 0.
 */
public class ProfileReporter
{
	public static int timeCountdown = 0;
	public static int timeDuration = 15;

	public static int currentProfile = 0;
	public static String debugString = "";
	public static String tick(int t)
	{
		timeCountdown -= t;
		if (timeCountdown < 0)
		{
			nextProfileString();
			timeCountdown = timeDuration;
		}
		return debugString;
	}

	

	public static void nextProfileString()
	{

		debugString = ProfileManager.getProfileString(currentProfile);
		if (debugString.equals(""))
		{
			currentProfile = 0;
		}
		else
			currentProfile++;
	}
}
