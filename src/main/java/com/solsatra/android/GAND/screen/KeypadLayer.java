/*
 * Drives an on-screen keypad, screen 127, for typing a code of up to five characters into button
 * 8. Buttons 9 to 18 carry digits and 22 to 47 carry letters; upperCase picks which set is active,
 * and button 19 switches between them. onHit appends, deletes, submits or cancels. A
 * five-character code goes to IapBridge.startVerify, with IdleTimeoutScreen opened before that
 * call and resumed after it.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.iap.IapBridge;

import com.solsatra.android.GAND.iap.PromoManager;
import com.solsatra.sdk.download.DownloadService;

public final class KeypadLayer extends GroupNode {
    private static final String[] DIGITS = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    private static final String[] LETTERS = new String[]{"Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P", "A", "S", "D", "F", "G", "H", "J", "K", "L", "Z", "X", "C", "V", "B", "N", "M"};
    /**
     * True shows the digit keys and hides the letters; false does the reverse.
     */
    private boolean upperCase = true;

    public KeypadLayer(int id, short[][] data) {
        super(id, data);
        markLoading();
    }

    public static KeypadLayer getInstance() {
        return (KeypadLayer) ScreenManager.getScreen(127);
    }

    /**
     * Labels and shows one key set, with button 9 + n showing DIGITS[n] and button 22 + n showing
     * LETTERS[n]; for example, button 31 shows LETTERS[9], P. Button 19 reads ABC while the digits
     * show and 123 while the letters show.
     */
    private void refreshKeys() {
        int i;
        for (i = 9; i <= 18; i++) {
            TextItemSprite button = getButton(i);
            button.setText(DIGITS[i - 9]);
            button.setActive(this.upperCase);
        }
        for (i = 22; i <= 47; i++) {
            TextItemSprite button2 = getButton(i);
            button2.setText(LETTERS[i - 22]);
            button2.setActive(!this.upperCase);
        }
        getButton(19).setText(this.upperCase ? "ABC" : "123");
    }

    @Override
    public final void onHit(int i) {
        boolean upper = false;
        if (i != -1) {
            TextItemSprite button28 = getButton(8);
            if ((i >= 9 && i <= 18) || (i >= 22 && i <= 47)) {
                // Append the pressed key, up to five characters
                if (button28.getText() == null) {
                    button28.setText(getButton(i).getText());
                } else if (button28.getText().length() < 5) {
                    button28.setText(button28.getText() + getButton(i).getText());
                }
            } else if (i == 20) {
                // Backspace drops the last character and leaves an empty or null entry as it is.
                if (button28.getText() != null && button28.getText().length() > 0) {
                    button28.setText(button28.getText().substring(0, button28.getText().length() - 1));
                }
            } else if (i == 19) {
                if (!this.upperCase) {
                    upper = true;
                }
                this.upperCase = upper;
                refreshKeys();
            } else if (i == 6) {
                // Submit closes the keypad first. A code of any length other than 5, or a
                // verification that fails to start, calls OptionsScreen.onBack.
                resume();
                String nO = button28.getText();
                if (nO == null || nO.length() != 5) {
                    OptionsScreen.getOptionsScreen().onBack();
                } else {
                    IdleTimeoutScreen.getInstance().onBack();
                    PromoManager.getInstance();
                    if (IapBridge.startVerify(nO)) {
                        IdleTimeoutScreen.getInstance().resume();
                        PromoManager.getInstance();
                        PromoManager.applyAudioState(false);
                    } else {
                        IdleTimeoutScreen.getInstance().resume();
                        OptionsScreen.getOptionsScreen().onBack();
                    }
                }
            } else if (i == 1) {
                // Button 1 applies audio state false and closes; button 5 closes and resets the
                // purchase; button 7 opens dialog 16740 with a close listener bound to this
                // keypad.
                PromoManager.getInstance();
                PromoManager.applyAudioState(false);
                resume();
            } else if (i == 5) {
                getInstance().resume();
                PromoManager.getInstance().resetPurchase();
            } else if (i == 7) {
                DialogPopup.getInstance().showWith(16740, new CloseActionListener(this));
            }
        }
    }

    /**
     * Each touch handler passes the touch to the parent and then reports it handled, whatever the
     * parent returned.
     */
    @Override
    public final boolean onTouchDown(float x, float y) {
        super.onTouchDown(x, y);
        return true;
    }

    @Override
    public final boolean onTouchMove(float x, float y) {
        super.onTouchMove(x, y);
        return true;
    }

    @Override
    public final boolean onTouchUp(float x, float y) {
        super.onTouchUp(x, y);
        return true;
    }

    @Override
    public final void update(int delta, int parentX, int parentY) {
        super.update(delta, parentX, parentY);
        // While DownloadService reports running, the entry copies GLLib's input text every frame,
        // replacing whatever the keys typed.
        if (DownloadService.isRunning()) {
            String text = GLLib.getInputText();
            getButton(8).setText(text);
        }
    }

    /**
     * On suspend the keypad returns to the digit set and activates button 1 again.
     */
    @Override
    public final void onSuspend() {
        super.onSuspend();
        this.upperCase = true;
        refreshKeys();
        getButton(1).setActive(true);
    }
}
