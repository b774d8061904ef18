/*
 * Starts the game. startApp shows a splash screen while BattleCanvas's shared images load, then
 * builds a looping music player and one single-play player per sound name in BattleCanvas's static
 * arrays. It then loads the saved records, switches to the menu and drops the splash image. The
 * first instance is kept in the static instance field. Audio failures are printed and start-up
 * goes on, so a player may stay null. restartMusic rewinds the music player and plays it again.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class AVPMidlet extends MIDlet {

  public Player midiPlayer;
  public static AVPMidlet instance;

  protected void startApp() throws MIDletStateChangeException {
    if(instance==null)
        instance=this;
    try {
      BattleCanvas.splashImage = Image.createImage("/20fox.png");
      // Tell the MIDlet to display
      Display.getDisplay(this).setCurrent(new SplashCanvas());
      BattleCanvas.loadImages();

      InputStream in = this.getClass().getResourceAsStream("/game.mid");
      // A resume runs startApp again: the players of the last start are closed before they are replaced.
      if (midiPlayer != null)
        midiPlayer.close();
      midiPlayer = Manager.createPlayer(in, "audio/midi");
      midiPlayer.realize();
      // A loop count of -1 repeats the music without end; start followed at once by stop leaves it
      // prefetched but silent.
      midiPlayer.setLoopCount(-1);
      midiPlayer.start();
      midiPlayer.stop();
    } catch (Exception e) {
      e.printStackTrace();
    }

    BattleCanvas.loadRecords();
    InputStream in = null;
    try {
      for (int i = 0; i < BattleCanvas.soundNames.length; i++) {
        in = this.getClass().getResourceAsStream("/" + BattleCanvas.soundNames[i] + ".mid");
        if (BattleCanvas.soundPlayers[i] != null)
          BattleCanvas.soundPlayers[i].close();
        BattleCanvas.soundPlayers[i] = Manager.createPlayer(in, "audio/midi");
        BattleCanvas.soundPlayers[i].realize();
        BattleCanvas.soundPlayers[i].setLoopCount(1);
      }
      BattleCanvas.playSound(BattleCanvas.soundIdle);
      BattleCanvas.stopSound();
    } catch (Exception e) {
      e.printStackTrace();
    }


    MenuCanvas menu = new MenuCanvas(this, 7);
    menu.repaint();
    menu.serviceRepaints();
    Display.getDisplay(this).setCurrent(menu);
    // Music starts only when musicEnabled is set.
    if (BattleCanvas.musicEnabled) {
      try {
        midiPlayer.start();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    BattleCanvas.splashImage=null;
    menu.setScreen(0);
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional)
      throws MIDletStateChangeException {
  }

  void restartMusic(){
    try {
        midiPlayer.stop();
        midiPlayer.realize();
        midiPlayer.setLoopCount(-1);
        // Rewinding to time zero makes the music restart from the beginning instead of resuming
        // where stop left it.
        midiPlayer.setMediaTime(0);
        midiPlayer.start();
      } catch (Exception e) {
        e.printStackTrace();
      }
  }
}
