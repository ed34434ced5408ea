package com.solsatra.gllib.federation.listener;

/**
 * Receives mandatory and optional update notifications, each carrying whether wifi is required.
 */
public interface StateListener {
    public void onOptionalUpdate(boolean wifi);

    public void onMandatoryUpdate(boolean wifi);
}
