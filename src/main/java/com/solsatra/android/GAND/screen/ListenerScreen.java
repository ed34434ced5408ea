/*
 * Forwards the presses of buttons 0, 1 and 2 to each registered LifecycleListener as onOpen,
 * onClose and onReset. onBack() calls updateButtons(false), which sets the selection and image of
 * buttons 1 and 2 from the tutorial mode. When the screen was not running on entry, it also opens
 * the screen through the parent, registers with InputManager, dispatches event 154 and resumes
 * HermesGiftDialog.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.listener.LifecycleListener;
import com.solsatra.android.GAND.quest.QuestManager;

import java.util.ArrayList;

public final class ListenerScreen extends GroupNode
{
	public ArrayList<LifecycleListener> listeners;
	
	public static ListenerScreen getInstance()
    {
        return (ListenerScreen)ScreenManager.getScreen(25);
    }
	
	public ListenerScreen(int SN, short[][] scrnData)
	{
		super(SN, scrnData);
		// Initial capacity 1, since usually only one listener is registered.
		listeners = new ArrayList<LifecycleListener>(1);
	}
	
	public void addListener(LifecycleListener iListener)
	{
		// A listener already in the list, as found by contains(), is not added again.
		if (!listeners.contains(iListener))
			listeners.add(iListener);
	}
	
	
	public final void updateButtons(boolean bool)
	{
		boolean bDraw = true;
		// Captured before super.onBack() so that the registration block below runs only when the
		// screen was not running at entry.
		boolean bRunning = running;
		if ( !bRunning )
			super.onBack();
		
		getChildAsJ(1).setSelected(QuestManager.getTutorialMode());
		getChildAsJ(1).setUseAltImage(!QuestManager.getTutorialMode());
		
		getChildAsJ(2).setSelected(!SoundManager.isMuted());
		getChildAsJ(2).setUseAltImage( SoundManager.isMuted() );
		
		getChildAsJ(2).setActive( bool );
		getChildAsJ(2).setSelected(QuestManager.getTutorialMode());
		getChildAsJ(2).setUseAltImage( QuestManager.getTutorialMode() ? false : bDraw );
		
		if ( !bRunning )
		{
			InputManager.addListener(this);
			QuestManager.getInstance().dispatchEvent(154, 0, 0, 0, 0);
			HermesGiftDialog.getInstance().resume();
		}
	}
	
	@Override
	public final void onHit(int iButtonId)
	{
		switch (iButtonId)
		{
		case 0:
			// Walking down from the last index means a listener that removes itself during its
			// callback does not make the next one be skipped.
			for (int i = listeners.size()-1; i >= 0; --i)
				listeners.get(i).onOpen();
			
			// In tutorial mode, button 0 also makes the board placement screen revert its state.
			if (QuestManager.getTutorialMode())
				BoardPlacementScreen.getInstance().revertToPreviousState(false);
			break;
		case 1:
			for (int i = listeners.size()-1; i >= 0; --i)
				listeners.get(i).onClose();			
			break;
		case 2:
			for (int i = listeners.size()-1; i >= 0; --i)
				listeners.get(i).onReset();
			break;
		}
	}
	
	@Override
	public final void onBack()
	{
		updateButtons(false);
	}
}
