/**
 * substitute fills %0U, %1U and so on from subs in index order, then turns any leftover %U into U;
 * getEncodedInteger joins two chars as the high and low 16 bits of an int.
 */
public class GluString
{
    public static String substitute(String s, String[] subs) 
    {
        for (int i=0; i<subs.length; i++)
        {
            s = replace(s, "%"+i+"U", subs[i]);
        }
        
        s = replace(s, "%U", "U");
        
        return s;
    }

    // Poor performance operation.
    public static String replace(String s, String target, String replacement) 
    {
        int i = 0;
        
        while ( (i=s.indexOf(target, i)) != -1) 
        {
            s = s.substring(0, i) + replacement + s.substring(i + target.length());
            // Skipping past the inserted text keeps a replacement that contains the target from
            // being matched again forever.
            i += replacement.length();
        }
        
        return s;
    }

    public static int getEncodedInteger(String s, int index)
    {
        return (s.charAt(index) << 16) | s.charAt(index+1);
    }
    
}
