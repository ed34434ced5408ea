/*
 * A result panel whose initButtons sets up a welcome-reward layout: button 5 images and text,
 * labels 2 and 3, buttons 4 and 6 inactive, and label 8 showing the configured cash and diamonds.
 * Closing through resume pays that reward only while label 8 is visible, spawning cash and diamond
 * collectables at button 5 and reporting the grant. Button 4 disables the shop and closes, button
 * 5 just closes, and button 6 also fills AccountInfo from the online credentials and opens the
 * link it builds.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.actor.Collectable;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.sns.GameConfig;
import com.solsatra.android.GAND.social.SocialId;
import com.solsatra.android.wrapper.AccountInfo;
import com.solsatra.gllib.GLLib;

public final class ResultPopup extends SoundControlPanel {
   public ResultPopup(int id, short[][] layout) {
      super(id, layout);
      this.setEffects(-1, 75);
      this.markLoading();
   }

   public static ResultPopup getInstance() {
      return (ResultPopup)ScreenManager.getScreen(103);
   }

   @Override
   public final void resume() {
      // Label 8's visibility decides whether the reward is paid, so any close, whichever button
      // caused it, pays while the label is visible.
      if(this.getLabel(8).isVisible()) {
         // The amounts are read from the config again here, not taken from the text that
         // initButtons built.
         int cash = GameConfig.getInstance().getWelcomeCash();
         int diamonds = GameConfig.getInstance().getWelcomeDiamonds();
         Collectable.spawn(3, cash, this.getButton(5).getX(), this.getButton(5).getY(), true);
         Collectable.spawn(4, diamonds, this.getButton(5).getX(), this.getButton(5).getY(), true);
         QuestManager.getInstance().dispatchEvent(102, 0, 0, 0, 0);
         // Diamonds and then cash appear in that order among the report's numeric arguments.
         StatsReporter.trackEventBasic(0, 239956, 0, 0, 0, 0, diamonds, cash, 0);
      }

      super.resume();
   }

   @Override
   public final void onHit(int button) {
      if(button != -1) {
         switch(button) {
         case 4:
            OnlineManager.setShopEnabled(false);
            this.resume();
            break;
         case 5:
            this.resume();
            break;
         case 6:
            OnlineManager.setShopEnabled(false);
            AccountInfo.setCredential(OnlineManager.getCredential().toString());
            SocialId facebookUser = OnlineManager.getFacebookUser();
            // A missing Facebook or Google user is stored as an empty string, so these setters
            // never receive null.
            AccountInfo.setFacebookId(facebookUser != null?facebookUser.userId:"");
            SocialId googleUser = OnlineManager.getGoogleUser();
            AccountInfo.setGoogleId(googleUser != null?googleUser.userId:"");
            GLLib.openLink(AccountInfo.buildLink());
            this.resume();
            break;
         default:
         }
      }

   }

   @Override
   public final boolean isPointerOutside() {
      return false;
   }

   public final void initButtons() {
      this.getButton(5).setPrimaryIndex(22);
      this.getButton(5).setHighlightImageId(23);
      this.getLabel(2).setIndexText(16713);
      this.getLabel(3).setIndexText(16712);
      this.getButton(5).setTextIndex(16714);
      this.getButton(4).setActive(false);
      this.getButton(6).setActive(false);
      GameConfig config = GameConfig.getInstance();
      // The builder appends the welcome cash and diamonds, each after a marker character, and
      // label 8 receives both its parts and its built string.
      MessageBuilder text = TextManager.getTextHolder(16793).appendChar('\u2800').appendNumber(config.getWelcomeCash(), 1).appendChar('\u2801').appendNumber(config.getWelcomeDiamonds(), 1);
      TextLabel label = this.getLabel(8);
      label.setActive(true);
      label.setItemsAndText(16793, text.parts, text.build());
   }
}
