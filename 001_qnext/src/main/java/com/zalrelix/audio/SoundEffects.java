package com.zalrelix.audio;

import com.zalrelix.skin.Skin;

/**
 * Plays the client's sounds by name, from the files the current skin names for them.
 */
public final class SoundEffects {

   private SoundEffects() {
   }

   /**
    * Plays the sound of that name; nothing when no skin is loaded or it names no such sound.
    */
   public static void play(String name) {
      Skin skin = Skin.getCurrent();
      if (skin != null) {
         skin.audio.play(skin.audio.audioFiles.find(name));
      }
   }

}
