/*
 * Returns a random offline banner's HTML, taken either from app-private files or from bundled
 * assets and chosen by a variant index set with setVariant. File banners sit at
 * <files>/glads/offline/banners/<name>/<name>_<variant>.html, and a name counts only if that file
 * exists. Asset banners sit at ads/banners/<size>/<name>/<name>_<language>.html, where language is
 * AdManager.languages[variant] with languages[0] as fallback. Both public readers return an empty
 * string when nothing is found or a read fails.
 */
package com.solsatra.glads;

import com.solsatra.android.wrapper.AppContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

final class OfflineBannerStore
{
	private static String offlineBannerDir;
	private static String assetBannerDir;
	/**
	 * Used both as the numeric file suffix and as an index into AdManager.languages, so it must be
	 * a valid index for the asset reader.
	 */
	private static int variant;
	private static boolean listed;
	private static boolean loaded;
	
	static
	{
		OfflineBannerStore.listed = false;
		OfflineBannerStore.loaded = false;
		OfflineBannerStore.offlineBannerDir = "/glads/offline/banners/";
		OfflineBannerStore.assetBannerDir = "ads/banners/";
	}
	
	private static String[] listOfflineBannerNames()
	{
		final ArrayList<String> ads = new ArrayList<String>();
		// Only one base directory is scanned; if it does not exist, no names are returned.
		final File[] array = { new File(AppContext.getContext().getFilesDir().getAbsolutePath() + OfflineBannerStore.offlineBannerDir) };
		final File[] bases;
		int baseCount = (bases = array).length;
		for (int baseIndex = 0; baseIndex < baseCount; ++baseIndex)
		{
			final File base = bases[baseIndex];
			if (base.exists())
			{
				final String[] children;
				int childCount = (children = base.list()).length;
				for (int childIndex = 0; childIndex < childCount; ++childIndex)
				{
					final String child = children[childIndex];
					// For example, child "abc" with variant 2 qualifies only if abc/abc_2.html
					// exists.
					final File htmlFile = new File(AppContext.getContext().getFilesDir().getAbsolutePath() + OfflineBannerStore.offlineBannerDir + child, child + "_" + OfflineBannerStore.variant + ".html");
					if (htmlFile.exists())
					{
						ads.add(child);
					}
				}
			}
		}
		return ads.toArray(new String[0]);
	}
	
	public static String readRandomOfflineBanner()
	{
		String html = "";
		final String[] names = listOfflineBannerNames();
		if (names.length == 0)
		{
			html = "";
		}
		else
		{
			// A new Random is created on each call and picks uniformly among the qualifying names.
			final String name = names[new Random().nextInt(names.length)];
			final String path = AppContext.getContext().getFilesDir().getAbsolutePath() + OfflineBannerStore.offlineBannerDir + name + "/" + name + "_" + OfflineBannerStore.variant + ".html";
			html = readFile(path);
			if (html == null)
			{
				html = "";
			}
		}
		return html;
	}
	
	public static String readRandomAssetBanner()
	{
		String html = "";
		final String[] names = listAssetBanners();
		if (names.length == 0)
		{
			html = "";
		}
		else
		{
			final String name = names[new Random().nextInt(names.length)];
			// Asset names come straight from the directory listing without checking that the
			// language file exists, which is why a missing file falls back below.
			final String path = OfflineBannerStore.assetBannerDir + getAssetSizeFolder() + "/" + name + "/" + name + "_" + AdManager.languages[OfflineBannerStore.variant] + ".html";
			html = readAsset(path);
			if (html == null)
			{
				// Fallback to the first language entry when the variant's file cannot be read.
				final String english_path = OfflineBannerStore.assetBannerDir + getAssetSizeFolder() + "/" + name + "/" + name + "_" + AdManager.languages[0] + ".html";
				html = readAsset(english_path);
			}
			if (html == null)
			{
				html = "";
			}
		}
		return html;
	}
	
	private static String getAssetSizeFolder()
	{
		String size = "medium";
		// Phones get "medium"; tablets get "large", or "xlarge" when HD.
		if (!AdManager.isTablet())
		{
			size = "medium";
		}
		else if (!AdManager.isHd())
		{
			size = "large";
		}
		else
		{
			size = "xlarge";
		}
		
		return size;
	}
	
	private static String[] listAssetBanners()
	{
		String[] ads;
		try
		{
			// A listing failure yields an empty list, so the reader returns an empty string.
			ads = AppContext.getContext().getAssets().list(OfflineBannerStore.assetBannerDir + getAssetSizeFolder());
		}
		catch (IOException e)
		{
			ads = new String[0];
		}
		return ads;
	}
	
	private static String readAsset(final String path)
	{
		String text;
		try
		{
			String s = "";
			final InputStream is = AppContext.getContext().getAssets().open(path);
			int len;
			// Reads in chunks of up to 102400 bytes, keeping the whole decoded buffer only for a
			// full chunk and cutting it to len otherwise.
			final byte[] buffer = new byte[102400];
			while ((len = is.read(buffer)) != -1)
			{
				if (len == 102400)
				{
					s += new String(buffer);
				}
				else
				{
					s += new String(buffer).substring(0, len);
				}
			}
			is.close();
			text = s;
		}
		catch (Exception ex)
		{
			text = null;
		}
		return text;
	}
	
	private static String readFile(final String path)
	{
		String s = "";
		try
		{
			final File file = new File(path);
			final FileReader fr = new FileReader(file);
			// Reads in chunks of up to 102400 characters, appending only the characters actually
			// read.
			final char[] buffer = new char[102400];
			int len = 0;
			while ((len = fr.read(buffer)) != -1)
			{
				if (len == 102400)
				{
					s += new String(buffer);
				}
				else
				{
					s += new String(buffer).substring(0, len);
				}
			}
			fr.close();
			return s;
		}
		catch (FileNotFoundException e)
		{
			s = null;
		}
		catch (IOException e2)
		{
			s = null;
		}
		return s;
	}
	
	public static void setVariant(final int variant)
	{
		OfflineBannerStore.variant = variant;
	}
}
