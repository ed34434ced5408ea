/*
 * Receives the asynchronous result of GPlayManager.unlockAchievement, casts it to the achievement
 * result type and reads its id and status code. The status code is mapped to a readable
 * description by a switch over the known Games status values. Any other code, such as 6, keeps the
 * default unknown-error text.
 */
package com.solsatra.friends;

final class UnlockResultCallback implements com.google.android.gms.common.api.k {
  @Override
  public final void a(com.google.android.gms.common.api.j result) {
    // The cast throws ClassCastException for any other result type; unlockAchievement registers
    // this callback only for the unlock call.
    com.google.android.gms.games.a.b kr = (com.google.android.gms.games.a.b) result;
    new StringBuilder("GPLAY: UnlockAchievement: onResult: Id    : ").append(kr.PB());

	String str = "ERROR: Unknow.";
	// Codes 0 to 5 and 7 are general service statuses and 3000 to 3003 are achievement-specific; 0
	// is success, and 5 means the update was stored and will be sent later.
	switch(kr.Oc().bjs)
	{
	case 0:
		str = "STATUS_OK: Data was successfully loaded and is up-to-date.";
		break;
	case 1:
		str = "STATUS_INTERNAL_ERROR: An unexpected error occurred in the service.";
		break;
	case 2:
		str = "STATUS_CLIENT_RECONNECT_REQUIRED: The client needs to reconnect to the service to access this data.";
		break;
	case 3:
		str = "STATUS_NETWORK_ERROR_STALE_DATA: The device was unable to retrieve the latest data from the network, but has some data cached locally.";
		break;
	case 4:
		str = "STATUS_NETWORK_ERROR_NO_DATA: The device was unable to retrieve any data from the network and has no data cached locally.";
		break;
	case 5:
		str = "STATUS_NETWORK_ERROR_OPERATION_DEFERRED: The device is offline or was otherwise unable to post the achievement update to the server. The achievement update was stored locally and will be posted to the server the next time the device is online and is able to perform a sync (no further action is required from the client).";
		break;
	case 7:
		str = "STATUS_LICENSE_CHECK_FAILED: The game is not licensed to the user.";
		break;
	case 3000:
		str = "STATUS_ACHIEVEMENT_UNLOCK_FAILURE: The call to unlock achievement failed.";
		break;
	case 3001:
		str = "STATUS_ACHIEVEMENT_UNKNOWN: The achievement failed to update because could not find the achievement to update.";
		break;
	case 3002:
		str = "STATUS_ACHIEVEMENT_NOT_INCREMENTAL: Achievement failed to increment since it is not an incremental achievement.";
		break;
	case 3003:
		str = "STATUS_ACHIEVEMENT_UNLOCKED: The state of the achievement is STATE_UNLOCKED after an increment operation. Continuing to increment an already unlocked achievement will always return this status.";
		break;
	}
    new StringBuilder("GPLAY: UnlockAchievement: onResult: Result: ").append(str);
  }
}
