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
    public static String replace(String s, String s2, String s3) 
    {
        int i = 0;
        
        while ( (i=s.indexOf(s2, i)) != -1) 
        {
            s = s.substring(0, i) + s3 + s.substring(i + s2.length());
            i += s3.length();
        }
        
        return s;
    }

    public static int getEncodedInteger(String s, int v)
    {
        return (((int)s.charAt(v)) << 16) | ((int)s.charAt(v+1));
    }
    
}
