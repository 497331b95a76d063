/**
 * Holds one quiz question: its text, four answer strings in fixed slots 0 to 3, the correct
 * answer's index, a fiftyFiftyIndex and a level; printQuestion prints only the two indices.
 */
public class Question
{
	public String questionString;
	public String[] answerStrings;
	public int answerIndex;
	public int fiftyFiftyIndex;
	public int level;

	public Question(String quest, String ans0, String ans1, String ans2,
			String ans3, int a_answerIndex, int a_fiftyFiftyIndex, int a_level)
	{
		answerStrings = new String[4];
		questionString = quest;
		answerStrings[0] = ans0;
		answerStrings[1] = ans1;
		answerStrings[2] = ans2;
		answerStrings[3] = ans3;
		answerIndex = a_answerIndex;
		fiftyFiftyIndex = a_fiftyFiftyIndex;
		level = a_level;
	}

	public void printQuestion()
	{
		System.out.println("##answerIdx: " + answerIndex);
		System.out.println("##50:50 Idx: " + fiftyFiftyIndex);
	}
}
