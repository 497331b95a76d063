/*
 * Multi-tap text entry for a profile name on a MIDP Canvas, with all state in static fields.
 * initInputString loads up to 12 characters into a fixed char buffer where '\0' marks an empty
 * slot; tickInputString is then called each frame to cycle letters on keys 2 to 9, delete with the
 * back soft key, and return the trimmed text once it is confirmed and not empty. paintInputString
 * draws that text with a blinking underline under the cursor.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class InputString
{
    
    // Constants.
    private static final int    INPUT_KEY_REPEAT_TIME           = 1000;
    /**
     * Buffer size; the length counter stops at 11 while index 11 is the last usable slot, which
     * new letters overwrite in place and backspace treats on its own.
     */
    private static final int    INPUT_MAX_LENGTH                = 12;           
    /**
     * Key index c, 0 for KEY_NUM2 up to 7 for KEY_NUM9, selects Engine.text[MAPPED_STRING_START +
     * c], whose characters that key cycles through; the eight entries end at MAPPED_STRING_END.
     */
    private static final int    MAPPED_STRING_START             = 174;          
    private static final int    MAPPED_STRING_END               = 181;          
    private static final int[]  MAPPED_KEYS                     = { Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9 };
            
    private static String input  = null;
    /**
     * '\0' marks empty slots; trim drops trailing ones, as it removes leading and trailing
     * characters at or below a space.
     */
    private static char [] inputString              = null;
    /**
     * Length counts used slots (at most 11), the cursor is the slot being edited, Char indexes the
     * key's letter string, Timer is what remains of the cycling window and LastKey is the key
     * index that opened it.
     */
    private static int    inputStringLength;
    private static int    inputStringCursor;
    private static int    inputStringChar;
    private static int    inputStringTimer;
    private static int    inputStringLastKey;
    private static String inputJoyString;
    
    public static  final  int    STATE_DEAD                      = -1;
    public static  final  int    STATE_ENTER_PROFILE_NAME        =  0;
    public static         int    state                           =  STATE_DEAD;
    
    public static         final  String qwerty                   =  "qwertyuiopasdfghjklzxcvbnm_";
    /**
     * inputEmpty blocks confirmation and picks the tooltips; inputChanged makes the next tick
     * rebuild input from the buffer.
     */
    static                boolean inputEmpty                     =  false;       
    static                boolean inputChanged                   =  false;       

    public static void reset()
    {
        state = STATE_DEAD;
        initInputString(null);
    }

    public static void initInputString(String input)
    {
        inputString = new char[INPUT_MAX_LENGTH];                              
        InputString.input = input;
        inputChanged = true;
        inputEmpty = true;

        if (input != null)
        {
            String text = input.trim();
            if (text.length() >= INPUT_MAX_LENGTH)
            {
                text = text.substring(0, INPUT_MAX_LENGTH);
            }            

            for (int i = 0; i < text.length(); ++i)
            {                  
                inputString[i] = text.charAt(i);                     
            }               
            // Length is capped at 11 even when 12 characters were copied, so a 12-letter name
            // gives length 11 and cursor 11, on the last slot.
            inputStringLength = Math.min(text.length(), INPUT_MAX_LENGTH-1);            

            inputStringCursor = Math.min(inputStringLength, INPUT_MAX_LENGTH-1);            
        }
        else
        {
            inputStringLength = 0;            
            inputStringCursor = 0;            
        }

        inputStringLastKey = 0;            
        inputStringTimer = 0;            
        inputStringChar = 0;            
        Engine.resetKeyBuffers();            
    }

    public static String tickInputString()
    {
        if (inputChanged)     
        {         
            input = new String(inputString).trim();            
        }

        // True only while inputChanged is set and the buffer is empty or equals Engine.text[192].
        inputEmpty = inputChanged && (inputStringLength == 0 || input.equals(Engine.text[192])) ? true : false;        

        int javSelect = 0;
        try
        {
            // getGameAction throws for a code it does not recognise; the catch leaves javSelect at
            // 0.
            javSelect = (Engine.instance.getGameAction(Engine.keyUnmapped) == Canvas.FIRE) ? 1 : 0;
        } 
        catch(Exception e) { }
        
        // Confirm input; the 5 key is excluded from the fire action as it is used for letters.
        if ((Engine.key(Constants.K_SOFT_SELECT) || (Engine.keyUnmapped != Canvas.KEY_NUM5 && javSelect != 0)) && !inputEmpty)
        {
            // The buffer is dropped on confirm, so initInputString must run again before the next
            // tick or paint.
            inputString = null;            
            return input;            
        }           

        // Update repeat.
        inputStringTimer -= 60;            
        // A key press sets 1000 and each tick takes 60, so a letter stays open for cycling until
        // the 17th tick after it; on expiry the cursor moves past it if behind the length, and the
        // timer rests at 0, which backspace waits for.
        if (inputStringTimer < 0)
        {
            if (inputStringCursor < inputStringLength && inputStringCursor < INPUT_MAX_LENGTH-1)
            {
                ++inputStringCursor;            
            }
            inputStringTimer = 0;
        }

        // Any raw key is consumed here, mapped or not, so it is handled on one tick only.
        if (Engine.keyUnmapped != 0)
        {            
            for (int c = MAPPED_KEYS.length; c-- != 0;)
            {
                if (Engine.keyUnmapped == MAPPED_KEYS[c])
                {
                    handleKeyInputString(c);
                    break;
                }
            }           

            inputChanged = true;
            Engine.keyUnmapped = 0;
        }
        
        // Backspace handling.
        if (Engine.key(Constants.K_SOFT_BACK))
        {            
            if (inputStringCursor > 0 || inputStringLength > 0)
            {
                if (inputStringCursor >= 0)
                {
                    // Back only edits once the cycling window has closed; while a letter is still
                    // open it changes nothing in the buffer.
                    if (inputStringTimer == 0)
                    {
                        // The cursor never moves past the last slot, so a filled last slot is just
                        // cleared and an empty one means the previous letter goes. Example: with
                        // 12 letters (length 11, cursor 11) the first back clears slot 11, the
                        // second moves to 10, clears it and leaves length 10.
                        if (inputStringCursor == inputString.length-1)
                        {
                            if (inputString[inputStringCursor] != '\0')
                            {
                                inputString[inputStringCursor] = '\0';                                                
                            }
                            else
                            {
                                --inputStringCursor;                                            
                                inputString[inputStringCursor] = '\0';                                                
                                --inputStringLength;
                            }
                        }            
                        else
                        {                     
                            // Elsewhere the cursor steps back onto the previous letter and clears
                            // it; e.g. three letters and a wait leave cursor 3, length 3, and back
                            // gives 2 and 2.
                            if (inputStringCursor > 0)
                            {
                                --inputStringCursor;
                            }
                            inputString[inputStringCursor] = '\0';
                            if (inputStringLength > 0)
                            {
                                --inputStringLength;                                    
                            }
                        }
                    }
                    inputChanged = true;
                }
                
            }
            else
            {                              
                // Nothing left to delete: leave the input screen.
                reset();                
                Engine.setCurrentGameStage(Engine.newStage.profileSelectMenu);                    
                return null;
            }
        }            

        return null;         
    }

    private static void handleKeyInputString(int key)
    {                
        // Handle key presses again for current letter or next letter?
        if ((inputStringTimer > 0) && (key == inputStringLastKey))
        {
            // Move onto next char.            
            ++inputStringChar;            
            // Past the entry's last character the cycle wraps, so a fourth press on a
            // three-character entry is back on index 0.
            if (inputStringChar >= Engine.text[MAPPED_STRING_START + key].length())
            {
                inputStringChar = 0;                
            }
        }
        else
        {
            // Start a new char.
            inputStringChar = 0;                        
            // On an empty buffer the cursor stays at 0 and length becomes 1, so the letter lands
            // in slot 0; at cursor 11 and length 11 neither moves and the last slot is
            // overwritten.
            if (inputStringCursor < inputStringLength && inputStringCursor < INPUT_MAX_LENGTH-1)
            {                
                ++inputStringCursor;            
            }           
            if (inputStringLength < INPUT_MAX_LENGTH - 1)
            {                
                ++inputStringLength;                
            }            
        }            

        inputString[inputStringCursor] = Engine.text[MAPPED_STRING_START + key].charAt(inputStringChar);
        inputStringLastKey = key;                     
        // Opens the cycling window that tickInputString counts down.
        inputStringTimer = INPUT_KEY_REPEAT_TIME;
    }

    private static void handleJoyInputString()
    {
        boolean touched = false;
                
        if (Engine.key(Constants.K_UP))
        {
            --inputStringChar;            
            if (inputStringChar < 0)
            {
                inputStringChar = inputJoyString.length()-1;
            }
            touched = true;
        }
        else
        if (Engine.key(Constants.K_DOWN))
        {            
            if (inputStringChar == -1 || ++inputStringChar >= inputJoyString.length())
            {
                inputStringChar = 0;
            }            
            touched = true;
        }
        else
        if (Engine.key(Constants.K_RIGHT) && inputString[inputStringCursor] != '\0')
        {                      
            if (inputStringCursor < INPUT_MAX_LENGTH-1)
            {
                ++inputStringCursor;
                ++inputStringLength;                            
                inputStringChar = 0;
                touched = true;
            }

        }
                
        if (touched)
        {                   
            inputString[inputStringCursor] = inputJoyString.charAt(inputStringChar);            
            inputChanged = true;
        }          
    }

    private static void updateStringChar()
    {
        inputStringChar = -1;         
        
        char c = inputString[inputStringCursor];            
        for (int i = inputJoyString.length(); i-- != 0;)
        {
            if (inputJoyString.charAt(i) == c)
            {
                inputStringChar = i;
                return;
            }
        }
    }

    public static void paintInputString(Graphics g, int posX, int posY)
    {    
        String text = new String(inputString).trim();

        if (!inputEmpty)
        {            
            Engine.paintTooltips(g, 2);            
            Engine.paintTooltips(g, 16);       
        }
        else
        {            
            Engine.paintTooltips(g, 1);            
        }

        // x centres the trimmed text on 120; w is the width of the text before the cursor, putting
        // the underline under the slot being edited.
        int 
            x = (120 - (FontMgr.stringWidth(0, text) >> 1)),
            y = posY,
            w = FontMgr.substringWidth(0, text, 0, inputStringCursor);       

        // Display the latest set of characters.
        g.setColor(Constants.COL_WHITE);        
        
        FontMgr.drawString(0, g, text, x, y-0, Graphics.TOP|Graphics.LEFT);        
        
        // Display the underscore.
        if ((Engine.tick & 8) > 0)
        {            
            g.setColor(Constants.COL_WHITE);            
            // Shown while bit 3 of Engine.tick is set, so it alternates in runs of 8 tick values,
            // drawn just below the text and as wide as the widest character.
            g.fillRect(w+x, y+FontMgr.charHeight[0], FontMgr.maxCharWidth[0], 2);
        }            
    }

    private static void paintBox(Graphics g, int x, int y, int w, int h)
    {          
        g.setColor(0, 0, 0);              
        g.fillRect(x, y, w, h);
    }

    private static boolean inBounds(int x, int y, int mx, int my, int side)
    {
        return (x >= mx && x <= mx + side && y >= my && y <= my + side); 
    }
}
