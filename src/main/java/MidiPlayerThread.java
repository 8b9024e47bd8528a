/*
 * Plays one MIDI sound at a time on a background thread. A caller sets soundId and calls
 * play(true). run polls the shared playRequested flag, clears it and calls playCurrent.
 * playCurrent closes the previous player, reads the resource named by getSoundFileName into a byte
 * array of exactly soundLength bytes, and realizes and starts a new Player from it. player,
 * playRequested and soundLength are static, so all instances share them, and the loop ends once
 * GameMain.gameState becomes 0.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayerThread extends Thread {

  /**
   * Polls until GameMain.gameState becomes 0, playing one sound per request and yielding between
   * polls so the loop does not starve other threads.
   */
  public final void run() {
    while (GameMain.gameState != 0) {
      if (this.playRequested) {
        // Cleared before playing, so a request made while this sound loads is kept for the next
        // pass and not wiped out afterwards.
        this.playRequested = false;
        this.playCurrent();
      }
      yield();
    }
  }

  // Returns the resource name for a sound index and stores its byte size in soundLength.
  public final String getSoundFileName(int index) {
    String fileName = null;
    switch (index) {
      case 0 : {
        fileName = "m_title.mid";
        soundLength = 5090;
        break;
      }
      case 1 : {
        fileName = "m_level_start_boat.mid";
        soundLength = 1233;
        break;
      }
      case 2 : {
        fileName = "m_level _start_garden.mid";
        soundLength = 624;
        break;
      }
      case 3 : {
        fileName = "m_level_start_underground.mid";
        soundLength = 766;
        break;
      }
      case 4 : {
        fileName = "m_combo_unlock.mid";
        soundLength = 809;
        break;
      }
      case 5 : {
        fileName = "menu_confirm.mid";
        soundLength = 106;
        break;
      }
      case 6 : {
        fileName = "menu_move.mid";
        soundLength = 121;
        break;
      }
      case 7 : {
        fileName = "fx_block.mid";
        soundLength = 119;
        break;
      }
      case 8 : {
        fileName = "fx_combo.mid";
        soundLength = 617;
        break;
      }
      case 9 : {
        fileName = "fx_crow_die.mid";
        soundLength = 205;
        break;
      }
      case 10 : {
        fileName = "fx_enemy_die.mid";
        soundLength = 391;
        break;
      }
      case 11 : {
        fileName = "fx_enemy_spawn.mid";
        soundLength = 274;
        break;
      }
      case 12 : {
        fileName = "fx_flying_axe.mid";
        soundLength = 240;
        break;
      }
      case 13 : {
        fileName = "fx_hit.mid";
        soundLength = 1327;
        break;
      }
      case 14 : {
        fileName = "fx_hurt.mid";
        soundLength = 264;
        break;
      }
      case 15 : {
        fileName = "fx_item_found.mid";
        soundLength = 371;
        break;
      }
      case 16 : {
        fileName = "fx_land.mid";
        soundLength = 115;
        break;
      }
      case 17 : {
        fileName = "fx_platform_in.mid";
        soundLength = 282;
        break;
      }
      case 18 : {
        fileName = "fx_rock.mid";
        soundLength = 432;
        break;
      }
      case 19 : {
        fileName = "fx_switch.mid";
        soundLength = 156;
        break;
      }
      case 20 : {
        fileName = "fx_time_power.mid";
        soundLength = 665;
        break;
      }
      
      case 21 : {
        fileName = "m_death.mid";
        soundLength = 407;
        break;
      }
      
    }
    // An index outside 0 to 21 returns null and leaves soundLength at its previous value.
    return fileName;
  }

  public final void loadSound(int index) {
    try {
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream(this.getSoundFileName(index)));
      // The getSoundFileName call on the line above sets soundLength. If the resource is shorter
      // than that, readFully throws and the outer catch handles it.
      byte[] data = new byte[soundLength];
      in.readFully(data);
      in.close();
      InputStream stream = new ByteArrayInputStream(data);
      

      // If creating or realizing fails, player stays null, because releasePlayer cleared it. The
      // start call in playCurrent then throws, and its catch handles that.
      try {
        player = Manager.createPlayer(stream, "audio/midi");
        player.realize();
      } catch (Exception e) {
        System.out.println(e + " i sound name: " + this.getSoundFileName(index));
      }
      stream.close();
      System.gc();


      
    } catch (Exception ex) {
      System.out.println(ex + " o sound name: " + this.getSoundFileName(index));
    }
  }
  
  public final boolean playCurrent() {
    if (!GameMain.soundOn) {
      return true;
    }
    
    // Only indexes 0 to 21 are loaded, the cases getSoundFileName knows. Every path returns true.
    if (soundId >= 22 || soundId < 0) {
      System.out.println("return because index is " + soundId);
      return true;
    }
    // The previous player is closed first, so only one is held at a time.
    releasePlayer();
    loadSound(soundId);
    try {
      player.start();
    } catch (Exception e) {
      System.out.println("error occurred at _player.start(): " + e);
    }
    
    return true;
  }
  
  public final void releasePlayer() {
    if (player != null) {
      player.close();
      player = null;
    }
  }
  
  public static Player player;
  public int soundId;
  public static volatile boolean playRequested = false;
  // Byte size of the sound resource selected by getSoundFileName.
  public static int soundLength;
  
  /**
   * Only sets the flag. The sound plays later on the run thread, using whatever soundId holds at
   * that point.
   */
  public final void play(boolean playRequest) {
    playRequested = playRequest;
  }
  


}
