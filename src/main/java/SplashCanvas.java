/*
 * Paints the splash screen: a black full-screen fill, then the shared splash image centred across
 * with its middle 10 pixels above the screen centre. Below it go two lines of small white
 * monospace text, centred at the bottom.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SplashCanvas extends FullCanvas {

    public SplashCanvas() {
    }

    public void paint(Graphics g) {
      g.setColor(0, 0, 0);
    			g.fillRect(0, 0, getWidth(), getHeight());
    			// Relies on splashImage, which startApp clears once the menu shows.
    			g.drawImage(BattleCanvas.splashImage, getWidth()/2-BattleCanvas.splashImage.getWidth()/2,
          getHeight()/2-10 , Graphics.LEFT | Graphics.VCENTER);
          g.setClip(0, 0, getWidth(), getHeight());
    			g.setColor(0xFFFFFF);
          g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));


    			// This line sits one font height plus 3 pixels above the bottom, so it stacks over
    			// the next line, which is drawn at the bottom minus 1.
    			g.drawString("(TM) & (c) 2004 ACME." , getWidth()/2, getHeight()-g.getFont().getHeight()-3,
    					Graphics.HCENTER | Graphics.BOTTOM);
    			g.drawString("All Rights Reserved." , getWidth()/2, getHeight()-1,
            Graphics.HCENTER|Graphics.BOTTOM);
    }

}
