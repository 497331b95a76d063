/*
 * Collects timing samples under string ids in a shared Hashtable, creating an entry on the first
 * use of an id. start stamps the current time, and end passes the elapsed milliseconds to add,
 * which keeps a sample count, a zero count, the minimum, maximum, total and average. preTick and
 * postTick bracket one app tick: per-tick sums are cleared, accumulated by add during the tick,
 * then copied to previousTickTotalDuration.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public class ProfileManager
{
	public static boolean ENABLED = true;

	static Hashtable profileList = new Hashtable();

	static String lastId;

	private static ProfileEntry getProfile(String id)
	{
		ProfileEntry ret = (ProfileEntry)profileList.get(id);

		if (ret == null)
		{
			ret = new ProfileEntry();
			profileList.put(id, ret);
		}

		return ret;
	}

	public static void start(String id)
	{
		if (ENABLED)
		{
			lastId = id;
			ProfileEntry pe = getProfile(id);
			pe.lastStartTime = System.currentTimeMillis();
		}
	}

	public static void end(String id)
	{
		if (ENABLED)
			add(id, System.currentTimeMillis() - getProfile(id).lastStartTime);
	}
	/**
	 * Uses the id from the most recent start, so with nested timings an inner start makes this
	 * close the inner id; the outer one needs end(id).
	 */
	public static void end()
	{
		if (ENABLED)
		{
			long time = System.currentTimeMillis();
			ProfileEntry pe = getProfile(lastId);

			add(lastId, time - pe.lastStartTime);
		}
	}

	public static void add(String id, long val)
	{
		if (ENABLED)
		{
			ProfileEntry pe = getProfile(id);

			pe.lastTickTotalDuration += val;
			pe.number++;

			// Don't record zero results.
			if (val == 0)
			{
				pe.numberZeroResults++;
				return;
			}

			// Zero samples still count toward number and so pull the average down: samples 0, 10
			// and 20 give number 3, total 30 and average 10.
			if (val < pe.shortest)
				pe.shortest = val;

			if (val > pe.longest)
				pe.longest = val;

			pe.total += val;

			pe.average = pe.total/pe.number;
		}
	}

	public static void show(String id)
	{
		ProfileEntry pe = (ProfileEntry)profileList.get(id);
		if (pe != null)
		{
			System.out.println(id + " : " + pe.getReportString());
		}
	}

	/**
	 * Returns the entry at position profileNumber in the Hashtable's key order, or "" once the
	 * index passes the last key. That order is set by the Hashtable, not by insertion.
	 */
	public static String getProfileString(int profileNumber)
	{
		Enumeration e = profileList.keys();

		int count = 0;
		while (e.hasMoreElements())
		{
			String id = (String)e.nextElement();
			if (count == profileNumber)
			{
				ProfileEntry pe = (ProfileEntry)profileList.get(id);

				return id + ":" + pe.previousTickTotalDuration + " " + pe.lastTickTotalDuration + ":" + "" + pe.getReportString();
			}
			count++;
		}

		return "";

	}

	public static void showAll()
	{
		Enumeration e = profileList.keys();
		
		while (e.hasMoreElements())
		{
			String id = (String)e.nextElement();
			show(id);
		}
	}

	// Call these before and after a complete tick of the app.
	public static void preTick()
	{
		if (ENABLED)
		{
			Enumeration e = profileList.keys();

			while (e.hasMoreElements())
			{
				String id = (String)e.nextElement();
				getProfile(id).lastTickTotalDuration = 0;
			}
		}
	}
	public static void postTick()
	{
		if (ENABLED)
		{
			Enumeration e = profileList.keys();

			while (e.hasMoreElements())
			{
				String id = (String)e.nextElement();
				ProfileEntry pe = getProfile(id);
				pe.previousTickTotalDuration = pe.lastTickTotalDuration;
			}
		}
	}
	
	static class ProfileEntry
	{
		public ProfileEntry()
		{
			shortest = Long.MAX_VALUE;
			longest = Long.MIN_VALUE;
			number = 0;
			total = 0;
			numberZeroResults = 0;
		}

		long shortest, longest, total, number;
		long numberZeroResults;
		long average;

		long lastStartTime;

		// The time this tick took to run; values added during the tick accumulate here.
		long lastTickTotalDuration;

		public String getReportString()
		{
			// An entry with no samples at all also reports "All zero", since both counts are 0.
			if (number == numberZeroResults)
				return "All zero";
			else
				return shortest + "<" + average + "<" + longest + " (" + number + "samples, " + numberZeroResults + " were zero";
		}

		// The total duration of the previous tick.
		long previousTickTotalDuration;
	}
}
