/*
 * Draws from one shared Random: rnd keeps the remainder's sign, giving results in (-max, max);
 * rndPositive takes its absolute value; max 0 gives 0.
 */
import java.util.Random;

public class GluRandom
{
    public static Random random =  new Random();
    
    public static int rnd(int max)
    {
        return (max==0)?0:random.nextInt() % max;
    }

    public static int rndPositive(int max)
    {
        return (max==0)?0:Math.abs(random.nextInt() % max);
    }

    // return value between [a,b].
    public static int rndBetween(int a, int b)
    {
        return rndPositive(1+(b-a)) + a;
    }
}
