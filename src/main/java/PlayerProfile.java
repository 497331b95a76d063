/*
 * Keeps per-profile statistics in parallel static arrays indexed by profile number, with
 * currProfile selecting the active slot. The whole set is saved to and loaded from one stored
 * record through Engine's byte storage. One profile can also be serialized alone, in the same
 * per-profile layout that showOnlineProfileForm parses. The two show methods turn the stats into a
 * text form and make it the current stage.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

class PlayerProfile
{
	static int NUM_PROFILES = 2;
	
	static final int PROFILE_ID_1 = 0;
	static final int PROFILE_ID_2 = 1;
	static final int PROFILE_ID_3 = 2;
	static String[] profileName = new String[NUM_PROFILES];
	static String[] profileOnlineSerialKey = new String[NUM_PROFILES];
	
	public static int[] gamesPlayed = new int[NUM_PROFILES];
	public static int[] totalWins = new int[NUM_PROFILES];
	public static int[] totalCash = new int[NUM_PROFILES];
	
	public static int[] correctQuestionsInRow = new int[NUM_PROFILES];
	public static int[] highestScoreEarned = new int[NUM_PROFILES];
	public static int[] totalScore = new int[NUM_PROFILES];
	public static int[] averageTimePerQuestion = new int[NUM_PROFILES];
	public static int[] averageCashPerGame = new int[NUM_PROFILES];
	public static int[] totalMoneyForfeited = new int[NUM_PROFILES];
	public static int[] highestScoreFastestFingerFirstRound = new int[NUM_PROFILES];
	 
	public static int[] currAnswerTime = new int[NUM_PROFILES];
	public static int[] correctAnswersInRow = new int[NUM_PROFILES];
	/**
	 * Active slot; the stored record begins with it, and resetProfile moves it to whichever slot
	 * it clears.
	 */
	public static int currProfile = 0;
	
	public static MenuStage profileForm;
	
	PlayerProfile()
	{
		NUM_PROFILES = 2;
	}
	
	public static void loadProfilesFromRMS()
	{
		try
		{
			// A missing record or any read failure is swallowed, so the arrays keep their previous
			// values.
			ByteArrayInputStream bais = new ByteArrayInputStream(Engine.readBytes(Engine.text[122] + "profiles"));
			DataInputStream dis = new DataInputStream(bais);
			loadAllProfilesFromRMS(dis);
			dis.close();
			bais.close();
			dis = null;
			bais = null;
		}
		catch(Exception e){}
	}
	
	public static void saveProfilesToRMS()
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			saveAllProfilesToRMS(dos);
			// saveAllProfilesToRMS swallows its own errors, so a failed serialization still writes
			// whatever bytes were produced before the failure.
			Engine.writeBytes(Engine.text[122] + "profiles", baos.toByteArray());
			dos.close();
			baos.close();
			dos = null;
			baos = null;
		}
		catch(Exception e)
		{
		}
			
	}
	
	/**
	 * Layout: one int for currProfile, then for each profile two UTF strings and eleven ints in
	 * the order below. Reads are positional, so this order must match writeProfileToDataStream. A
	 * stream that ends midway leaves the profiles already read updated and the rest unchanged.
	 */
	public static void loadAllProfilesFromRMS(DataInputStream dis)
	{
		try
		{  	
			currProfile = dis.readInt();
			for(int i=0; i < NUM_PROFILES; i++)
			{
				profileName[i] = dis.readUTF();
				profileOnlineSerialKey[i] = dis.readUTF();
				gamesPlayed[i] = dis.readInt();
				totalWins[i] = dis.readInt();
				totalCash[i] = dis.readInt();
				
				correctQuestionsInRow[i] = dis.readInt();
				highestScoreEarned[i] = dis.readInt();
				totalScore[i] = dis.readInt();
				averageTimePerQuestion[i] = dis.readInt();
				averageCashPerGame[i] = dis.readInt();
				totalMoneyForfeited[i] = dis.readInt();
				highestScoreFastestFingerFirstRound[i] = dis.readInt();
				
				correctAnswersInRow[i] = dis.readInt();
			}  	
		}
		catch(Exception e)
		{
		}
			
	}
	
	
	/**
	 * currAnswerTime is not part of the record, so it is neither saved nor restored.
	 */
	public static void writeProfileToDataStream(int profileIndex, DataOutputStream dos)
	{
		try
		{
			dos.writeUTF(profileName[profileIndex]);
			dos.writeUTF(profileOnlineSerialKey[profileIndex]);
			dos.writeInt(gamesPlayed[profileIndex]);
			dos.writeInt(totalWins[profileIndex]);
			dos.writeInt(totalCash[profileIndex]);
			
			dos.writeInt(correctQuestionsInRow[profileIndex]);
			dos.writeInt(highestScoreEarned[profileIndex]);
			dos.writeInt(totalScore[profileIndex]);
			dos.writeInt(averageTimePerQuestion[profileIndex]);
			// The average is recomputed on every write with integer division, e.g. totalCash 2500
			// over 3 games stores 833. With zero games the division is skipped and the previously
			// stored average is written unchanged.
			if(gamesPlayed[profileIndex]!=0)
			{
				averageCashPerGame[profileIndex] = totalCash[profileIndex] / gamesPlayed[profileIndex];	
			}		
			dos.writeInt(averageCashPerGame[profileIndex]);
			dos.writeInt(totalMoneyForfeited[profileIndex]);
			dos.writeInt(highestScoreFastestFingerFirstRound[profileIndex]);
			
			dos.writeInt(correctAnswersInRow[profileIndex]);
		}
		catch(Exception e){}
	}
	
	/**
	 * Returns one profile record without the leading currProfile int. writeProfileToDataStream
	 * catches its own errors, so a failure there yields a shorter array rather than null.
	 */
	public static byte[] getProfileAsByteArray(int profileIndex)
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			writeProfileToDataStream(profileIndex, dos);
			
			byte[] b = baos.toByteArray();
			
			dos.close();
			baos.close();
			dos=null;
			baos = null;
			
			return b;
		}
		catch(Exception e)
		{
			return null;
		}
		
	}
	
	public static void saveAllProfilesToRMS(DataOutputStream dos)
	{
		try
		{  	
			dos.writeInt(currProfile);
			
			for(int i=0; i < NUM_PROFILES; i++)
			{
				writeProfileToDataStream(i, dos);
			}  					
		}
		catch(Exception e)
		{
		}
			
	}
	public static String currProfileName()
	{
		return profileName[currProfile];		
	}
	
	public static String currProfileShort()
	{
		return "" + currProfile;
	}
	
	/**
	 * Each resetProfile call moves currProfile to the slot it clears, so the selection is put back
	 * on the first profile afterwards.
	 */
	public static void resetAllProfiles()
	{
		for(int i=0; i < NUM_PROFILES; i++)
		{
			resetProfile(i);			
		}
		
		currProfile = PROFILE_ID_1;
	}
	
	public static void resetProfile(int profile)
	{
		currProfile = profile;
		// The saved game record is keyed by the profile's current name, so it must be deleted
		// before the name is replaced below. Otherwise the record under the default name would be
		// deleted instead.
		Engine.deleteBytes(Engine.text[122] + "save" + PlayerProfile.currProfileName());
		profileName[currProfile] = Engine.text[192];
		
		profileOnlineSerialKey[currProfile] = "";
		
		gamesPlayed[currProfile] = 0;
		totalWins[currProfile] = 0;	
		totalCash[currProfile] = 0;
		
		highestScoreEarned[currProfile] = 0;
		totalScore[currProfile] = 0;
		averageCashPerGame[currProfile] = 0;
		highestScoreFastestFingerFirstRound[currProfile] = 0;
		averageTimePerQuestion[currProfile] = 1000;
		totalMoneyForfeited[currProfile] = 0;
		currAnswerTime[currProfile] = 0;
		
		correctQuestionsInRow[currProfile] = 0;
	}
	
	/**
	 * Builds alternating label and value lines from Engine.text entries and the chosen profile's
	 * stats, and titles the form with the profile name. Closing it returns to caller through the
	 * form's callback. The time line uses Engine.text[228] when the value is exactly 1 and
	 * Engine.text[229] otherwise.
	 */
	public static void showProfileForm(int profileIndex, MenuStage caller)
	{
		profileForm = new MenuStage(Main.instance.engine);
		
		String text =  Engine.text[207] + "\n" +
		gamesPlayed[profileIndex] + "\n" + 
		Engine.text[208] + "\n" +
		totalWins[profileIndex] + "\n" + 
		Engine.text[209] + "\n" +
		Engine.text[47] + totalCash[profileIndex] + "\n" +			
		Engine.text[211] + "\n" +
		highestScoreEarned[profileIndex]  + "\n"+ 
		Engine.text[212] + "\n" +
		totalScore[profileIndex] + "\n" + 
		Engine.text[213] + "\n" +
		averageTimePerQuestion[profileIndex] + " " + (averageTimePerQuestion[profileIndex]==1?Engine.text[228]:Engine.text[229]) + "\n" + 
		Engine.text[214] + "\n" +
		Engine.text[47] + averageCashPerGame[profileIndex] + "\n" + 
		Engine.text[216] + "\n" +
		highestScoreFastestFingerFirstRound[profileIndex]; 
		
		profileForm.initTextBox(profileName[profileIndex], text, Engine.newStage);
		
		profileForm.setMenuAction(MenuStage.CONFIRM_ACTION, false);
		profileForm.setCallback(caller, Main.instance.engine);
		Engine.setCurrentGameStage(profileForm);
	}
	
	
	
	/**
	 * Parses a record in the writeProfileToDataStream layout and displays the same stat sheet as
	 * showProfileForm, returning to Engine.downloadedProfileListMenu. A short or malformed array
	 * throws during the reads, before any form is created, so nothing is shown.
	 */
	public static void showOnlineProfileForm(byte[] profile)
	{
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(profile);
			DataInputStream dis = new DataInputStream(bais);
			
			// Same field order as writeProfileToDataStream
			String pName = dis.readUTF();
			String onlineSerialKey = dis.readUTF();
			int gPlayed = dis.readInt();
			int tWins = dis.readInt();
			int tCash = dis.readInt();
			
			int correctQuestions = dis.readInt();
			int hscoreE = dis.readInt();
			int tScore = dis.readInt();
			int avTime = dis.readInt();
			
			int avCash = dis.readInt();
			int tMoney = dis.readInt();
			int hscoreFirstRound = dis.readInt();
			
			profileForm = new MenuStage(Main.instance.engine);
			
			String text =  Engine.text[207] + "\n" +
			gPlayed + "\n" + 
			Engine.text[208] + "\n" +
			tWins + "\n" + 
			Engine.text[209] + "\n" +
			Engine.text[47] + tCash + "\n" +			
			Engine.text[211] + "\n" +
			hscoreE + "\n"+ 
			Engine.text[212] + "\n" +
			tScore + "\n" + 
			Engine.text[213] + "\n" +
			avTime + " " + (avTime==1?Engine.text[228]:Engine.text[229]) + "\n" + 
			Engine.text[214] + "\n" +
			Engine.text[47] + avCash + "\n" + 
			Engine.text[216] + "\n" +
			hscoreFirstRound;
			
			profileForm.initTextBox(pName, text, Engine.newStage);
			
			profileForm.setMenuAction(MenuStage.CONFIRM_ACTION, false);
	        profileForm.setCallback((Engine.downloadedProfileListMenu), Main.instance.engine);
			Engine.setCurrentGameStage(profileForm);
			Engine.state = 100;
			
			dis.close();
			bais.close();
			dis = null;
			bais = null;
			
		}
		catch(Exception e){}
	}
}
