/*
 * Popup screen that fills label 1 with either a plain text or an item's text, and the item's text
 * can carry an extra variant string. The static factories fetch the screen registered under id 57
 * and set only the fields they are given. onSuspend reads those fields to fill the label. resume
 * clears the fields, dismisses the linked panel if there is one, and plays a sound; hitting widget
 * 2 runs resume.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.core.TextArg;
import com.solsatra.android.GAND.listener.Dismissable;
import com.solsatra.gllib.GLLib;

import java.util.ArrayList;

public class ItemDialog extends PopupScreen
{
    public Dismissable panel;
    private String text="";
    /**
     * -1 means no item; onSuspend only uses ids of 0 or more.
     */
    private int itemId=-1;
    private String variant="";

    public ItemDialog(int id,short[][]data)
    {
        super(id,data);
        markLoading();
        setFrozen();
    }

    public static ItemDialog withText(String text)
    {
        ItemDialog dialog;
        dialog=obtain();
        dialog.text=text;
        return dialog;
    }

    public static ItemDialog withItem(int itemId,String variant)
    {
        ItemDialog dialog;
        dialog=withItemId(itemId);
        dialog.variant=variant;
        return dialog;
    }

    public static ItemDialog withItemId(int itemId)
    {
        ItemDialog dialog;
        // Other fields keep whatever they held until resume resets them, so a leftover non-empty
        // text would win over the item in onSuspend.
        dialog=obtain();
        dialog.itemId=itemId;
        return dialog;
    }

    public static ItemDialog obtain()
    {
        return(ItemDialog)ScreenManager.getScreen(57);
    }

    @Override
    public void resume()
    {
        super.resume();
        text="";
        itemId=-1;
        variant="";
        if(panel!=null)panel.dismiss();
        // Shifting the width right by one halves it, e.g. 1080 gives 540, the horizontal centre.
        SoundManager.playSound(75,GLLib.getScreenWidth()>>1);
    }

    @Override
    public void onHit(int ID)
    {
        switch (ID)
        {
            case 2:
                resume();
                break;
        }
    }

    @Override
    public final void onSuspend()
    {
        super.onSuspend();

        if (text!=null&&text.length()>0)
        {
            getLabel(1).setText(text);
        }
        else if (itemId >=0)
        {
            if (variant!=null&&variant.length()>0)
            {
                // The variant is appended to the item's text holder, and the parts and the built
                // string go to the label together.
                MessageBuilder b=TextManager.getTextHolder(itemId)
                        .appendString(variant);
                ArrayList<TextArg> args=b.parts;
                String s=b.build();
                getLabel(1).setItemsAndText(itemId,args,s);
            }
            else getLabel(1).setIndexText(itemId);
        }
    }
}
