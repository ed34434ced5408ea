/*
 * Formats a sign-in failure as text; an activityResultCode of -100 is left out, so that case ends
 * right after the service error description.
 */
package com.solsatra.friends;

public final class SignInFailureReason {
	int serviceErrorCode;
	int activityResultCode;

	@Override
	public final String toString() {
		return "SignInFailureReason(serviceErrorCode:" +
				    StatusText.describeServiceError(serviceErrorCode) +                                                                                                
				   (activityResultCode == -100 ? ")" 
						   							 												  : ",activityResultCode:" + StatusText.describeActivityResult(activityResultCode) + ")");
	}
}
