/*
 * Runs a full-screen in-game promotion browser for a MIDP game, with every bit of state held in
 * static fields. initialize reads the header chunk of the dataIGP resource and the application
 * properties, then builds a list of pages: promo games, freemium games and two operator pages,
 * each with a URL and a validity flag. enter resets the session and starts a background thread.
 * After that the game calls update once per frame: state 0 loads resources one step per call and
 * then computes the layout, state 1 turns action codes into page navigation, state 6 passes the
 * page URL to the thread, and state 4 unloads everything and makes update return true. paint draws
 * the current state, and the pointer methods turn touches into action codes that the next update
 * consumes; pendingUrl and state are shared with the request thread under the class lock.
 */
package com.solsatra.igp;

import com.solsatra.android.wrapper.AppContext;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.anim.BitmapFont;
import com.solsatra.gllib.anim.Sprite;
import com.solsatra.gllib.anim.Texture;
import com.solsatra.sdk.tracking.TrackingSdk;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;

/**
 * Almost every member is static; an instance exists only to serve as the Runnable of the request
 * thread and as the command listener installed on the game canvas.
 */
public final class IgpManager implements Runnable, CommandListener
{
	/**
	 * Copy of pendingUrl taken by run just before the platform request; it is cleared again before
	 * the request is made.
	 */
	private static String platformUrl;
	private static Font smallFont;
	/**
	 * Takes the next positive slot number after slotIndices has been filled in loadConfiguration.
	 */
	private static int spareSlot;
	/**
	 * Number of promo pages; freemium pages start at this page index, so freemium page p reads
	 * freemiumValues[p - promoCount].
	 */
	private static int promoCount;
	/**
	 * Index of the first page of the second section (the GMCL page); pages below it form section 0
	 * for arrows, swipes and the section tabs.
	 */
	private static int operatorSlotStart;
	/**
	 * Always operatorSlotStart + 1, which is the CCTL page and the last page of the list.
	 */
	private static int extraSlotIndex;
	/**
	 * This and the text index fields below are consecutive positions in labelStrings, assigned in
	 * loadConfiguration after the per-page labels.
	 */
	private static int headerTextIndex;
	private static int subheaderTextIndex;
	private static int footerTextIndex;
	private static int retryTextIndex;
	private static int okCommandTextIndex;
	private static int backCommandTextIndex;
	private static int normalTextIndex;
	private static int highlightTextIndex;
	private static int errorTextIndex;
	private static int connectTextIndex;
	private static int waitMessageIndex;
	private static int cctlTextIndex;
	private static int promoTitleIndex;
	private static int gmclTextIndex;
	private static int cctlTitleIndex;
	private static int promoTextIndex;
	private static int freemiumTextIndex;
	private static int leftSoftkeyIndex;
	private static int rightSoftkeyIndex;
	private static int exitTextIndex;
	private static int okLabelIndex;
	private static int dismissLabelIndex;
	private static int totalIndexCount;
	/**
	 * Game template read from the URL-TEMPLATE-GAME property and trimmed; initialize sets it to
	 * null once the pages are built.
	 */
	private static String templateUrl;
	/**
	 * Set together with hasTemplate when a template exists; this flag adds the &ctg= and &lg=
	 * parameters to page URLs.
	 */
	private static boolean templateMode;
	/**
	 * Makes evaluatePage build URLs from the template through extractParam rather than from
	 * per-page URL- properties.
	 */
	private static boolean hasTemplate;
	private static String operatorCode;
	private static String screenWidthText;
	private static String screenHeightText;
	private static String genericsSizeText;
	private static String gameCode;
	/**
	 * Promos plus freemiums plus two, for the GMCL and CCTL operator pages.
	 */
	private static int totalPageCount;
	/**
	 * Strings of the chosen language, decoded in loadStep(1); the label of page p sits at index p
	 * and the fixed texts sit at the *TextIndex positions.
	 */
	private static String[] labelStrings;
	/**
	 * End offset of each label inside the language's text block; the last entry is set to the
	 * block size.
	 */
	private static short[] labelOffsets;
	/**
	 * Number of chunks in dataIGP; readChunk needs the offset of chunk i + 1 to size chunk i.
	 */
	private static int chunkCount;
	private static int[] chunkOffsets;
	private static byte[][] chunkData;
	/**
	 * Shared read cursor for readShort and readStringArray; loadStep resets it to 0 before each
	 * step, so any parse must run inside one step.
	 */
	private static int readOffset;
	private static int fontHeight;
	/**
	 * Palette index passed to setPalette before drawing; 1 is used for titles and highlighted
	 * text, 0 for button labels.
	 */
	private static int currentFontIndex;
	/**
	 * 0 draws with mainGenerics and any other value with smallGenerics; callers that switch it
	 * restore it afterwards.
	 */
	private static int activeSpriteSet;
	private static int labelHeight;
	private static int measuredWidth;
	private static Texture genericsHolder;
	/**
	 * URL, type (4 promo, 6 freemium, 7 GMCL, 8 CCTL) and validity, one entry per page index.
	 */
	private static String[] pageUrls;
	private static int[] pageTypes;
	private static boolean[] pageValid;
	private static int currentLabelIndex;
	private static int currentTextIndex;
	private static int titleX;
	private static int titleY;
	private static int langIndex;
	private static String premiumText;
	private static String glClubText;
	private static String loadingMessage;
	private static String zvipUrl;
	private static String oviUrl;
	private static int screenWidth;
	private static int screenHeight;
	private static int halfScreenWidth;
	private static int halfScreenHeight;
	private static Command firstLabelItem;
	private static Command secondLabelItem;
	private static String[] freemiumValues;
	private static String[] promoValues;
	private static String[] operatorFeatures;
	/**
	 * Counts painted frames while an arrow is shown pressed; paintPages clears the held flags once
	 * it exceeds 4.
	 */
	private static int holdCounter;
	private static boolean leftHeld;
	private static boolean rightHeld;
	/**
	 * Screen positions as [row][x, y], built on the last loading step; the layout* fields name the
	 * rows.
	 */
	private static int[][] layoutPositions;
	private static MIDlet midlet;
	private static Canvas gameCanvas;
	private static String pendingRequestUrl;
	/**
	 * 0 loading, 1 page list, 2 reload a page chunk, 3 message overlay, 4 shutting down, 6 waiting
	 * for the platform request.
	 */
	private static int state;
	/**
	 * Action code consumed by update: 23/24 previous/next page, 25/27 open, 26 back, 28/29 jump to
	 * a section.
	 */
	private static int action;
	private static int selectedPage;
	/**
	 * Loading step counter; enter starts it at -1 and each state 0 update runs loadStep(initStep)
	 * and then increments it.
	 */
	private static int initStep;
	/**
	 * Set by enter to totalPageCount + 4; state 0 builds the layout once initStep reaches it.
	 */
	private static int pageLimit;
	private static Sprite[] imageSets;
	private static BitmapFont mainGenerics;
	private static BitmapFont smallGenerics;
	/**
	 * Version the dataIGP file must start with; loadConfiguration reports a mismatch by leaving
	 * available false.
	 */
	private static String igpVersion = "2.4";
	private static String signatureHeader = "IGP-Signature=" + igpVersion;
	private static String DATA_VERSION = "";
	/**
	 * Number of spaces log puts before each message while listing nested values.
	 */
	private static int logIndent = 0;
	private static String urlPrefix = "URL";
	/**
	 * Horizontal gap between the close button and the right screen edge.
	 */
	private static int edgeMargin = 2;
	/**
	 * One flag per extra slot read from chunk 0; slotIndices receives the matching slot number.
	 */
	private static boolean[] slotFlags = new boolean[1];
	private static int[] slotIndices = new int[1];
	/**
	 * Counters for slot numbering: flagged slots count up from 9, unflagged ones count down from
	 * -2.
	 */
	private static int nextNegativeSlot = -1;
	private static int nextPositiveSlot = 8;
	private static String zvipKey = "ZVIP";
	private static String scfrKey = "SCFR";
	private static String gmclKey = "GMCL";
	private static String cctlKey = "CCTL";
	private static String freemiumTitleKey = "TITLE-FREEMIUM";
	private static String glClubTitleKey = "TITLE-GLCLUB";
	private static String operatorUrlKey = "URL-OPERATOR";
	private static String specOfferText = "SPEC_OFFER";
	/**
	 * Sprite set indices: set 0 holds the UI frames, sets 1 on are promo banners indexed by page,
	 * set 5 on freemium banners, sets 9 and 10 the operator page banners, and 11 to 18 the font
	 * data that loadStep(3) skips.
	 */
	private static int mainSpriteIndex = 0;
	private static int promoImageBase = 1;
	private static int gameSlotBase = 5;
	private static int premiumSlot = 9;
	private static int glClubSlot = 10;
	private static int mainFontImage = 11;
	private static int smallFontImage = 12;
	private static int arMainFontImage = 15;
	private static int arSmallFontImage = 16;
	private static int mainFontWidths = 13;
	private static int smallFontWidths = 14;
	private static int arMainFontWidths = 17;
	private static int arSmallFontWidths = 18;
	/**
	 * Size of imageSets; each loop over sprite sets runs from 0 to this bound.
	 */
	private static int spriteSetCount = 19;
	/**
	 * Row numbers into layoutPositions; rows 0 and 6 to 8 and 13 to 19 hold the title, header bar,
	 * side marks and button positions.
	 */
	private static int layoutSlot0 = 0;
	private static int layoutPageText = 1;
	private static int layoutLeftSoftKey = 2;
	private static int layoutRightSoftKey = 3;
	private static int layoutLeftSoftKeyLabel = 4;
	private static int layoutRightSoftKeyLabel = 5;
	private static int layoutSlot6 = 6;
	private static int layoutBanner = 7;
	private static int layoutSlot8 = 8;
	private static int layoutLeftArrow = 9;
	private static int layoutRightArrow = 10;
	private static int layoutCloseButton = 11;
	private static int layoutBannerIcon = 12;
	private static int layoutSlot13 = 13;
	private static int layoutSlot14 = 14;
	private static int layoutSlot15 = 15;
	private static int layoutSlot16 = 16;
	private static int layoutOpenButton = 17;
	private static int layoutSlot18 = 18;
	private static int layoutSlot19 = 19;
	private static int layoutOpenLabel = 20;
	private static int layoutDismissText = 21;
	private static int layoutRightSoftKeyArrow = 22;
	private static int layoutSlot24 = 24;
	private static int layoutRowCount = 25;
	private static String categoriesKey = "IGP-CATEGORIES";
	private static String promosKey = "IGP-PROMOS";
	private static String freemiumKey = "IGP-FREEMIUM";
	private static String templateKey = "URL-TEMPLATE-GAME";
	private static String gameCodePlaceholder = "XXXX";
	private static String gameIgpCodeKey = "XXXX_GAME_IGP_CODE";
	/**
	 * Appended to the operator URL in checkZvip; its XXXX is then replaced by ZVIP.
	 */
	private static String ctgSuffix = "&ctg=" + gameCodePlaceholder;
	private static String ctgParam = "&ctg=";
	private static String lgParam = "&lg=";
	private static String scPrefix = "SC";
	private static String paramSeparator = ";";
	private static boolean useLowDetailFlag = false;
	private static boolean useLowDetailSplashesFlag = false;
	/**
	 * Language names read from chunk 0, and the same list with SP_LATAM mapped to SP; langIndex
	 * points into both.
	 */
	private static String[] languageNames = new String[0];
	private static String[] languageCodeList = new String[0];
	private static boolean playing = false;
	private static boolean hasListener = false;
	private static CommandListener commandListener = null;
	/**
	 * Single shared instance; startPlatformRequestThread wraps it in a new Thread on each call.
	 */
	private static IgpManager platformRequestThread = null;
	/**
	 * Loop condition of run; enter sets it and state 4 clears it, which ends the request thread
	 * within one polling interval.
	 */
	private static boolean running = false;
	/**
	 * Hand-off slot to the request thread: update in state 6, or enter in oviActive mode, stores a
	 * URL and run opens it and clears it.
	 */
	private static String pendingUrl = null;
	/**
	 * Must be true for update and paint to do anything; set only when pages were found and the
	 * dataIGP version matches, or when the more-games URL mode is on.
	 */
	private static boolean available = false;
	private static boolean zvipAvailable = false;
	private static int pageCount = -1;
	/**
	 * Valid page counts of section 0 and section 1, from countPagesBySection; a section with more
	 * than one page gets arrows and swipes.
	 */
	private static int[] pageCountPerSection = new int[2];
	/**
	 * Running counts of valid promo and freemium pages, used to number the ctg parameter of each
	 * URL (SC01, SCFR01, ...).
	 */
	private static int promoClicks = 0;
	private static int freemiumClicks = 0;
	private static boolean useArSprites = false;
	private static String operatorUrl = "";
	private static boolean oviActive = false;
	/**
	 * Hit code of the current press; paintPages uses it to draw the touched arrow pressed before
	 * the release sets action.
	 */
	private static int actionCode = 0;
	/**
	 * When true, the next update ignores its argument once, so an action set by a touch or by
	 * resetTouchState is not overwritten by the game's key action.
	 */
	private static boolean skipAction = false;
	private static boolean touchOnOpenButton = false;
	private static boolean swipeFlag = false;
	private static boolean touchOnCloseButton = false;
	/**
	 * Start point of the current gesture, -1 while no press is recorded; pointerReleased compares
	 * it with the release point to detect a swipe.
	 */
	private static int pointerStartX = -1;
	private static int pointerStartY = -1;
	private static Hashtable valueTable = new Hashtable();
	private static boolean pendingFlag = false;
	private static boolean exitRequested = false;
	/**
	 * Banner size of the start page, recorded once by loadStep(6) while both are still -1.
	 */
	private static int trackedWidth = -1;
	private static int trackedHeight = -1;
	private static int lastClickIndex = 0;
	/**
	 * First valid page found by enter.
	 */
	private static int startPageIndex = 0;
	/**
	 * On screens 480 to 720 wide and 800 to 1280 tall, the right soft key is placed at screenWidth
	 * minus this value.
	 */
	private static int maxLayoutWidth = 630;

	/**
	 * imageSets must be filled by loadStep(3) before this is called.
	 */
	private final static void drawSprite(int id, int index, int nX, int nY)
	{
		imageSets[id].drawFrame(index, nX, nY);
	}
	/**
	 * Clamps the clip size to the screen, so callers can pass larger widths.
	 */
	private final static void setClip(int x, int y, int w, int h)
	{
		com.solsatra.gllib.camera.BatchRenderer.setClip(Math.max(x, 0), Math.max(0, 0), Math.min(w, screenWidth), Math.min(h, screenHeight));
	}
	/**
	 * Valid pages before operatorSlotStart go in the first count and the rest in the second.
	 * The counts decide whether arrows and swipes work in a section.
	 */
	private final static int[] countPagesBySection()
	{
		int[] aCount = {0, 0};

		for (int i = 0; i < pageValid.length; i++)
		{
			if (pageValid[i])
			{
				// A page exactly at operatorSlotStart already belongs to the second section.
				if (i < operatorSlotStart)
					aCount[0]++;
				else
					aCount[1]++;
			}
		}

		return aCount;
	}
	/**
	 * Result becomes pageCount; at least one valid page is needed for available to be set.
	 */
	private final static int countValidPages()
	{
		int count = 0;

		for (int i = 0; i < pageValid.length; i++)
		{
			if (pageValid[i])
				count++;
		}

		return count;
	}
	/**
	 * Returns -1 when no page is valid.
	 */
	private final static int firstValidPage()
	{
		for (int i = 0; i < pageValid.length; i++)
		{
			if (pageValid[i])
				return i;
		}

		return -1;
	}
	/**
	 * Clears every touch and hold flag and sets skipAction, so the next update keeps action 0
	 * instead of taking the game's argument.
	 */
	private final static void resetTouchState()
	{
		action = 0;
		actionCode = 0;
		skipAction = true;
		touchOnOpenButton = false;
		touchOnCloseButton = false;

		holdCounter = 0;
		leftHeld = false;
		rightHeld = false;

		pointerStartX = -1;
		pointerStartY = -1;
	}
	/**
	 * Makes the current page's label the one drawn (labels are stored at the page index), picks
	 * its text palette, and sends a view event when the last action was a page change or a section
	 * jump.
	 */
	private final static void trackCurrentPage()
	{
		currentLabelIndex 		= selectedPage;
		currentTextIndex 		= normalTextIndex;
		// Types 4, 6, 7 and 8 all get the highlight palette; any other type keeps the normal one.
		if(pageTypes[selectedPage] == 4 || pageTypes[selectedPage] == 6 || pageTypes[selectedPage] == 7)
		{
			currentTextIndex 		= highlightTextIndex;
		}
		if(pageTypes[selectedPage] == 8)
		{
			currentTextIndex 		= highlightTextIndex;
		}
		
		// Action 0 covers the first call after loading; 23/24 are arrows or swipes and 28/29 the
		// section tabs.
		if((action == 28 || action == 29 || action == 0 || action == 23 || action == 24))
		{
			String category = "";
			if(pageTypes[selectedPage] == 4)
			{
				category = promoValues[selectedPage];
			}
			else if(pageTypes[selectedPage] == 6)
			{
				// Freemium names are indexed from the start of the freemium range, so page
				// promoCount maps to freemiumValues[0].
				category = freemiumValues[selectedPage - promoCount];
			}
			else if(pageTypes[selectedPage] == 7)
			{
				category = gmclKey;
			}
			else if(pageTypes[selectedPage] == 8)
			{
				category = cctlKey;
			}
			
			log("Tracking : view game " + category);
			
			if((TrackingSdk.getInstance()) != null) 
			{	
				TrackingSdk.trackEvent(51909, new Object[] {"IGP24", (category), new Integer(216526), new Integer(216526)});
				// A jump to the second section sends a second event tagged SPEC_OFFER.
				if(action == 29)
				{
					TrackingSdk.trackEvent(51909, new Object[] {"IGP24", (specOfferText), new Integer(216526), new Integer(216526)});
				}
			}
		}
	}
	
	/**
	 * Maps SP_LATAM to SP so that the Spanish check in checkZvip and the lg parameter see one
	 * code; the result has the same length and order as languageNames.
	 */
	private final static String[] normalizeLanguages()
	{
		String[] stringArray = new String[languageNames.length];

		for(int i = 0; i < stringArray.length; i++)
			if(languageNames[i].equals("SP_LATAM"))
				stringArray[i] = "SP";
			else
				stringArray[i] = languageNames[i];

		return stringArray;
	}
	/**
	 * Reads only the header of dataIGP: a 2-byte little-endian chunk count, then one 4-byte
	 * little-endian offset per chunk. Bytes 03 00 give 3 chunks, and 12 bytes of offsets follow.
	 * Returns false on any read failure, with the buffers left cleared.
	 */
	private final static boolean readDataFile()
	{
		boolean succeeded = false;
		clearDataBuffers();

		try
		{
			InputStream is = openDataStream("/" + "dataIGP");

			chunkCount = (is.read() & 0xFF);
			chunkCount += (is.read() & 0xFF) << 8;
			chunkOffsets = new int[chunkCount];

			for(int i = 0; i < chunkCount; i++)
			{
				chunkOffsets[i] = (is.read() & 0xFF);
				chunkOffsets[i] += (is.read() & 0xFF) << 8;
				chunkOffsets[i] += (is.read() & 0xFF) << 16;
				chunkOffsets[i] += (is.read() & 0xFF) << 24;
			}

			is.close();
			succeeded = true;
		}
		catch(Exception ex) { }

		return succeeded;
	}
	/**
	 * readChunk returns null while chunkCount is 0, so callers must read the header again after
	 * this.
	 */
	private final static void clearDataBuffers()
	{
		chunkOffsets = null;
		chunkData = null;
		chunkCount = 0;
	}
	/**
	 * Parses chunk 0 of dataIGP into strings and lists, then fills the page arrays from the
	 * application properties. Any parse failure leaves available false and stops before any page
	 * is built.
	 */
	private final static void loadConfiguration()
	{
		try 
		{
	    	if(!readDataFile())
	    	{
				log("dataIGP file can't be loaded or found.");
	    		available = false;
	    		return;
	    	}

			// Chunk 0 is a run of 2-byte little-endian lengths, each followed by that many bytes,
			// read in the fixed order below; reordering these reads would shift every later field.
			byte[] data = readChunk(0);
	        // Skipped field
	        readShort(data);
	        
	        // Game Code
	        int temp = readShort(data);
			gameCode = new String(data, readOffset, temp);
			readOffset +=temp;
			
			// operator
		    temp = readShort(data);
			operatorCode = new String(data, readOffset, temp);
			readOffset +=temp;
			
			// screenWidth
			 temp = readShort(data);
			screenWidthText = new String(data, readOffset, temp);
			readOffset +=temp;
			
			// screenHeight
			temp = readShort(data);
			screenHeightText = new String(data, readOffset, temp);
			readOffset +=temp;
			
			// genericsSize
		    temp = readShort(data);
			genericsSizeText = new String(data, readOffset, temp);
			readOffset +=temp;
			
			// Flags stored as a 2-byte value, where 1 means true.
			useLowDetailFlag = readShort(data) == 1;
			useLowDetailSplashesFlag = readShort(data) == 1;

	        // Skipped field
	        readShort(data);
	        
	        // Languages
			languageNames = readStringArray(data);
			languageCodeList = normalizeLanguages();

			// Free games
			freemiumValues = readStringArray(data);

			// Promo games
			promoValues = readStringArray(data);
			
			// Operator Features
		    operatorFeatures = readStringArray(data);
		    
		    log("dataIGP values: ");
		    logIndent = 4;
			log("Game Code: " + gameCode);
			log("Operator Code: " + operatorCode);
			log("Screen width: " + screenWidthText);
			log("Screen height: " + screenHeightText);
			log("Generics size: " + genericsSizeText);
			log("UseLowDetail: " + useLowDetailFlag);
			log("UseLowDetailSplashes: " + useLowDetailSplashesFlag);
			for(int i = 0; i < languageNames.length; i++) log("Language " + i + ": " + languageCodeList[i]);
			for(int i = 0; i < promoValues.length; i++) log("Promo " + i + ": " + promoValues[i]);
			for(int i = 0; i < freemiumValues.length; i++) log("Freemium " + i + ": " + freemiumValues[i]);
			for(int i = 0; i < operatorFeatures.length; i++) log("Operator Feature " + i + ": " + operatorFeatures[i]);
			logIndent = 0;
			
	        // Slot flags
	        for(int i = 0; i < slotFlags.length; i++)
	            slotFlags[i] = readShort(data) == 1;

	        // A version that does not start with igpVersion throws here; the catch marks the file
	        // unavailable but parsing carries on, and the check at the end of this method keeps
	        // available false as well.
	        try
	        {
		        // check IGP version required by this dataIGP file
		        int versionStrLength = readShort(data);
		        DATA_VERSION = new String(data, readOffset, versionStrLength);
		        log("IGP dataIGP version: " + DATA_VERSION);
		        DATA_VERSION.equals(igpVersion + "z");
		        
		        if (!DATA_VERSION.startsWith(igpVersion))
		        {
		        	log ("Invalid dataIGP file, dataIGP file IGP Version : " + DATA_VERSION);
		        	log ("IGP Class version : " + igpVersion);
		        	
		        	throw new RuntimeException("Invalid dataIGP file version: needed(" + igpVersion + "), found(" + DATA_VERSION + ")");
		        }
	        }
	        catch (Exception ex)
	        {
	        	available = false;
	        }
	        
	        // clear the data buffers
	        clearDataBuffers();
		}
		catch(Exception ex)
		{
			log("Invalid dataIGP file header. Maybe the dataIGP file is old");
			available = false;
			return;
		}

		// Calculate slots
		//***************************

		String[] promoList = promoValues;
		String[] freemiumList = freemiumValues;

		// String indices placed after the per-page labels
		cctlTextIndex = (promoList.length - 1  > 0? promoList.length - 1 : 0) +
		(freemiumList.length - 1  > 0? freemiumList.length - 1 : 0) + 1 + 1;
		headerTextIndex = cctlTextIndex + 1;
		subheaderTextIndex = headerTextIndex + 1;
		footerTextIndex = subheaderTextIndex + 1;
		retryTextIndex = footerTextIndex + 1;
		okCommandTextIndex = retryTextIndex + 1;
		backCommandTextIndex = okCommandTextIndex + 1;
		normalTextIndex = backCommandTextIndex + 1;
		highlightTextIndex = normalTextIndex + 1;
		errorTextIndex = highlightTextIndex + 1;
		connectTextIndex = errorTextIndex + 1;
		promoTitleIndex = connectTextIndex + 1;
		gmclTextIndex = promoTitleIndex + 1;
		cctlTitleIndex = gmclTextIndex + 1;
		promoTextIndex = cctlTitleIndex + 1;
		freemiumTextIndex = promoTextIndex + 1;
		leftSoftkeyIndex = freemiumTextIndex + 1;
		rightSoftkeyIndex = leftSoftkeyIndex + 1;
		exitTextIndex = rightSoftkeyIndex + 1;
		okLabelIndex = exitTextIndex + 1;
		dismissLabelIndex = okLabelIndex + 1;
		waitMessageIndex = dismissLabelIndex + 1;
		totalIndexCount = waitMessageIndex + 1;

		totalPageCount = freemiumValues.length + promoValues.length + 1 + 1; // + 1 FOR OPERATOR PAGE + 1 FOR GLCLUB PAGE

		// A flagged slot gets the next number upward from 9, an unflagged one the next downward
		// from -2. With the single flag set, slotIndices[0] is 9 and spareSlot 10; with it clear,
		// slotIndices[0] is -2 and spareSlot 9.
		for(int i = 0; i < slotFlags.length; i++)
		{
			if(slotFlags[i])
				slotIndices[i] = ++nextPositiveSlot;
			else
				slotIndices[i] = --nextNegativeSlot;
		}
		
		spareSlot = ++nextPositiveSlot;

		pageUrls = new String[totalPageCount];
		pageValid = new boolean[totalPageCount];
		pageTypes = new int[totalPageCount];
		
		for(int i = 0; i < pageValid.length; i++)
			pageValid[i] = false;

		// Page order is promos, then freemiums, then GMCL, then CCTL. With 3 promos and 2
		// freemiums, pages 0 to 2 are promos, 3 and 4 freemiums, 5 GMCL and 6 CCTL.
		promoCount = promoValues.length;
		operatorSlotStart = promoCount + freemiumValues.length;
		extraSlotIndex  = operatorSlotStart + 1;
		// When more_games_status equals "on", ignoring case, the more_games_url value is opened
		// directly and no pages are evaluated, so the page arrays stay all invalid.
		moreGamesUrl = getProperty(moreGamesUrlKey);
		moreGamesStatus = getProperty(moreGamesStatusKey);
	    if(moreGamesUrl != null && moreGamesStatus != null && moreGamesStatus.toLowerCase().equals(onValue.toLowerCase())){
	    	oviUrl = moreGamesUrl;
	    	
	    	oviActive = true;
	    	available = true;
	    	
	    }
		else
		{
			// Read the game template
			try
			{
				// Both template flags depend on this property; getProperty also puts the
				// GAME-IGP-CODE value in place of its placeholder.
				if((templateUrl = getProperty(templateKey)) != null)
				{
					templateUrl = templateUrl.trim();

					hasTemplate = true;
					templateMode = true;
				}
			}
			catch(Exception ex) { }

			// Promo games
			for(int i = 0; i < promoValues.length; i++)
				evaluatePage(i, promoValues[i], 7, promosKey, templateUrl, 4);

			// Free games
			for(int i = 0; i < freemiumValues.length; i++)
				evaluatePage(promoCount + i, scfrKey, 7, categoriesKey, templateUrl, 6);

			// operator page
			try
			{
				// A missing property makes trim throw; the catch leaves operatorUrl as the empty
				// string, which the CCTL page and checkZvip then use.
				String opTemp = getProperty(operatorUrlKey).trim();
				if(isValidValue(opTemp, 7))
					operatorUrl = opTemp;
			}
			catch(Exception e) {}

			evaluatePage(operatorSlotStart, gmclKey, 7, categoriesKey, templateUrl, 7);
			evaluatePage(extraSlotIndex, cctlKey, 7, categoriesKey, templateUrl, 8);

			// normalizeText returns "0" for a missing property, which paintPages reads as no
			// title.
			premiumText =  normalizeText(getProperty(freemiumTitleKey));
			glClubText =  normalizeText(getProperty(glClubTitleKey));

			pageCountPerSection = countPagesBySection();
			pageCount = countValidPages();

			// Requires both a valid page and a matching dataIGP version.
			if(pageCount > 0 && DATA_VERSION.startsWith(igpVersion))
				available = true;
			else
				log("There are no valid pages");

			log("isAvailable = " + available);
		}
	}
	/**
	 * Returns true only when Spanish is among the languages and a ZVIP URL can be built. If
	 * IGP-CATEGORIES holds ZVIP, the four characters after it and one separator must again read
	 * ZVIP, so "ZVIP=ZVIP" gives start 5, end 9 and a match. Without that entry it falls back to
	 * the URL-ZVIP property.
	 */
	private final static boolean checkZvip()
	{
		boolean hasSpanish, zvipAvaliable;
		hasSpanish = zvipAvaliable = false;

		for(int i = 0; i < languageCodeList.length; i++)
		{
			if(languageCodeList[i].equals("SP"))
			{
				hasSpanish = true;
			}
		}
		
		if(hasSpanish)
		{
			try
			{
				String zvipTemp = getProperty(categoriesKey);

				if( zvipTemp != null && zvipTemp.indexOf(zvipKey) != -1)
				{
					int startIndex = (zvipTemp.indexOf(zvipKey) + zvipKey.length() + 1);
					int endIndex = (startIndex + zvipKey.length());

					if( endIndex <= zvipTemp.length() )
					{
						String subString = zvipTemp.substring(startIndex, endIndex);
						
						// Check that Zvip games are enabled
						if(subString.equals(zvipKey))
						{
							// Build the ZVIP url. Use the operator url as reference
							zvipUrl = operatorUrl;

							// In template mode "&ctg=XXXX" is appended and the first XXXX in the
							// result becomes ZVIP; that is the appended one unless the operator
							// URL already holds the placeholder.
							if(templateMode)
							{
								zvipUrl += ctgSuffix;

								int pos = zvipUrl.indexOf(gameCodePlaceholder);

								if(pos >= 0)
								{
									StringBuffer strBuf = new StringBuffer();
									strBuf.append(zvipUrl.substring(0, pos));
									strBuf.append(zvipKey);
									strBuf.append(zvipUrl.substring(pos + gameCodePlaceholder.length()));

									zvipUrl = strBuf.toString();
								}

								// Check that a valid ZVIP url is available
								if(zvipUrl.length() == 0)
									return zvipAvaliable;
							}

							zvipAvaliable = true;
						}
					}
				}
				else
				{
					zvipUrl = getProperty(urlPrefix + "-" + zvipKey);

					if(zvipUrl != null)
						zvipAvaliable = true;
				}
			}
			catch(Exception ex) {}
		}
		
		return zvipAvaliable;
	}
	/**
	 * A new Thread is started on every call, and all of them run the same instance and poll the
	 * same static fields.
	 */
	private final static void startPlatformRequestThread()
	{
		log("initializePlatformRequestServer()");

		if(platformRequestThread == null)
			platformRequestThread = new IgpManager();

		new Thread(platformRequestThread).start();
	}
	/**
	 * Reads entry imageID from the pack that was opened last; a step must call PackFacade.open
	 * before using this.
	 */
	private final static BitmapFont createGenerics(int imageID, int paletteType, boolean ignoreSpaces, boolean useAlpha)
	{
		BitmapFont font = new BitmapFont();
		font.loadFromBytes(com.solsatra.gllib.pack.PackFacade.manager.readEntry(imageID), 0);

		return font;
	 }
	 /**
	  * Marks page slot valid and sets its URL and type when a usable URL can be built for
	  * categoryKey. With a template, the value comes from tagKey's property through extractParam.
	  * Without one, it comes from URL-<key> properties, or from operatorUrl for CCTL. Any
	  * exception leaves the page invalid.
	  */
	 private final static void evaluatePage(int slot, String categoryKey, int checks, String tagKey, String templateToUse, int gameType)
	 {
	     try
	     {
	         String scfrTemp = "";
	         String temp;
	
	         if(hasTemplate)
	         {
	             // Extract parameters from template
	             temp = extractParam(getProperty(tagKey), categoryKey, templateToUse);
	
	             // A freemium page also needs its own name to have an entry in IGP-FREEMIUM.
	             if(categoryKey.equals(scfrKey))
	             {
	            	scfrTemp = extractParam(getProperty(freemiumKey), freemiumValues[slot - promoCount], templateToUse);
	             }
	         }
	         else if(categoryKey.equals(cctlKey))
	         {
				temp = operatorUrl;
	         }
	         else
	         {
	             // USING ONLY LINKS FILE
	             temp = getProperty(urlPrefix + "-" + categoryKey);
	         }
	
	         if(categoryKey.equals(scfrKey))
	         {
	             // Get correct freemium game
	             if(hasTemplate)
	             {
	                 // The SCFR placeholder in the built URL is replaced by this page's freemium
	                 // name.
	                 int pos = temp.indexOf(scfrKey);
	
	                 if(pos >= 0)
	                     temp = temp.substring(0, pos) + freemiumValues[slot - promoCount] + temp.substring(pos + scfrKey.length());
	             }
	             else
	             {
	                 /*** USING ONLY LINKS FILE ***/
	
	                 temp = getProperty(urlPrefix + "-" + scfrKey + "-" + freemiumValues[slot - promoCount]);
	                 
					 scfrTemp = getProperty(urlPrefix + "-" + scfrKey + "-" + freemiumValues[slot - promoCount]);
	             }
	         }
	
	         /*** CHECKS AND ERROR CONTROL ***/
	
	         boolean valid = isValidValue(temp, 7);
	         // SCFR pages also need a valid freemium value
	         boolean validScfr = categoryKey.equals(scfrKey) ? isValidValue(scfrTemp, 7) : true;
	
	         if(valid && validScfr && (temp.toUpperCase().compareTo("NO") != 0 || temp.toUpperCase().compareTo("0") != 0))
	         {
	            pageValid[slot] = true ;
	            pageUrls[slot] 	= temp;
	
	            if(pageValid[slot])
	            {
	                // Set the game type
	                pageTypes[slot] = gameType;
	
	                switch(gameType)
	                {
	                    // Counts only pages that passed, so URLs are numbered by valid promo: the
	                    // second valid one gets "&ctg=SC02" and the tenth "&ctg=SC10".
	                    case 4:
	                        promoClicks += 1;
	                        if( templateMode )
	                        	pageUrls[slot] += ctgParam + scPrefix + ((promoClicks < 10)? "0" : "") + promoClicks;
	                        break;

	                    // Freemium URLs get "&ctg=SCFR" plus a two-digit count, for example
	                    // SCFR01.
	                    case 6:
	                        freemiumClicks += 1;
	                        if( templateMode )
	                        	pageUrls[slot] += ctgParam + scfrKey + ((freemiumClicks < 10)? "0" : "") + freemiumClicks ;
	                        break;
	
	                    case 7:
	                    	if( templateMode )
	                    			pageUrls[slot] += ctgParam + gmclKey;
	                        break;
	                    case 8:
	                    	if( templateMode )
	                    			pageUrls[slot] += ctgParam + cctlKey;
	                        break;
	                }
	            }
	         }
	     }
	     catch(Exception ex) { }
	}

	/**
	 * Draws text with the font chosen by activeSpriteSet and the palette in currentFontIndex. With
	 * wrapping, the text is first laid out to width w and drawn from that layout; otherwise it is
	 * drawn as one line at (x, y) with the given anchor.
	 */
	private final static void drawTextSprite(String  text,
			 int w,
			 int x,
			 int y,
			 int align,
			 int fX,
			 boolean wrapTxt)
	{
		if(wrapTxt == true)
		{
			if (activeSpriteSet == 0)
			{
				mainGenerics.setPalette(currentFontIndex);
				short[] lyt = mainGenerics.buildLayout(text,w,0,false,1.0F);
				
				mainGenerics.drawLayout(text, lyt, x, y, 0, 10, align , -1);
			}
			else
			{
				smallGenerics.setPalette(currentFontIndex);
				short[] lyt = smallGenerics.buildLayout(text,w,0,false,1.0F);

				smallGenerics.drawLayout(text, lyt, x, y, 0, 10, align , -1);
			}

		}
		else
		{
			if (activeSpriteSet == 0)
			{
				mainGenerics.setPalette(currentFontIndex);
				mainGenerics.drawText(text, x, y, align);
			}
			else
			{
				smallGenerics.setPalette(currentFontIndex);
				smallGenerics.drawText(text,x, y, align);
			}
		}


	}

	/**
	 * Single-line form; w is not used on this path.
	 */
	private final static void drawText(String  text,
			 com.solsatra.gllib.anim.FrameBuffer aCanvas,
			 int w,
			 int x,
			 int y,
			 int align)
	{
		drawTextSprite(text, w, x, y, align, 10, false);

	}
	private final static void drawTextWithWrap(String  text,
			 com.solsatra.gllib.anim.FrameBuffer aCanvas, int w,
			 int x,
			 int y,
			 int align,
			 boolean wrapTxt)
	{
		drawTextSprite(text, w, x, y, align, 10, wrapTxt);
	}

	/****************************************************
	* INITIALIZATION AND HELPERS
	*****************************************************/

	public final static void initialize(MIDlet mdlt,
										 Canvas game,
			                             int sWidth,
			                             int sHeight)
	{
		log("initialize(midlet = " + mdlt + ", game = " + game + ", screenWidth = " + sWidth + ", screenHeight = " + sHeight + ", cmdListener = " + null + ")");

		// IGPConfig settings
		log("IGPConfig: ");
		logIndent = 4;
		log("removeSelectSoftkey: "                 +     false);
		log("removeBackSoftkey: "                   +     false);
		log("softkeyOKOnLeft: "                     +     true);
		log("rightSoftkeyXOffsetFromBorders: "      +     2);
		log("leftSoftkeyXOffsetFromBorders: "       +     2);
		log("removeArrowLabels: "                   +     false);
		log("loadType: "                            +     "IGP.LOAD_RESOURCES_ON_START");
		log("useRedFonts: "                         +     true);
		log("useDetailedBackgrounds: "              +     true);
		log("createImageOffsetBug: "                +     false);
		log("useUTF8Encoding: "                     +     true);
		log("platformRequestType: "                 +     "IGP.PLATFORM_REQUEST_ON_NEW_THREAD");
		log("useLongSleepAfterPlatformRequest: "    +     false);
		log("destroyApplicationAfterPlatformRequest: "+   false);
		log("exitIGPAfterPlatformRequest: "         +     false);
		log("isTouchScreen: "                       +     true);
		log("useBiggerTouchAreas: "                 +     false);
		log("usePressOKInsteadOfPress5: "           +     false);
		log("useAnchorPoints: "                     +     true);
		log("useAlphaBanners: "                     +     true);
		log("useStandardPlatformRequest: "          +     false);
		log("useHardcodedLinks: "                   +     false);
		
		logIndent = 0;
		//***************************
		screenWidth = sWidth;
		screenHeight = sHeight;
		
		// Half sizes anchor the loading text and the progress bar at the screen centre.
		halfScreenWidth = screenWidth >> 1;
		halfScreenHeight = screenHeight >> 1;

		if(edgeMargin > screenWidth)
			edgeMargin = 2;

		if(midlet != null)
		{
			log("MIDlet instance was already initialized");
		}
		else
		{
			if(mdlt == null)
				log("MIDlet instance can't be null");

			if(game == null)
				log("Canvas instance can't be null");
			else
			{
				midlet = mdlt;
				gameCanvas = game;

				// The key strings set to null below are read by loadConfiguration and checkZvip,
				// so those two calls must stay ahead of the clearing.
				loadConfiguration();
				new StringBuffer().append(signatureHeader);
				zvipAvailable = checkZvip();

				if(zvipAvailable && oviActive)
				{
					zvipAvailable = false;
					throw new RuntimeException("You cannot use both ZVip and OVI features.");
				}
				
				// Free the templateUrl field (no longer needed)
				templateUrl = null;

				// Free all references of the textKeys
				templateKey = null;
				categoriesKey = null;
				freemiumTitleKey = null;
				glClubTitleKey = null;
				operatorUrlKey = null;
				urlPrefix = null;
				gameCodePlaceholder = null;
				ctgSuffix = null;
				scPrefix = null;
				ctgParam = null;
				paramSeparator = null;
				promosKey = null;
				gameCode = null;
			}
		}
		
	}
	
	/****************************************************
	* RENDER
	*****************************************************/
	
	public final static void paint(com.solsatra.gllib.anim.FrameBuffer aCanvas)
	{
		
		// Draws nothing in more-games URL mode or when no pages are available; in state 2, 4 or 6
		// only the clip is set.
		if(!oviActive && available)
		{
			setClip(0, 0, screenWidth, screenHeight);

			switch(state)
			{
				// LOADING
				case 0:
					// draw background
					com.solsatra.gllib.camera.BatchRenderer.setColorRgb(0);
					com.solsatra.gllib.camera.BatchRenderer.fillRect((float)0, (float)0, (float)screenWidth, (float)screenHeight);

					// draw loading message
					if(loadingMessage != null)
					{
						if(!loadingMessage.trim().equals(""))
						{
							com.solsatra.gllib.camera.BatchRenderer.setColorRgb(0x00FFFFFF);
							GLLib.currentFont  = smallFont;
							com.solsatra.gllib.camera.BatchRenderer.drawText(loadingMessage, halfScreenWidth, halfScreenHeight - 10, 33, 1.0f, 1.0f); // ANCHOR_HCENTER | ANCHOR_BOTTOM
						}
					}

					// Bar is three quarters of the width and centred. On a 480 px screen it is 360
					// wide at x 60; with pageLimit 9 and initStep 3, the red fill is 356 * 3 / 9 +
					// 1 = 119 px.
					int y = halfScreenHeight;
					int progressHeight = 6;
					int progressWidth = screenWidth * 3 / 4;

					// Caps the step count at pageLimit, because initStep passes it on the update
					// that builds the layout.
					int filledSteps = initStep > pageLimit ? pageLimit : initStep;
					int x = (screenWidth - progressWidth) / 2;

					setClip(x, 0, progressWidth + 2, screenHeight);

					com.solsatra.gllib.camera.BatchRenderer.setColorRgb(0x00FFFFFF);
					com.solsatra.gllib.camera.BatchRenderer.fillRect((float)x, (float)y, (float)progressWidth, (float)progressHeight);
					com.solsatra.gllib.camera.BatchRenderer.fillRect((float)(x), (float)(y), (float)progressWidth, (float)progressHeight);
					com.solsatra.gllib.camera.BatchRenderer.setColorRgb(0x00000000);
					com.solsatra.gllib.camera.BatchRenderer.fillRect((float)(x + 1 + 1), (float)(y + 1 + 1), (float)(progressWidth - 2 - 2), (float)(progressHeight - 3));

					int progressWidthWithBars = (progressWidth - 2 - 2) * filledSteps / pageLimit + 1;

					com.solsatra.gllib.camera.BatchRenderer.setColorRgb(0x00FF0000);

					y++;
					// For Arabic the fill grows from the right end of the bar.
					if(languageCodeList[langIndex].equals("AR"))
						com.solsatra.gllib.camera.BatchRenderer.fillRect((float)(x + progressWidth - 2 - progressWidthWithBars), (float)(y + 1), (float)(progressWidthWithBars), (float)(progressHeight - 3));
					else
						com.solsatra.gllib.camera.BatchRenderer.fillRect((float)(x + 1 + 1), (float)(y + 1), (float)(progressWidthWithBars), (float)(progressHeight - 3));

					break;
				case 1:
				{
					// Paint the pages
					paintPages(aCanvas);

					if((System.currentTimeMillis() % 1000 <= 500) && (actionCode !=  27 || touchOnOpenButton))
					{

					}

					if(selectedPage == extraSlotIndex)
					{

					}
				}
				break;
				case 3:
				{
					paintPages(aCanvas);

					int SW = screenWidth;
					int SH = screenHeight;
					// The message box takes the middle 20% of the height. On an 800 px screen
					// msgSeparator is 320, so the white band starts at 319 and is 162 high, with
					// the grey band at 320, 160 high, inside it.
					int msgSeparator = SH * 40 / 100;
					// The bottom strip takes its height from frame 0 of the UI sprite (the close
					// button), minus 5.
					int strH = getSpriteWidth(0, 0) - 5;

					fillRect(0, msgSeparator - (1 << 0), SW, SH - ((msgSeparator - (1 << 0)) << 1), 0xFFFFFFFF);
					fillRect(0, msgSeparator, SW, SH - (msgSeparator << 1), 0xF2DFDFDF);

					com.solsatra.gllib.camera.BatchRenderer.setColorRgb(0x00FFFFFF);
					com.solsatra.gllib.camera.BatchRenderer.fillRect((float)0, (float)(SH - (strH + 1)), (float)SW, (float)(strH + 1));
					com.solsatra.gllib.camera.BatchRenderer.setColorRgb(0xF2DFDFDF);
					com.solsatra.gllib.camera.BatchRenderer.fillRect((float)0, (float)(SH - strH), (float)SW, (float)strH);

					currentFontIndex = 1;
					drawTextWithWrap(getString(waitMessageIndex), aCanvas, screenWidth, SW >> 1, SH >> 1, 3, true);
					drawCloseButton(aCanvas);
				}
				break;
			}
		}

	}

	/**
	 * Reads an application property. For the template and operator URL keys, the first
	 * XXXX_GAME_IGP_CODE is replaced by the trimmed GAME-IGP-CODE property, so
	 * "a/XXXX_GAME_IGP_CODE/b" with code ABC becomes "a/ABC/b". A missing GAME-IGP-CODE makes trim
	 * throw; both callers that pass those keys catch the exception.
	 */
	private static final String getProperty(String prop)
	{
		String value = midlet.getAppProperty(prop);
		if(value != null)
		{
			if(value != "" && (prop.compareTo(templateKey) == 0 || prop.compareTo(operatorUrlKey) == 0))
			{
				String productCodeArea = midlet.getAppProperty("GAME-IGP-CODE").trim();

				// TEMPLATE URL
				int pos  = value.indexOf(gameIgpCodeKey);

				if(pos >= 0)
				{
					/* REPLACE THE PRODUCT CODE AREA */
					StringBuffer strBuf =  new StringBuffer();
					strBuf.append(value.substring(0,pos));
					strBuf.append(productCodeArea);
					strBuf.append(value.substring(pos + gameIgpCodeKey.length() ));

					value = strBuf.toString();
				}
			}
		}

		return value;
	}
	/**
	 * Returns 0 when the sprite set is not loaded, so layout math before or after loading yields
	 * zeros instead of throwing.
	 */
	private final static int getSpriteWidth(int id, int frame)
	{
		return imageSets != null ? imageSets[id] != null ? imageSets[id].getFrameW(frame) : 0 : 0;
	}
	private static final int getSpriteHeight(int id, int frame)
	{
		return imageSets != null ? imageSets[id] != null ? imageSets[id].getFrameH(frame) : 0 : 0;
	}
	/**
	 * Settles the action of a gesture: the hit at the release point, unless the drag qualifies as
	 * a swipe, which gives 23 for rightward and 24 for leftward. A non-zero result goes into
	 * action with skipAction set, so the next update uses it rather than the game's argument.
	 */
	public final static void pointerReleased(int aX, int aY)
	{
		log("updatePointerReleased at currentState : " + state);

		if(state == 0)
			return;

		int commandLocal = 0;
		 // hit
		commandLocal = hitTest(aX, aY);
		
		int currentWidth 	= screenWidth;
		int currentHeight 	= screenHeight;
		int swipeDistance	= currentWidth * 10 / 100;
		
		int softKeyHeight = getSpriteHeight(0, 15);
		int openButtonHeight	=	getSpriteHeight(0, 10) ;
		int swipeWidth  	=	getSpriteWidth(0, 6);
		int swipeHeight 	=	getSpriteHeight(0, 6);
		// A release counts as a swipe when the horizontal drag exceeds 10% of the width (48 px on
		// a 480 wide screen), both ends lie between the soft keys and the bottom bar, and the
		// drag did not start on a banner arrow.
		if( (Math.abs(pointerStartX-aX)>swipeDistance) && (aY < currentHeight - openButtonHeight) && (aY > softKeyHeight) && !(pointerStartX < swipeWidth && pointerStartY > layoutPositions[layoutLeftArrow][1] && pointerStartY < layoutPositions[layoutLeftArrow][1] + swipeHeight) && !(pointerStartX > currentWidth - swipeWidth && pointerStartY > layoutPositions[layoutRightArrow][1] && pointerStartY < layoutPositions[layoutRightArrow][1] + swipeHeight) && (pointerStartY >= softKeyHeight) && (pointerStartY <= currentHeight - openButtonHeight)){
			// swipe direction selects previous or next page
			if(pointerStartX - aX < 0){
				commandLocal =  23;
				swipeFlag = true;
			}else{
				commandLocal =  24;
				swipeFlag = true;	
			}
		}
		// A release outside every control leaves any earlier action in place.
		if( commandLocal != 0 ){
			action = commandLocal;
			skipAction = true;
		}
		actionCode = 0;
		touchOnOpenButton = false;
		touchOnCloseButton = false;
		
		pointerStartX = -1;
		pointerStartY = -1;
	}

	/**
	 * Stores the hit for pressed-state drawing and records the start point only once per gesture,
	 * thanks to the -1 sentinel, so repeated press calls while dragging keep the first point.
	 */
	public final static void pointerPressed(int x, int y)
	{
		log("updatePointerPressed at currentState : " + state);

		if(state == 0)
		return;

		int hitted = hitTest(x, y);
		if( hitted != 0 )
			actionCode = hitted;
		if(pointerStartX == -1 || pointerStartY == -1){
			pointerStartX = x;
			pointerStartY = y;
		}
	}

	/**
	 * Clears the previous action and highlights before handling the press; does nothing while
	 * loading.
	 */
	public final static void pointerDown(int x, int y)
	{
		if(state != 0) {
			action = 0;
			touchOnOpenButton = false;
			touchOnCloseButton = false;

			actionCode = 0;
			pointerPressed(x, y);
		}
	}

	/**
	 * Maps a point to an action code and sets the pressed flags of the open and close buttons.
	 * Order: soft-key row gives 28/29, banner arrows 23/24, open button 25, close button 26,
	 * banner 25, anything else 0. Returns 0 for negative coordinates, while loading, or when not
	 * running.
	 */
	private final static int hitTest(int x, int y)
	{
		// let the controller know whether it has hit a button or not
		int command = 25;
		int cswm = screenWidth;
		int cshm = screenHeight;
		if(x < 0 || y < 0)
		{
			command = 0;
		}
		else
		{
			if(state != 0 && running)
			{
				int softKeyHeight = getSpriteHeight(0, 15);
				if( y > layoutPositions[layoutLeftSoftKey][1] && y < layoutPositions[layoutLeftSoftKey][1] + softKeyHeight){
					// On screens 480 to 720 wide and 800 to 1280 tall, a centre strip SW - 480
					// wide is dead. For SW 600 the left tab ends at x 240 and the right one starts
					// at 360.
					if(cswm > 480 && cswm < 720 && cshm > 800 && cshm < 1280){
						if(x < (cswm >> 1) - ((cswm-480)>> 1)){
							// The left tab (28) answers only when the current page is in the
							// operator section; the right tab (29) only when it is among the promo
							// and freemium pages.
							if (selectedPage > (freemiumValues.length + promoValues.length - 1)){
								return 28;
							}
						}else if(x > (cswm >> 1) + ((cswm - 480) >> 1) && selectedPage < (freemiumValues.length + promoValues.length)){
							return 29;
						}
					}else{
						if(x < (cswm >> 1) ){
							if (selectedPage > (freemiumValues.length + promoValues.length  - 1))
								return 28;
						}else if( selectedPage < (freemiumValues.length + promoValues.length)){
							return 29;
						}
					}
				}
				// Yields 5, 4, 3, 2, 1, 2, 3, 4 in turn, one value per 80 ms; paintPages shifts
				// the arrows by the same formula, so the hit boxes follow the bouncing arrows.
				int	offset	=	Math.abs((int)(System.currentTimeMillis() / 80 % 8) - 4) + 1;
				// test for the arrows
				if((x > layoutPositions[layoutLeftArrow][0] + offset) && (x < layoutPositions[layoutLeftArrow][0] + getSpriteWidth(0, 6) + offset) && (y > layoutPositions[layoutLeftArrow][1]) && (y < layoutPositions[layoutLeftArrow][1] + getSpriteHeight(0, 6)))
				{
					command = 	23;
				}
				else if((x > layoutPositions[layoutRightArrow][0] - offset) && (x < layoutPositions[layoutRightArrow][0] + getSpriteWidth(0, 4) - offset) && (y > layoutPositions[layoutRightArrow][1]) && (y < layoutPositions[layoutRightArrow][1] + getSpriteHeight(0, 4)))
				{
					command = 24;
				}
				else
				{
					// test for the game label button
					if( !(pageTypes[selectedPage] == 7 || pageTypes[selectedPage] == 8) )
					{
						if((x > layoutPositions[layoutOpenButton][0]) 
							&& (x < layoutPositions[layoutOpenButton][0] + (getSpriteWidth(0 ,  10))) && (y > layoutPositions[layoutOpenButton][1]) 
							&& (y < layoutPositions[layoutOpenButton][1] + (getSpriteHeight(0 ,  10))))
						{
							touchOnOpenButton = true;
							return command;
						}
					}
					else if((x > layoutPositions[layoutOpenButton][0]) 
							&& (x < layoutPositions[layoutOpenButton][0] + (getSpriteWidth(0 ,  10))) && (y > layoutPositions[layoutOpenButton][1]) 
							&& (y < layoutPositions[layoutOpenButton][1] + (getSpriteHeight(0 ,  10))))
					{
						touchOnOpenButton = true;
						return command;
					}

					// test for CLOSE button
					if( (x > layoutPositions[layoutCloseButton][0]) && (x < layoutPositions[layoutCloseButton][0] + (getSpriteWidth(0 ,  0)))
							&& (y > layoutPositions[layoutCloseButton][1]) && (y < layoutPositions[layoutCloseButton][1] + (getSpriteHeight(0 ,  0))))
					{
						touchOnCloseButton = true;
						command = 26;
					}
					else
					{
						// only the banner itself launches the page
						int	bannerWidth  	=	getSpriteWidth(promoImageBase, 0);
						int	bannerHeight 	=	getSpriteHeight(promoImageBase, 0);
						if(x <= layoutPositions[layoutBanner][0] || x >= bannerWidth + layoutPositions[layoutBanner][0] || y <= layoutPositions[layoutBanner][1] || y >= layoutPositions[layoutBanner][1] + bannerHeight)
						{
							command = 0;
						}
					}
				}
			}
			else
			{
				command = 0;
			}
		}
		return command;
	}

	/**
	 * Redraws the whole list screen from layoutPositions: white background, header bar, then the
	 * title, label and banner chosen by the page type, the soft keys, the open button and its
	 * label, the soft key labels, the section arrows and the close button. Requires the layout
	 * pass of update to have run.
	 */
	private final static void paintPages(com.solsatra.gllib.anim.FrameBuffer aCanvas)
	{
		int swm = screenWidth;
		int shm = screenHeight;

		// On the CCTL page the title sits inside the banner. With bar height 100, banner height 40
		// and banner y 200, titleY is 40 + 30 + 200 = 270.
		if(selectedPage != extraSlotIndex)
		{
			titleX = layoutPositions[layoutSlot8][0];
			titleY = layoutPositions[layoutSlot8][1];
		}
		else
		{
			titleX = layoutPositions[layoutSlot8][0];
			int glClubHeigth = getSpriteHeight(glClubSlot, 0);
			int glClubBarHeigth = getSpriteHeight(promoImageBase, 0);
			int glClubYPos = layoutPositions[layoutBanner][1];

			titleY = glClubHeigth + ((glClubBarHeigth - glClubHeigth) / 2 + glClubYPos);
		}

		// now clean the background
		com.solsatra.gllib.camera.BatchRenderer.setColorRgb(0x00FFFFFF);

		if(slotFlags[0])
		{
			com.solsatra.gllib.camera.BatchRenderer.setColorRgb(0x00000000);
		}

		com.solsatra.gllib.camera.BatchRenderer.setColorRgb(0x00FFFFFF);
		com.solsatra.gllib.camera.BatchRenderer.fillRect((float)0, (float)0, (float)(swm), (float)(shm));

		int titleTextX = layoutPositions[0][0];
		int titleTextY = layoutPositions[0][1];
		int pageTextX = layoutPositions[layoutPageText][0];
		int pageTextY  = layoutPositions[layoutPageText][1];
		int bannerX = layoutPositions[layoutBanner][0];
		int bannerY = layoutPositions[layoutBanner][1];
		int bannerIconX = layoutPositions[layoutBannerIcon][0];
		int bannerIconY = layoutPositions[layoutBannerIcon][1];
		int arrowLeft_x = layoutPositions[layoutSlot6][0];
		int arrowLeft_y = layoutPositions[layoutSlot6][1];
		int arrowRight_x = layoutPositions[layoutSlot13][0];
		int arrowRight_y = layoutPositions[layoutSlot13][1];
		int arrowLeft_x_1 = layoutPositions[layoutSlot14][0];
		int arrowLeft_y_1 = layoutPositions[layoutSlot14][1];
		int dismissTextX = layoutPositions[layoutDismissText][0];
		int dismissTextY = layoutPositions[layoutDismissText][1];
		// The y of the arrow drawn next to the right softkey label.
		int rightSoftKeyArrowY = layoutPositions[layoutRightSoftKeyArrow][1];

		drawSprite(0, 9, arrowLeft_x, arrowLeft_y);
		currentFontIndex = 1;
		activeSpriteSet = 0;
		// draw the banner with title (promos, premium,...)
		if(pageTypes[selectedPage] == 4)
		{
			currentFontIndex = 1;
			drawText(getString(promoTitleIndex), aCanvas, swm, titleTextX, titleTextY, 3);
			// adjustArabicSprites may widen spaces of the main font; the saved value is put back
			// right after the label is drawn.
			int backup_Value  = mainGenerics.spaceWidth;
			if(languageCodeList[langIndex].equals("AR") )
			{
				adjustArabicSprites(getString(currentLabelIndex));
			}
			drawText(getString(currentLabelIndex), aCanvas, swm *  3/ 4, pageTextX, pageTextY,3);
			mainGenerics.spaceWidth = backup_Value;
			// Promo page p uses sprite set promoImageBase + p, so page 2 draws set 3.
			drawSprite(promoImageBase + selectedPage, 0, bannerX, bannerY );

		}
		else if (pageTypes[selectedPage] == 7)
		{
			if(!glClubText.equals("0"))
			{
				// Arabic on 640x480 or 800x480 draws the title with spaces of 10 and then sets
				// them to 3.
				if(languageCodeList[langIndex].equals("AR") && (swm == 640 || swm == 800) && shm == 480)
				{
					if(activeSpriteSet == 0)
					 {
						 mainGenerics.spaceWidth =10;
					 }
					 else
					 {
						 smallGenerics.spaceWidth = 10 ;
					 }
				}
				// The title is drawn with packed mode off, and the mode is then set back to the
				// one chosen for the language in loadStep(2).
				BitmapFont.setPackedMode(false);
				drawText(glClubText, aCanvas, swm, titleTextX, titleTextY, 3);
				BitmapFont.setPackedMode(useArSprites);
				if(languageCodeList[langIndex].equals("AR") && (swm == 640 || swm == 800) && shm == 480)
				{
					if(activeSpriteSet == 0)
					 {
						 mainGenerics.spaceWidth =3;
					 }
					 else
					 {
						 smallGenerics.spaceWidth = 3 ;
					 }
				}

			}
			drawText(getString(gmclTextIndex), aCanvas, swm, pageTextX, pageTextY,3);

			drawSprite(premiumSlot, 0, bannerX, bannerY);

		}
		else if (pageTypes[selectedPage] == 8)
		{
			drawText(getString(cctlTitleIndex), aCanvas, swm, titleTextX, titleTextY, 3);
			drawText(getString(cctlTextIndex), aCanvas, swm *  3/ 4, pageTextX, pageTextY,3);
			drawSprite(glClubSlot, 0, bannerX, bannerY);
		}
		else
		{
			if(!premiumText.equals("0"))
			{
				if(languageCodeList[langIndex].equals("AR") && (swm == 640 || swm == 800) && shm == 480)
				{
					if(activeSpriteSet == 0)
					 {
						 mainGenerics.spaceWidth =10;
					 }
					 else
					 {
						 smallGenerics.spaceWidth = 10 ;
					 }
				}
				drawText(premiumText, aCanvas, swm, titleTextX, titleTextY, 3);
				if(languageCodeList[langIndex].equals("AR") && (swm == 640 || swm == 800) && shm == 480)
				{
					if(activeSpriteSet == 0)
					 {
						 mainGenerics.spaceWidth =3;
					 }
					 else
					 {
						 smallGenerics.spaceWidth = 3 ;
					 }
				}
			}
			int backup_Value  = mainGenerics.spaceWidth;
			if(languageCodeList[langIndex].equals("AR") )
			{
				adjustArabicSprites(getString(currentLabelIndex));
			}
			drawText(getString(currentLabelIndex), aCanvas, swm, pageTextX, pageTextY,3);
			mainGenerics.spaceWidth = backup_Value;

			// Freemium pages start at sprite set 5: the first freemium page, at index promoCount,
			// draws set 5.
			drawSprite(gameSlotBase + (selectedPage - promoCount), 0, bannerX, bannerY);
			drawSprite(0, 8, bannerIconX, bannerIconY);

			// if not TMUS brand. draw back text
			if(operatorCode== null ||!operatorCode.equals("TMUS"))
			{
				int backup_index  = activeSpriteSet;
				activeSpriteSet = 1;
				// In landscape the text may use half the width left after the margin and open
				// button: 800 wide with a 200 px button gives (800 - 2 - 200) >> 1 = 299. In
				// portrait it may use the full width.
				int availableBackTextWidth =(swm - edgeMargin - getSpriteWidth(0, 10))>>1;
				int textAvailableWidth;
				if(shm > swm)
				{
					textAvailableWidth = swm;
				}
				else textAvailableWidth	= availableBackTextWidth;
				drawTextWithWrap(getString(dismissLabelIndex), aCanvas, textAvailableWidth - (1 << 0), dismissTextX, dismissTextY, 3, true);
				activeSpriteSet = backup_index;
			}
		}

		// arrows
		drawSprite(0, 2, arrowRight_x, arrowRight_y );
		drawSprite(0, 3, arrowLeft_x_1, arrowLeft_y_1 );

		int leftSoftKey_x = layoutPositions[layoutLeftSoftKey][0];
		int leftSoftKey_y = layoutPositions[layoutLeftSoftKey][1];
		int rightSoftkey_x = layoutPositions[layoutRightSoftKey][0];
		int rightSoftKey_y = layoutPositions[layoutRightSoftKey][1];
		int openButtonX = layoutPositions[layoutOpenButton][0];
		int openButtonY = layoutPositions[layoutOpenButton][1];
		int leftSoftKeyLabelX = layoutPositions[layoutLeftSoftKeyLabel][0];
		int leftSoftKeyLabelY = layoutPositions[layoutLeftSoftKeyLabel][1];
		int rightSoftKeyLabelX = layoutPositions[layoutRightSoftKeyLabel][0];
		int rightSoftKeyLabelY = layoutPositions[layoutRightSoftKeyLabel][1];
		int openLabelX = layoutPositions[layoutOpenLabel][0];
		int openLabelY = layoutPositions[layoutOpenLabel][1];

		// Operator pages use soft-key frames 15/18 and other pages 16/17. 240x320 and 480x854
		// screens use 31 to 34, and wide screens or ones 480 to 720 by 800 to 1280 use 42 to 45;
		// the later test wins.
		if(pageTypes[selectedPage] == 7 || pageTypes[selectedPage] == 8)
		{
			int softkeyPrevSprite = 15, softkeyNextSprite = 18;
			if(swm == 240 && shm == 320 || swm == 480 && shm == 854)
			{
				softkeyPrevSprite = 31;
				softkeyNextSprite = 34;
			}
			if( (swm > 800 && shm >= 480) || (swm > 480 && swm < 720 && shm > 800 && shm < 1280) )
			{
				softkeyPrevSprite = 42;
				softkeyNextSprite = 45;
			}

			drawSprite(0, softkeyPrevSprite, leftSoftKey_x, leftSoftKey_y );
			drawSprite(0, softkeyNextSprite, rightSoftkey_x, rightSoftKey_y );
		}
		else
		{
			int softkeyPrevSprite = 16, softkeyNextSprite = 17;
			if(swm == 240 && shm == 320 || swm == 480 && shm == 854)
			{
				softkeyPrevSprite	 = 32;
				softkeyNextSprite	 = 33;
			}

			if( (swm > 800 && shm >= 480) || (swm > 480 && swm < 720 && shm > 800 && shm < 1280) )
			{
				softkeyPrevSprite	 = 43;
				softkeyNextSprite	 = 44;
			}

			drawSprite(0, softkeyNextSprite, rightSoftkey_x, rightSoftKey_y );
			drawSprite(0, softkeyPrevSprite, leftSoftKey_x, leftSoftKey_y );
		}
		
		int okIconWidth = getSpriteWidth(0, 19);
		int openButtonWidth = getSpriteWidth(0, 10);
		int openButtonHeight = getSpriteHeight(0, 10);
		// Soft key
		drawSprite(0, (touchOnOpenButton) ? 11 : 13, openButtonX, openButtonY);
		currentFontIndex  = 0;
		if(touchOnOpenButton)
			currentFontIndex  = 1;
		// The label is laid out in the button width minus the icon and 4 px. When the layout's
		// first value exceeds 1, the label is drawn wrapped and its width is capped to that space
		// minus 4 more.
		short[] okLabelLayout = mainGenerics.buildLayout(getString(okLabelIndex),openButtonWidth-okIconWidth-4,0,false,1.0F);
		measuredWidth = okLabelLayout[3];
		if(okLabelLayout[0]>1)
			  {
				 measuredWidth = openButtonWidth-okIconWidth-8;
			  }
		// Centres icon plus label in the button: a 200 px button with a 30 px icon and a 100 px
		// label gives diff 66 and ok_space 33; a negative diff gives 0.
		int diff = ((openButtonWidth - (measuredWidth + okIconWidth + 4)));
		int ok_space  = 0;
		if(diff < 0)
		{
			ok_space = 0;
		}
		else
		{
			ok_space = diff >> 1;
		}
		drawSprite(0, 19, openLabelX - (openButtonWidth >> 1) + ok_space, (openButtonHeight >> 1) + openButtonY - (getSpriteHeight(0, 19) >> 1));
		if(languageCodeList[langIndex].equals("AR") && swm == 320 && shm == 240)
		{
			if(activeSpriteSet == 0)
			 {
				 mainGenerics.spaceWidth =2;
			 }
			 else
			 {
				 smallGenerics.spaceWidth = 2 ;
			 }
		}
		if(okLabelLayout[0] > 1)
			drawTextWithWrap(getString(okLabelIndex), aCanvas, openButtonWidth-okIconWidth-4, (okIconWidth >> 1) + openLabelX + 4, openLabelY - (1 << 1), 3, true);
		else
			drawText(getString(okLabelIndex), aCanvas, swm,ok_space + (openLabelX - (openButtonWidth >> 1)) + okIconWidth + (1 << 1), openLabelY - (1 << 1), 6);
		if(languageCodeList[langIndex].equals("AR") && swm == 320 && shm == 240)
		{
			if(activeSpriteSet == 0)
			 {
				 mainGenerics.spaceWidth =3;
			 }
			 else
			 {
				 smallGenerics.spaceWidth = 3 ;
			 }
		}
		currentFontIndex  = 0;
		// BACK
		drawText(getString(leftSoftkeyIndex), aCanvas, swm, leftSoftKeyLabelX, leftSoftKeyLabelY, 3);
		drawText(getString(rightSoftkeyIndex), aCanvas, swm, rightSoftKeyLabelX, rightSoftKeyLabelY, 3);

		// For FR a trailing space is added before measuring, so the arrow lands a little further
		// from the label.
		short[] rightSoftkeyLabelLayout = languageCodeList[langIndex].equals("FR") ? mainGenerics.buildLayout(getString(rightSoftkeyIndex) + " ",swm,0,false,1.0F) : mainGenerics.buildLayout(getString(rightSoftkeyIndex),swm,0,false,1.0F);
		measuredWidth = rightSoftkeyLabelLayout[3];
		// Gap between the right label and its arrow: 12 for Arabic on screens at least 720 high, 6
		// for other Arabic, 3 otherwise. Arabic puts the arrow on the label's left.
		int arrowOffest = 6 ;
		if(languageCodeList[langIndex].equals("AR"))
		{
			if(shm >= 720)
			{
				arrowOffest = 12;
			}
		}
		else {
			arrowOffest = 3;
		}
		if( languageCodeList[langIndex].equals("AR") )
		{
			drawSprite(0, 29, rightSoftKeyLabelX - (measuredWidth >> 1) - arrowOffest, rightSoftKeyArrowY );
		}
		else
		{
			drawSprite(0, 29, arrowOffest + ((measuredWidth >> 1) + rightSoftKeyLabelX), rightSoftKeyArrowY );
		}

		// Arrows
		int pageTypeIndex = selectedPage >= operatorSlotStart ? 1 : 0;
		boolean multiplePages = pageCountPerSection[pageTypeIndex] > 1;

		if(multiplePages)
		{
			int swipeArrow_OFFSET = Math.abs((int)(System.currentTimeMillis() / 80 % 8) - 4) + 1;

			int leftArrowX = layoutPositions[layoutLeftArrow][0] + swipeArrow_OFFSET;
			int leftArrowY = layoutPositions[layoutLeftArrow][1];
			int rightArrowX = layoutPositions[layoutRightArrow][0] - swipeArrow_OFFSET;
			int rightArrowY = layoutPositions[layoutRightArrow][1];

			int swipe_image_leftArrow	=	6;
			int swipe_image_rightArrow	=	4;

			// The pressed frames 7 and 5 show while an arrow is held or touched, unless the move
			// came from a swipe; each paint adds to holdCounter.
			if (leftHeld || actionCode == 23)
			{
				if(!swipeFlag)
				{
					swipe_image_leftArrow = 7;
				}
				holdCounter++;
			}

			if (rightHeld || actionCode == 24)
			{
				if(!swipeFlag)
				{
					swipe_image_rightArrow = 5;
				}
				holdCounter++;
			}

			drawSprite(0, swipe_image_leftArrow, leftArrowX, leftArrowY);
			drawSprite(0, swipe_image_rightArrow, rightArrowX, rightArrowY);
			// After five such paints the held flags clear, which also lets a right arrow act again
			// in update.
			if( holdCounter > 4)
			{
				leftHeld = false;
				rightHeld = false;
				holdCounter = 0;
				swipeFlag = false;
			}
		}

		drawCloseButton(aCanvas);
	}

	/**
	 * Finds "param=" in a ;-separated url list and takes the trimmed value up to the next ';' or
	 * the end. Empty, 0 or NO gives "". DEL or the OP parameter returns the raw value; any other
	 * value replaces the first XXXX in the template, which is returned. With url "A=123;B=NO" and
	 * template "g=XXXX", param A gives "g=123" and B gives "". A missing param, a blank template
	 * or any exception gives "".
	 */
	private final static String extractParam(String url, String param, String template)
	{
		String temp = "";

		try
		{
			if(template != null)
			{
				if(url != null)
				{
					if(param != null)
					{
						int pos = url.indexOf(param + "=");
				    	String t = template.trim();

						if(pos >= 0 && t.length() > 0)
						{
							pos += param.length() + 1;
							int end = url.indexOf(paramSeparator, pos);

							temp = url.substring(pos, end < 0 ? url.length() : end).trim();

							// Empty, "0" or "NO" values disable the entry
							if(temp.length() == 0 || temp.compareTo("0") == 0 || temp.toUpperCase().compareTo("NO") == 0)
								return "";

							// "DEL" values and the OP parameter are returned as read
							if(temp.toUpperCase().compareTo("DEL") != 0 && param.compareTo("OP") != 0)
							{
								int placeholderPos = t.indexOf(gameCodePlaceholder);

								if(placeholderPos >= 0)
									t = t.substring(0, placeholderPos) + temp + t.substring(placeholderPos + gameCodePlaceholder.length());

								return t;
							}
						}
					}
				}
			}
		}
		catch(Exception ex) { return ""; }

		return temp;
	} // extractParam()
	
	/**
	 * Frame 1 shows the button pressed, frame 0 released.
	 */
	private final static void drawCloseButton(com.solsatra.gllib.anim.FrameBuffer aCanvas)
	{
		int closeButtonFrame;
		int closeButtonX = layoutPositions[layoutCloseButton][0];
		int closeButtonY = layoutPositions[layoutCloseButton][1];
		//close button

		closeButtonFrame =  touchOnCloseButton?1:0;

		drawSprite(0, closeButtonFrame, closeButtonX, closeButtonY);
	}
	/**
	 * Upper-cases the text. On landscape screens 320 wide every newline is dropped. Elsewhere a
	 * newline between two non-space characters gets a space before it, so "FREE\nGAMES" becomes
	 * "FREE \nGAMES". null gives "0", which paintPages reads as no title.
	 */
	private final static String normalizeText(String text)
	 {
		if(text != null)
		{
			StringBuffer strBuf = new StringBuffer();
			String temp = text.toUpperCase();

			int shortScreenWidth = screenWidth;
			int bigScreenHeight = screenHeight;
			int landscapeQvga = shortScreenWidth >= bigScreenHeight && shortScreenWidth == 320 ? 1 : 0;

			char[] tx = temp.toCharArray();

			for(int i = 0; i < tx.length; i++)
			{
				char c = tx[i];

				// Remove \n chars
				if(!(landscapeQvga != 0 && c == '\n'))
				{
					if(c == '\n' && (i > 0 && i < (tx.length - 1) && (tx[i - 1] != ' ' && tx[i + 1] != ' ')))
						strBuf.append(' ');

		             strBuf.append(c);
				}
			}

			return strBuf.toString();
		}

		return "0";
	}

	private final static void log(String msg)
	{
		String s = "";
		int i = logIndent;

		while(i > 0)
		{
			s = s + (" ");
			i--;
		}

		msg = ">> IGP: " + s + msg;
	}
	/**
	 * Returns the resource stream, or whatever AppContext gives for a missing file; callers read
	 * it inside a try.
	 */
	private final static InputStream openDataStream(String fileQualifiedPathName)
	{
		"a".getClass();
		return AppContext.getResourceAsStream(fileQualifiedPathName);
	}
	/**
	 * When the text has no character in the Arabic blocks and the screen is at least 800x480 or
	 * 480x800, spaces of the main font are widened to 10. Callers save and restore spaceWidth
	 * around the call.
	 */
	private final static void adjustArabicSprites(String txt)
	{
		// Only will be called AFTER the translation of the strings

		char[] c = txt.toCharArray();
		boolean text = false;

		for(int i = 0; i < txt.length(); i++)
		{
			if((c[i] >= 0x0600 &&  c[i] <= 0x06ff)
			|| (c[i] >= 0x0750 &&  c[i] <= 0x077f)
			|| (c[i] >= 0xfb50 &&  c[i] <= 0xfc3f)
			|| (c[i] >= 0xfe70 &&  c[i] <= 0xfefc))
			{
				text = true;
				break;
			}
		}

		if(!text)
		{
			if((screenWidth >= 800 && screenHeight >= 480) || (screenWidth >= 480 && screenHeight >= 800))
			{
				mainGenerics.spaceWidth	=10;
			}
		}
	}

	/**
	 * Arabic strings are reordered for right-to-left display on every call, so callers must not
	 * reorder them again.
	 */
	private final static String getString(int index)
	{
		String text = "" + labelStrings[index];

		if(languageCodeList[langIndex].equals("AR"))
		{
			char[] chars = new char[text.length()];
			text.getChars(0, text.length(), chars, 0);
			GLLib.reorderRtlText(chars, chars.length);
			text = String.valueOf(chars);
		}

		return text;
	}

	/**
	 * Fills a w * h pixel buffer, so a full 480x800 band allocates 384000 ints per call.
	 */
	private final static void fillRect(int x, int y, int w, int h, int color)
	{
		int[] rgb = new int[w * h];

		for(int i = 0; i < rgb.length; i++)
			rgb[i] = color;

		com.solsatra.gllib.camera.BatchRenderer.drawBitmap(rgb, w, 0, y, w, h);
	}

	public static boolean isRunning()
	{
		return running;
	}
	
	/****************************************************
	* MEMORY CONTROL
	*****************************************************/

	private static void unloadResources(boolean all)
	{
		log("unloadResources(" + all + ")");
		logIndent = 4;

		for(int s = 0; s < spriteSetCount; s++)
		{
			if((imageSets[s]) == null || s == mainFontImage
			|| s == mainFontWidths   || s == smallFontImage
			|| s == smallFontWidths    || s == 0)
			{
				continue;
			}

			imageSets[s].releaseResources();
			imageSets[s] = null;
		}

		if(all)
		{
			clearDataBuffers();

			com.solsatra.gllib.pack.PackFacade.manager.clear();
			log("unloadResources():  GlobalImages unloaded!");

			labelOffsets = null;
			labelStrings = null;
			loadingMessage = null;
			for(int i = 0; i < spriteSetCount; i++)  {
				if(imageSets[i  ] != null) {
					imageSets[i].releaseResources();
					imageSets[i] = null;
				}
			}
			imageSets = null;
			mainGenerics.releaseResources();
			mainGenerics      = null;
			smallGenerics.releaseResources();
			smallGenerics      = null;
			genericsHolder = null;

			log("unloadResources():  generics unloaded!");
		}

		log("unloadResources() ended ok!");
		logIndent = 0;
	}

	/**
	 * Chunk i spans chunkOffsets[i] to chunkOffsets[i + 1], counted after the header of 2 + 4 *
	 * chunkCount bytes: with 3 chunks the stream skips 14 bytes plus the offset. Returns null for
	 * the last chunk, an out-of-range index, a zero length or a read failure. The loop repeats
	 * read until the buffer is full, since one read may return fewer bytes.
	 */
	private final static byte[] readChunk(int index)
	{
		byte[] data = null;

		if(index >= 0 && index < chunkCount - 1)
		{
			int remaining = chunkOffsets[index + 1] - chunkOffsets[index];

			if(remaining != 0)
			{
				try
				{
					InputStream is = openDataStream("/dataIGP");
					is.skip(chunkCount * 4 + 2 + chunkOffsets[index]);
					data = new byte[remaining];

					while(remaining > 0)
						remaining -= is.read(data, data.length - remaining, remaining);

					is.close();
				}
				catch(Exception ex) { }
			}
		}

		return data;
	}

	/**
	 * Runs one loading step: -1 allocates the sprite array, 1 decodes the strings, 2 builds the
	 * fonts, 3 loads the sprites, and 6 records the start banner size; other numbers do nothing.
	 * Failures are swallowed, leaving the data of that step unset.
	 */
	private final static void loadStep(int step)
	{
		try
		{
			readOffset = 0;

			switch(step)
			{
				case -1:
					imageSets = new Sprite[spriteSetCount];
					break;
				case 1:
				{
					// The header must be read again because loadConfiguration cleared the offsets.
					readDataFile();
					byte[] data = readChunk(step);

					// skip the text blocks of the preceding languages
					for(int i = 0; i < langIndex; i++)
						readOffset = readShort(data) + readOffset;

					readShort(data);
					int textSize = readShort(data);
					labelStrings = new String[textSize];
					byte[] textData = new byte[textSize];
					System.arraycopy(data, readOffset, textData, 0, textSize);
					readOffset += textSize;

					readShort(data);
					int low = data[readOffset++] & 0xFF;
					int count = (data[readOffset++] & 0xFF) << 8 | low;
					labelOffsets = new short[count];

					// The file stores count - 1 end offsets, and the last label ends at the block
					// size. Offsets 5 and 12 with a 20-byte block give labels 0..5, 5..12 and
					// 12..20; an empty span leaves that label null.
					for(int i = 0; i < count - 1; i++)
						labelOffsets[i] = (short)((data[readOffset++] & 0xFF) + ((data[readOffset++] & 0xFF) << 8));

					labelOffsets[count - 1] = (short)textSize;

					for(int i = 0; i < count; i++)
					{
						int start;
						if(i == 0)
							start = 0;
						else
							start = labelOffsets[i - 1] & 0xFFFF;

						int len = (labelOffsets[i] & 0xFFFF) - start;

						if(len != 0)
						{
							try
							{
								labelStrings[i] = new String(textData, start, len, "UTF-8");
							}
							catch(Exception ex) { }
						}
					}

					// When hasListener is set, OK and back commands are rebuilt from the new
					// strings; removing any old ones first stops a second entry from being added
					// to the canvas.
					if(hasListener)
					{
						firstLabelItem = new Command(getString(okCommandTextIndex), 4, 1);
						secondLabelItem = new Command(getString(backCommandTextIndex), 2, 1);

						if(secondLabelItem != null)
							gameCanvas.removeCommand(secondLabelItem);

						if(firstLabelItem != null)
							gameCanvas.removeCommand(firstLabelItem);

						gameCanvas.addCommand(firstLabelItem);
						gameCanvas.addCommand(secondLabelItem);
					}
					break;
				}
				case 2:
				{
					com.solsatra.gllib.pack.PackFacade.open("/dataIGPSprites");

					int fontImage = mainFontImage;
					int fontWidths = mainFontWidths;

					// Arabic uses its own font image and width table and turns packed mode on; the
					// small font below makes the same choice.
					if(languageCodeList[langIndex].equals("AR"))
					{
						fontImage = arMainFontImage;
						fontWidths = arMainFontWidths;
						useArSprites = true;
					}
					else
					{
						useArSprites = false;
					}

					BitmapFont.setPackedMode(useArSprites);
					mainGenerics = createGenerics(fontImage, 3, true, false);
					int[] widths = (int[]) com.solsatra.gllib.pack.PackFacade.getArray(fontWidths);
					mainGenerics.loadIntCharMap(widths);
					fontHeight = mainGenerics.ascent;
					BitmapFont.resetMarkerChar('|');

					int smallImage = smallFontImage;
					int smallWidths = smallFontWidths;

					if(languageCodeList[langIndex].equals("AR"))
					{
						smallImage = arSmallFontImage;
						smallWidths = arSmallFontWidths;
						useArSprites = true;
					}
					else
					{
						useArSprites = false;
					}

					BitmapFont.setPackedMode(useArSprites);
					smallGenerics = createGenerics(smallImage, 3, true, false);
					int[] smallWidthTable = (int[]) com.solsatra.gllib.pack.PackFacade.getArray(smallWidths);
					smallGenerics.loadIntCharMap(smallWidthTable);
					BitmapFont.resetMarkerChar('|');

					// Font metrics per screen size
					if(screenHeight <= 160)
					{
						mainGenerics.spaceWidth = 2;

						if(languageCodeList[langIndex].equals("AR"))
							mainGenerics.lineGap = 1;
						else
							mainGenerics.lineGap = 0;
					}
					else if(screenHeight > 220)
					{
						if(screenHeight <= 320)
						{
							mainGenerics.charSpacing = -1;

							if(screenWidth == 240 || useLowDetailFlag)
								mainGenerics.charSpacing = 0;

							smallGenerics.spaceWidth = 3;
							smallGenerics.lineGap = 0;

							if(screenHeight > screenWidth && languageCodeList[langIndex].equals("AR"))
								mainGenerics.lineGap = 2;
							else
								mainGenerics.lineGap = -4;
						}
						else if(screenHeight <= 360)
						{
							smallGenerics.charSpacing = -1;

							if(screenWidth == 480)
								smallGenerics.charSpacing = 0;
						}
						else if(screenHeight <= 480)
						{
							smallGenerics.charSpacing = 0;
							smallGenerics.spaceWidth = 6;

							if(screenWidth == 320)
								smallGenerics.charSpacing = 0;
						}
					}

					if(languageCodeList[langIndex].equals("AR"))
					{
						mainGenerics.charSpacing = 1;

						if(smallGenerics != null)
							smallGenerics.charSpacing = 1;
					}

					// The pack is cleared after use, so step 3 opens it again.
					com.solsatra.gllib.pack.PackFacade.manager.clear();
					break;
				}
				case 3:
					com.solsatra.gllib.pack.PackFacade.open("/dataIGPSprites");

					for(int i = 0; i < spriteSetCount; i++)
					{
						// Every entry except the font images and width tables is loaded, which
						// means sets 0 to 10.
						if(i != mainFontImage && i != mainFontWidths && i != smallFontImage && i != smallFontWidths
								&& i != arMainFontImage && i != arMainFontWidths && i != arSmallFontImage && i != arSmallFontWidths)
						{
							imageSets[i] = createGenerics(i, 1, true, true);
						}
					}

					com.solsatra.gllib.pack.PackFacade.manager.clear();
					break;
				case 6:
					// Runs only while the start page is selected and nothing is recorded yet, so
					// the sizes are taken once.
					if(selectedPage == startPageIndex && trackedWidth == -1 && trackedHeight == -1)
					{
						trackedWidth = getSpriteWidth(gameSlotBase + (selectedPage - promoCount), 0);
						trackedHeight = getSpriteHeight(gameSlotBase + (selectedPage - promoCount), 0);
					}
					break;
				default:
					break;
			}
		}
		catch(Exception ex) { }
	}
	
	/****************************************************
	* IGP MAIN METHODS
	*****************************************************/
	
	public static boolean update(int anAction)
	{
		boolean result = false;

		if(oviActive)
			result = true;
		else if(!available)
			result = true;
		else
		{
			if(skipAction)
				skipAction = false;
			else
				action = anAction;

			switch(state)
			{
				// loading resources
				case 0:
					// With 7 pages pageLimit is 11: updates run loadStep(-1) to loadStep(10),
					// twelve calls, and the thirteenth builds the layout and switches to state 1.
					if (initStep >= pageLimit) {
						// Runs with action 0 here, so the first page sends its view event.
						trackCurrentPage();
						log("initScreenPos called");

						// Get and calc main data
						int SW = screenWidth;
						int SH = screenHeight;

						// layoutPositions has 25 rows, 0..24. layoutRowCount is the row count, not a
						// usable row.
						layoutPositions = new int[layoutRowCount][];
						for(int i = 0; i < layoutRowCount; i++)
						{
							layoutPositions[i] = new int[2];
							layoutPositions[i][0] = 0;
							layoutPositions[i][1] = 0;
						}
						// Sprite sizes
						int closeButtonWidth = getSpriteWidth(0 ,  0);
						int closeButtonHeight = getSpriteHeight(0, 0);

						int bannerWidth = getSpriteWidth(promoImageBase ,  0);
						int bannerHeight = getSpriteHeight(promoImageBase, 0);

						int h2 = getSpriteHeight(0 , 9);
						int openButtonWidth = getSpriteWidth(0 ,  10);
						int openButtonHeight = getSpriteHeight(0 ,  10);
						int softKeyHeight = getSpriteHeight(0 , 15);
						int softKeyArrowHeight = getSpriteHeight(0 , 29);

						// Measures the dismiss label in the width left of the close button; the
						// fifth layout value becomes the label height.
						mainGenerics.drawChars(getString(dismissLabelIndex),null);
						short[] dismiss = mainGenerics.buildLayout(getString(dismissLabelIndex), SW - closeButtonWidth ,999 ,false , 1.0F);
						measuredWidth = BitmapFont.textWidth;  
						int labelA = dismiss[4] ;
						labelHeight = labelA;
						if(closeButtonHeight > labelHeight)
							labelA = closeButtonHeight ;
						int maxLabelHeight = openButtonHeight > labelA ? openButtonHeight : labelA;

						int tha  = fontHeight;

						// A quarter of the height left after the tallest bottom element, the font,
						// the header bar, the banner, the soft keys and 3 px, used as the gap
						// between rows. SH 800 with 80, 30, 60, 300 and 70 gives (800 - 470 - 3 -
						// 70) >> 2 = 64.
						int tbg = (SH - (maxLabelHeight + (tha + h2 + bannerHeight)) - 3 - softKeyHeight) >> 2;
						// Small vertical nudge per screen height, with Arabic variants; -3 remains
						// above 1280.
						labelA = -3;
						if(SH <= 160)
						{
							labelA = 2;
						}
						else if(SH <= 220)
						{
							labelA = 1;
						}
						else if(SH <= 240)
						{
							labelA = 0;
							if(languageCodeList[langIndex].equals("AR"))
								labelA = 1;
						}
						else if(SH <= 320)
						{
							labelA = 0;
							if(SW == 240)
								labelA = 1;
						}
						else if(SH <= 360)
						{
							labelA = 3;
							if(languageCodeList[langIndex].equals("AR"))
							{
								labelA =	1;
							}
						}
						else if(SH <= 480)
						{
							labelA	=	6;
							if(languageCodeList[langIndex].equals("AR"))
							{
								if(SW == 800)
								labelA =	3;
								else
								labelA	=	0;
							}
							if(SW == 320)
							{
								labelA	=	0;
							}
						}
						else if(SH <= 800)
						{
							labelA = 3;
							if(languageCodeList[langIndex].equals("AR"))
							{
								labelA	=	2;
							}
						}
						else if(SH <= 854)
						{
							labelA = 3;
						}
						else if(SH <= 1280)
						{
							labelA = 3;
						}
						int leftSoftKeyWidth =  getSpriteWidth(0, 15);
						int rightSoftKeyWidth = getSpriteWidth(0, 17);
						if (SW == 240 && SH == 320 || (SW == 480 && SH == 854)) {
							leftSoftKeyWidth = getSpriteWidth(0, 31);
							rightSoftKeyWidth = getSpriteWidth(0, 33);
						}
						if( (SW > 800 && SH >= 480) || (SW > 480 && SW < 720 && SH > 800 && SH < 1280) ) {
							leftSoftKeyWidth = getSpriteWidth(0, 42);
							rightSoftKeyWidth = getSpriteWidth(0, 44);
						}
						// Tall screens 480 to 720 wide put the left key at x 0 and the right one
						// at SW - 630, so 10 on a 640 px screen. Other screens centre the keys on
						// the quarter points: 480 wide with 200 px keys gives 70 and 210.
						if( (SW > 480 && SW < 720 && SH > 800 && SH < 1280) )
						{
							layoutPositions[layoutLeftSoftKey][0] = 0;
							layoutPositions[layoutLeftSoftKey][1] = 3;
							layoutPositions[layoutRightSoftKey][0] = SW-maxLayoutWidth;
							layoutPositions[layoutRightSoftKey][1] = layoutPositions[layoutLeftSoftKey][1];
						} else {
							layoutPositions[layoutLeftSoftKey][0] = (((SW - leftSoftKeyWidth) >> 2));
							layoutPositions[layoutLeftSoftKey][1] = 3;
							layoutPositions[layoutRightSoftKey][0] = (((SW - rightSoftKeyWidth) >> 2) * 3);
							layoutPositions[layoutRightSoftKey][1] = layoutPositions[layoutLeftSoftKey][1];

						}
						// Label height comes from half the y origin of the last module of frame
						// 15, below the soft key's top.
						int moduleCount = imageSets[0].countAllModules(15);
						Sprite mainSprite = imageSets[0];
						int originY = mainSprite.getOriginY(moduleCount - 1 + mainSprite.frameModuleStart[15]);
						layoutPositions[layoutLeftSoftKeyLabel][0] = (SW>>2) ;
						layoutPositions[layoutLeftSoftKeyLabel][1] = (originY >> 1) + layoutPositions[layoutLeftSoftKey][1] + labelA;

						layoutPositions[layoutRightSoftKeyLabel][0] = (SW >> 2) + (SW >> 1);
						layoutPositions[layoutRightSoftKeyLabel][1] = layoutPositions[layoutLeftSoftKeyLabel][1];

						// Promos
						layoutPositions[0][0] = SW >> 1;
						layoutPositions[0][1] = (tha >> 1) + tbg + labelA-2;
						layoutPositions[0][1] += (softKeyHeight) + layoutPositions[layoutLeftSoftKey][1];

						layoutPositions[layoutSlot6][0] = 0;
						layoutPositions[layoutSlot6][1] = (tha >> 1) + (
							layoutPositions[0][1] + tbg
							) - labelA + 2;

						layoutPositions[layoutPageText][0] =  SW >> 1;
						layoutPositions[layoutPageText][1] =  layoutPositions[layoutSlot6][1] + (h2 >> 1) + labelA - 2;

						int logo_x_tick_y  = getSpriteWidth(0, 2);
						int logo_y_tick_y  = getSpriteHeight(0, 2);
						layoutPositions[layoutSlot13][0] = 5;
						layoutPositions[layoutSlot13][1] = layoutPositions[layoutSlot6][1] + (h2 >> 1) - (logo_y_tick_y >> 1);
						layoutPositions[layoutSlot14][0] = SW - 5 - logo_x_tick_y;
						layoutPositions[layoutSlot14][1] = layoutPositions[layoutSlot13][1];
						// Close button
						layoutPositions[layoutCloseButton][0] = SW - (edgeMargin) - closeButtonWidth;
						// Close button at the bottom-right, 2 px above the bottom; slot 24 mirrors
						// it at the left.
						layoutPositions[layoutCloseButton][1] = SH - (+2) - closeButtonHeight;

						layoutPositions[layoutSlot24][0] = edgeMargin;
						layoutPositions[layoutSlot24][1] = SH - (+2) - closeButtonHeight;

						// Space left of the close button after two label widths, used to spread the
						// buttons at thirds.
						int buyBtnW =  ( layoutPositions[layoutCloseButton][0]  - ((openButtonWidth ) << 1 ) );
						layoutPositions[layoutSlot16][0] = buyBtnW / 3;
						layoutPositions[layoutSlot16][1] = SH - (+2) - openButtonHeight;

						layoutPositions[layoutSlot18][0] = layoutPositions[layoutSlot16][0] + (openButtonWidth >> 1) + (openButtonWidth % 2);
						layoutPositions[layoutSlot18][1] = layoutPositions[layoutSlot16][1] + (openButtonHeight >> 1) +labelA;
						layoutPositions[layoutSlot15][0] = buyBtnW / 3 + (layoutPositions[layoutSlot16][0] + openButtonWidth);
						layoutPositions[layoutSlot15][1] = layoutPositions[layoutSlot16][1];

						layoutPositions[layoutSlot19][0] = layoutPositions[layoutSlot15][0] + (openButtonWidth >> 1) + (openButtonWidth % 2);
						layoutPositions[layoutSlot19][1] = layoutPositions[layoutSlot15][1] + (openButtonHeight >> 1) +labelA;
						// The open button is centred, and its label at the button centre, rounded
						// up for odd widths.
						layoutPositions[layoutOpenButton][0] = (SW >> 1) - (openButtonWidth >> 1) ;
						layoutPositions[layoutOpenButton][1] = layoutPositions[layoutSlot16][1] ;
						layoutPositions[layoutOpenLabel][0] = layoutPositions[layoutOpenButton][0] + (openButtonWidth >> 1) + (openButtonWidth % 2);
						layoutPositions[layoutOpenLabel][1] = labelA + (layoutPositions[layoutOpenButton][1] + (openButtonHeight >> 1));
						// Promo banner
						layoutPositions[layoutBanner][0] = (SW >> 1) - (bannerWidth >> 1);
						// The banner is centred and sits one gap below the header bar.
						layoutPositions[layoutBanner][1] = layoutPositions[layoutSlot6][1] + h2 + tbg;
						
						// Back text
						layoutPositions[layoutDismissText][0] = (SW - closeButtonWidth) >> 1;
						layoutPositions[layoutDismissText][1] = ((layoutPositions[layoutBanner][1]) + bannerHeight) + (((SH - layoutPositions[layoutBanner][1]) - (bannerHeight)) >> 1);

						// This overwrites the x set above. Landscape screens keep
						// (SW - openButtonWidth) / 4 and portrait screens use SW / 2 below.
						layoutPositions[layoutDismissText][0] = (SW - openButtonWidth)>>2;
						
						// portrait screens center it between banner and buttons
						if(SH > SW)
						{
							layoutPositions[layoutDismissText][1] = ((layoutPositions[layoutBanner][1]) + bannerHeight) + (((layoutPositions[layoutOpenButton][1]) - (layoutPositions[layoutBanner][1] + bannerHeight)) >> 1);

							layoutPositions[layoutDismissText][0] = (SW)>>1;

						}

						layoutPositions[layoutSlot8][0] = (SW>>1) ;
						layoutPositions[layoutSlot8][1] = layoutPositions[layoutBanner][1] + (bannerHeight << 1) / 3 ;

						// Banner arrows
						layoutPositions[layoutLeftArrow][0] = 5;
						// Arrows are centred on the banner height, 5 px from each edge.
						layoutPositions[layoutLeftArrow][1] = layoutPositions[layoutBanner][1] + (bannerHeight >> 1) - (getSpriteHeight(0, 6) >> 1);

						layoutPositions[layoutRightArrow][0] = SW - getSpriteWidth(0, 4) - 5;
						layoutPositions[layoutRightArrow][1] = layoutPositions[layoutLeftArrow][1];
						
						// banner game icon
						layoutPositions[layoutBannerIcon][0] = layoutPositions[layoutBanner][0] + bannerWidth - getSpriteWidth(0, 8);
						layoutPositions[layoutBannerIcon][1] = layoutPositions[layoutBanner][1] + bannerHeight - getSpriteHeight(0, 8);

						layoutPositions[layoutRightSoftKeyArrow][0] = 0;
						layoutPositions[layoutRightSoftKeyArrow][1] = layoutPositions[0][1]-(softKeyArrowHeight>>1);

						int moduleCount2 = imageSets[0].countAllModules(15);
						Sprite headerSprite = imageSets[0];
						int originY2 = headerSprite.getOriginY(moduleCount2 - 1 + headerSprite.frameModuleStart[15]);
						// Replaces the earlier y with one derived from the soft key's origin, so
						// the arrow lines up with the soft key label.
						layoutPositions[layoutRightSoftKeyArrow][1] = (originY2 >> 1) + layoutPositions[layoutLeftSoftKey][1] - (softKeyArrowHeight >> 1);

						// Makes the first list update run with action 0, ignoring any key the game
						// passes on that call.
						resetTouchState();

						log("initScreenPos end");

						state = 1;
					}
					else
					{
						loadStep(initStep);
					}

					initStep++;
				break;
				// game list
				case 1:
					switch(action)
					{
						// Moves back inside the current section and wraps at its ends: page 0 goes
						// to operatorSlotStart - 1 and operatorSlotStart to the last page. With 3
						// promos and 2 freemiums, page 0 goes to 4. The search ends because the
						// guard ensures at least two valid pages in the section.
						case 23: // ARROW_LEFT:
							int pageTypeIndex = selectedPage >= operatorSlotStart ? 1 : 0;
							if(pageCountPerSection[pageTypeIndex] > 1)
							{
								// Find the previous page of the selected section
								if(selectedPage == 0)
									   selectedPage = operatorSlotStart - 1;
								else
								if(selectedPage == operatorSlotStart)
									 selectedPage = totalPageCount - 1;
								else
									selectedPage--;

								// Check if the page is valid, if not continue until a valid page is found.
								while(!pageValid[selectedPage])
								{
									if(selectedPage == 0)
										selectedPage = operatorSlotStart - 1;
									else if(selectedPage == operatorSlotStart)
										selectedPage = totalPageCount - 1;
									else
										selectedPage--;
								}

								// Hold the key to simulate button pressing
								leftHeld = true;

								// Track page
								trackCurrentPage();
							}
						break;
						case 24: // ARROW_RIGHT:
							pageTypeIndex = selectedPage >= operatorSlotStart ? 1 : 0;
							if(pageCountPerSection[pageTypeIndex] > 1)
							{
								// A right move is ignored while leftHeld is still set; paintPages
								// clears it after a few frames.
								if(!leftHeld)
								{
									// Find the next page of the selected section
									if(selectedPage == operatorSlotStart-1)
										selectedPage = 0;
									else
									if(selectedPage == totalPageCount-1)
										selectedPage = operatorSlotStart;
									else
										selectedPage++;

									// Check if the page is valid, if not continue until a valid page is found.
									while(!pageValid[selectedPage])
									{
										if(selectedPage == operatorSlotStart-1)
											selectedPage = 0;
										else if(selectedPage == totalPageCount-1)
											selectedPage = operatorSlotStart;
										else
											selectedPage++;
									}

									// Hold the key to simulate button pressing
									rightHeld = true;
								}

								// Track page
								trackCurrentPage();
							}
						break;
						// The next update in state 4 unloads everything and returns true.
						case 26: // BACK:
							state = 4;
							break;
						// Jumps to the first valid page of section 0.
						case 28: // first section
							selectedPage =  0;

							while(!pageValid[selectedPage])
							{
								if(selectedPage == operatorSlotStart-1)
									selectedPage = 0;
								else
									selectedPage++;
							}

							// Track page
							trackCurrentPage();
						break;
						case 29: // second section
							// Does nothing when the operator section has no valid page.
							if(pageCountPerSection[1] == 0) break;
							selectedPage =  operatorSlotStart;

							while(!pageValid[selectedPage])
							{
								if(selectedPage == totalPageCount-1)
									selectedPage = operatorSlotStart;
								else
									selectedPage++;
							}

							// Track page
							trackCurrentPage();
						break;
						// Both open codes move to state 6, where the URL is handed over, and send
						// a click event for the page.
						case 27: // OK:
						case 25: // OK NEW_THREAD:

							state = 6;
							// Game title
							String realName = "";
							if(pageTypes[selectedPage] == 4)
								realName = promoValues[selectedPage];
							else if (pageTypes[selectedPage] == 6)
								realName = freemiumValues[selectedPage - promoCount];
							else if (pageTypes[selectedPage] == 7)
								realName = gmclKey ;
							else if (pageTypes[selectedPage] == 8)
								realName = cctlKey ;
							log("Tracking : click game " + realName);
							
							if((TrackingSdk.getInstance()) != null) 
							 TrackingSdk.trackEvent(51909, new Object[] {"IGP24", (realName), new Integer(216526), new Integer(216528)});
							
							break;
						default:
							break;
					}
				break;
				// reloading the page chunk
				case 2:
					unloadResources(false);
					int gameSlot;
					int clickedSlot = selectedPage;

					if(pageTypes[clickedSlot] == 6)
						gameSlot = pageTypes[clickedSlot];
					else if(pageTypes[clickedSlot] == 4)
						gameSlot = 4;
					else if(pageTypes[clickedSlot] == 7)
						gameSlot = 7;
					else if(pageTypes[clickedSlot] == 8)
						gameSlot = 8;
					else
					{
						log("Error at getPageChunkIndex(), no return for: " + clickedSlot);
						gameSlot = -1;
					}

					initStep = gameSlot;

					// Read the chunk separately
					loadStep(gameSlot);

					state = 1;
				break;
				// message
				case 3:
					switch(action)
					{
						case 25:
						case 30:
							pendingUrl = null;
							break;
						case 26:	// BACK:
							state = 1;
							pendingRequestUrl = null;
							break;
					}
				break;
				// shutting down
				case 4:
					unloadResources(true);
					if(hasListener) 
					{
						gameCanvas.setCommandListener(commandListener);
						if(secondLabelItem != null) 
						{
							gameCanvas.removeCommand(secondLabelItem);
							secondLabelItem = null;
						}
						if(firstLabelItem != null) 
						{
							gameCanvas.removeCommand(firstLabelItem);
							firstLabelItem = null;
						}
					}

					running = false;

					// Shut it down
					return true;
				// leaving to the selected page
				case 6:
					String url = pageUrls[selectedPage];

					if(url != null && url.length() > 0)
					{
						if(templateMode)
						{
							int pos	=	url.indexOf(lgParam);

							if(pos == -1)
								url	+=	lgParam + languageCodeList[langIndex];
							else
								url	=	url.substring(0, pos) + lgParam + languageCodeList[langIndex] +	url.substring(pos + lgParam.length() + 2);

						}
						// Checked under the lock because the thread sets state 1 and clears
						// pendingUrl under the same lock; without it, a late update could queue
						// the URL again after it was opened.
						synchronized(IgpManager.class)
						{
							if(state == 6)
								pendingUrl = url;
						}
					}
					break;
			}
		}

		return result;
	} // update()
	
	/**
	 * Little-endian and advances readOffset by two: bytes 0x2C 0x01 give 300.
	 */
	private final static int readShort(byte[] buffer)
	{
		return (buffer[readOffset++] & 0xFF) + ((buffer[readOffset++] & 0xFF) << 8);
	}
	
	/**
	 * A 2-byte count, then one length-prefixed string per entry, decoded with the platform's
	 * default charset.
	 */
	private final static String[] readStringArray(byte[] buffer)
	{
		int stringArraySize = readShort(buffer);
		String[] arr = new String[stringArraySize];

		for(int i = 0; i < arr.length; i++)
		{
			int strLen = readShort(buffer);
			arr[i] = new String(buffer, readOffset, strLen);
			readOffset += strLen;
		}

		return arr;
	} 
	/**
	 * checks is a bit mask: 1 rejects empty text, 2 rejects DEL, 4 rejects NO or 0, ignoring case
	 * and surrounding spaces. A null value fails only test 1. "  no " with 7 gives false.
	 */
	private final static boolean isValidValue(String value, int checks)
	{
	    if(value == null)
	    {
	        // A null value only fails the emptiness check
	        if((checks & 1) != 0)
	            return false;
	    }
	    else
	    {
	        value = value.trim();

	        return !(((checks & 1) != 0 && value.length() == 0)
	        		||((checks & 2) != 0 && value.toUpperCase().compareTo("DEL") == 0)
	        		||((checks & 4) != 0 && (value.toUpperCase().compareTo("NO") == 0 || value.toUpperCase().compareTo("0") == 0)));
	    }
	    return true;
	}

	/**
	 * Starts a session in the language at logoIndex, which must be within the language list or a
	 * RuntimeException is thrown. In more-games URL mode it only starts the thread and queues that
	 * URL. Otherwise it resets the loading state, starts the thread and selects the first valid
	 * page.
	 */
	public final static void enter(String loadingMsg,
			int logoIndex)
	{
		log("enterIGP(loadingMsg = " + loadingMsg + ", appLanguage = " + logoIndex + " (" + languageNames[logoIndex] + ")");

		lastClickIndex = 0;

		state = 0;

		// The thread is started only when not already running, and the more-games URL is queued
		// for it at once.
		if(oviActive) 
		{
			log("Using OVI feature, standard IGP is deactivated!");

			if(!running)
			{
				running = true;
				startPlatformRequestThread();
			}
			pendingUrl = oviUrl;
		}
		else 
		{
			resetTouchState();
			pendingFlag	 = 	false;

			// Determine what language was set by the user from the Options
			if((logoIndex < 0) || logoIndex >= languageCodeList.length)
			{
				String tempStr = "IGP::Invalid language index " + (languageCodeList.length == 0? "No Languages Availables" : "Available languages index: " + (languageCodeList.length == 1? " 0" : " From 0 to " + (languageCodeList.length - 1)));
				throw new RuntimeException(tempStr);
			}

			// Chooses the language that loadStep(1) decodes and that the lg parameter uses.
			langIndex = logoIndex > languageCodeList.length? 0 : logoIndex;

			// Get the loading message and remove the | char that can't be shown
			if(loadingMsg.indexOf(124) >= 0)
				loadingMessage = loadingMsg.substring(0, loadingMsg.indexOf(124)) + loadingMsg.substring(loadingMsg.indexOf(124) + 1);
			else
				loadingMessage = loadingMsg;

			// updateChunks start read
			initStep = -1;
			state = 0;
			selectedPage = 0;
			running = true;
			if((screenWidth >= 480 && screenHeight >= 480))
				smallFont  = Font.getFont(0, 0, 16);
			else
				smallFont  = Font.getFont(0, 0, 8);

			startPlatformRequestThread();
			// Extends the loading steps past the fixed ones so the progress bar grows with the
			// page count.
			pageLimit = totalPageCount + 4;
			startPageIndex = selectedPage = firstValidPage();

			if(hasListener)
				gameCanvas.setCommandListener(platformRequestThread);
		}

		log("Tracking : ------------------- enter IGP");

		if((TrackingSdk.getInstance()) != null) 
			TrackingSdk.trackEvent(51909, new Object[] {"IGP24", "N/A", new Integer(238556), new Integer(216525)});
			 
		// Opens the record store, creating it when it is missing, and then closes it again.
		javax.microedition.rms.RecordStore store = null;

		try{
			store = javax.microedition.rms.RecordStore.openRecordStore("igp19",false);
		}
		catch(Exception ex){
			try{
				store = javax.microedition.rms.RecordStore.openRecordStore("igp19",true);
			}
			catch(Exception exe){}
		}

		if(store!=null){
			try{
				javax.microedition.rms.RecordStore.closeRecordStore();
			}
			catch(Exception ex){
			}
		}
	}
	
	/**
	 * Maps the OK command to open (25) and the back command to back (26) through update.
	 */
	@Override
	public final void commandAction(Command aCommand)
	{
		if(hasListener) 
		{
			if(aCommand == firstLabelItem)
				update(25);
			else if(aCommand == secondLabelItem)
				update(26);
		}
	}

	/**
	 * Polls pendingUrl once a second while running. It opens a queued URL with platformRequest and
	 * waits 200 ms, then under the class lock returns to state 1 and clears the slot. All
	 * exceptions are swallowed, so a failing request still returns to the list.
	 */
	@Override
	public final void run()
	{
		log("platformRequest Thread alive!");
		log("Thread.activeCount() = " + Thread.activeCount());

		while(running)
		{
			try
			{
				if(pendingUrl != null)
				{
					platformUrl = pendingUrl;

					if(platformUrl != null && platformUrl.length() > 0)
					{
						playing = false;

						String platformUrlCopy = platformUrl;
						platformUrl = null;		
						log("urlPlatformRequest = " + platformUrlCopy);
						try {
							midlet.platformRequest(platformUrlCopy);
							Thread.sleep(200);
						} catch(Exception e) {}

						synchronized(IgpManager.class)
						{
							state = 1;
							pendingUrl = null;
						}
					}
					pendingUrl = null;
				}
				Thread.sleep(1000);
			}
			catch(Exception ex)
			{
			}
		}

		log("platformRequest Thread dead!");
	}

/**
 * Compared with the more_games_status property, ignoring case, in loadConfiguration.
 */
private static String onValue = "on";
private static String moreGamesUrlKey   =  "more_games_url";
private static String moreGamesStatusKey=  "more_games_status";
private static String moreGamesUrl		=	null;
private static String moreGamesStatus	=	null;
}
