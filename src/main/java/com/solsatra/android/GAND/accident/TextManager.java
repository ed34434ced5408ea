/*
 * Holds the language state and text helpers, and is the StringMapper that GLLib receives.
 * applyCurrentMode makes the singleton and registers it, then picks the system language if
 * supported, else -1. setLanguage turns -1 into language 0, reloads all fourteen text packages and
 * tells other managers. getText takes strings from GLLib and converts them for language 17.
 * getTextHolder hands out one shared MessageBuilder. The duration formatters split milliseconds
 * into days, hours, minutes and seconds and mark the units with localized suffix texts. mapString
 * rewrites strings for language 2 (a GLLib patch) and language 15 (glyph remapping).
 */
package com.solsatra.android.GAND.accident;

import com.solsatra.friends.SocialBridge;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.sns.NotificationManager;
import com.solsatra.android.GAND.notice.NoticeManager;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.screen.TextLabel;
import com.solsatra.android.wrapper.AppContext;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.render.StringMapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class TextManager implements StringMapper
{

    public TextManager()
    {
    }

    public static void formatAndSend(int iNumber, int iNumber2, TextLabel textLabel)
    {
        String zText = getText(16764);
        // Both numbers go into the shared builder, and its parts are passed with the built text so
        // the label receives the pieces and the final string together.
        MessageBuilder messageHolder = getTextHolder(16764).appendNumber(iNumber, 1).appendNumber(iNumber2, 1);
        textLabel.setItemsAndText(16764, messageHolder.parts, messageHolder.build());
    }

    private static void loadTextPackage(int iLangCode, int iFileId)
    {
        // The pack path is "/TEXT_" plus GLLib's code for the language, and the same pack name is
        // loaded into every slot.
        String zPackName = "/TEXT_" + GLLib.getLanguageCode(iLangCode);
        GeomUtil.logMessage((new StringBuilder()).append("_iLangCode:").append(iLangCode).toString());
        GeomUtil.logMessage((new StringBuilder()).append("zPackName:").append(zPackName).toString());
        if (texts == null)
        {
            // The first load creates 14 slots, so iFileId must be 0 to 13. A reload clears only
            // the slot being replaced.
            texts = new String[14][];
        } else
        {
            texts[iFileId] = null;
        }
        GeomUtil.logMessage((new StringBuilder()).append("Loading text package '").append(zPackName).append("'    fileId:0    storeIndex:").append(iFileId).toString());
        GLLib.loadTextPack(zPackName, iFileId);
        GeomUtil.logMessage("Text package loading DONE");
        int iCount = GLLib.getTextPackSize();
        GeomUtil.logMessage((new StringBuilder()).append("stringCount:").append(iCount).toString());
        // The slot holds a new array sized to the pack's string count. Its entries stay null here.
        texts[iFileId] = new String[iCount];
    }

    public static String transformText(String zText)
    {
        String zRes = zText;
        // Only currentLang 17 is converted. The chars are copied out, converted in place by GLLib
        // and rebuilt, and null passes through unchanged.
        if (currentLang == 17 && zText != null)
        {
            char aChars[] = new char[zText.length()];
            zText.getChars(0, zText.length(), aChars, 0);
            GLLib.convertChars(aChars, aChars.length);
            zRes = String.valueOf(aChars);
        }
        return zRes;
    }

    public static String formatDuration(long lDuration)
    {
        StringBuffer zDuration = new StringBuffer();
        long lDeltaSec = lDuration / 1000L;
        // Any partial second rounds up, so 1001 ms counts as 2 seconds.
        if (lDuration % 1000L > 0L)
        {
            lDeltaSec++;
        }
        int iSec = (int)(lDeltaSec % 60L);
        lDeltaSec /= 60L;
        int iMin = (int)(lDeltaSec % 60L);
        lDeltaSec /= 60L;
        int iHour = (int)(lDeltaSec % 24L);
        lDeltaSec /= 24L;
        boolean hasPrefix = false;
        if (lDeltaSec != 0L)
        {
            zDuration.append(lDeltaSec);
            zDuration.append(getText(29));
            hasPrefix = true;
        }
        if (iHour != 0)
        {
            if (hasPrefix)
            {
                zDuration.append(' ');
            }
            zDuration.append(iHour);
            zDuration.append(getText(30));
            hasPrefix = true;
        }
        if (iMin != 0)
        {
            if (hasPrefix)
            {
                zDuration.append(' ');
            }
            zDuration.append(iMin);
            zDuration.append(getText(31));
            hasPrefix = true;
        }
        // Seconds appear only when there are no days and no hours. 3,723,000 ms gives 1 hour and 2
        // minutes, and the 3 seconds are dropped. 0 ms gives "0" plus the seconds suffix.
        if (lDeltaSec == 0L && iHour == 0)
        {
            if (hasPrefix)
            {
                zDuration.append(' ');
            }
            zDuration.append(iSec);
            zDuration.append(getText(32));
        }
        return zDuration.toString();
    }

    public static String formatClock(long lDuration)
    {
        StringBuffer zTime = new StringBuffer();
        long lDeltaSec = lDuration / 1000L;
        if (lDuration % 1000L > 0L)
        {
            lDeltaSec++;
        }
        int iSec = (int)(lDeltaSec % 60L);
        lDeltaSec /= 60L;
        int iMin = (int)(lDeltaSec % 60L);
        lDeltaSec /= 60L;
        // Hours are not wrapped at 24. 3,723,000 ms gives "01:02:03", and 100 hours gives
        // "100:00:00".
        long lHour = lDeltaSec;
        if (lHour < 10L)
        {
            zTime.append('0');
        }
        zTime.append(lHour);
        zTime.append(':');
        if (iMin < 10)
        {
            zTime.append('0');
        }
        zTime.append(iMin);
        zTime.append(':');
        if (iSec < 10)
        {
            zTime.append('0');
        }
        return zTime.append(iSec).toString();
    }

    public static void loadAllTexts(int iLangCode)
    {
        // Logs the stored language, not iLangCode, then fills every slot from 0 to 13 in this
        // fixed order.
        GeomUtil.logMessage((new StringBuilder()).append("LANGUAGE: loadText ").append(language).toString());
        loadTextPackage(iLangCode, 6);
        loadTextPackage(iLangCode, 2);
        loadTextPackage(iLangCode, 7);
        loadTextPackage(iLangCode, 5);
        loadTextPackage(iLangCode, 10);
        loadTextPackage(iLangCode, 0);
        loadTextPackage(iLangCode, 3);
        loadTextPackage(iLangCode, 9);
        loadTextPackage(iLangCode, 11);
        loadTextPackage(iLangCode, 1);
        loadTextPackage(iLangCode, 4);
        loadTextPackage(iLangCode, 12);
        loadTextPackage(iLangCode, 13);
        loadTextPackage(iLangCode, 8);
    }

    public static String getText(int iId)
    {
        String zText = GLLib.getString(iId);
        return transformText(zText);
    }

    public static MessageBuilder getTextHolder(int iId)
    {
        String zResult = getText(iId);
        // Every call resets and returns the same shared builder, so each result must be built
        // before the next call. formatElapsed builds each part before asking for the next.
        scratch.template = zResult;
        scratch.parts.clear();
        scratch.argCount = 0;
        return scratch;
    }

    public static String formatTimeString(int tks)
    {
        int sec;
        if (tks < 0)
        {
            // Negative input clamps to 0, and partial seconds are dropped, not rounded up.
            tks = 0;
        }
        sec = tks / 1000;
        tks = sec / 60;
        sec -= tks * 60;
        int i = tks / 60;
        tks -= i * 60;
        String s = "";
        // Hours show only when nonzero, without padding. 3,723,000 ms gives "1:02:03", and 65,000
        // ms gives "01:05".
        if (i > 0)
        {
        	s = (new StringBuilder(String.valueOf(s))).append(i).toString();
        	s += ":";
        }
        String hh;
        if (tks > 9)
        {
        	hh = String.valueOf(tks);
        } else
        {
        	hh = (new StringBuilder("0")).append(tks).toString();
        }
        s = (new StringBuilder(String.valueOf(s))).append(hh).append(":").toString();
        hh = sec <= 9 ? (new StringBuilder("0")).append(sec).toString() : String.valueOf(sec);
        s = (new StringBuilder(String.valueOf(s))).append(hh).toString();
        return s;
    }

    public static final String formatElapsed(int elapsedMillis)
    {
        int remainingSec = elapsedMillis / 1000;
        int remainingMin = 0;
        boolean hasHours = false;
        StringBuffer time = new StringBuffer();
        time.setLength(0);
        // Each zero part is skipped, so 0 ms or any negative input gives an empty string, and
        // 3,600,000 ms gives only the hours text.
        if(remainingSec < 60) {
            remainingMin = 0;
        } else {
            remainingMin = remainingSec / 60;
            remainingSec %= 60;
        }
        if(remainingMin >= 60) {
            int hours = remainingMin / 60;
            hasHours = true;
            remainingMin %= 60;
            time.append(getTextHolder(54).appendNumber(hours, 1).build());
        }
        if(remainingMin > 0) {
            // hasHours here means that some part was already written, so a space is needed before
            // the next part.
            if(hasHours)
                time.append(' ');
            time.append(getTextHolder(55).appendNumber(remainingMin, 1).build());
            hasHours = true;
        }
        if(remainingSec > 0) {
            if(hasHours) {
                time.append(' ');
            }
            time.append(getTextHolder(56).appendNumber(remainingSec, 1).build());
            hasHours = true;
        }
        return time.toString();
    }

    public static int getHeaderId(int eventId)
    {
        if (eventId == 4)
        {
            return 16521;
        } else
        {
            return 16522;
        }
    }

    public static boolean setLanguage(int newLang)
    {
        // Returns false and reloads nothing when the language is unchanged.
        if (currentLang == newLang)
        {
            return false;
        }
        currentLang = newLang;
        // currentLang keeps -1 to mean "not set", while language falls back to 0 so it is always
        // usable as a language index.
        if (currentLang == -1)
        {
            newLang = 0;
        }
        language = newLang;
        AppContext.setLanguage(GLLib.getLanguageCode(language));
        if (ScreenManager.getInstance() != null)
        {
            ScreenManager.getInstance().effects.clear();
        }
        // The cache is cleared and the font chosen before texts reload, and the other managers are
        // told only after the new texts are in place.
        GLLib.clearTextCache();
        FontManager.selectFontForState(language);
        loadAllTexts(language);
        NotificationManager.getInstance().setRegistrationId(GLLib.getLanguageCode(language));
        NoticeManager.getInstance().refreshAll();
        AdsRewardManager.getInstance();
        AdsRewardManager.sendAdEvent();
        OnlineManager.getProfileHandler().markPending(true);
        SocialBridge.setType(1);
        OnlineManager.loadDownloadLink();
        SaveManager.markDirty(0);
        return true;
    }

    private static synchronized void createInstance()
    {
        instance = new TextManager();
    }

    public static String formatHourMinute(int currentTime, boolean params)
    {
        String zResult;
        String hh;
        String mm;
        String ss;
        // Splits milliseconds into whole hours, minutes and seconds, but returns only unpadded
        // hours and two-digit minutes: 3,723,000 ms gives "1:02".
        int hour = currentTime/3600000;
        currentTime -= hour * 3600000;
        int min = currentTime/60000;
        currentTime -= min * 60000;
        int sec = currentTime/1000;
        hh = "" + hour;
        if(min >= 10)
            mm = (new StringBuilder()).append("").append(min).toString();
        else
            mm = (new StringBuilder()).append("0").append(min).toString();
        if(sec >= 10)
            ss = (new StringBuilder()).append("").append(sec).toString();
        else
            ss = (new StringBuilder()).append("0").append(sec).toString();
        zResult = (new StringBuilder()).append("").append(hh).toString();
        zResult = (new StringBuilder()).append(zResult).append(":").append(mm).toString();
        return zResult;
    }

    public static boolean isTextLoaded()
    {
        return texts != null;
    }

    public static int getCurrentLang()
    {
        return currentLang;
    }

    public static int getLanguage()
    {
        return language;
    }

    public static boolean isLanguageSet()
    {
        return currentLang != -1;
    }

    public static boolean isSupportedGameMode()
    {
        boolean isSupported = false;
        int i = GLLib.getSystemLanguage();
        // Listed system languages are supported, 7 and 9 only for the Google Play store build, and
        // all others are not.
        switch (i)
        {
        case 0: 
        case 1: 
        case 2: 
        case 3: 
        case 4: 
        case 5: 
        case 10: 
        case 11: 
        case 12: 
        case 15: 
        case 16: 
        case 17: 
        case 20: 
            isSupported = true;
            break;
        case 6: 
        case 8: 
        default:
            isSupported = false;
            break;
        case 7: 
        case 9: 
            isSupported = false;
            if (GeomUtil.isGooglePlayShop())
            {
                isSupported = true;
            }
            break;
        }
        return isSupported;
    }

    public static boolean applyCurrentMode()
    {
        if (instance == null)
        {
            createInstance();
        }
        // The mapper is set again on every call, even when the language does not change.
        GLLib.setStringMapper(instance);
        boolean isLanguageChaged = false;
        if (isSupportedGameMode())
        {
            isLanguageChaged = setLanguage(GLLib.getSystemLanguage());
        } else
        {
            // Unsupported system languages reach setLanguage as -1, which loads language 0.
            isLanguageChaged = setLanguage(-1);
        }
        return isLanguageChaged;
    }

    @Override
    public final String mapString(String pString)
    {
        String retString;
        retString = pString;
        if (pString == null)
        {
            pString = null;
        } else
        {
        	// Language 2 goes through GLLib's string patch, language 15 through the remap below,
        	// and every other language passes unchanged.
        	if (language != 15)
    		{
    			if (language == 2)
    			{
    				retString = GLLib.applyStringPatch(retString, 2);
    			}
    		}
    		else
    		{
	            // Thai: remap combining marks to their positioned glyph variants
	            int length = retString.length();
	            char chars[] = retString.toCharArray();
	            boolean forceSecondDiac = false;
	            boolean isConsonant = false;
	            boolean isVowel = false;
	            boolean vowelKeepState = false;
	            for (int i = 0; i < length; i++)
	            {
	                int charCode = chars[i];
	                // These three codes clear the mark flags and set vowelKeepState, so the marks
	                // that directly follow take the shifted variants below.
	                if (charCode == 3611 || charCode == 3613 || charCode == 3615)
	                {
	                    isConsonant = false;
	                    isVowel = false;
	                    vowelKeepState = true;
	                } else
	                if (charCode == 3654)
	                {
	                    // A space or '|' just before this character becomes a non-breaking space,
	                    // so a line break cannot separate the two.
	                    if (i > 0 && (chars[i - 1] == '|' || chars[i - 1] == ' '))
	                    {
	                        chars[i - 1] = '\u00a0';
	                    }
	                } else
	                if (charCode == 3633 || charCode == 3655 || charCode >= 3635 && charCode <= 3639 || charCode >= 3661 && charCode <= 3662)
	                {
	                    isConsonant = true;
	                } else
	                if (charCode >= 3656 && charCode <= 3660)
	                {
	                    // In the last position the mark is always treated as a plain vowel, since
	                    // there is no next character to look at.
	                    if (i >= length - 1 || chars[i + 1] != '\u0E33')
	                    {
	                        isVowel = true;
	                    } else
	                    {
	                        forceSecondDiac = true;
	                        isVowel = true;
	                    }
	                } else
	                {
	                    // Any other character resets all flags, so remapping applies only within a
	                    // run of marks.
	                    isConsonant = isVowel = false;
	                    vowelKeepState = false;
	                    forceSecondDiac = false;
	                }
	                if (isConsonant || isVowel)
	                {
	                    if (isConsonant && vowelKeepState)
	                    {
	                        // The table remap applies only when a mark flagged as isConsonant
	                        // follows a trigger code.
	                        switch (charCode)
	                        {
	                        case 3633: 
	                            charCode = 3676;
	                            break;

	                        case 3635: 
	                            charCode = 3697;
	                            break;

	                        case 3636: 
	                            charCode = 3677;
	                            break;

	                        case 3637: 
	                            charCode = 3678;
	                            break;

	                        case 3638: 
	                            charCode = 3679;
	                            break;

	                        case 3639: 
	                            charCode = 3680;
	                            break;

	                        case 3655: 
	                            charCode = 3684;
	                            break;

	                        case 3660: 
	                            charCode = 3681;
	                            break;

	                        case 3661: 
	                            charCode = 3682;
	                            break;

	                        case 3662: 
	                            charCode = 3683;
	                            break;
	                        }
	                    }
	                    if (isVowel)
	                    {
	                        if (charCode == 3660)
	                        {
	                            if (isConsonant)
	                            {
	                                charCode = 3698;
	                            }
	                        } else
	                        if (!isConsonant && !vowelKeepState && !forceSecondDiac)
	                        {
	                            // The offset depends on the flags: a mark with no flags set moves
	                            // by 29, so 3656 becomes 3685. After a trigger and a
	                            // consonant-class mark it moves by 33, and after a trigger alone
	                            // by 37. With forceSecondDiac and no consonant it keeps its code.
	                            charCode += 29;
	                        } else
	                        if (isConsonant && vowelKeepState)
	                        {
	                            charCode += 33;
	                        } else
	                        if (!isConsonant && vowelKeepState && !forceSecondDiac)
	                        {
	                            charCode += 37;
	                        }
	                    }
	                    chars[i] = (char)charCode;
	                }
	            }

	            retString = new String(chars);
    		}
        }
        return retString;
    }

    /**
     * -1 means no language chosen yet, and isLanguageSet tests for it.
     */
    private static int currentLang = -1;
    private static String texts[][] = null;
    private static ArrayList<Integer> textIds = new ArrayList<Integer>();
    public static int language = 0;
    /**
     * Shared by every getTextHolder call.
     */
    private static MessageBuilder scratch = new MessageBuilder(null);
    private static TextManager instance = null;

    static 
    {
        new Date();
        textIds.add(Integer.valueOf(0));
        textIds.add(Integer.valueOf(2));
        textIds.add(Integer.valueOf(3));
        textIds.add(Integer.valueOf(1));
        textIds.add(Integer.valueOf(4));
        textIds.add(Integer.valueOf(5));
        textIds.add(Integer.valueOf(10));
        textIds.add(Integer.valueOf(11));
        textIds.add(Integer.valueOf(15));
        textIds.add(Integer.valueOf(20));

        textIds.add(Integer.valueOf(17));
        textIds.add(Integer.valueOf(16));
        textIds.add(Integer.valueOf(12));

        String storeUrl = GLLib.getConfigValue("GAME-SHOP");
        // Languages 7 and 9 join the list only when the GAME-SHOP config value is not "shop".
        if (!storeUrl.equals("shop"))
        {
            textIds.add(Integer.valueOf(7));
            textIds.add(Integer.valueOf(9));
        }
        new SimpleDateFormat();
        new StringBuffer();
    }
}
