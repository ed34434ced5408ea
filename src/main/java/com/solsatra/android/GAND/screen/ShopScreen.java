/*
 * Shop actions on the current BoardLevel and on a MarketState item. Button 4 buys the next board
 * cell with resource 4, or opens the IAP shop for the shortfall. Button 1 acts on item.mode: 2
 * opens LevelScreen if a tradeable resource is held and otherwise floats text 16620 at the
 * pointer, while 4 pays out the item's value and returns it to mode 2. update() refreshes the
 * countdown label while the mode is 3.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.FontManager;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.actor.BoardLevel;
import com.solsatra.android.GAND.actor.Collectable;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.board.MarketState;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.notice.NoticeManager;
import com.solsatra.android.GAND.notice.TierEntry;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.PointerInput;

public final class ShopScreen extends GroupNode
{
    /**
     * Must be set before button 1 is pressed or update() runs, since both read item.mode.
     */
    public MarketState item;

    public static ShopScreen getInstance()
    {
        return (ShopScreen)ScreenManager.getScreen(31);
    }

    public ShopScreen(int iPropId, short aShorts[][])
    {
        super(iPropId, aShorts);
        
    }

    private ShopScreen(ShopScreen sdialog, boolean flag)
    {
        super(sdialog, flag);
    }

    @Override
    public final Widget setHighlighted(boolean flag)
    {
        // Returns a new copy built through the private constructor instead of changing this
        // instance.
        return new ShopScreen(this, flag);
    }

    @Override
    public final void resume()
    {
        // The shop cannot be closed while quest 30 is started.
        if(!QuestManager.getInstance().getQuestById(30).started)
            super.resume();
    }

    @Override
    public final void onHit(int iButtonId)
    {
    	if (iButtonId == 4)
        {
    		BoardLevel board = BoardLevel.current();
            // With 50 of resource 4 and a slot value of 80, rp_delta is -30 and the shop opens
            // asking for 30; with 100 it is 20 and the cell is bought.
            int rp_delta = Resources2.getResourceAmount( 4 ) - board.getSlotValue();
            
            if (rp_delta >= 0)
            {
            	Resources2.applyResourceGain(4, -board.getSlotValue());
            	// Adding activeIndex to the base id gives each cell its own event id.
            	StatsReporter.trackCountEvent(111547, 0, 242911 + board.activeIndex, 1, 0, 0, -1, 0, -1, 242910, board.getSlotValue(), 0, 0);
            	
            	board.cells[board.activeIndex].setMode(2);
            	
            	++board.activeIndex;
            	// Only indices below 10 are activated; buying cell 9 moves activeIndex to 10 and
            	// marks no next cell.
            	if(board.activeIndex < 10)
            		board.cells[board.activeIndex].setMode(1);
            		
            	board.showRewardPanel();
            	UpgradeMenu2.getInstance().onItemChanged( 4 );
            	SoundManager.playSound(20, GLLib.getScreenWidth() >> 1);
            }
			else
			{
				IapMenuLayer.getInstance().openShop(-rp_delta);
				StatsReporter.trackSectionEvent(242910, 111829);
			}
        }
        else if(iButtonId == 1)
        {
        	boolean hasResources = false;
        	switch(item.mode)
            {
            case 2:
            	QuestManager.getInstance().dispatchEvent(113, 8, 0, 0, 0);
    			int i;
    			// Scans resources 6 to 113 and stops at the first one held in a positive amount
    			// with a positive trade price.
    			for ( i = 6; i < 114; i++)
    			{
    				if (Resources2.getResourceAmount( i) > 0 && DropTable.getTradePrice( i ) > 0)
    				{
    					hasResources = true;
    					break;
    				}
    			}
    			if (hasResources)
    			{
    				LevelScreen sPanel = LevelScreen.getInstance();
            		sPanel.onBack();
                	sPanel.pending = item;
                	SoundManager.playSound(76, GLLib.getScreenWidth() >> 1);
                	SoundManager.playSound(16, GLLib.getScreenWidth() >> 1);
    			}
    			else
    			{
    					// the effect is kept at least 90 pixels from the left edge when the option is on
    					if(!GameConfig.specularEnabled || PointerInput.getPointerX( PointerInput.activePointer ) > 90 )
    					{
    						// The break leaves the switch, so the clamped version below runs only
    						// when the pointer is at or left of x 90 with the option on.
    						EmitterConfig moneyEffect = new EmitterConfig(TextManager.getText(16620), PointerInput.getPointerX( PointerInput.activePointer ), PointerInput.getPointerY( PointerInput.activePointer ), false, FontManager.getPrimaryFontSprite());
    						ScreenManager.getInstance().addEffect(moneyEffect);
        					break;
        				}
    					EmitterConfig moneyEffect = new EmitterConfig(TextManager.getText(16620), 90, PointerInput.getPointerY( PointerInput.activePointer ), false, FontManager.getPrimaryFontSprite());
    					ScreenManager.getInstance().addEffect(moneyEffect);
    			}
                break;

            case 4:
            {
            	TextLabel resTxt = getTextLabel(11);
            	NoticeManager isr = NoticeManager.getInstance();
            	TierEntry tierEntry = new TierEntry();
        		// The notice sent to target 3 carries the item's amount and drop kind; the kind is
        		// read here, before dropTable is set to null below.
        		tierEntry.duration = item.currentValue.getValue();
        		tierEntry.extra = item.dropTable.kind.getValue();
        		isr.dispatchTo(3, tierEntry);

            	// The coins spawn at label 11's position converted to screen coordinates by adding
            	// this node's offset.
            	int spx = getX() + resTxt.getX();
            	int spy = resTxt.getY() + getY();
            	item.mode = 2;
            	int qty = item.currentValue.getValue();
            	Collectable.spawnAtSpot(3, qty, spx, spy);
            	StatsReporter.trackEventBasic(0, 228930, 0, 0, 0, 0, 0, qty, 0);
				item.dropTable = null;
				
				BoardLevel board = BoardLevel.current();
				board.showRewardPanel();
				board.extraTurns--;
				// The overlay is cleared only when extraTurns reaches exactly zero.
				if (board.extraTurns == 0)
					board.overlayStyle.clear();
				SaveManager.markDirty(60);
            }
                break;
            }
        }
    }
    
    @Override
    public final void update(int dt, int gamePaused, int cache)
    {
    	super.update(dt, gamePaused, cache);
    	// Mode 3 is the timed state, so the label is rewritten each update with the formatted
    	// remaining time.
    	if (item.mode == 3)
        	getTextLabel(15).setText(TextManager.formatDuration(item.getRemainingTime()));
    }
}
