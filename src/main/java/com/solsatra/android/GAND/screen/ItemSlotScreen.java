/*
 * Shows the drop-table entries of a BoardScreen as a list of item widgets in layout 4, with button
 * 3 used to enter that board. open() stores the target, rebuilds the list and records the city
 * camera pan. The touch handlers close the screen through resume(), which clears target, when a
 * tap lands outside the area or the camera drifts more than 100 from the recorded pan, except when
 * target.entityId is 2. In tutorial mode, touch-down and touch-move are consumed without reaching
 * the parent.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.board.BoardScreen;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.core.TextArg;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.PointerInput;

import java.util.ArrayList;

public final class ItemSlotScreen extends GroupNode
{
	/**
	 * Assigned by open() and cleared by resume(); every handler null-checks it except buildItems,
	 * which requires it to be set.
	 */
	BoardScreen target;
	/**
	 * Pan recorded by open() and onBack(); onTouchMove measures camera drift from this point.
	 */
	private float lastX;
	private float lastY;
	
	public static ItemSlotScreen getInstance()
	{
		return (ItemSlotScreen)ScreenManager.getScreen(28);
	}
	
	public ItemSlotScreen(int SN, short[][] groupData)
	{
		super(SN, groupData);
		markDone();
		markLocked();
		setEffects(14, 13);
	}
	
	
	private void refreshButtons()
	{
		if (target != null)
		{
			// Button 3 is selected while some slot is not ready, and shows its alternate image
			// once allSlotsReady() is true.
			TextItemSprite uiRef = getChildAsJ(3);
			boolean bool = target.allSlotsReady();
			uiRef.setSelected(!bool);
			uiRef.setUseAltImage(bool);
			
			// Runs after the lines above, so while quest 38 is incomplete the button stays
			// unselected whatever the slot state.
			if (!QuestManager.getInstance().getQuestById(38).completed)
				uiRef.setSelected( false );
		}
	}
	
	public final void open(BoardScreen refObj)
	{
		// The parent's onBack is called directly, bypassing this class's override, because the pan
		// is recorded just below anyway.
		super.onBack();
		
		target = refObj;
		// buildItems reads target.sprites, so target has to be assigned before this call.
		buildItems();
		
		CameraController activeCam = CityManager.getInstance().cityView;
		lastX = activeCam.panX;
		lastY = activeCam.panY;
		
		QuestManager.getInstance().triggerEvent(227, 0, 0);
	}
	
	@Override
	public final void resume()
	{
		// Cleared before the parent runs, so the null checks in the handlers treat the screen as
		// having no board from here on.
		target = null;
		super.resume();
	}
	
	@Override
	public final void onHit(int iButtonId)
	{
		if (iButtonId == 3)
		{
			if (target != null)
			{
				// resume() below runs whether or not there was a target, so button 3 always closes
				// the screen.
				target.enterBoard(CityManager.getInstance().currentCity, false, true);
				QuestManager.getInstance().dispatchEvent(113, 5, 0, 0, 0);
			}
			
			resume();
			StatsReporter.sendUserInfo();
		}
	}
	
	@Override
	public final void onIdle(int iButtonId)
	{
		if (iButtonId == 3)
			if (getChildAsJ(3).isSelected())
				SoundManager.playSound(86, GLLib.getScreenWidth()>>1);
	}
	
	@Override
	public final boolean onTouchDown(float x, float y)
	{
		// Returns true even in tutorial mode, so the touch is consumed without reaching the
		// parent.
		if ( !QuestManager.getTutorialMode() )
		{
		if ( isPointerOutside() && target != null && target.entityId != 2)
			resume();
		
		super.onTouchDown(x, y);
		}
		return true;
	}
	
	@Override
	public final void onBack()
	{
		super.onBack();
		CameraController activeCam = CityManager.getInstance().cityView;
		lastX = activeCam.panX;
		lastY = activeCam.panY;
	}
	
	@Override
	public final boolean onTouchMove(float x, float y)
	{
		if ( !QuestManager.getTutorialMode() && target != null )
		{
		CameraController activeCam = CityManager.getInstance().cityView;
		// Closes once distance2D between the recorded and current pan exceeds 100; an entityId 2
		// board keeps the screen open.
		if(GeomUtil.distance2D(lastX, lastY, activeCam.panX, activeCam.panY) > 100 && target.entityId != 2)
			resume();
		super.onTouchMove(x, y);
		}
		return true;
	}
	
	@Override
	public final boolean onTouchUp(float x, float y)
	{
		boolean bool;
		
		// super.onTouchUp is evaluated first, so child widgets get the touch; the screen closes
		// only when they did not handle it and the release is an outside tap.
		if ( !super.onTouchUp(x, y) && isPointerOutside() && InputManager.isTapped() && target != null && target.entityId != 2 )
		{
			resume();
			bool = true;
		}
		else
		{
			bool = false;
			// Any touch-up that does not close the screen refreshes button 3 so it follows changes
			// in slot state.
			refreshButtons();
		}
		
		return bool;
	}
	
	@Override
	public final void onResume2()
	{
		CityManager.getInstance().currentCity.clearSelected();
	}
	
	// true when the pointer lies outside the menu area
	@Override
	public final boolean isPointerOutside()
	{
		// Left and top come from sized view 2, but the width and height are those of this node.
		SizedView area = getSizedView(2);
		int left = area.getX();
        int top = area.getY();
        int right = getWidth() + left;
        int botton = getHeight() + top;
        return PointerInput.getPointerX(PointerInput.activePointer) < left || 
        		PointerInput.getPointerX(PointerInput.activePointer) > right || 
        		PointerInput.getPointerY(PointerInput.activePointer) < top || 
        		PointerInput.getPointerY(PointerInput.activePointer) > botton;		
	}
	
	
	public final void buildItems()
	{
		LayoutContainer pItems = getLayout(4);
		pItems.alignMode = 2;
		// Cleared first so that reopening does not add the previous board's items a second time.
		pItems.clearChildren();
		ArrayList<DropTable> list = target.sprites;
		for (int i = 0; i < list.size(); i++) {
			DropTable codeItem = list.get(i);
			// One widget per drop-table entry, obtained from the ItemUpgradeMenu instance through
			// setHighlighted(true) and cast back.
			ItemUpgradeMenu pItem = (ItemUpgradeMenu)ItemUpgradeMenu.getInstance().setHighlighted(true);
			
			pItem.index = 230527;
			pItem.setItemWithBonus( codeItem, true, true);
			if (target.entityId == 2)
			{
				String text;
				ArrayList<TextArg> itemLevelArgs;
				
				// For an entityId 2 board, label 5 shows text 16592 filled with two numbers, both
				// 1.
				MessageBuilder tb = TextManager.getTextHolder(16592).appendNumber(1, 1).appendNumber(1, 1);
				itemLevelArgs = tb.parts;
				text = tb.build();
				pItem.getTextLabel(5).setItemsAndText(16592, itemLevelArgs, text);
				
				pItem.getChildAsM(7).setActive(true);
				pItem.getChildAsJ(1).setActive(false);
				pItem.getChildAsJ(1).setUseAltImage(false);
			}
			pItems.addChild( pItem, 0, 0 );
		}
		refreshButtons();
		// An entityId 2 board also gets a hint arrow over screen 5, pointing at button 3.
		if (target.entityId == 2)
		{
			HintOverlay hHint = HintOverlay.getInstance();
			TextItemSprite pButton = getInstance().getChildAsJ(3);
			hHint.showFor( (DialogScreen)ScreenManager.getScreen(5), pButton, null);
			hHint.setArrowSide( 0 );
			hHint.visible = true;
		}
	}
	
	public final BoardScreen getTarget()
	{
		return target;
	}
}
