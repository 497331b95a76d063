import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * A menu stage that shows either a scrollable list of selectable lozenges (SELECTION_LIST) or one
 * scrolling text lozenge (TEXT). It runs through OPENING, NORMAL, CLICKED and CLOSING, and reports
 * the chosen action to the listener and/or the callback stage.
 */
public class MenuStage extends GameStage implements Constants
{
  /**
   * Only CONFIRM_ACTION and BACK_ACTION index actionEnabled. LEFT_ACTION and RIGHT_ACTION are only
   * passed to listener.menuAction().
   */
  public static final byte CONFIRM_ACTION = 0;
  public static final byte BACK_ACTION    = 1;
  public static final byte LEFT_ACTION    = 2;
  public static final byte RIGHT_ACTION   = 3;
  /** for use in setMenuAction() to enable/disable a menu action */
  public boolean[] actionEnabled = {false, false};
  /** the last action selected */
  public byte actionSelected;	// set before entering the closing state, to either CONFIRM_ACTION or BACK_ACTION


  public static final byte SELECTION_LIST = 0;
  public static final byte TEXT           = 1;
  /** the type of this menu, SELECTION_LIST or TEXT */
  public byte curMenuType;


  public boolean[] isOn;
  // specifies whether this menu should close when an item is selected
  public boolean[] closeWhenSelected;
  /**
   * These are int constants, but they are stored in the byte curState, so they must stay within
   * byte range.
   */
  public static final int  OPENING     = 0;
  public static final int  NORMAL      = 1;
  public static final int  CLICKED     = 2;
  public static final int  CLOSING     = 3;
  public static final int  CLOSED      = 4;
  /** the current state of this menu */
  public byte curState;

  /** the main stage used to paint the background and the soft key labels */
  public static MainStage bgMainStage;

  /** the scroll arrow sprite */
  public static DeviceSprite arrowSprite;
  public static DeviceSprite confirmLabelSprite;
  public static DeviceSprite backLabelSprite;


  // ----INTERNAL USE ONLY : SELECTION & SCROLL ----
  /** the index of the item currently selected */
  public int selectedIndex;
  /** the index of the item position of the top of the screen relative to the total items */
  public int topIndex;
  /** the actual menu item lozenges displayed */
  public Lozenge[] curLozenges;
  /** the informative lozenges always displayed on top of the menu */
  public Lozenge[] infoLozenges;
  /** the menu title */
  public Lozenge titleLozenge;
  /** the informative lozenge labels always displayed on top of the menu */
  public String[] infoLabels;
  /** number of fully displayed lines */
  public int linesPerPage;
  /** the spacing between the lines */
  public int lineSpacing;
  /** the number of lines */
  public int numLines;
  /** starting Y coordinate */
  public int startY;
  /** ending Y coordinate */
  public int endY;
  /** the stage that receives the menu actions, if any */
  public GameStage listener;
  /** the main stage this in-game menu belongs to, if any */
  public MainStage mainStage;
  /** a reference to the Engine's variable that should receive control when this menu is closed */
  public GameStage callbackGameStage;
  /** a reference to the Engine's displayable */
  public Displayable callbackDisplayable;
  /** a tick counter for Lozenge animations */
  public int clickCtr;
  /** does the user get to select any of the items */
  public boolean selectionEnabled;

  /** number of lines to scroll at a time */
  public int scrollStep=1;
  /** repaint all items */
  public boolean repaintAll;
  /** repaint the selection area, but not items before and after it */
  public boolean repaintAllSelection;
  /** repaint softkeys */
  public boolean repaintSoftLabels;

  public MenuStage childMenu = null, parentMenu = null;
  public boolean isChildMenu = false;
  public boolean childHasInputFocus=false;
  public boolean isHighScoreMenu=false;
  public boolean  isEndOfDemoMenu=false;

  public int      maxMenuHeight=-1;
  private boolean pointed=false;
  public boolean isPhoneFriendMenu=false;
  // --------------------------------------------------


  /**
  *  Class constructor.
  */
  public MenuStage(Engine e)
  {
    super(e);
  }


  // ========================================
  /** should be called just before this menu is made visible */
  public void showNotify()
  {
    if (titleLozenge != null)
      titleLozenge.setState(Lozenge.OPENING);

    if (infoLozenges != null)
    {
      for(int i=0 ; i<infoLozenges.length ; i++)
        infoLozenges[i].setState(Lozenge.OPENING);
    }

    if (curLozenges!=null)
    {
      for (int i=0; i<curLozenges.length; i++)
        curLozenges[i].setState(Lozenge.OPENING);
    }

    curState = OPENING;
    repaintAll = true;
  }

  /** should be called just after this menu is hidden (and input freed for another menu) */
  public void hideNotify(boolean removeBefore) { }
  // ========================================



  // ========================================
  /** should be called once to initialize all the needed resources */
  public static void init() throws Exception
  {
    // load the little arrow graphics
    arrowSprite = new DeviceSprite ("arrow");
  }
  // ========================================



  // ========================================
  /** sets the actuall String to display after a menu check has been turned on or off. */
  public void setOn (int index, String n, boolean b)
  {
    // This class never allocates isOn, so the caller must size it to the item count before calling
    // this.
    isOn[index] = b;
    if (isOn[index])
      curLozenges[index].setText (null, (new StringBuffer().append(n).append(" ").append(Engine.text[21])).toString(), 0);
    else
      curLozenges[index].setText (null, (new StringBuffer().append(n).append(" ").append(Engine.text[22])).toString(), 0);
  }
  // ========================================



  // ========================================
  /** turns on or off an action */
  public void setMenuAction (byte action, boolean b)
  {
    // actionEnabled has two entries, so only CONFIRM_ACTION or BACK_ACTION may be passed here.
    // LEFT_ACTION or RIGHT_ACTION would throw ArrayIndexOutOfBoundsException.
    actionEnabled[action] = b;
  }
  // ========================================



  // ========================================
  /** removes an existing menu item from the menu */
  public void deleteMenuItem (int index)
  {
    //...remove this item from the list...
    numLines--;
    // index must be in 0..numLines-1 as counted before the decrement. For example, with 5 items
    // and index 2, items 0-1 are copied as they are and items 3-4 shift down to 2-3.
    Lozenge[] copy = new Lozenge[numLines];
    System.arraycopy (curLozenges, 0, copy, 0, index);
    System.arraycopy (curLozenges, index+1, copy, index, numLines-index);
    curLozenges = copy;
    //...and keep the selection and the top line within it
    if (selectedIndex > index || selectedIndex == numLines)
      selectedIndex--;
    // The top line moves up when the removed item was above it, or when a full page would now run
    // past the last item.
    if (topIndex > index || topIndex+linesPerPage > numLines)
      topIndex--;
    // This clamps the top line when the list becomes shorter than a page.
    if (topIndex<0)
      topIndex=0;
  }
  // ========================================



  // ========================================
  /** sets the callback variable (where to switch back to when this menu is closed) */
  public void setCallback (GameStage callbackGameStage, Displayable callbackDisplayable)
  {
    this.callbackGameStage = callbackGameStage;
    this.callbackDisplayable   = callbackDisplayable;
    // Having somewhere to return to is what makes the back soft key available.
    if (callbackGameStage!=null)
      actionEnabled[BACK_ACTION] = true;
  }
  // ========================================





  // ========================================
  // ---- INIT TEXT BOX ----
  /**
  *  Initializes a text box menu.
  *
  *  @param  title     the title for this menu
  *  @param  text      the text to be displayed in a text area
  *  @param  listener  a reference to the Engine instance when messages must be sent
  */
  public void initTextBox (String title, String text, GameStage listener)
  {
    initTextBox (title, text, listener, false);
  }
  // ---- INIT TEXT BOX ----
  public void initTextBox (String title, String text, GameStage listener, boolean centered)
  {
    this.listener = listener;
    if (title != null)
    {
      titleLozenge = new Lozenge (null, title, 0, 8, Lozenge.CENTER, Lozenge.NORMAL, 0, this);
      // startY is only reset when there is a title. Without a title it keeps adding to its
      // previous value.
      startY = Lozenge.baseLozengeSprite.getHeight() + 16;
      titleLozenge.setState(Lozenge.OPENING);
    }
    startY += arrowSprite.getHeight();
    endY = canvasHeight - backLabelSprite.getHeight() - arrowSprite.getHeight();

    // the text area
    linesPerPage=1;
    curLozenges = new Lozenge[1];
    curLozenges[0] = new Lozenge (null, text, 0, startY + 8, Lozenge.CENTER, Lozenge.QUESTION, endY-startY-16, this);
    // The text lozenge decides how many text lines fit in its height. numLines here counts text
    // lines, not items, so topIndex scrolls through lines of text.
    linesPerPage = curLozenges[0].linesPerScreen;
    numLines = curLozenges[0].texts.length;

    // if text is a short message, center it vertically
    if (centered && linesPerPage >= numLines)
    {
      int centerY = curLozenges[0].y + curLozenges[0].lozengeHeight/2;
      // The lozenge height is shrunk to fit the text exactly. For example, with a baseline of 10
      // and 3 lines, the height is 14*3+16 = 58. setText is then called again so the text is laid
      // out for the new height, and the lozenge is re-placed around the same centre.
      curLozenges[0].lozengeHeight = (FontMgr.baseline[0] + 4) * numLines + 16;
      curLozenges[0].setText (null, text, 0);
      curLozenges[0].setPosition (curLozenges[0].x, centerY - curLozenges[0].lozengeHeight/2);
    }


    scrollStep = 1;

    // initial variable values
    curState = OPENING;
    selectedIndex = 0;
    topIndex = 0;
    curMenuType=TEXT;
  }
  // ========================================



  // ========================================
  // ---- INIT MENU LIST ----
  /**
  *  Initializes a selection menu.
  *
  *  @param  title            the title for this menu
  *  @param  subLabels        the optional sub labels of the items
  *  @param  items            the list of items
  *  @param  selectionEnabled <code>true</code> if there is selection to be done on a line
  *  @param  offsetY          the vertical offset of the menu from the top of the screen
  *  @param  listener         a reference to the Engine instance when messages must be sent
  */
  public void initMenuList (String title, String[] subLabels, String[] items, boolean selectionEnabled, int offsetY, GameStage listener)
  {
    this.listener = listener;
    this.selectionEnabled = selectionEnabled;
    startY = 0;

    // use the remaining canvas height unless a maximum menu height has been set
    int availHeight = (maxMenuHeight==-1 ? (canvasHeight - offsetY) : maxMenuHeight);

    // if a title exists, adjust number of lines down
    if (title != null)
    {
      titleLozenge = new Lozenge (null, title, 0, 8, Lozenge.CENTER, Lozenge.NORMAL, 0, this);
      startY = Lozenge.baseLozengeSprite.getHeight() + 16;
      titleLozenge.setState(Lozenge.OPENING);
      availHeight -= startY;
    }

    startY += offsetY;

    // calculate the number of lines that can fit, based on the height of the margins
    int len = (availHeight - arrowSprite.getHeight() - confirmLabelSprite.getHeight());

    // if we are at demo screen...
    if (Demo.isEnabled() && mainStage==null && title==null)
    {
      // On the demo screen, one lozenge height is reserved above the list and one below it.
      len -= 2*Lozenge.baseLozengeSprite.getHeight();
      startY += Lozenge.baseLozengeSprite.getHeight();
    }

    startY += arrowSprite.getHeight();


    // Each line takes one lozenge height plus 8 pixels of spacing, with 8 more pixels of margin.
    // For example, len 200 and lozenge height 32 give (200-8)/40 = 4 lines.
    linesPerPage = (len - 8)/(Lozenge.baseLozengeSprite.getHeight()+8);
    lineSpacing = 8;
    if (linesPerPage > items.length)
      linesPerPage = items.length;

    // if the lines are too few, center them vertically
    startY += (len - linesPerPage*(Lozenge.baseLozengeSprite.getHeight()+lineSpacing)) / 2;
    // Continuing the example, startY moves down by (200-4*40)/2 = 20, and endY = startY+160+8.
    endY = startY + linesPerPage * (Lozenge.baseLozengeSprite.getHeight()+lineSpacing) + lineSpacing;

    // the menu lozenges
    curLozenges = new Lozenge[items.length];
    closeWhenSelected = new boolean[items.length];
    int yPos = lineSpacing;
    String subLabel;
    for(int i=0; i<items.length; i++)
    {
      subLabel = null;
      if (subLabels!=null)
        subLabel = subLabels[i];

      curLozenges[i] = new Lozenge (subLabel, items[i], 0, 0, Lozenge.CENTER, Lozenge.NORMAL, 0, this);
      curLozenges[i].setState(Lozenge.OPENING);
      closeWhenSelected[i] = true;
    }

    // the total number of lines
    numLines = curLozenges.length;

    // set the actions offered
    if (selectionEnabled)
      actionEnabled[CONFIRM_ACTION] = true;

    // initial variable values
    curState = OPENING;
    selectedIndex = 0;
    topIndex = 0;
    curMenuType=SELECTION_LIST;

    // items must hold at least one entry, because items.length is read above. If the first item is
    // that text entry, the initial selection skips to the second item, so the list then needs at
    // least two items.
    if (items!=null && Engine.text!=null && items[0].equals(Engine.text[161]))
      selectedIndex=1;
  }
  // ---- INIT MENU LIST ----
  // ========================================



  // ========================================
  /** initialize the attributes relevant to the ingame menu stage */
  public void initInGameMenuList (String[] items, MainStage mainStage, GameStage listener)
  {
    this.mainStage = mainStage;

    int lozHeight = Lozenge.baseLozengeSprite.getHeight();
    int descY     = FontMgr.charHeight[0]+4;
    // Room for two info lozenges, each with a label line above it.
    int len       = (lozHeight + descY) * 2;
    int scoreY    = mainStage.timerSprite.getHeight() + 2;
    int fitHeight = scoreY + len;
    int screenY   = scoreY + FontMgr.charHeight[0]+2;

    // On tall screens the list starts at mid-screen, and the two info lozenges are centred in the
    // space above it, below the timer.
    if (halfCanvasHeight > fitHeight)
    {
      fitHeight = halfCanvasHeight;
      screenY  += (halfCanvasHeight - mainStage.timerSprite.getHeight() - 2 - len)/2;
    }

    infoLozenges = new Lozenge[2];
    infoLabels = new String[2];
    infoLabels[0] = Engine.text[43];
    // At level 15, entry 0 is shown instead of entry 15.
    if (MainStage.curMoneyTreeLevel == 15)
      infoLozenges[0] = new Lozenge (null, MainStage.MONEY_TREE_ITEMS[0], 0, screenY, Lozenge.CENTER, Lozenge.NORMAL, 0, this);
    else
      infoLozenges[0] = new Lozenge (null, MainStage.MONEY_TREE_ITEMS[MainStage.curMoneyTreeLevel], 0, screenY, Lozenge.CENTER, Lozenge.NORMAL, 0, this);
    infoLabels[1] = Engine.text[36];
    screenY += lozHeight + FontMgr.charHeight[0] + 2;
    infoLozenges[1] = new Lozenge (null, (new StringBuffer().append("").append(mainStage.curScore)).toString(), 0, screenY, Lozenge.CENTER, Lozenge.NORMAL, 0, this);
    for (int i=0 ; i<infoLozenges.length ; i++)
      infoLozenges[i].setState(Lozenge.OPENING);

    // The list is placed below the info area, with no title.
    initMenuList (null, null, items, true, fitHeight-0, listener);
  }
  // ========================================



  // ========================================
  /** tick all lozenges */
  public void tickAllLozenges()
  {
    if (titleLozenge != null)
      titleLozenge.tick();
    if (infoLozenges != null)
    {
      for (int i=0 ; i<infoLozenges.length ; i++)
        infoLozenges[i].tick();
    }
    for (int i=0 ; i<curLozenges.length ; i++)
      curLozenges[i].tick();
  }
  // ========================================



  // ========================================
  // UPDATE
  /** called by the Engine to update this GameStage */
  public void tick() throws Exception
  {
    // This ticks the demo lozenge even though the menu itself may be in any state.
    if (isEndOfDemoMenu)
      Demo.fullScreenQuizLozenge.tick();

    // right out the gate
    if (curState==OPENING)
    {
      boolean visible = true;
      tickAllLozenges();
      // check if all visible;  then transition to NORMAL state
      for(int i=0 ; i<curLozenges.length ; i++)
      {
        // Only the item lozenges decide when opening ends. The title and info lozenges are not
        // waited for.
        if (curLozenges[i].state!=Lozenge.OPENED)
          visible = false;
      }
      if (visible)
      {
        // The highlight is only applied once opening finishes, so it does not fight the opening
        // animation.
        if (selectionEnabled)
          curLozenges[selectedIndex].setState(Lozenge.SELECTED);
        curState = NORMAL;
      }
      repaintAll = true;
    }
    else if (curState==CLOSING)	// then the entire menu
    {
      boolean hidden = true;
      // check if all hidden
      for(int i=0 ; i<curLozenges.length ; i++)
      {
        // This check runs before the lozenges are ticked, so the report comes one tick after the
        // last lozenge closes.
        if (curLozenges[i].state!=Lozenge.CLOSED)
          hidden = false;
      }
      if (hidden)
      {
        // on back, return control to the callback stage
        if (actionSelected==BACK_ACTION && callbackGameStage!=null)
        {
          Engine.setCurrentGameStage (callbackGameStage);
          // Clearing the callback makes the stage switch happen once. curState stays CLOSING, so
          // the listener is called again on each tick until control moves elsewhere.
          callbackGameStage = null;
        }
        if (listener!=null)
          listener.menuAction (this, selectedIndex, curLozenges[selectedIndex].texts[0], actionSelected);
      }
      tickAllLozenges();
      repaintAll = true;
    }
    else if (curState==CLICKED)
    {
      // warning: recursive calling is a real possibility if some child code does not properly
      //       switch the main stages to a new menu (i.e. the listener could call .setChild (this))
      //
      // animation to show the selection
      if (actionSelected==BACK_ACTION || curMenuType==TEXT || (curMenuType==SELECTION_LIST && closeWhenSelected[selectedIndex]))
      {
        // decrement ticks
        clickCtr--;
        // clickCtr counts the ticks of the click animation: 4 from keys, 6 from touch.
        if (clickCtr <= 0)
        {
          // initiate close everything and open some other menus
          if (titleLozenge != null)
            titleLozenge.setState(Lozenge.CLOSING);
          if (infoLozenges != null)
          {
            for (int i=0 ; i<infoLozenges.length ; i++)
              infoLozenges[i].setState(Lozenge.CLOSING);
          }
          for (int i=0 ; i<curLozenges.length ; i++)
            curLozenges[i].setState(Lozenge.CLOSING);
          curState = CLOSING;
          confirmLabelSprite.setFrame(0);
          backLabelSprite.setFrame(0);
          repaintSoftLabels = true;
          repaintAll = true;
        }
      }
      else
      {
        // Items that do not close the menu are reported at once, and the menu goes back to NORMAL
        // with the listener still active.
        if (listener!=null)
          listener.menuAction (this, selectedIndex, curLozenges[selectedIndex].texts[0], actionSelected);
        confirmLabelSprite.setFrame(0);
        backLabelSprite.setFrame(0);
        repaintSoftLabels = true;
        curState = NORMAL;
      }
    }
    else	// NORMAL
    {
      // Text input takes over all key handling while it is live.
      if (InputString.state != InputString.STATE_DEAD)
        return;	// text input is in progress
      // key events
      int i;


  			 // ---- touch ----
      if (Engine.key(16384) && curLozenges!=null)
      {
  			   // ---- up and down arrows ----
        if (curState==NORMAL)
        {
          // scroll up
          if (topIndex>0 && xp>(canvasWidth/2-2*arrowSprite.getWidth()) && xp<(canvasWidth/2+4*arrowSprite.getWidth()) && yp>(startY-2*arrowSprite.getHeight()) && yp<(startY+4*arrowSprite.getHeight()))
          {
            // Touching a scroll arrow is turned into the matching keypad key, so it goes through
            // the same path as key scrolling. The hit box spans from 2 arrow widths left of centre
            // to 4 widths right.
            GameStage.gameScreen.keyPressed (Canvas.KEY_NUM2);
            return;
          }


          // scroll down
          else if (topIndex+linesPerPage<numLines && xp>(canvasWidth/2-2*arrowSprite.getWidth()) && xp<(canvasWidth/2+4*arrowSprite.getWidth()) && yp>(endY-2*arrowSprite.getHeight()) && yp<(endY+4*arrowSprite.getHeight()))
          {
            GameStage.gameScreen.keyPressed (Canvas.KEY_NUM8);
            return;
          }
        }
  			   // ---- up and down arrows ----


        for(i = 0 ; i < Math.min(numLines,linesPerPage) ; i++)
        {
          // Hit-testing uses the positions set by the last paintScreen(), with 8 pixels of
          // vertical tolerance.
          if (selectionEnabled && xp>curLozenges[i+topIndex].x && xp<(curLozenges[i+topIndex].x+curLozenges[i+topIndex].lozengeWidth)
            && yp>(curLozenges[i+topIndex].y-8) && yp<(curLozenges[i+topIndex].y+curLozenges[i+topIndex].lozengeHeight+8))	// tolerance
          {
            if (actionEnabled[CONFIRM_ACTION])
            {
              Engine.resetKeyBuffers();
              confirmLabelSprite.setFrame(1);
              repaintSoftLabels = true;
              if (selectionEnabled)
              {
                curLozenges[selectedIndex].setState(Lozenge.OPENED);
                selectedIndex = i+topIndex;
                curLozenges[selectedIndex].setState(Lozenge.CLICKED);
              }
              curState = CLICKED;
              clickCtr = 6;
              actionSelected = CONFIRM_ACTION;
            }
          }
        }


        // check if the user touched the left or right scroll arrows
        if (isPhoneFriendMenu && curState==NORMAL || isHighScoreMenu && curState==NORMAL)
        {
          // These touch zones are fixed pixel bounds that match the left and right arrows drawn in
          // paintScreen() for a 240-pixel-wide layout.
          if (yp>0 && yp<50)
          {
            if (xp>0 && xp<120)
            {
              if (listener!=null)
                listener.menuAction(this, selectedIndex, " ", LEFT_ACTION);
              return;
            }
            else if (xp>120 && xp<240)
            {
              if (listener!=null)
                listener.menuAction(this, selectedIndex , " ", RIGHT_ACTION);
              return;
            }
          }
        }
      }
  			 // ---- touch ----
      // update our child menu object,
      if (childMenu!=null)
      {
        // The child is ticked from here, and while it holds input focus the parent ignores keys.
        childMenu.tick();
        if (childHasInputFocus)
          return;
      }

      // do not allow user input if we are waiting for input to be allowed
      if (parentMenu!=null && !parentMenu.childHasInputFocus)
        return;

      // key navigation
      if (Engine.key (K_UP))	// up
      {
        // High score menus and non-selectable menus scroll the page instead of moving a highlight.
        if (!selectionEnabled || isHighScoreMenu)
        {		// scroll up
          if (topIndex>0)
          {
            topIndex -= scrollStep;
            if (topIndex<0)
              topIndex = 0;
            repaintAllSelection = true;
          }
        }
        else
        {	// select up
          curLozenges[selectedIndex].setState(Lozenge.OPENED);
          selectedIndex--;
          if (selectedIndex < 0)
          {
            // Moving up from the first item wraps to the last item and shows the final page.
            selectedIndex = curLozenges.length-1;
            if (curLozenges.length > linesPerPage)
            {
              topIndex = curLozenges.length - linesPerPage;
              if (topIndex<0)
                topIndex=0;
              repaintAllSelection = true;
            }
            // the above implementation is intended only for the List/Text type menu.
            // Check this.parent and tell it it's ok to do something.
            if (parentMenu!=null && parentMenu.numLines!=parentMenu.linesPerPage)
              parentMenu.childHasInputFocus = false;
          }
          else if (selectedIndex < topIndex)
          {
            topIndex = selectedIndex;
            repaintAllSelection = true;
          }
          curLozenges[selectedIndex].setState(Lozenge.SELECTED);
        }
      }
      else if (Engine.key (K_DOWN))	// down
      {
        if (!selectionEnabled || isHighScoreMenu)
        {		// scroll down
          if (topIndex+linesPerPage < numLines)
          {
            topIndex += scrollStep;
            // This clamps to the last full page when scrollStep overshoots.
            if (topIndex+linesPerPage > numLines)
              topIndex = numLines - linesPerPage;
            repaintAllSelection = true;
          }
          // check with the child if he/she (it) can accept input focus
          else if (childMenu!=null)
            childHasInputFocus = true;
        }
        else
        {	// select down
          curLozenges[selectedIndex].setState(Lozenge.OPENED);
          selectedIndex++;
          if (selectedIndex >= curLozenges.length)
          {
            // Moving down from the last item wraps to the first item and scrolls back to the top.
            selectedIndex = 0;
            if (curLozenges.length > linesPerPage)
            {
              topIndex = 0;
              repaintAllSelection = true;
            }
          }
          else if (selectedIndex >= topIndex+linesPerPage)
          {
            topIndex = selectedIndex - linesPerPage + 1;
            repaintAllSelection = true;
          }
          curLozenges[selectedIndex].setState(Lozenge.SELECTED);
        }
      }

      // if fire or the confirm key is pressed, do menuAction depending on current selection
      else if ((Engine.key (K_FIRE)) || (Engine.key (K_SOFT_SELECT)))
      {
        // Keys are handled in an else-if chain, so only one key acts per tick.
        if (actionEnabled[CONFIRM_ACTION])
        {
          Engine.resetKeyBuffers();
          confirmLabelSprite.setFrame(1);
          repaintSoftLabels = true;
          if (selectionEnabled)
            curLozenges[selectedIndex].setState(Lozenge.CLICKED);
          curState = CLICKED;
          clickCtr = 4;
          actionSelected = CONFIRM_ACTION;
        }
      }
      else if (Engine.key (K_SOFT_BACK))	// back
      {
        if (actionEnabled[BACK_ACTION])
        {
          Engine.resetKeyBuffers();
          backLabelSprite.setFrame(1);
          repaintSoftLabels = true;
          curState = CLICKED;
          clickCtr = 4;
          actionSelected = BACK_ACTION;
        }
      }


      // check if the user scrolled left or right
      else if (Engine.key (K_LEFT))
      {
        // Left and right return early, skipping the text sync and the repaint request below.
        if (listener!=null)
          listener.menuAction(this, selectedIndex, " ", LEFT_ACTION);
        return;
      }
      else if (Engine.key (K_RIGHT))
      {
        if (listener!=null)
          listener.menuAction(this, selectedIndex, " ", RIGHT_ACTION);
        return;
      }


  			 // ---- LOZENGE LISTENER START ----
      if (curMenuType==TEXT && curLozenges[0].topLineIndex != topIndex)
      {
        repaintAllSelection = true;
        curLozenges[0].topLineIndex = topIndex;
      }
  			 // ---- LOZENGE LISTENER END ----
    }

    // Every tick that does not return early asks for a full repaint.
    repaintAll = true;
    GameStage.gameScreen.repaintScreen();
  }
  // ========================================






  // ========================================
  // DRAW
  /** called by the Engine to paint (draw) this GameStage offscreen, with optional clipping */
  public void paintScreen (Graphics g)
  {
    // always repaint,
    // used when child has values that changes on tick()
    repaintAll = true;

    if (childMenu!=null)
      repaintAll = true;

    if (repaintAll)	// entire menu
    {
      // A child draws over its parent's screen, so only a top-level menu clears the background.
      if (!isChildMenu)
        bgMainStage.paintBackground (g);

      // paint the fullscreen quiz stuff if there is any
      if ((isEndOfDemoMenu))
        Demo.fullScreenQuizLozenge.paint (g);

      if (titleLozenge != null)
      {
        titleLozenge.doRepaint = true;
        if (parentMenu==null)
          titleLozenge.paint (g);
      }
      if (mainStage!=null)
        mainStage.paintLifeLines (g, 0);

      if (infoLozenges != null)
      {
        for (int i=0 ; i<infoLozenges.length ; i++)
        {
          // Info labels are hidden while lozenges are opening or closing.
          if (curState==NORMAL || curState==CLICKED)
          {
            FontMgr.drawString(0, g, infoLabels[i], halfCanvasWidth, infoLozenges[i].y-FontMgr.baseline[0]-2, Graphics.HCENTER|Graphics.TOP);
          }
          infoLozenges[i].paint (g);
        }
      }
    }
    else if (repaintAllSelection)	// set clip to the selection area
    {
      // always paint the top and bottom arrows
      if (!isChildMenu)
      {
        g.setClip (0, startY-arrowSprite.getHeight(), canvasWidth, endY-startY+arrowSprite.getHeight()*2);
        bgMainStage.paintBackground (g);
      }

      g.setClip (0, 0, canvasWidth, canvasHeight);
    }

    // now actual line items or text
    if (curMenuType==SELECTION_LIST)
    {
      int yPos = startY + lineSpacing;
      for(int i=0 ; i<linesPerPage ; i++)
      {
        int li = i + topIndex;
        if (li >= curLozenges.length)
          break;
        if (repaintAll || repaintAllSelection)
          curLozenges[li].doRepaint = true;
        // List positions are recomputed on every paint from startY and each lozenge's height, and
        // touch hit-testing depends on them.
        curLozenges[li].setPosition (0, yPos);
        curLozenges[li].paint(g);
        yPos += curLozenges[li].getHeight()+lineSpacing;
      }
    }
    else	// a TEXT lozenge
    {
      if (repaintAll || repaintAllSelection)
        curLozenges[0].doRepaint = true;
      if (isPhoneFriendMenu)
        curLozenges[0].isPhoneLozenge = true;
      // leave the start and end position of this lozenge to the child menu to manipulate as it wishes
      if (childMenu!=null)
        curLozenges[0].y = titleLozenge.y + titleLozenge.getHeight() + arrowSprite.getHeight() + 2;

      curLozenges[0].paint (g);
    }

    if (repaintAll || repaintAllSelection)	// paint the up/down arrows if appropriate
    {
      if (curState==NORMAL && parentMenu==null && childMenu==null)   // up-down arrows
      {
        if (topIndex > 0)
          arrowSprite.paint (g, 0, (canvasWidth - arrowSprite.getWidth())/2, startY - arrowSprite.getHeight());
        if (topIndex + linesPerPage < numLines)
          arrowSprite.paint (g, 1, (canvasWidth - arrowSprite.getWidth())/2, endY);
      }
      else if (childMenu==null && parentMenu!=null)
      {
        arrowSprite.paint (g, 0, (canvasWidth - arrowSprite.getWidth())/2, curLozenges[0].y - (arrowSprite.getHeight()+1));
        // Child arrows use a per-line height of lozenge height + Engine.scale(2) + 1.
        int linesHeight = linesPerPage * (curLozenges[0].getHeight() + Engine.scale(2) + 1);
        arrowSprite.paint (g, 1, (canvasWidth - arrowSprite.getWidth())/2, curLozenges[0].y + linesHeight +1);
      }
    }

    // Soft key labels stay hidden during the opening and closing animations.
    if ((repaintAll || repaintSoftLabels || repaintAllSelection) && curState!=OPENING && curState!=CLOSING)
    {
      if (actionEnabled[CONFIRM_ACTION] )
        bgMainStage.paintSoftKeyLabel (g, K_SOFT_SELECT, confirmLabelSprite);
      if (actionEnabled[BACK_ACTION])
        bgMainStage.paintSoftKeyLabel (g, K_SOFT_BACK, backLabelSprite);
    }

    if (childMenu!=null)
    {
      // Now update the Y coordinate of the child menu object.
      // We do this here, because we have to change the YPos, every time the YPos of the Parent change
      childMenu.startY = curLozenges[0].y + curLozenges[0].lozengeHeight+3;
      childMenu.paintScreen(g);
    }

    if (isPhoneFriendMenu && curState==NORMAL || isHighScoreMenu && curState==NORMAL)
    {
      int     yA=0;

      yA+=Engine.scale(8);
      int         xA=Engine.scale(20);// distance of arrows from left and right edges

      // make the arrows bounce horizontally
      int dx;
      // Bit 3 of the tick counter flips every 8 ticks. The arrows spend 8 ticks pushed outward and
      // 8 at rest, a 16-tick cycle.
      if ((Engine.tick & 8) >0)
        dx  = Engine.scale(2);
      else
        dx  = 0;
      Engine.phoneFriendArrows[0].drawImage(g, xA-dx, yA);
      // The right arrow mirrors the left one within a 240-pixel width, matching the touch zones in
      // tick().
      Engine.phoneFriendArrows[1].drawImage(g, 240-(Engine.phoneFriendArrows[1].width +xA)+dx, yA);

      //Draw friends head here
      if (isPhoneFriendMenu && Main.instance.engine.imgFriends!=null)
        Main.instance.engine.imgFriends[Main.instance.engine.newStage.selectedFriendIndex].drawImage(g, (120-(Engine.imgFriends[0].width>>1)),70);
    }// isPhoneFriendMenu || isHighScoreMenu


    // The repaint flags are consumed once per paint.
    repaintAll = false;
    repaintAllSelection = false;
    repaintSoftLabels = false;
  }
  // ========================================



  // ========================================
  public void closeLozenges()
  {
    // initiate close everything and open some other menus
    if (titleLozenge != null)
      titleLozenge.setState (Lozenge.CLOSING);
    // Unlike a click, this neither sets actionSelected nor resets the soft labels, so the CLOSING
    // branch of tick() reports whatever action was last stored.
    if (infoLozenges != null)
    {
      for (int i=0 ; i<infoLozenges.length ; i++)
        infoLozenges[i].setState (Lozenge.CLOSING);
    }
    for (int i=0 ; i<curLozenges.length ; i++)
      curLozenges[i].setState (Lozenge.CLOSING);
    curState = CLOSING;
  }
  // ========================================
}
