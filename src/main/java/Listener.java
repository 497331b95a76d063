/*
 * Static handlers that react to server replies by reading and updating shared static state in
 * Engine and PlayerProfile, picking each action from Engine.clientState, Engine.clientPrevState
 * and Engine.pppGameType. doHelloStuff sends the first request for the current state: an upload, a
 * data fetch, a score query or an offer. receiveQA and receiveAnswer fill answer arrays that endQA
 * turns into a menu. receiveData and receiveScore collect rows that endScores shows as a list.
 * receiveGetData stores the fetched bytes, and receiveTerm records billing terms that are
 * persisted through Engine.saveRMS(0).
 */
import java.io.DataInputStream;

public class Listener {
    public static final byte TRANSPORT = 1;
    public static final short PORT = 80;
    public static final boolean DEBUG = false;
    public static final boolean AUTO_PROCESS = true;
    public static final boolean AUTO_REPLY = true;
    public static final boolean KEEP_ALIVE = true;
    public static final int DATAGRAM_SIZE = 1024;
    /**
     * Records the serial as the client serial, and copies it into the current profile's online key
     * only when the stored key is at most one character long, so a longer key already there is
     * kept; then starts the request for the current state.
     */
    public static void receiveHello(byte sequence, String serial, String unitType, int transportCapacity, long serverTime) {
	Engine.clientSerial = serial;
	if (PlayerProfile.profileOnlineSerialKey
	    [PlayerProfile.currProfile].length() <= 1) {
	    PlayerProfile.profileOnlineSerialKey[PlayerProfile.currProfile] =
		serial;
	}
	doHelloStuff();
    }
    /**
     * Set by receiveQA when a mode 1 question arrives while the previous state was 1;
     * receiveGetData reads it to decide whether to commit byte 61 after storing a pack.
     */
    public static boolean WAS_BILLED = false;
    /**
     * Only states 0 and 2 use the answer; in state 0 it is stored with the int that Client.readInt
     * reads at offset 0 of image, and any other state ignores the call.
     */
    public static void receiveAnswer(byte quality, long packId,
				     String userName, byte[] image) {
	if (Engine.clientState == 0) {
	    Engine.setCurrClientAnswer(userName, packId,
				       Client.readInt(image, 0));
	}
	if (Engine.clientState == 2) {
	    Engine.setCurrClientBillingAnswer(userName, packId);
	}
    }
    /**
     * Title and question are stored in every state. In state 0 the answer index resets, and the
     * arrays are reallocated only when answers is nonzero, so a zero count leaves the previous
     * arrays in place.
     */
    public static void receiveQA(byte quality, byte mode, String title,
				 String question, byte[] bullets,
				 short answers) {
	Engine.clientQATitle = title;
	Engine.clientQABody = question;
	if (Engine.clientState == 0) {
	    Engine.clientCurrAnswer = 0;
	    if (answers != 0) {
		Engine.clientAnswerName = new String[answers];
		Engine.clientAnswerId = new long[answers];
		Engine.clientAnswerFileSize = new int[answers];
	    }
	} else {
	    // The mode 0 branch (only with pppGameType 0) and the mode 1 branch both save the old
	    // state, enter state 2 and size the billing arrays by answers; they differ only in the
	    // WAS_BILLED mark.
	    if (mode == 0 &&
		Engine.pppGameType == 0) {
		Engine.clientPrevState = Engine.clientState;
		Engine.clientState = 2;
		Engine.clientBillingAnswerName = new String[answers];
		Engine.clientBillingAnswerId = new long[answers];
		Engine.clientBillingCurrAnswer = 0;
		Engine.strBillingQuestionTitle = title;
		Engine.strBillingQuestionBody = question;
	    }
	    if (mode == 1) {
		Engine.clientPrevState = Engine.clientState;
		if (Engine.clientPrevState == 1) {
		    WAS_BILLED = true;
		}
		Engine.clientState = 2;
		Engine.clientBillingAnswerName = new String[answers];
		Engine.clientBillingAnswerId = new long[answers];
		Engine.clientBillingCurrAnswer = 0;
		Engine.strBillingQuestionTitle = title;
		Engine.strBillingQuestionBody = question;
	    }
	}
    }
    public static void receiveGoodbye(byte sequence, byte timeoutReason,
				      int millisecondsToSleep,
				      int flags) {
    }
    public static void receiveMessage(byte sequence, int user, String body) {
    }
    /**
     * In state 1 the pack is saved, its name recorded and persisted, and the state moves to 3
     * before the optional commit; an exception from commit or flush is swallowed, so state 3
     * stands either way.
     */
    public static void receiveGetData(byte quality, byte[] data) {
	if (Engine.clientState == 1) {
	    Engine.saveDownloadedPackToRMS(data);
	    Engine.downloadPackNames.addElement(Engine.currQuestionPackName);
	    Engine.saveRMS(0);
	    Engine.setDownloadInfoForm(Engine.getText(143),
				       Engine.getText(144));
	    Engine.clientState = 3;
	    try {
		if (WAS_BILLED) {
		    Client.commit((byte) 61);
		    Client.flush();
		}		
	    } catch (Exception e) {}
	} else if (Engine.clientState == 6) {
	    // In state 6 the received bytes are passed to the online profile form instead of being
	    // stored as a pack.
	    PlayerProfile.showOnlineProfileForm(data);
	}
    }
    public static void receiveStart(byte quality, long id, short keepalive) {
	// Writes the same field that receiveTerm fills for pppGameType 2.
	Engine.billingPPPTime = id;
    }
    /**
     * Each of the game types 0 to 3 opens the same profile selection menu; any other value leaves
     * the screen unchanged.
     */
    public static void endStart(byte quality) {
	if (Engine.pppGameType == 1) {
	    Main.instance.engine.newStage.setSelectProfileMenu();
	} else if (Engine.pppGameType == 2) {
	    Main.instance.engine.newStage.setSelectProfileMenu();
	} else if (Engine.pppGameType == 3) {
	    Main.instance.engine.newStage.setSelectProfileMenu();
	} else if (Engine.pppGameType == 0) {
	    Main.instance.engine.newStage.setSelectProfileMenu();
	}
    }
    public static void receiveInput(byte sequence, byte kind) {
    }
    public static void receivePoll(byte sequence, int timeout) {
    }
    /**
     * The five (error, term, phrase) triples are distinct, so at most one branch runs: (1,1,4) and
     * (2,2,4) set type 1, (1,2,4) sets type 0, and each takes a level count from goodname; (2,2,1)
     * sets type 2 with a time; (2,0,3) sets type 3. A non-numeric goodname makes the parse throw
     * before the type changes or anything is saved.
     */
    public static void receiveTerm(byte quality, byte error, byte term, 
				   byte phrase, String goodname) {
	if (error == 1 &&
	    term == 1 &&
	    phrase == 4) {
	    Engine.billingPPPLevels = Integer.parseInt(goodname);
	    Engine.pppGameType = 1;
	    Engine.saveRMS(0);
	}
	if (error == 2 &&
	    term == 2 &&
	    phrase == 4) {
	    Engine.billingPPPLevels = Integer.parseInt(goodname);
	    Engine.pppGameType = 1;
	    Engine.saveRMS(0);
	}	
	if (error == 1 &&
	    term == 2 &&
	    phrase == 4) {
	    Engine.billingPPPLevels = Integer.parseInt(goodname);
	    Engine.pppGameType = 0;
	    Engine.saveRMS(0);
	}
	if (error == 2 &&
	    term == 2 &&
	    phrase == 1) {
	    Engine.billingPPPTime = Long.parseLong(goodname);
	    Engine.pppGameType = 2;
	    Engine.saveRMS(0);
	}
	if (error == 2 &&
	    term == 0 &&
	    phrase == 3) {
	    Engine.pppGameType = 3;
	    Engine.saveRMS(0);
	}
    }

    /**
     * After an upload flow (previous state 4), a what of 6 returns to the profile menu and any
     * other value requests the top 10 profile scores for the score scope; outside that flow only a
     * what of 6 acts, going back to the root menu.
     */
    public static void receiveOK(byte sequence, byte what) {
	if (Engine.clientPrevState == 4) {
	    if (what == 6) {
		Main.instance.engine.setCurrentGameStage(Main.instance.engine.
							 newStage.
							 profileMenu);
	    } else {
		try {
		    Client.sendScores(MainStage.strScoreScope, "profile",
				      0, (short) 10,
				      Client.ORDER_BY_VALUE,
				      true, 0, 0, "", 0L);
		} catch (Exception e) {}
	    }	    
	} else {
	    if (what == 6) {
		Main.instance.engine.
		setCurrentGameStage(Main.instance.engine.
				    newStage.rootMenu);
		Engine.state = 100;
	    }
	}	
    }
    /**
     * Builds a text box from texts 200 and 205 with confirm turned off and back turned on;
     * endScores builds the same screen when the previous state is 4.
     */
    public static void receiveUpload(byte sequence, int id) {
	Engine.state = 100;
	MenuStage tmm = new MenuStage(Main.instance.engine);
	tmm.initTextBox(Engine.text[200],
			Engine.text[205],
			Main.instance.engine.newStage);
	tmm.setCallback(Main.instance.engine.newStage.profileMenu,
			Main.instance.engine.newStage.gameScreen);
	tmm.setMenuAction(MenuStage.CONFIRM_ACTION, false);
	tmm.setMenuAction(MenuStage.BACK_ACTION, true);
	Main.instance.engine.setCurrentGameStage(tmm);
    }
    /**
     * The profile fetch in doHelloStuff reads this vector at the index selected in the list built
     * from vOnlineProfiles, so ids and rows are paired by arrival order.
     */
    public static void receiveData(byte sequence, String key, long value) {
	if (Engine.clientState == 5) {
	    Engine.vOnlineProfileDataIds.addElement("" + value);
	}
    }
    /**
     * A rank of 3 with row "abc" is stored as "3. abc".
     */
    public static void receiveScore(byte sequence, int rank, int score,
				    String row, long payload, short payloads) {
	if (Engine.clientState == 5) {
	    Engine.vOnlineProfiles.addElement(rank + ". " + row);
	}
    }
    /**
     * Any exception is swallowed in every branch, so a failed send leaves the state unchanged and
     * shows nothing.
     */
    public static void doHelloStuff() {
	if (Engine.clientState != 5 &&
	    Engine.clientState != 7) {
	    try {
		if (Engine.clientState == 4) {
		    Client.sendName(PlayerProfile.currProfileName());
		    Client.createUpload(MainStage.strScoreScope,
					"profile",
					PlayerProfile.
					highestScoreEarned
					[PlayerProfile.
					 currProfile],
					(short) 1);
		    Client.addUploadData("profile",
					 PlayerProfile.
					 getProfileAsByteArray(PlayerProfile.
							       currProfile));
		    Client.commitUpload();
		    Client.flush();
		} else if (Engine.clientState == 6) {
		    // The id is parsed back from the string that receiveData stored at the selected list
		    // position.
		    Client.sendGetData((byte) 1,
				       "PROFILE",
				       Integer.parseInt
				       ((String)Engine.
					vOnlineProfileDataIds.
					elementAt(Engine.
						  downloadedProfileListMenu.
						  selectedIndex)));
		    Client.flush();
		} else {
		    // Unlike the other requests, this offer is not followed by a flush here.
		    Client.sendOffer("PACKS");
		}
	    } catch (Exception e) {}	    
	} else if (Engine.clientState == 5) {
	    try {
		// Both vectors are cleared before the query so that the receiveData and receiveScore
		// replies rebuild them from empty and stay aligned.
		Engine.vOnlineProfiles.removeAllElements();
		Engine.vOnlineProfileDataIds.removeAllElements();
		String val = Engine.getJadValue("Glu-Scope");
		if (val == null) {
		    val = "DEFAULT";
		}
		Client.sendScores(val, "profile",
				  0, (short) 10,
				  Client.ORDER_BY_VALUE,
				  true, 0, 0, "", 0L);		
		Client.flush();
	    } catch (Exception e) {}	    	    
	} else if (Engine.clientState == 7) {
	    try {
		// A billing property of "1" sends the PLAY offer, any other non-null value sets
		// Engine.state to 100, and null does nothing.
		String s = Client.property("billing");
		if (s != null) {
		    if (s.equals("1")) {
			Client.sendOffer("PLAY");
			Client.flush();
		    } else {
			Engine.state = 100;
		    }
		}
	    } catch (Exception e) {}	    
	}    
    }
    /**
     * For type 1, byte 61 is committed when the current money tree level equals the billed level
     * count. For type 0, every call decrements the count, and byte 63 is committed once it reaches
     * zero or below: a count of 2 commits on the second call. The decrement is not saved here.
     */
    public static void tellServerUsedLevel() {
	try {
	    if (Engine.pppGameType == 1 &&
		Engine.billingPPPLevels == MainStage.curMoneyTreeLevel) {

		Client.commit((byte) 61);
		Client.flush();
	    } else if (Engine.pppGameType == 0 &&
		       --Engine.billingPPPLevels <= 0 ) {
		try {
		    Client.commit((byte) 63);
		    Client.flush();
		} catch (Exception e) {}
	    }
	} catch(Exception e) {
	}
    }
    public static void receiveFailure(byte sequence, short code, String name,
				      String reason) {
	// A reason "busy" with sequence 3 and code 7 shows "busy-3-7"; a null reason shows as "null".
	Engine.setCommunicationFailureScreen(name, "" + reason + "-" + sequence +
					     "-" + code);
    };
    public static void receiveJoin(byte sequence, int user, long channel) {
    }
    public static void receiveLeave(byte sequence, int user, long channel) {
    }
    public static void receiveScores(byte sequence, String category, String range,
				     short count) {
    }
    public static void endScores(byte sequence) {
	// The two checks are independent; when both hold, the profile list set up afterwards replaces
	// the text box.
	if (Engine.clientPrevState == 4) {
	    Engine.state = 100;
	    MenuStage tmm = new MenuStage(Main.instance.engine);
	    tmm.initTextBox(Engine.text[200],
			    Engine.text[205],
			    Main.instance.engine.newStage);
	    tmm.setCallback(Main.instance.engine.newStage.profileMenu,
			    Main.instance.engine.newStage.gameScreen);
	    tmm.setMenuAction(MenuStage.CONFIRM_ACTION, false);
	    tmm.setMenuAction(MenuStage.BACK_ACTION, true);
	    Main.instance.engine.setCurrentGameStage(tmm);
	}
	if (Engine.clientState == 5) {
	    Engine.state = 100;
	    Engine.downloadedProfileListMenu = new MenuStage(Main.instance.engine);
	    // The collected rows are copied into an array in arrival order, so list index i matches
	    // element i of vOnlineProfileDataIds.
	    String[] names = new String[Engine.vOnlineProfiles.size()];
	    for (int i = 0; i < Engine.vOnlineProfiles.size(); i++) {
		names[i] = (String) Engine.vOnlineProfiles.elementAt(i);
	    }
	    Engine.downloadedProfileListMenu.initMenuList(Engine.text[201],
							  null, names, true, 0,
							  Main.instance.engine.newStage);
	    Engine.downloadedProfileListMenu.setCallback(Main.instance.engine.newStage.profileMenu,
							 Main.instance.engine.newStage.gameScreen);
	    Engine.downloadedProfileListMenu.setMenuAction(MenuStage.CONFIRM_ACTION, true);
	    Engine.downloadedProfileListMenu.setMenuAction(MenuStage.BACK_ACTION, true);
	    Main.instance.engine.setCurrentGameStage(Engine.downloadedProfileListMenu);
	}
    }
    public static void endQA(byte quality) {
	// Only states 0, 2, 4 and 6 build a menu; any other state just runs drawClientDebug.
	switch (Engine.clientState) {
	    case 0:
		{
		    Engine.downloadConfirmSequence = quality;
		    if (Engine.checkAllQPacksDownloaded()) {
			Engine.setAllQPacksDownloadedForm();
		    } else {
			Engine.setQuestionPackMenu();
		    }
		}
		break;
	    case 2:
	    case 4:
	    case 6:
		{
		    Engine.downloadConfirmSequence = quality;
		    if (Engine.clientState == 2) {
			Engine.setBillingQuestionMenu(Engine.strBillingQuestionTitle,
						      Engine.strBillingQuestionBody,
						      Engine.questionPackMenu);
		    } else if (Engine.clientPrevState != 4 &&
			       Engine.clientPrevState != 6) {
			Engine.setBillingQuestionMenu(Engine.strBillingQuestionTitle,
						      Engine.strBillingQuestionBody,
						      Main.instance.engine.
						      newStage.rootMenu);
		    } else {
			Engine.setBillingQuestionMenu(Engine.strBillingQuestionTitle,
						      Engine.strBillingQuestionBody,
						      Main.instance.engine.
						      newStage.profileMenu);
		    }
		}
		break;
	}
	Engine.drawClientDebug();
    }
   public static void receiveParcel(byte sequence, long user,
				     DataInputStream dataArrived) {
	
    }
    public static void receiveRedirect(byte sequence, byte mode, String host,
				       short redirectPort, String path) {
	
    }
}
