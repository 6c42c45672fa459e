/*
 * Links the game to the MIDlet lifecycle: the constructor creates the HTTP client and stores the
 * singleton returned by getInstance. createGameScreen supplies MainCanvas, and the lifecycle
 * methods forward to it for logging, the backlight and closing its record store. createListener
 * registers this MIDlet as the client's listener before returning the client.
 */
package com.game.VGirl3;

import javax.microedition.midlet.MIDletStateChangeException;

import com.al.game.GameMidlet;
import com.al.game.GameView;
import com.al.game.events.HttpClient;
import com.al.game.events.TextResource;

public class VGirl3MIDlet extends GameMidlet
{
  private boolean ready = false;

  private HttpClient httpClient;

  private static VGirl3MIDlet instance;

  public VGirl3MIDlet() {
    this.httpClient = new ResourceQueue("http://game-server.example/app/game");
    instance = this;
  }
  public HttpClient createListener() {
      if (this.httpClient != null) {
        this.httpClient.setListener(this);
      }
      return this.httpClient;
  }

  protected GameView createGameScreen()
  {
    return new MainCanvas(this);
  }

  public void destroyApp(boolean paramBoolean)
    throws MIDletStateChangeException
  {
    // cleanup stuff here
    ((MainCanvas)getGameScreen()).recordStore.close();
  }
  public void pauseApp() {
    super.pauseApp();
    ((MainCanvas)getGameScreen()).logDebug("pasueApp");
  }
  public void startApp()
    throws MIDletStateChangeException
  {
    super.startApp();
    ((MainCanvas)getGameScreen()).logDebug("startApp");
    MainCanvas.setLightsOn();
  }

  /**
   * Returns null until the constructor has run.
   */
  public static VGirl3MIDlet getInstance()
  {
    return instance;
  }

  protected TextResource createResourceLoader() {
    return new TextResource(1);
  }
}
