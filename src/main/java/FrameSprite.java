/*
 * Draws single frames cut from one horizontal strip image, where frame i spans columns
 * frameEdges[i] up to frameEdges[i+1]. The constructor fills in zero offsets and an identity order
 * table. drawFrame maps the index through order, clips the graphics to that frame with its bottom
 * edge at y, and draws the whole strip shifted so only the frame shows. When flip is set, it
 * mirrors the strip through DirectGraphics. The clip stays narrowed after the call.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameSprite {
  Image stripImage;
  int[] frameEdges;
  int[] xOffsets;
  int[] yOffsets;
  int frameCount;

  int frameHeight;
  int frameWidth;

  int currentFrame;

  int rate;

  int[] order;

  public FrameSprite(Image stripImage, int[] frameEdges, int[] xOffsets, int[] yOffsets, int rate) {

    // making sure we have an xOffsets array that is the right size
    System.out.println(3000);
    // frameEdges needs at least one entry, since an empty array would ask for a negative array
    // size here.
    if (xOffsets == null || xOffsets.length != (frameEdges.length - 1)){
      xOffsets = new int[frameEdges.length - 1];
      for (int i = 0; i < xOffsets.length; i++) {
        xOffsets[i] = 0;
      }
    }
    System.out.println(3001);
    // same for yOffsets
    if (yOffsets == null || yOffsets.length != (frameEdges.length - 1)){
      yOffsets = new int[frameEdges.length - 1];
      for (int i = 0; i < yOffsets.length; i++) {
        yOffsets[i] = 0;
      }
    }
    System.out.println(3002);
    this.stripImage = stripImage;
    this.frameEdges = frameEdges;
    this.xOffsets = xOffsets;
    this.yOffsets = yOffsets;
    frameCount = frameEdges.length - 1;
    System.out.println(3003);
    order = new int[frameCount];
    for (int i = 0; i < frameCount; i++)
      order[i]=i;
    System.out.println(3004);
    frameHeight = stripImage.getHeight();
    frameWidth = stripImage.getWidth();

    this.rate = rate;
    currentFrame = 0;
    System.out.println(3005);
  }
  public FrameSprite(Image stripImage, int[] frameEdges, int rate){
    this(stripImage, frameEdges, null, null, rate);
  }
  // with a manual offset
  public void drawFrameWithOffset(Graphics g, int x, int offset, int y, int index, boolean flip) {
    // The offset moves the sprite right when flipped and left otherwise; offset 5 at x 50 gives 55
    // or 45.
    drawFrame(g, x + (offset * (flip ? 1 : -1)), y, index, flip);
  }

  public void drawFrame(Graphics g, int x, int y, int index, boolean flip) {

    DirectGraphics dg = DirectUtils.getDirectGraphics(g);

    index = order[index];
    int width = frameEdges[index + 1] - frameEdges[index];
    int height = frameHeight;

    x = flip ? x - xOffsets[index] : x + xOffsets[index];
    y = y + yOffsets[index];

    g.setClip(x - (flip ? width - 1 : 0), y - height, width, height);
    g.clipRect(x - (flip ? width - 1: 0), y - height, width, height);

    // With frameEdges {0,10,25}, frame 1 and x 100: unflipped, the strip is drawn at 90, so
    // columns 10 to 24 land on 100 to 114; flipped, it starts at 86, and mirrored columns 24 down
    // to 10 land on 86 to 100.
    x = flip ? x + frameEdges[index] + 1 - frameWidth
         : x - frameEdges[index];

    dg.drawImage(stripImage, x, y, Graphics.BOTTOM | Graphics.LEFT,
                 flip ? DirectGraphics.FLIP_HORIZONTAL : 0);
  }
}
