/*
 * Loops forever, sleeping 30 seconds before each Ui.tick call; an interrupt only cuts one sleep
 * short.
 */
package sd;

/** Calls Ui.tick every 30 seconds. */
final class Ticker implements Runnable {
  private final Ui ui;

  Ticker(Ui ui) {
    this.ui = ui;
  }

  public void run() {
    while (true) {
      try { Thread.sleep(30000); } catch (InterruptedException ignore) {}
      ui.tick();
    }
  }
}
