/*
 * Replaces the game canvas with a form for typing a name of up to six characters, and returns to
 * the game view on either command. The constructor reads the static label strings, so they must be
 * set before it runs. Ok stores the trimmed name, asks for a login with the given scene and clears
 * hintPending, so later forms also show hintText. Cancel opens the main menu only if MainCanvas
 * has none.
 */
package com.game.VGirl3;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import com.al.game.GameView;
import com.al.game.Scene;
import com.al.game.events.GameContext;

public class NameInputForm implements CommandListener {
   GameView gameScreen;
   MIDlet midlet;
   Form nameForm;
   TextField nameField;
   MIDlet displayMidlet;
   Displayable previousScreen;
   Command backCommand;
   Command submitCommand;
   /**
    * Stays true until the first Ok, and later forms append hintText under the field.
    */
   public static boolean hintPending = true;
   public static String formTitle;
   public static String fieldLabel;
   public static String backLabel;
   public static String enterLabel;
   public static String hintText;
   public static boolean enabled = true;
   private Scene menuScreen;

   public NameInputForm(GameView gameViewParam, MIDlet midletParam, Scene sceneParam) {
      this.gameScreen = gameViewParam;
      this.midlet = midletParam;
      this.menuScreen = sceneParam;
      this.nameForm = new Form(formTitle);
      // Input limit is six characters, and constraint 0 is TextField.ANY.
      this.nameField = new TextField(fieldLabel, null, 6, 0);
      this.backCommand = new Command(backLabel, Command.CANCEL, 0);
      this.submitCommand = new Command(enterLabel, Command.OK, 0);
      this.nameForm.append(this.nameField);
      if (!hintPending) {
         this.nameForm.append(hintText);
      }

      this.nameForm.addCommand(this.backCommand);
      this.nameForm.addCommand(this.submitCommand);
      this.nameForm.setCommandListener(this);
      ((MainCanvas)this.gameScreen).setCanvasAllowed(false);
      this.displayMidlet = midletParam;
      // The screen shown before the form is recorded, but both commands return to gameScreen.
      this.previousScreen = Display.getDisplay(midletParam).getCurrent();
      Display.getDisplay(midletParam).setCurrent(this.nameForm);
   }

   public void commandAction(Command commandParam, Displayable displayableParam) {
      if (commandParam.getCommandType() == Command.CANCEL) {
         // Requests the main menu only when none exists, so cancelling does not create a second
         // one.
         if (((MainCanvas)this.gameScreen).getMainMenu() == null) {
            ((MainCanvas)this.gameScreen).handleMessage(GameContext.forName("Main Menu"));
         }

         Display.getDisplay(this.displayMidlet).setCurrent(this.gameScreen);
      } else if (commandParam.getCommandType() == Command.OK) {
         ((MainCanvas)this.gameScreen).setUserName(this.nameField.getString().trim());
         ((MainCanvas)this.gameScreen).requestLogin(this.menuScreen);
         Display.getDisplay(this.displayMidlet).setCurrent(this.gameScreen);
         hintPending = false;
      }

   }
}
