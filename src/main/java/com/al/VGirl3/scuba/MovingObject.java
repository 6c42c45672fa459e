/*
 * Wraps a Sprite as a game object that is drawn either as one frame or as a grid of tile frames.
 * Movement uses fixed-point coordinates in thousandths of a pixel, so velocities below 1000 still
 * add up over updates. Collision boxes are stored as centre offsets plus half sizes, and any
 * overlapping pair of boxes counts as a hit. The image must be set before position, frame or paint
 * calls, since those go straight to the sprite.
 */
package com.al.VGirl3.scuba;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class MovingObject
{

  Sprite sprite;

  // -1 = no image, 0 = single sprite, 1 = tiled grid
  int mode = -1;
  int tileWidth = 0, tileHeight = 0;
  int x = 0, y = 0;
  boolean visible = true;

  int frame = 0;
  int tiles[][];

  int spacingX = 0, spacingY = 0;

  boolean animating = false;
  int velocityX = 0, velocityY = 0;
  // position in thousandths of a pixel
  int preciseX = 0, preciseY = 0;

  int boxOffsetX[] = new int[0];
  int boxOffsetY[] = new int[0];
  int halfWidth[] = new int[0];
  int halfHeight[] = new int[0];

  public MovingObject(String path, int width, int height)
  {
    // A failed load is swallowed, leaving sprite null and mode at -1.
    try
    {
      setImage(Image.createImage(path), width, height);
    }
    catch (Exception ex)
    {
    }
  }

  public MovingObject(byte[] data, int width, int height)
  {
    try
    {
      setImage(Image.createImage(data, 0, data.length), width, height);
    }
    catch (Exception ex)
    {
    }
  }

  public MovingObject(Image img, int width, int height)
  {
    setImage(img, width, height);
  }



  public void setImage(Image img, int width, int height)
  {
    tileWidth = width;
    tileHeight = height;
    try
    {
      // Sprite rejects frame sizes that do not divide the image evenly; mode then keeps its
      // earlier value.
      sprite = new Sprite(img, width, height);
      mode = 0;
    }
    catch (Exception ex)
    {
      System.out.println("[MovingObject]can't set image");
    }
  }

  public void setTiles(int tiles[][])
  {
    // Tiles are indexed [column][row], and -1 marks an empty cell; every column must be at least
    // as long as the first.
    this.tiles = tiles;
    mode = 1;
  }

  public int getTileColumns()
  {
    if (mode == 1)
      return tiles.length;
    else
      return 0;
  }

  public int getTileRows()
  {
    if (mode == 1)
      return (tiles[0]).length;
    else
      return 0;
  }

  public void setSpacing(int x, int y)
  {
    this.spacingX = x;
    this.spacingY = y;
  }

  public void setPosition(int x, int y)
  {
    this.x = x;
    this.y = y;
    // Resets the fixed-point position, so movement restarts from this whole pixel.
    preciseX = x * 1000;
    preciseY = y * 1000;
    sprite.setPosition(x, y);
  }

  public void setVisible(boolean vis)
  {
    this.visible = vis;
  }

  public boolean isVisible()
  {
    return visible;
  }

  public int getX()
  {
    return x;
  }

  public int getY()
  {
    return y;
  }

  public void setBoxes(int boxOffsetX[], int boxOffsetY[], int boxWidth[],
      int boxHeight[])
  {
    this.boxOffsetX = null;
    // The count comes from boxOffsetX, so the other three arrays must be at least that long.
    this.boxOffsetX = new int[boxOffsetX.length];

    this.boxOffsetY = null;
    this.boxOffsetY = new int[boxOffsetX.length];

    this.halfWidth = null;
    this.halfWidth = new int[boxOffsetX.length];

    this.halfHeight = null;
    this.halfHeight = new int[boxOffsetX.length];

    int numBoxes = boxOffsetX.length;
    for (int i = 0; i < numBoxes; i++)
    {
      // Stores the box centre relative to the object. Example: offset 4 and width 10 give 10, with
      // half width 5.
      this.boxOffsetX[i] = boxOffsetX[i] + boxWidth[i] / 2 + 1;
      this.boxOffsetY[i] = boxOffsetY[i] + boxHeight[i] / 2 + 1;
      this.halfWidth[i] = boxWidth[i] / 2;
      this.halfHeight[i] = boxHeight[i] / 2;
    }
  }

  public void setBoxArrays(int boxArrays[][])
  {
    setBoxes(boxArrays[0], boxArrays[1], boxArrays[2], boxArrays[3]);
  }

  public void setSingleBox(int boxOffsetX, int boxOffsetY, int boxWidth,
      int boxHeight)
  {
    this.boxOffsetX = null;
    this.boxOffsetX = new int[1];
    this.boxOffsetX[0] = boxOffsetX + boxWidth / 2 + 1;

    this.boxOffsetY = null;
    this.boxOffsetY = new int[1];
    this.boxOffsetY[0] = boxOffsetY + boxHeight / 2 + 1;

    this.halfWidth = null;
    this.halfWidth = new int[1];
    this.halfWidth[0] = boxWidth / 2;

    this.halfHeight = null;
    this.halfHeight = new int[1];
    this.halfHeight[0] = boxHeight / 2;
  }

  public void setBoxArray(int boxArray[])
  {
    setSingleBox(boxArray[0], boxArray[1], boxArray[2], boxArray[3]);
  }

  public boolean collidesWith(MovingObject mo)
  {
    int numBoxes1 = boxOffsetX.length;
    int numBoxes2 = mo.boxOffsetX.length;

    for (int i = 0; i < numBoxes1; i++)
    {
      for (int j = 0; j < numBoxes2; j++)
      {
        // Boxes overlap when the centre gap is below the sum of half sizes on both axes. The +1
        // terms cancel out. Example: centres 9 apart with half widths 5 and 5 overlap, and 12
        // apart do not.
        if (Math.abs((x + boxOffsetX[i] + 1) - (mo.getX() + mo.boxOffsetX[j] + 1)) < Math
            .abs(halfWidth[i] + mo.halfWidth[j])
            && Math.abs((y + boxOffsetY[i] + 1)
                - (mo.getY() + mo.boxOffsetY[j] + 1)) < Math
                .abs(halfHeight[i] + mo.halfHeight[j]))
          return true;
      }
    }

    return false;
  }

  public boolean overlapsRect(int x, int y, int width, int height)
  {
    // Converts the rectangle to the same centre and half-size form used for the boxes.
    x = (x + width / 2 + 1);
    y = (y + height / 2 + 1);
    width /= 2;
    height /= 2;

    // With no boxes set, the arrays are empty and the result is false.
    int numBoxes = boxOffsetX.length;
    for (int i = 0; i < numBoxes; i++)
    {
      if (Math.abs((this.x + boxOffsetX[i] + 1) - (x + 1)) < Math.abs(halfWidth[i]
          + width)
          && Math.abs((this.y + boxOffsetY[i] + 1) - (y + 1)) < Math
              .abs(halfHeight[i] + height))
        return true;
    }

    return false;
  }

  public void setFrame(int frame)
  {
    this.frame = frame;
    // A frame of -1 hides the object in single-sprite mode and leaves the sprite's own frame
    // unchanged.
    if (frame != -1)
      sprite.setFrame(frame);
  }

  public void advanceFrame(int dir)
  {
    // Wraps both ways. Example: with 4 frames, going back one from frame 0 gives (0 - 1 + 4) % 4 =
    // 3.
    setFrame((frame + dir + getFrameCount()) % getFrameCount());
  }

  public int getFrame()
  {
    // Reads the sprite, which can differ from the frame field after setFrame(-1) or a tiled paint.
    return sprite.getFrame();
  }

  public int getFrameCount()
  {
    return sprite.getRawFrameCount();
  }

  public void setTransform(int tf)
  {
    sprite.setTransform(tf);
  }

  public void setAnimating(boolean animating)
  {
    this.animating = animating;
    // Resyncs the fixed-point position so that motion starts from the current pixel.
    preciseX = x * 1000;
    preciseY = y * 1000;
  }

  public boolean isAnimating()
  {
    return animating;
  }

  public void setVelocity(int velX, int velY)
  {
    this.velocityX = velX;
    this.velocityY = velY;
  }

  public int getVelocityX()
  {
    return velocityX;
  }

  public int getVelocityY()
  {
    return velocityY;
  }

  public void paint(Graphics g)
  {
    if (visible)
    {
      if (mode == 0)
      {
        if (frame != -1)
          sprite.paint(g);
      }
      else if (mode == 1)
      {
        for (int i = 0; i < tiles.length; i++)
        {
          for (int j = 0; j < (tiles[0]).length; j++)
          {
            if (tiles[i][j] != -1)
            {
              // Example: with 16-pixel tiles and spacing 2, column 3 is drawn at x + 54. The
              // shared sprite is left at the last tile drawn.
              sprite
                  .setPosition(x + i * (tileWidth + spacingX), y + j
                      * (tileHeight + spacingY));
              sprite.setFrame(tiles[i][j]);
              sprite.paint(g);
            }
          }
        }
      }
    }
  }

  public void update()
  {
    if (animating)
    {
      preciseX += velocityX;
      preciseY += velocityY;
      // Division truncates toward zero. Example: velocityX 1500 moves x through 1, 3, 4, 6 over
      // four updates.
      x = preciseX / 1000;
      y = preciseY / 1000;
      sprite.setPosition(x, y);
    }
  }

  public void release()
  {
    // After this, any call that touches the sprite fails, so the object must not be used again.
    sprite = null;
    tiles = null;
    boxOffsetX = null;
    boxOffsetY = null;
    halfWidth = null;
    halfHeight = null;
    System.gc();
  }

}
