/*
 * Runs a sound settings panel whose sfx and music sliders, mute toggle and vibration toggle write
 * straight into SoundManager. onSuspend copies SoundManager's state into the widgets. onTouchMove
 * turns slider drags into volumes while playing at most one preview sound, and onTouchUp stops it.
 * previewSound is the state these touch handlers share. onLanguageChanged places sliders, buttons
 * and labels in a row measured from sprite 0.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.gllib.GLLib;

public final class SettingsScreen2 extends SoundControlPanel {

   // sound played as preview while a volume slider is dragged, -1 if none
   private int previewSound = -1;
   private SizedView panel;

   public SettingsScreen2(int id, short[][] data) {
      super(id, data);
      this.panel = this.getSizedView(1);
      this.setEffects(-1, 75);
      this.markLocked();
      this.setFrozen();
   }

   // rounds to the nearest 5 percent step
   private static float roundToStep(float value) {
      // Scales to whole percent with half-up rounding, and the integer division and multiply by 5
      // then drop to the multiple of 5 at or below: 0.47 gives 47.5, then 47, then 45, and returns
      // 0.45.
      return (float)((int)(value * 100.0F + 0.5F) / 5 * 5) / 100.0F;
   }

   /**
    * Sets both sliders and both stored volumes to 0 when muted and to 1.0 when not, and disables
    * the sliders while muted, so unmuting sets both volumes to full.
    */
   private void applyMuted(boolean muted) {
      float volume;
      if(muted) {
         volume = 0.0F;
      } else {
         volume = 1.0F;
      }

      this.getTextItemSprite(10).setHighlighted2(!muted);
      this.getSlider(9).setEnabled(!muted);
      this.getSlider(9).setFraction(volume);
      this.getSlider(8).setEnabled(!muted);
      this.getSlider(8).setFraction(volume);
      SoundManager.setMusicVolume(volume);
      SoundManager.setSfxVolume(volume);
   }

   public static SettingsScreen2 getInstance() {
      return (SettingsScreen2)ScreenManager.getScreen(76);
   }

   @Override
   public final void resume() {
      SaveManager.markPending();
      super.resume();
   }

   @Override
   public final void onHit(int id) {
      // Starts true so case 10 mutes unless sound is already muted, which makes the button a
      // toggle.
      boolean muted = true;
      switch(id) {
      // Cases 3 and 4 mark saving as pending and leave through the parent resume, and case 3 also
      // starts the options screen.
      case 3:
         SaveManager.markPending();
         super.resume();
         OptionsScreen2.getInstance().play(true);
         break;
      case 4:
         SaveManager.markPending();
         super.resume();
         break;
      case 10:
         if(SoundManager.isMuted()) {
            muted = false;
         }

         SoundManager.setMuted(muted);
         this.applyMuted(muted);
         if(!muted) {
            SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
         }
         break;
      case 12:
         SoundManager.setVibrationEnabled(!SoundManager.isVibrationEnabled());
         this.getTextItemSprite(12).setHighlighted2(SoundManager.isVibrationEnabled());
         SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
         break;
      default:
         break;
      }
   }

   @Override
   public final boolean onTouchMove(float x, float y) {
      if(this.getSlider(8).updateFromTouch()) {
         // Dragging the sfx slider clears mute so the new volume can be heard.
         if(SoundManager.isMuted()) {
            SoundManager.setMuted(false);
         }

         SoundManager.setSfxVolume(roundToStep(this.getSlider(8).fraction));
         // Only one preview plays at a time, so the music preview is stopped before the sfx one is
         // set up.
         if(this.previewSound == 79) {
            SoundManager.muteChannel(79);
         }

         // Set up only while a touch is held, and once per drag, because previewSound then equals
         // 48.
         if(this.previewSound != 48 && !InputManager.isReleased()) {
            SoundManager.applyChannelVolume(48);
            this.previewSound = 48;
         }
      } else if(this.getSlider(9).updateFromTouch()) {
         SoundManager.setMusicVolume(roundToStep(this.getSlider(9).fraction));
         if(this.previewSound == 48) {
            SoundManager.muteChannel(48);
         }

         if(this.previewSound != 79) {
            if(!InputManager.isReleased()) {
               SoundManager.playSound(79, GLLib.getScreenWidth() >> 1);
               this.previewSound = 79;
            }
         } else {
            // With the music preview already playing, only its volume is changed to follow the
            // slider.
            SoundManager.applyMusicVolume(this.previewSound);
         }
      } else if(this.previewSound != -1) {
         SoundManager.muteChannel(this.previewSound);
         this.previewSound = -1;
      }

      return true;
   }

   @Override
   public final boolean onTouchUp(float x, float y) {
      if(this.previewSound != -1) {
         SoundManager.muteChannel(this.previewSound);
         this.previewSound = -1;
      }

      return super.onTouchUp(x, y);
   }

   @Override
   public final void onSuspend() {
      this.lockInput();
      // The sfx slider shows 0 while sound is muted, whatever the stored volume.
      this.getSlider(8).setFraction(SoundManager.isMuted() ? 0.0F : SoundManager.sfxVolume);
      this.getSlider(9).setFraction(SoundManager.musicVolume);
      if(SoundManager.isMuted()) {
         this.applyMuted(true);
      } else {
         this.getTextItemSprite(10).setHighlighted2(true);
      }

      // The vibration row is hidden unless VibrationHelper.canVibrate() returns true.
      if(!com.solsatra.android.wrapper.VibrationHelper.canVibrate()) {
         this.getTextLabel(11).setActive(false);
         this.getTextItemSprite(12).setActive(false);
      } else {
         this.getTextItemSprite(12).setHighlighted2(SoundManager.isVibrationEnabled());
      }
   }

   @Override
   public final boolean isPointerOutside() {
      // True when the last tap lies outside the panel rectangle, which spans from the panel's
      // position by the extents in data[6] and data[7].
      return !GeomUtil.isInRect(InputManager.getPrevTapX(), InputManager.getPrevTapY(), this.panel.getX(), this.panel.getY(), this.panel.data[6] + this.panel.getX(), this.panel.data[7] + this.panel.getY());
   }

   @Override
   public final void onLanguageChanged() {
      Slider sfxSlider = this.getSlider(8);
      TextItemSprite muteButton = this.getTextItemSprite(10);
      int left = this.getSprite(0).getX();
      // offset runs from sprite 0's x to button 4's x plus button 4's height value, so the sfx
      // slider starts just past that button.
      int offset = this.getTextItemSprite(4).getX() - left + this.getTextItemSprite(4).getHeight();
      sfxSlider.setOffsetX(left + offset);
      this.getSlider(9).setOffsetX(sfxSlider.getX());
      int frameWidth = SpriteLoader.getSprite(7).getFrameW(74);
      // Centres the mute button on a sprite 7 frame placed after the sfx slider, and the vibration
      // button takes the same x.
      muteButton.setOffsetX(left + offset + sfxSlider.getHeight() - muteButton.getHeight() / 2 + frameWidth / 2);
      this.getTextItemSprite(12).setOffsetX(muteButton.getX());
      int sliderX = sfxSlider.getX();
      // All right-hand labels share one x: the slider's end plus the mute button's height value.
      int labelX = sfxSlider.getHeight() + sliderX + muteButton.getHeight();
      this.getTextLabel(6).setOffsetX(labelX);
      this.getTextLabel(5).setOffsetX(labelX);
      this.getTextLabel(7).setOffsetX(labelX);
      this.getTextLabel(11).setOffsetX(labelX);
   }
}
