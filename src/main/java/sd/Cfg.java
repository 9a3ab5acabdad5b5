package sd;

/**
 * Build-time feature gates. Runtime-tunable knobs are {@link Settings}, not
 * these.
 */
public final class Cfg {

  /**
   * Holds only constants, so no instance is ever made.
   */
  private Cfg() {
  }

  /** Persist the program's additional state. Off in this build. */
  public final static boolean STATE_ADDITIONS = false;
}
