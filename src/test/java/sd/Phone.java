package sd;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/** Starts sd.Sid in MicroEmulator's headless device once and drives its Ui by key codes. */
final class Phone {

  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6,
      SOFT_R = -7;

  private Phone() {
  }

  /** The running Ui at the given yyyyMMddHHmm, started as the host starts it. */
  static synchronized Ui start(String now) {
    System.setProperty("sid.now", now);
    if (Sid.inst == null) {
      System.setProperty("java.awt.headless", "true");
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "sd.Sid"});
    }
    return Sid.inst.ui;
  }

  /** A new install: the record store removed and the screen made anew, as at a first start. */
  static Ui fresh(String now) throws Exception {
    start(now);
    try {
      RecordStore.deleteRecordStore("sidurun");
    } catch (Exception none) {
      // nothing stored yet
    }
    final Ui u = new Ui(Sid.inst);
    serially(new Runnable() {
      public void run() {
        Sid.inst.ui = u;
        Display.getDisplay(Sid.inst).setCurrent(u);
      }
    });
    return u;
  }

  /** The Ui with a nusach (1..4) and city chosen, on the home list at the given time. */
  static Ui home(String now, final int nusach, final int city) throws Exception {
    final Ui u = fresh(now);
    serially(new Runnable() {
      public void run() {
        u.nusach = nusach;
        u.city = city;
        u.savePrefs();
        u.applySettings();
        u.checkBlank();
        u.toHome();
      }
    });
    return u;
  }

  /** Runs r on the phone's event thread, between its paints, as a key event runs. */
  static void serially(final Runnable r) throws InterruptedException {
    final boolean[] done = new boolean[1];
    final Throwable[] failed = new Throwable[1];
    Display.getDisplay(Sid.inst).callSerially(new Runnable() {
      public void run() {
        try {
          r.run();
        } catch (Throwable t) {
          failed[0] = t;
        } finally {
          synchronized (done) {
            done[0] = true;
            done.notifyAll();
          }
        }
      }
    });
    synchronized (done) {
      while (!done[0]) done.wait(5000);
    }
    if (failed[0] != null) throw new AssertionError(failed[0]);
  }

  static void press(final Ui u, final int kc) throws InterruptedException {
    serially(new Runnable() {
      public void run() {
        u.keyPressed(kc);
      }
    });
    idle(u);
  }

  /** Paints the screen into an image on the phone's event thread, as the host paints it. */
  static Image paint(final Ui u) throws InterruptedException {
    final Image im = Image.createImage(u.W, u.H);
    serially(new Runnable() {
      public void run() {
        u.paint(im.getGraphics());
      }
    });
    return im;
  }

  /** Waits for a prayer being composed on its own thread. */
  static void idle(Ui u) throws InterruptedException {
    for (int i = 0; i < 2000 && u.loading; i++) Thread.sleep(10);
  }

  /** Index of the first home row of the given kind, or -1. */
  static int row(Ui u, int kind) {
    for (int i = 0; i < u.rowN; i++) if (u.rows[i] == kind) return i;
    return -1;
  }

  /** Selects the first home row of the given kind and opens it. */
  static void openRow(final Ui u, int kind) throws InterruptedException {
    final int sel = row(u, kind);
    if (sel < 0) throw new AssertionError("no home row " + kind);
    serially(new Runnable() {
      public void run() {
        u.homeSel = sel;
      }
    });
    press(u, FIRE);
  }

  /** The composed prayer as text, a paragraph a line. */
  static String text(Ui u) {
    StringBuffer s = new StringBuffer();
    for (int p = 0; p < u.doc.count; p++) s.append(u.doc.paraString(p)).append('\n');
    return s.toString();
  }

  /** Fails unless every character of {@code s} has a glyph in the screen font {@code f}. */
  static void assertDrawn(Fnt f, String s) {
    for (char c : s.toCharArray()) assertTrue("no glyph for " + c, ((BFnt) f).f.has(c));
  }
}
