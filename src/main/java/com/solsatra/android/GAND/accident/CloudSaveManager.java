/*
 * Coordinates cloud save traffic through the static CloudStorage client: startLoad, startSave and
 * startUpload issue requests, and pollState, called repeatedly, reads the completed request code
 * and routes it to onListLoaded or onLoadCompleted, which set state and notify a one-shot
 * listener. An entry from the latest-save query counts as already fetched, while a file-list entry
 * needs a second file request, so one load can span two polls. state gates new requests through
 * isBusy, and load or save calls it turns away are kept pending and retried at the end of each
 * poll.
 */
package com.solsatra.android.GAND.accident;

import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.screen.RestartScreen;
import com.solsatra.android.GAND.social.SocialId;
import com.solsatra.android.GAND.sns.ItemHolder;
import com.solsatra.android.GAND.sns.SessionState;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.endpoint.seshat.DeleteDataRequest;
import com.solsatra.gllib.stream.CloudStorage;
import com.solsatra.gllib.stream.Packet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONObject;

public final class CloudSaveManager 
{

	/**
	 * Indexed by slot; canSyncSlot compares the time since lastSyncTimes[slot] against the entry.
	 */
	private static final long[] retryIntervals =
	{
		4 * 60 * 60 * 1000, //  4 hours
		       5 * 60 * 1000  //  5 minutes
	};

	private final static int REASON_TIMER = 0;
	private final static int REASON_IAP   = 1;
	private final static int REASON_CONFLICT = 2;
	
	private static CloudSaveManager instance = null;

	/**
	 * Cleared by notifyListener after one call, so each request reports to it at most once.
	 */
	private IndexCallback listener = null;
	/**
	 * Candidate saves, cleared only by startLoad and appended by pollState for completed requests
	 * 2 and 3.
	 */
	private ArrayList<ItemHolder> savegames = new ArrayList<ItemHolder>();
	
	/**
	 * Set to 3 when a request is issued, 2 on success, 4 when no save exists, 5 or 6 on load
	 * failures, 7 on upload failure and 8 on list failure.
	 */
	int state = 0;
	
	public SessionState cloudData = new SessionState();
	
	/**
	 * Slot of the last upload; its lastSyncTimes entry is stamped when the upload succeeds.
	 */
	private int slot = 0;
	public long[] lastSyncTimes = new long[2];

	boolean saveAvailable = false;

	private String pendingKey = null;
	private IndexCallback pendingListener = null;
	
	private SocialId pendingSaveRequest = null;
	private IndexCallback pendingRequestListener = null;
	
	/**
	 * Per-slot reason codes, mapped to labels and reset by consumeResultReason.
	 */
	public int[] resultReasons = new int[2];
	
	public CloudSaveManager()
	{
		// Both slots start at construction time, so canSyncSlot waits a full interval after start:
		// slot 1 becomes eligible after 5 minutes.
		for (int i = 0; i < 2; ++ i)
		{
			lastSyncTimes[i] = TimerManager.getCurrentTime();
		}
	}
	
	public static void setCloudSaveEnabled(boolean enabled)
	{
		if (enabled)
		{
			CloudStorage.enableCache();
		}
		else
		{
			CloudStorage.disableCache("LBC_CC");
		}
	}
	/**
	 * Parses the fetched bytes as a RecordStore and accepts them only if record 29171 holds a flag
	 * SaveManager.isValidFlag approves; then it copies records 29172 to 29175 and the latest
	 * save's token and time into cloudData. A bad response code gives state 5, unreadable or
	 * rejected data gives state 6.
	 */
	private void onLoadCompleted(int responseCode, String i_requestId)
	{
		boolean result = false;
		if (responseCode == 0)
		{
			GLLib.debugLog("CloudSaveGameMgr: Load Completed");
			if (CloudStorage.openData(i_requestId) == 0)
			{
				byte[] temp = CloudStorage.getData();
				if (CloudStorage.getResponseCode() == 0)
				{
					// The data is released before parsing; the bytes stay available through temp.
					CloudStorage.releaseData();		
					ByteArrayInputStream byteStream = new ByteArrayInputStream(temp);
					DataInputStream dataStream = new DataInputStream(byteStream);	
					RecordStore storage = new RecordStore();
					storage.load(dataStream);
					int flag = 0;
					flag = storage.get(29171).getInt(0);
					if (SaveManager.isValidFlag(flag))
					{
						cloudData.requestId = i_requestId;
						ItemHolder holder = findLatestSave();
						if (holder != null)
						{
							cloudData.payload = holder.itemInfo.token;
							// Save timestamps are in seconds and become milliseconds here: 1200
							// gives 1,200,000.
							cloudData.expiresMs = holder.itemInfo.timestamp * 1000L;
						}
						cloudData.state = storage.get(29172).getInt(0);
						cloudData.status = storage.get(29173).getInt(0);
						cloudData.retryCount = storage.get(29174).getInt(0);
						cloudData.timestampMs = storage.get(29175).getLong(0L);
						result = true;				
					}	
				}
				else
				{
					CloudStorage.releaseData();
				}
			}
			if (result)
			{
				state = 2;
			}
			else
			{
				GLLib.debugLog("CloudSaveGameMgr: Load failed (data error)");
				state = 6;
			}			
		}
		else
		{
			GLLib.debugLog("CloudSaveGameMgr: Load failed, i_responseCode = " + responseCode);
			state = 5;
		}
				
		notifyListener();	
	}
	
	private void onListLoaded(int responseCode)
	{
		// Reset first, so a failed listing leaves no values from an earlier load.
		cloudData.reset();
		if (responseCode == 0)
		{
			GLLib.debugLog("CloudSaveGameManager: Loaded savegames list");
			
			boolean savesExists = !savegames.isEmpty();
			if (savesExists)
			{
				ItemHolder latest = findLatestSave();
				// The latest save is looked up again by its last key, taking the first entry with
				// that key.
				String latestKey = (latest != null) ? latest.itemInfo.lastKey() : "";
				ItemHolder item = null;
				for (int i = 0; i < savegames.size(); i ++)
				{
					ItemHolder temp = savegames.get(i);
					if (temp.itemInfo.lastKey().equals(latestKey))
					{
						item = temp;
						break;
					}
				}
				
				if (item != null)
				{
					// Count 1 entries come from the latest-save JSON and complete at once under
					// "LBC_CD"; count 0 entries come from a file list and need a file request,
					// answered later as completed request 5. Other counts do nothing.
					switch (item.count)
					{
						case 0 : CloudStorage.requestFile("LBC_CL", item.itemInfo); break;
						case 1 : onLoadCompleted(0, "LBC_CD"); break;
					}
				}
				// Returns without notifying; the listener is told later by onLoadCompleted.
				return;
			}
			else
			{
				state = 4;
			}
		}
		else
		{
			GLLib.debugLog("CloudSaveGameMgr: Failed to load savegames list, responseCode = " + responseCode);
			// A 404 is treated like an empty list and gives state 4.
			if (responseCode == 404)
			{
				state = 4;
			}
			else
			{
				state = 8;
			}
		}
		notifyListener();
	}

	public static CloudSaveManager getInstance()
	{
		if (instance == null)
		{
			instance = new CloudSaveManager();
		}
		return instance;
	}
	
	/**
	 * True for every state other than 0 and 3.
	 */
	private boolean isBusy()
	{
		return state != 3 && state != 0;
	}

	/**
	 * Sends a delete request for the named file under the current social account and credential,
	 * then flushes the client.
	 */
	public static void backupDedicatedSlot()
	{
		CloudStorage.setAccount(OnlineManager.getSocialStorage());
		CloudStorage.setCredential(OnlineManager.getCredential().toString());
		DeleteDataRequest rec = new DeleteDataRequest("game_dedicated_slot.dat");
		OnlineManager.getSocialStorage().getStorageService().request(rec, "", null);
		CloudStorage.flush();
	}
	
	/**
	 * Returns the entry with the largest timestamp. Ties keep the lower index. Returns null on an
	 * empty list.
	 */
	private ItemHolder findLatestSave()
	{
		if (savegames.size() == 0)
		{
			return null;
		}
		int index = 0;
		for (int i = 1; i < savegames.size(); ++ i)
		{
			if (savegames.get(index).itemInfo.timestamp < savegames.get(i).itemInfo.timestamp)
			{
				index = i;
			}
		}
		return savegames.get(index);
	}
	
	private void notifyListener()
	{
		if (listener != null)
		{
			listener.onIndex(state);
			listener = null;
		}
	}

	/**
	 * When isBusy() is false the ID and listener are only stored as pending for pollState to
	 * retry; otherwise the list is cleared and a latest-save request is issued, answered in
	 * pollState as completed request 3.
	 */
	public final void startLoad(SocialId ID, IndexCallback listener)
	{
		if (!isBusy())
		{
			pendingSaveRequest = ID;
			pendingRequestListener = listener;
		}
		else
		{
			savegames.clear();
			CloudStorage.setAccount(ID.serviceClient);
			CloudStorage.setCredential(ID.getCredential());
			CloudStorage.requestLatest("LBC_CD");
			state = 3;
			this.listener = listener;
		}
	}	

	/**
	 * Runs only when isBusy() is true and otherwise drops the call without queuing. Slot 0 keeps 1
	 * record and other slots 2; the upload name joins type and size, so type "auto" with 2048
	 * bytes gives "auto_size_2048bytes". The listener field is left as it was.
	 */
	public final void startUpload(RecordStore record, String type, int slot)
	{
		if (isBusy())
		{
			
			int keepRecords = 2;
			switch (slot)
			{	
				case 0 : keepRecords = 1; break;
			}
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			record.save(dataStream);	
			byte[] data = byteStream.toByteArray();
			CloudStorage.setAccount(OnlineManager.getSocialStorage());
			CloudStorage.setCredential(OnlineManager.getCredential().toString());
			CloudStorage.beginUpload("LBC_TT");
			CloudStorage.setData(data, data.length);		
			CloudStorage.upload(type + "_size_" + data.length + "bytes", true, (byte)keepRecords);	
			this.slot = slot;
			state = 3;
		}
	}
	
	/**
	 * Same gating as startLoad; the keyed request is answered in pollState as completed request 4
	 * and parsed under "LBC_CC".
	 */
	public final void startSave(String requestID, IndexCallback listener)
	{
		if (!isBusy())
		{	
			pendingKey = requestID;
			pendingListener = listener;	
		}
		else
		{
			CloudStorage.setAccount(OnlineManager.getSocialStorage());
			CloudStorage.setCredential(OnlineManager.getCredential().toString());
			CloudStorage.requestByKey(requestID, "LBC_CC");
			state = 3;
			this.listener = listener;	
		}
	}

	public final void setSaveAvailable(boolean bAvailable)
	{
		saveAvailable = bAvailable;
		GLLib.debugLog("DevDebug:CloudSaveGameManager:SetSaveAvailable: " + bAvailable);
	}
	
	public final void pollState()
	{
		// Request codes handled: 1 upload, 2 file list, 3 latest save, 4 keyed fetch, 5 file
		// fetch, 6 restart screen back.
		int req = CloudStorage.getCompletedRequest();
		if (req == 1)
		{
			if (CloudStorage.getResponseCode() == 0)
			{
				lastSyncTimes[slot] = TimerManager.getCurrentTime();
				state = 2;
			}
			else
			{
				state = 7;
			}
			notifyListener();
		}
		else if (req == 3)
		{
			if (CloudStorage.getResponseCode() == 0)
			{
				JSONObject json = CloudStorage.getJsonResult();
				if (json != null)
				{
					ItemHolder holder = new ItemHolder();
					// Count 1 marks the entry as already fetched, so onListLoaded completes it
					// without a file request.
					holder.count = 1;
					long timestamp = 0;
					try
					{
						timestamp = Long.parseLong(json.optString("Date"));
					}
					catch (Exception e) {}
					holder.itemInfo = new Packet();
					holder.itemInfo.userName = CloudStorage.getCredential();
					holder.itemInfo.timestamp = timestamp;
					holder.itemInfo.addKey(json.optString("SeshatFileKey"));
					holder.itemInfo.description = json.optString("Description");
					holder.itemInfo.token = json.optString("GLUID");
					savegames.add(holder);
					onListLoaded(CloudStorage.getResponseCode());
				}
				else
				{
					onListLoaded(500);
				}
			}
			else if (CloudStorage.getResponseCode() == 404)
			{
				// On 404 a fallback may be tried; the failure is reported only when no fallback
				// starts.
				if (!CloudStorage.tryFallback())
				{
					onListLoaded(CloudStorage.getResponseCode());
				}
			}
			else
			{
				onListLoaded(CloudStorage.getResponseCode());
			}
		}
		else if (req == 2)
		{				
			if (CloudStorage.getResponseCode() == 0)
			{
				Vector array = CloudStorage.getFileList();				
				if (array != null)
				{
					if (array.size() > 0)
					{
						for (int i = 0; i < array.size(); ++ i)
						{
							ItemHolder holder = new ItemHolder();
							holder.itemInfo = (Packet) array.get(i);
							holder.count = 0;
							savegames.add(holder);
						}
					}
				}
			}
			// Called for every response code; on failure the list simply stays as it was.
			onListLoaded(CloudStorage.getResponseCode());
		}		
		else if (req == 5)
		{
			onLoadCompleted(CloudStorage.getResponseCode(), "LBC_CL");
		}
		else if (req == 4)
		{
			onLoadCompleted(CloudStorage.getResponseCode(), "LBC_CC");
		}
		else if (req == 6)
		{
			RestartScreen.getInstance().onBack();
		}
			
		// Start requests that were queued while no request could be issued
		if (pendingSaveRequest != null)
		{
			SocialId pendingId = pendingSaveRequest;
			IndexCallback callback = pendingRequestListener;
			// The pending fields are cleared before the retry, so a retry that is turned away
			// again is stored again rather than lost.
			pendingSaveRequest = null;
			pendingRequestListener = null;
			startLoad(pendingId, callback);
		}
		if (pendingKey != null)
		{
			String code = pendingKey;
			IndexCallback callback = pendingListener;
			pendingKey = null;
			pendingListener = null;
			startSave(code, callback);
		}
	}

	/**
	 * Maps the slot's code to its label, with anything outside 0 to 2 giving "UnknownReason", then
	 * resets the slot to REASON_TIMER so the next call reports "ByTimer" unless the code is set
	 * again.
	 */
	public final String consumeResultReason(int slot)
	{
		String reason = null;
		switch (resultReasons[slot])
		{ 
			case REASON_TIMER    : reason = "ByTimer"; break;
			case REASON_IAP      : reason = "IAP"; break;
			case REASON_CONFLICT : reason = "ConflictResolvedAsLocal"; break;				
			default              : reason = "UnknownReason";	 break;		
		}
		resultReasons[slot] = REASON_TIMER;
		return reason;
	}
	
	/**
	 * Needs the slot's interval to have passed, a save to be available and isBusy() to be true;
	 * slot 1 last synced 6 minutes ago passes the time test, slot 0 would need 4 hours.
	 */
	public final boolean canSyncSlot(int slot)
	{
		return TimerManager.getCurrentTime() - lastSyncTimes[slot] >= retryIntervals[slot] && saveAvailable && isBusy();
	}
}
