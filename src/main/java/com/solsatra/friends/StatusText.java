package com.solsatra.friends;

/**
 * Names of the Google Play services connection codes and sign-in activity results, for the
 * sign-in failure text.
 */
final class StatusText {
	private StatusText() {
	}

	static String describeServiceError(int code) {
		switch (code) {
			case 0: return "SUCCESS";
			case 1: return "SERVICE_MISSING";
			case 2: return "SERVICE_VERSION_UPDATE_REQUIRED";
			case 3: return "SERVICE_DISABLED";
			case 4: return "SIGN_IN_REQUIRED";
			case 5: return "INVALID_ACCOUNT";
			case 6: return "RESOLUTION_REQUIRED";
			case 7: return "NETWORK_ERROR";
			case 8: return "INTERNAL_ERROR";
			case 9: return "SERVICE_INVALID";
			case 10: return "DEVELOPER_ERROR";
			case 11: return "LICENSE_CHECK_FAILED";
			default: return "Unknown service error: " + code;
		}
	}

	static String describeActivityResult(int code) {
		switch (code) {
			case -1: return "RESULT_OK";
			case 0: return "RESULT_CANCELED";
			case 10001: return "RESULT_RECONNECT_REQUIRED";
			case 10002: return "RESULT_SIGN_IN_FAILED";
			case 10003: return "RESULT_LICENSE_FAILED";
			case 10004: return "RESULT_APP_MISCONFIGURED";
			case 10005: return "RESULT_LEFT_ROOM";
			case 10006: return "RESULT_NETWORK_FAILURE";
			case 10007: return "RESULT_SEND_REQUEST_FAILED";
			case 10008: return "RESULT_INVALID_ROOM";
			default: return "Unknown activity result: " + code;
		}
	}
}
