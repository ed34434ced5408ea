package com.solsatra.gllib.stream;

import android.util.Base64;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.endpoint.seshat.DeleteDataRequest;
import com.solsatra.gllib.endpoint.seshat.GetDataRequest;
import com.solsatra.gllib.endpoint.seshat.PutDataRequest;
import com.solsatra.gllib.federation.SeshatRequests;
import com.solsatra.gllib.federation.RequestBase;
import com.solsatra.gllib.federation.ResponseHolder;
import com.solsatra.gllib.federation.ServiceClient;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Savegames in the account's cloud storage (seshat data). Each save is a data key holding the
 * bytes as Base64; the key "savegames" indexes them with their date, description and owner, and
 * "savegame_latest" names the newest. One command runs at a time on a CommandThread, waiting on
 * the request queue; the game polls getCompletedRequest for its code: 1 upload, 2 file list,
 * 3 latest save, 4 load by key, 5 file load, 6 flush.
 */
public final class CloudStorage
{
	private static final String INDEX_KEY = "savegames";
	private static final String LATEST_KEY = "savegame_latest";

	static int currentCommand;
	private static int completedRequest;
	private static ServiceClient account;
	private static String credential;
	private static int responseCode;
	private static JSONObject jsonResult;
	private static Vector fileList;
	private static boolean cacheEnabled = true;
	private static final HashMap<String, byte[]> downloads = new HashMap<String, byte[]>();
	private static String openedId;
	private static byte[] uploadData;
	private static String uploadId;
	private static String uploadDescription;
	private static int keepRecords;
	private static boolean fallbackTried;

	private CloudStorage() {}

	public static void setAccount(ServiceClient client)
	{
		account = client;
	}

	public static void setCredential(String name)
	{
		credential = name;
	}

	public static String getCredential()
	{
		return credential;
	}

	public static void enableCache()
	{
		cacheEnabled = true;
	}

	/** Stops keeping downloads and drops the one kept under requestId. */
	public static void disableCache(String requestId)
	{
		cacheEnabled = false;
		downloads.remove(requestId);
	}

	/** Returns and clears the code of the command finished since the last call, 0 if none. */
	public static synchronized int getCompletedRequest()
	{
		int request = completedRequest;
		completedRequest = 0;
		return request;
	}

	/** 0 on success, else the HTTP status of the failed step (404 when nothing is stored). */
	public static int getResponseCode()
	{
		return responseCode;
	}

	public static JSONObject getJsonResult()
	{
		return jsonResult;
	}

	public static Vector getFileList()
	{
		return fileList;
	}

	/** 0 when a download is kept under requestId; it then becomes the data that getData returns. */
	public static int openData(String requestId)
	{
		if (!downloads.containsKey(requestId))
		{
			return -1;
		}
		openedId = requestId;
		return 0;
	}

	public static byte[] getData()
	{
		return downloads.get(openedId);
	}

	/** The download kept under requestId, or null: a save of that name (SaveStore) reads it. */
	static byte[] getKept(String requestId)
	{
		return downloads.get(requestId);
	}

	/** Closes the opened data; it stays kept for a later load while the cache is on. */
	public static void releaseData()
	{
		if (!cacheEnabled)
		{
			downloads.remove(openedId);
		}
		openedId = null;
	}

	public static void beginUpload(String requestId)
	{
		uploadId = requestId;
		uploadData = null;
	}

	public static void setData(byte[] data, int length)
	{
		uploadData = new byte[length];
		System.arraycopy(data, 0, uploadData, 0, length);
	}

	/** Stores the data given to setData as a new save, keeping the newest keep saves. */
	public static void upload(String description, boolean replace, byte keep)
	{
		uploadDescription = description;
		keepRecords = keep;
		start(1, new Object[0]);
	}

	public static void requestLatest(String requestId)
	{
		fallbackTried = false;
		start(3, new Object[] { requestId });
	}

	public static void requestByKey(String key, String requestId)
	{
		start(4, new Object[] { key, requestId });
	}

	public static void requestFile(String requestId, Packet file)
	{
		start(5, new Object[] { requestId, file });
	}

	/** Drops every kept download once the requests sent before it are answered. */
	public static void flush()
	{
		start(6, new Object[0]);
	}

	/**
	 * After the latest save was not found, lists the saves instead, once. Returns true when the
	 * listing started.
	 */
	public static boolean tryFallback()
	{
		if (fallbackTried)
		{
			return false;
		}
		fallbackTried = true;
		start(2, new Object[0]);
		return true;
	}

	private static void start(int command, Object[] args)
	{
		currentCommand = command;
		new CommandThread(args).start();
	}

	/** Called on the command thread once a command has run. */
	static synchronized void finish()
	{
		completedRequest = currentCommand;
	}

	private static SeshatRequests storage()
	{
		return account.getStorageService();
	}

	private static ResponseHolder await(RequestBase request)
	{
		while (!request.hasResponse())
		{
			try
			{
				Thread.sleep(10L);
			}
			catch (InterruptedException e)
			{
				GLLib.logException(e);
			}
		}
		return request.getResponse();
	}

	/** Sets responseCode from the answer; returns its body, or null on failure. */
	private static String read(String key)
	{
		ResponseHolder answer = await(storage().request(new GetDataRequest(key), "cloud_get", null));
		responseCode = answer.isFailed() ? answer.response.statusCode : 0;
		return answer.isFailed() ? null : answer.getBody();
	}

	private static boolean write(String key, String value)
	{
		ResponseHolder answer = await(storage().request(new PutDataRequest(key, value), "cloud_put", null));
		responseCode = answer.isFailed() ? answer.response.statusCode : 0;
		return !answer.isFailed();
	}

	/** The index entries, oldest first; an account without saves has none. */
	private static JSONArray readIndex() throws JSONException
	{
		String text = read(INDEX_KEY);
		if (text == null)
		{
			if (responseCode != 404)
			{
				return null;
			}
			responseCode = 0;
			return new JSONArray();
		}
		return new JSONObject(text).getJSONArray("files");
	}

	private static void keep(String requestId, String key)
	{
		String text = read(key);
		if (text != null && cacheEnabled)
		{
			downloads.put(requestId, Base64.decode(text, Base64.NO_WRAP));
		}
	}

	static void runUpload()
	{
		try
		{
			JSONArray index = readIndex();
			if (index == null)
			{
				return;
			}
			long now = GLLib.getCurrentTimeMillis();
			long date = now / 1000L;
			String key = "savegame_" + now;
			if (!write(key, Base64.encodeToString(uploadData, Base64.NO_WRAP)))
			{
				return;
			}
			JSONObject entry = new JSONObject();
			entry.put("SeshatFileKey", key);
			entry.put("Date", String.valueOf(date));
			entry.put("Description", uploadDescription);
			entry.put("GLUID", uploadId);
			entry.put("Owner", credential);
			JSONArray kept = new JSONArray();
			int drop = index.length() + 1 - Math.max(1, keepRecords);
			for (int i = 0; i < index.length(); i++)
			{
				if (i < drop)
				{
					await(storage().request(new DeleteDataRequest(index.getJSONObject(i).getString("SeshatFileKey")), "cloud_delete", null));
				}
				else
				{
					kept.put(index.getJSONObject(i));
				}
			}
			kept.put(entry);
			if (write(INDEX_KEY, new JSONObject().put("files", kept).toString()))
			{
				write(LATEST_KEY, entry.toString());
			}
		}
		catch (JSONException e)
		{
			GLLib.logException(e);
			responseCode = 500;
		}
	}

	static void runFileList()
	{
		fileList = new Vector();
		try
		{
			JSONArray index = readIndex();
			if (index == null)
			{
				return;
			}
			for (int i = 0; i < index.length(); i++)
			{
				JSONObject entry = index.getJSONObject(i);
				Packet file = new Packet();
				file.userName = entry.optString("Owner", credential);
				file.timestamp = Long.parseLong(entry.getString("Date"));
				file.addKey(entry.getString("SeshatFileKey"));
				file.description = entry.optString("Description");
				file.token = entry.optString("GLUID");
				fileList.addElement(file);
			}
		}
		catch (JSONException e)
		{
			GLLib.logException(e);
			responseCode = 500;
		}
	}

	/** The newest save's entry becomes the JSON result and its data is kept under requestId. */
	static void runLatest(String requestId)
	{
		jsonResult = null;
		String text = read(LATEST_KEY);
		if (text == null)
		{
			return;
		}
		try
		{
			JSONObject latest = new JSONObject(text);
			keep(requestId, latest.getString("SeshatFileKey"));
			jsonResult = latest;
		}
		catch (JSONException e)
		{
			GLLib.logException(e);
			responseCode = 500;
		}
	}

	/** A customer-care restore message names its save as the index does (SeshatFileKey). */
	static void runKeyLoad(String key, String requestId)
	{
		try
		{
			keep(requestId, key.startsWith("{") ? new JSONObject(key).getString("SeshatFileKey") : key);
		}
		catch (JSONException e)
		{
			responseCode = 404;
		}
	}

	static void runFileLoad(String requestId, Packet file)
	{
		String key = file.lastKey();
		keep(requestId, key);
		if (responseCode == 0 && downloads.containsKey(requestId))
		{
			file.append(new ByteData(downloads.get(requestId)));
		}
	}

	static void runFlush()
	{
		downloads.clear();
		openedId = null;
		responseCode = 0;
	}
}
