package com.solsatra.android.GAND.GloftLB2P;

/**
 * Told when a modal in-game browser page closes: status says how, message carries the page's
 * last words (empty when the player closed it).
 */
public interface ModalExitListener {
	void onModalExit(String status, String message);
}
