/*
 * Models one bubble in the bath mini-game. It stays still until hit, then plays a short pop
 * animation and asks its screen to drop it. All instances draw through one static Sprite built by
 * setImage, so setImage must run before any bubble is painted or measured.
 */
package com.al.VGirl3.bubblebath;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Bubble
{
  private final static int STATE_POPPING = 1;
  private final static int STATE_FLOATING = 2;

  private int x, y;
  private int xOffset = 0;
  private int frameIndex = 0;
  /**
   * One hit is enough, because hit takes this to 0.
   */
  private int lifeCounter = 1;
  private int tick = 0;
  private BubbleBathScreen screen;

  private static Sprite sprite;

  protected Bubble(int x, int y, BubbleBathScreen screen)
  {
    this.screen = screen;
    this.x = x;
    this.y = y;
  }

  // once hit, plays the pop animation every second tick and removes itself at the end
  protected void update()
  {
    if (lifeCounter <= 0)
    {
      // With a four-frame image the index reaches 3 on the fifth update after the hit, and removal
      // is requested on the sixth.
      if (frameIndex >= sprite.getFrameSequenceLength() - 1)
        screen.removePopped(this);
      if (tick % 2 == 0)
        frameIndex++;
      tick++;
    }
  }

  protected void paint(Graphics g)
  {
    // The sprite is shared, so frame and position must be set on every paint, just before drawing.
    sprite.setFrame(frameIndex);
    // Centres the frame on the bubble's point.
    sprite.setPosition(x + xOffset - sprite.getWidth() / 2, y
        - sprite.getHeight() / 2);
    sprite.paint(g);
  }

  protected boolean hit()
  {
    lifeCounter--;
    if (lifeCounter <= 0)
      return true;
    else
      return false;
  }

  public int getX()
  {
    return x;
  }

  public int getY()
  {
    return y;
  }

  public static int getWidth()
  {
    return sprite.getWidth();
  }

  public static int getHeight()
  {
    return sprite.getHeight();
  }

  public static void setImage(Image image)
  {
    // Cuts the image into four equal-width frames of full image height.
    sprite = new Sprite(image, image.getWidth() / 4, image.getHeight());
  }

  public static void clearImage()
  {
    sprite = null;
  }
}
