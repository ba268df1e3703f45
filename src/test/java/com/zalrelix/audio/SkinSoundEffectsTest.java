package com.zalrelix.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

import com.zalrelix.skin.Skin;

/**
 * The sounds the client plays by name are the files its skin description names.
 */
public class SkinSoundEffectsTest {

   @Test
   public void skinNamesTheFilesOfItsSounds() throws Exception {
      File dir = File.createTempFile("skin",null);
      dir.delete();
      dir.mkdirs();
      File sound = new File(dir,"online.wav");
      new FileOutputStream(sound).close();
      FileOutputStream out = new FileOutputStream(new File(dir,"skin.xml"));
      out.write(("<skin name=\"test\">"
         + "<sound key=\"Online Hilite\" src=\"online.wav\"/>"
         + "<sound key=\"notify\" src=\"\"/>"
         + "</skin>").getBytes("UTF-8"));
      out.close();

      Skin skin = new Skin(null,dir.getPath() + File.separator);

      assertEquals(sound.toURI().toURL(),skin.audio.audioFiles.find("Online Hilite"));
      // an entry without a file and a name the skin does not have give no sound
      assertNull(skin.audio.audioFiles.find("notify"));
      assertNull(skin.audio.audioFiles.find("Instant Message"));
      // playing a sound the skin lacks, or one this machine cannot play, does nothing
      SoundEffects.play("Instant Message");
      SoundEffects.play("Online Hilite");
   }

}
