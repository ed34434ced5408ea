package com.solsatra.android.GAND.resources;

/**
 * Relative paths of the game's data folders. The TEXT_* entries hold one text
 * folder per language.
 */
public interface ResourcePaths {
	/**
	 * An index into this array selects one folder, so inserting or reordering entries changes
	 * which folder every later index refers to.
	 */
	public static final String[] gamePackNames = { 	"/G",
											"/CITYDATA",
											"/DB",
											"/FONT",
											"/FONT_MAPPING",
											"/IMAGES",
											"/MATH",
											"/MODELS",
											"/QUESTS",
											"/SOUNDS",	
											"/SOUNDDATA",
											"/SPRITES",		
											"/TEXTURES",	
											"/TEXTURES_ETC",
											"/TILEMAPS",
											"/TEXT_EN",
											"/TEXT_DE",
											"/TEXT_FR",
											"/TEXT_IT",
											"/TEXT_ES",
											"/TEXT_BR",
											"/TEXT_RU",
											"/TEXT_TR",
											"/TEXT_PL",
											/* Thai language */
											"/TEXT_TH",
											"/TEXT_VI",
											"/TEXT_AR",
											"/TEXT_ES_LATAM",
											"/TEXT_JP",
											"/TEXT_KR" };

}
