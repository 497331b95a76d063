/*
 * Draws and animates one box: for the NORMAL type, a copy of the shared sprite; for QUESTION and
 * IMAGE types, a filled band between two copies of the line image. Either kind can carry an
 * optional label beside an ellipse, plus word-wrapped text or a centred image. setState picks the
 * frame sequence for the new state, tick advances it and drives opening and closing, and paint
 * draws the current frame. doRepaint is raised by setText, setState and visible frame changes, and
 * cleared by paint. init must run before either constructor, since both copy baseLozengeSprite,
 * and ellipseSprite must be set before the text constructor reads its width.
 */
import javax.microedition.lcdui.Graphics;

public class Lozenge implements Constants {
   public static final int LOZENGE_TEXT_COLOUR = 0xffffff;
   public static final int LABEL_COLOUR = 0xf2bc0e;
   /**
    * Ticks spent growing the horizontal line before the sprite appears while opening, and
    * shrinking it after the sprite vanishes while closing.
    */
   public static final int NUM_LINE_FRAMES = 6;
   /**
    * Step counter for open and close animations: values 1 to NUM_LINE_FRAMES draw the line, and
    * values from NUM_LINE_FRAMES on pick sprite frames once NUM_LINE_FRAMES is subtracted.
    */
   public int lineFrameIndex;

   public byte state;
   public static final byte NORMAL    = 0;
   public static final byte QUESTION  = 1;
   public static final byte IMAGE     = 2;
   public byte type;
   /**
    * One frame sequence per state, indexed by the state constants 0 to 8. Entries are sprite frame
    * numbers 0 to 5, which also index the per-frame tables below and Device.TEXT_HEIGHT_FOR_FRAME.
    * Repeats hold a frame for several ticks, so CORRECT shows frame 3 for six ticks and then frame
    * 2 for six.
    */
   public static final byte[][] LOZENGE_FRAMES = { {0, 1, 2}, {2}, {5}, {4}, { 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 2, 2 }, {3}, {0, 1, 2}, {0}, {4, 4, 4, 4, 4, 4, 2, 2, 2, 2, 2, 2 } };
   public static final byte[][] LOZENGE_SLOW_DEVICE_FRAMES = { {0, 1, 2}, {2}, {5}, {4}, { 3, 3, 2, 2 }, {3}, {0, 1, 2}, {0}, {4, 4, 2, 2 } };
   /**
    * Indexed by sprite frame number rather than by state, so these tables need an entry for every
    * frame used in LOZENGE_FRAMES.
    */
   public static final int[] TEXT_COLOR_FOR_FRAME = { 0xffffff, 0xffffff, 0xffffff, 0x000000, 0x000000, 0xffffff };
   public static final int[] LABEL_COLOR_FOR_FRAME = { 0xf2bc0e, 0xf2bc0e, 0xf2bc0e, 0xffffff, 0xffffff, 0xf2bc0e };
   public static final byte[]  ELLIPSE_FOR_FRAME = { 1, 1, 1, 0, 0, 0 };
   
   public int x, y;
   public String label;
   public String labelToDraw;
   public String[] texts;
   
   /**
    * Raised whenever the look may have changed and cleared at the end of paint, so it can be
    * tested to skip redrawing an unchanged lozenge.
    */
   public boolean doRepaint = true;
   
   public static DeviceSprite baseLozengeSprite, ellipseSprite;
   public static DeviceImage lineImage;
   
   public int lozengeWidth, lozengeHeight;
   public DeviceSprite lozengeSprite;
   public DeviceImage insideImage;
   
   public int lineSpacing, linesPerScreen;
   
   public GameStage listener;
   
   public int alignment;
   public static final byte CENTER=0, LEFT=1;
   /**
    * Left offset from x of the label and of LEFT-aligned text; the image constructor leaves it at
    * zero.
    */
   public int textStartX, imageBgColor;

   public static final byte OPENING = 0;
   public static final byte OPENED  = 1;
   public static final byte SELECTED = 2;
   public static final byte CLICKED = 3;
   public static final byte CORRECT = 4;
   public static final byte CORRECT_IDLE = 5;
   public static final byte CLOSING = 6;
   public static final byte CLOSED  = 7;
   public static final byte WRONG_FASTEST_FINGER_CHOICE = 8;
   
   /**
    * setText runs before setPosition and needs lozengeWidth and lozengeHeight already set, because
    * QUESTION wrapping and line fitting depend on them.
    */
   public Lozenge(String label, String text, int x, int y, int alignment, byte type, int height, GameStage listener) {      
      state = CLOSED;

      this.alignment = alignment;
      this.type = type;
      
      this.listener = listener;
      
      lozengeSprite = new DeviceSprite(baseLozengeSprite);
      
      if(type == QUESTION) {
         lozengeWidth = Device.viewWidth;
         lozengeHeight = height;
      }
      else {
         // Non-question lozenges draw their text as a single line.
         linesPerScreen = 1;
            
         lozengeWidth = lozengeSprite.getWidth();
         lozengeHeight = lozengeSprite.getHeight();
      }            
      
      setText(label, text, 0);
      setPosition(x, y);

      // TODO take the 16 and 4 out as "magic numbers"
      textStartX = 16 + ellipseSprite.getWidth() + 4;
   }
   /**
    * Image lozenges never call setText, so texts and labelToDraw stay null and only the band and
    * the image are painted.
    */
   public Lozenge(DeviceImage insideImage, int x, int y, int height, int bgColour) {
      imageBgColor = bgColour;
      this.insideImage = insideImage;

      state = CLOSED;

      type = IMAGE;
      lozengeSprite = new DeviceSprite(baseLozengeSprite);
      lozengeWidth = Device.viewWidth;
      lozengeHeight = height;

      setPosition(x, y);
      
      alignment = CENTER;
   }
   
   /**
    * Loads the shared sprite and line image once; later calls do nothing while baseLozengeSprite
    * is set.
    */
   public static void init() throws Exception{
      if (baseLozengeSprite == null) {
         baseLozengeSprite = new DeviceSprite("lozenge");
         lineImage = new DeviceImage("line.png");
      }
   }
   
   public void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
      
      // The sprite keeps its own position, so it must move together with x and y.
      lozengeSprite.setPosition(x, y);
   }

   /**
    * heightToLeaveForMessage and the friend image height reduce the usable height only for
    * QUESTION lozenges; other types ignore them.
    */
   public void setText(String label, String text, int heightToLeaveForMessage) {
      this.label = label;
      labelToDraw = label;
      if(labelToDraw != null) {
         if(Engine.text[122].equals("fr")) {
            System.out.println("add a space");
            labelToDraw+=" : ";
         }
         else {
            labelToDraw+=" : ";
         }
      }
     
      if(text == null) texts = null;
      else if(type == QUESTION) {
         int heightToUse = lozengeHeight - heightToLeaveForMessage;
         if(MainStage.phoneFriendActive && Engine.imgFriends != null) {
            heightToUse -= Engine.imgFriends[0].height + 2;
         }
         
         // Starts from a spacing of 4 to count the lines that fit, then shares the leftover height
         // into linesPerScreen+1 equal gaps. With heightToUse 100 and baseline 12, (100-4)/(12+4)
         // gives 6 lines and (100-72)/7 gives spacing 4.
         lineSpacing = 4;
         
//#ifdef HI_DENSITY
         if(!Device.USE_BITMAP_FONTS) {}
//#endif
         
         linesPerScreen = (heightToUse - lineSpacing)/(FontMgr.baseline[LOZENGE_FONT] + lineSpacing);
         lineSpacing = (heightToUse - linesPerScreen * (FontMgr.baseline[LOZENGE_FONT])) / (linesPerScreen + 1);

//#ifdef HI_DENSITY
         if(!Device.USE_BITMAP_FONTS) {}
//#endif         
         
         texts = Engine.getStrings(text, lozengeWidth - 8, LOZENGE_FONT);
         // When there are fewer wrapped lines than fit, the block shrinks so textStartY can centre
         // it, while lineSpacing keeps the value from the full count. For 3 lines in the example
         // above, textStartY is (100-48+4)/2 = 28.
         if(texts.length < linesPerScreen) linesPerScreen = texts.length;

         textStartY = (heightToUse - linesPerScreen * (FontMgr.baseline[LOZENGE_FONT] + lineSpacing) + lineSpacing)/2;         
      }
      else {
         texts = new String[1];
         texts[0] = text;
      }

      doRepaint = true;
   }

   public boolean isPhoneLozenge = false;
   /**
    * A close request on an already closed lozenge is dropped, so the line animation does not
    * replay. Every accepted change restarts the new state's sequence at its first frame.
    */
   public void setState(byte newState) {
      if(state == CLOSED && newState == CLOSING) return;
      
      byte oldState = state;
      
      state = newState;
      
      lozengeSprite.setFrameSequence(LOZENGE_FRAMES[state]);
      lozengeSprite.setFrame(0);
      
      if(state == OPENING || state == CLOSED) {
         lineFrameIndex = 0;
         lozengeSprite.setVisible(false);
      }
      else if(state == CLOSING) {
         // Closing runs the opening steps backwards from the top: with 6 line frames and 3 closing
         // frames, lineFrameIndex starts at 9 and the sprite starts on its last closing frame.
         lineFrameIndex = NUM_LINE_FRAMES + LOZENGE_FRAMES[CLOSING].length;
         lozengeSprite.setFrame(LOZENGE_FRAMES[CLOSING].length-1);
      }
      
      doRepaint = true;
   }
   
   public int getWidth() {
      return lozengeWidth;
   }
   public int getHeight() {
      return lozengeHeight;
   }
   
   /**
    * States other than OPENING and CLOSING animate only through nextFrame; a change of frame
    * raises doRepaint.
    */
   public void tick() {
      short oldFrame = lozengeSprite.getFrame();
      lozengeSprite.nextFrame();
      if(oldFrame != lozengeSprite.getFrame()) {
         doRepaint = true;
      }

      switch(state) {
      case OPENING:
         // Opening trace: lineFrameIndex goes 1 to 5 while the line grows. At 6, index 0 shows the
         // sprite at frame 0, and at 7 it shows frame 1. At 8, index reaches 2, the last opening
         // frame, and the state becomes OPENED.
         ++lineFrameIndex;
         int index = lineFrameIndex - NUM_LINE_FRAMES;
         
         if(index == 0) {
            lozengeSprite.setVisible(true);
         }
         
         if(index >= LOZENGE_FRAMES[OPENING].length-1) {
            setState(OPENED);
         }
         else if(index >= 0){
            lozengeSprite.setFrame(index);
         }
         break;
      case CLOSING:
         // Closing trace from 9: indexes 2, 1 and 0 step the frames back down. At 5 the sprite
         // hides and the line shrinks, and below 0 the state becomes CLOSED.
         --lineFrameIndex;
         index = lineFrameIndex - NUM_LINE_FRAMES;
         
         if(index == -1) {
            lozengeSprite.setVisible(false);
         }
         else if(index >= 0) {
            lozengeSprite.setFrame(index);
         }

         if(lineFrameIndex < 0) {
            setState(CLOSED);
         }
         break;
      }
   } 
   
   public int textStartY;
   public void paint(Graphics g) {
      int y2 = y + (lozengeHeight>>1);
      
      // The band height follows the image frame actually shown, looked up through the state's
      // sequence.
      int heightToDraw = Device.TEXT_HEIGHT_FOR_FRAME[LOZENGE_FRAMES[state][lozengeSprite.getFrame()]];
      // The line is drawn during the line steps only, clipped to a centred width in proportion: at
      // step 3 of 6 it covers the middle half.
      if((state == OPENING || state == CLOSING) && lineFrameIndex > 0 && lineFrameIndex <= NUM_LINE_FRAMES) {
         int lineWidth = lozengeWidth * lineFrameIndex / NUM_LINE_FRAMES;
         
         g.setClip(x + (lozengeWidth - lineWidth)/2, y2, lineWidth, 1);
         lineImage.drawImage(g, x, y2);
         g.setClip(0, 0, Device.canvasWidth, Device.canvasHeight);
      }
      
      Engine.setColor(g, LOZENGE_TEXT_COLOUR);
      if(lozengeSprite.isVisible){
         if(type == NORMAL) {
            lozengeSprite.paint(g, 0, 0);
         }
         else {
            // Scales so that frame 2, the OPENED frame, fills lozengeHeight; a frame half as tall
            // as frame 2 gives a band of half lozengeHeight, centred vertically.
            heightToDraw = heightToDraw * lozengeHeight / Device.TEXT_HEIGHT_FOR_FRAME[2];
            int y = this.y + (lozengeHeight - heightToDraw) /2;
            
            if(type == IMAGE) {
               Engine.setColor(g, imageBgColor);
            }
            else if(state == SELECTED) {
               Engine.setColor(g, 0x2880b8);
            }
            else if(state == CLICKED) {
               Engine.setColor(g, 0xefa400);
            }
            else {
               Engine.setColor(g, COL_BLACK);
            }
            g.fillRect(x, y, lozengeWidth, heightToDraw);            
            lineImage.drawImage(g, x, y);
            lineImage.drawImage(g, x, y + heightToDraw);
         }

         // Clipping to the band hides text and image outside it while the band grows or shrinks.
         g.setClip(x, this.y + (lozengeHeight - heightToDraw)/2, lozengeWidth, heightToDraw);
         int x = this.x;
         // QUESTION text starts at the block offset from setText; other types centre one line on
         // y2.
         int y = type == QUESTION ? this.y + textStartY : y2 - FontMgr.baseline[LOZENGE_FONT]/2;
         int anchor = Graphics.TOP;
         if(alignment == CENTER) {
            x += lozengeWidth / 2;
            anchor |= Graphics.HCENTER;
         }
         else {
            x += textStartX;
            anchor |= Graphics.LEFT;
         }
         
         if(type == IMAGE) {
            insideImage.drawImage(g, x, y2, Graphics.HCENTER | Graphics.VCENTER);
         }
         
         // The label always starts at textStartX after the ellipse, whatever the alignment. Only
         // LEFT-aligned text is pushed past the label's width plus 4 pixels.
         if(labelToDraw != null) {
            byte labelFrame = LOZENGE_FRAMES[state][lozengeSprite.getFrame()];
            ellipseSprite.paint(g, ELLIPSE_FOR_FRAME[labelFrame], this.x + 16, this.y + (lozengeHeight - ellipseSprite.getHeight())/2);
            
            Engine.setColor(g, LABEL_COLOR_FOR_FRAME[labelFrame]);
            FontMgr.drawString(LOZENGE_FONT, g, labelToDraw, this.x + textStartX, y, Graphics.LEFT | Graphics.TOP);
            
            if(alignment == LEFT) {
               x += FontMgr.stringWidth(LOZENGE_FONT, labelToDraw) + 4;
            }
         }
         
         if(texts != null) {
            Engine.setColor(g, TEXT_COLOR_FOR_FRAME[LOZENGE_FRAMES[state][lozengeSprite.getFrame()]]);
            
            // Phone lozenges start their text at a fixed offset below the friend image instead of
            // the computed y.
            if(isPhoneLozenge) {
               if(Engine.imgFriends != null) {
                  y = 70 + Engine.imgFriends[0].height + 2;
               }
            }
            
            // Draws at most linesPerScreen lines starting at topLineIndex, stopping at the end of
            // texts, each one baseline plus lineSpacing below the last.
            for(int i=topLineIndex; i<topLineIndex+linesPerScreen && i<texts.length; ++i) {
//#ifdef ORANGE
               if(MainStage.orangeUpsellMode) {
                  if(texts[i] == Engine.text[121] ||
                     texts[i] == Engine.text[124]) {
                     g.setColor(0xf75300);
                  }
                  else g.setColor(COL_WHITE);
               }
//#endif
               FontMgr.drawString(LOZENGE_FONT, g, texts[i], x, y, anchor);
               y += FontMgr.baseline[LOZENGE_FONT] + lineSpacing;
            }
         }
         
         g.setClip(0, 0, Device.canvasWidth, Device.canvasHeight);
      }
      
      doRepaint = false;
   }   
   
   /**
    * First wrapped line to draw; paint bounds it only by texts.length.
    */
   public int topLineIndex;
}
