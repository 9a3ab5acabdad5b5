package sd;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Sid extends MIDlet {

  static Sid inst;

  Ui ui;

  protected void startApp() {
    inst = this;
    // The screen is created once; a resume after pauseApp shows the same one.
    if (ui == null) ui = new Ui(this);
    Display.getDisplay(this).setCurrent(ui);
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }

  void quit() {
    destroyApp(true);
    notifyDestroyed();
  }
}
