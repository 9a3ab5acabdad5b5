/*
 * Drives the whole phone screen as one full-screen canvas, where the mode field picks which paint
 * method draws and which key handler runs: the home list, an open prayer, the Torah reading, the
 * day's times, settings, pick lists, help pages and multi-tap name entry. Settings are read from a
 * record store during construction, pushed into the engine, the Zm statics and the theme, and
 * written back after every change. Opening a prayer builds the document on a separate thread while
 * paint shows a loading message. Reading and Torah screens share layout arrays that are rebuilt
 * lazily whenever the width, face or size they were built for changes.
 */
package sd;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that run can build a document away from the paint thread, and Sun so the
 * engine can ask this object for sunset times through sunsetSeconds once applySettings has set
 * eng.sun.
 */
public class Ui extends Canvas implements Runnable, Sun {

  // --- modes ---
  static final int HOME = 0, READ = 1, TORAH = 2, ZMAN = 3, SET = 4, PICK = 5,
      HELPM = 6, ENTRY = 7;
  // --- keys ---
  static final int UP = 1, DOWN = 2, LEFT = 3, RIGHT = 4, FIRE = 5,
      SOFT_L = 6, SOFT_R = 7, NONE = 0;

  // --- palette ---
  static final int MARGIN = 6;
  /**
   * These fixed chrome colors stay the same in day and night mode; the colors that depend on the
   * theme are the instance fields below, which applyTheme fills.
   */
  static final int NAVY = 0x1F2A44;
  static final int GOLD = 0xC9A24A;
  static final int WHITE = 0xFFFFFF;
  static final int SUB = 0x9FB1D0;     // secondary text on navy
  static final int TEAL = 0x2F7370;
  static final int BLUE = 0x3D5A80;
  static final int RED = 0x8C3030;
  static final int PLUM = 0x7D3F63;
  static final int OLIVE = 0x5F7A3A;

  /**
   * Filled by applyTheme from night and the four color choices, and read by every paint method, so
   * applyTheme must run before the first paint and again after any change to night or to a color
   * setting.
   */
  int PAPER, ROW, SEL, INK, MUTED, BORDER, RESUME;
  int SPECIAL, KOTERET, TEALC, ORANGEC;
  /**
   * Indexed by the Doc style constants, so its six slots must cover every style value that
   * applyTheme assigns.
   */
  int[] styleColor = new int[6];

  /**
   * Indexed by nusach - 1. The entry is sent to the engine as the nusach code and is also put in
   * front of template names that start with an underscore; for example nusach 2 with "_mincha"
   * gives "s_mincha".
   */
  static final String[] PREFIX = { "a", "s", "em", "b" };

  /**
   * Same order as PREFIX and indexed by nusach - 1. openPick also uses it directly as the pick
   * list, so the selected row maps to nusach = pickSel + 1.
   */
  static final String[] NUSACH = {
    "\u05D0\u05E9\u05DB\u05E0\u05D6", "\u05E1\u05E4\u05E8\u05D3", "\u05E2\u05D3\u05D5\u05EA \u05D4\u05DE\u05D6\u05E8\u05D7",
    "\u05EA\u05D9\u05DE\u05E0\u05D9 - \u05D1\u05DC\u05D3\u05D9" };
  /**
   * Indexed by face 0..3, in the same order as the four branches in setFace.
   */
  static final String[] FACES = {
    "\u05E4\u05D9\u05E7\u05E1\u05DC\u05D9\u05DD", "\u05E1\u05D9\u05E1\u05D8\u05DD",
    "\u05E1\u05EA\"\u05DD", "\u05E1\u05EA\"\u05DD \u05D1\u05DC\u05D9 \u05EA\u05D2\u05D9\u05DD" };
  /**
   * Display names for the four entries of COL_DAY and COL_NIGHT, indexed by colSpecial and
   * colKoteret.
   */
  static final String[] COLORN = {
    "\u05D0\u05D3\u05D5\u05DD", "\u05DB\u05D7\u05D5\u05DC", "\u05D9\u05E8\u05D5\u05E7",
    "\u05E1\u05D2\u05D5\u05DC" };
  /**
   * Display names for the six entries of COL6_DAY and COL6_NIGHT, indexed by colWinter and
   * colSummer.
   */
  static final String[] COLOR6 = {
    "\u05D8\u05D5\u05E8\u05E7\u05D9\u05D6", "\u05DB\u05EA\u05D5\u05DD", "\u05D0\u05D3\u05D5\u05DD", "\u05DB\u05D7\u05D5\u05DC", "\u05D9\u05E8\u05D5\u05E7", "\u05E1\u05D2\u05D5\u05DC" };
  /**
   * The day and night tables share their indices, so switching night mode keeps the same chosen
   * color slot.
   */
  static final int[] COL6_DAY = { 0x0F7F8F, 0xC4602A, 0xB03A2E, 0x1F5FA8, 0x2E7D32, 0x7B1FA2 };
  static final int[] COL6_NIGHT = { 0x5FD0E0, 0xFFA060, 0xF08A78, 0x79AEEA, 0x7CD67F, 0xD29BEA };
  /**
   * Same pairing as above: COL_DAY[i] and COL_NIGHT[i] are the two forms of one choice.
   */
  static final int[] COL_DAY = { 0xB03A2E, 0x1F5FA8, 0x2E7D32, 0x7B1FA2 };
  static final int[] COL_NIGHT = { 0xF08A78, 0x79AEEA, 0x7CD67F, 0xD29BEA };
  // font size names
  static final String[] SIZES = { "\u05E7\u05D8\u05DF", "\u05D1\u05D9\u05E0\u05D5\u05E0\u05D9", "\u05D2\u05D3\u05D5\u05DC" };
  /**
   * paintHome and paintZman index this table with an absolute day number modulo 7.
   */
  static final String[] DAYS = {
    "\u05D9\u05D5\u05DD \u05E8\u05D0\u05E9\u05D5\u05DF", "\u05D9\u05D5\u05DD \u05E9\u05E0\u05D9", "\u05D9\u05D5\u05DD \u05E9\u05DC\u05D9\u05E9\u05D9",
    "\u05D9\u05D5\u05DD \u05E8\u05D1\u05D9\u05E2\u05D9", "\u05D9\u05D5\u05DD \u05D7\u05DE\u05D9\u05E9\u05D9", "\u05D9\u05D5\u05DD \u05E9\u05D9\u05E9\u05D9", "\u05E9\u05D1\u05EA" };
  /**
   * Indexed by the month field of a date. hebDate replaces index 11 with a separate label when the
   * year has 13 months, and index 12 is the extra month.
   */
  static final String[] HMONTH = {
    "\u05E0\u05D9\u05E1\u05DF", "\u05D0\u05D9\u05D9\u05E8", "\u05E1\u05D9\u05D5\u05DF", "\u05EA\u05DE\u05D5\u05D6", "\u05D0\u05D1", "\u05D0\u05DC\u05D5\u05DC",
    "\u05EA\u05E9\u05E8\u05D9", "\u05D7\u05E9\u05D5\u05DF", "\u05DB\u05E1\u05DC\u05D5", "\u05D8\u05D1\u05EA", "\u05E9\u05D1\u05D8", "\u05D0\u05D3\u05E8",
    "\u05D0\u05D3\u05E8 \u05D1'" };
  /**
   * readingTitle looks up a reading code's index in Parsha.NAMES and shows the entry at that same
   * index here, so the two arrays must keep the same length and order.
   */
  static final String[] PARSHA = {          // same order as Parsha.NAMES
    "\u05D1\u05E8\u05D0\u05E9\u05D9\u05EA", "\u05E0\u05D7", "\u05DC\u05DA \u05DC\u05DA", "\u05D5\u05D9\u05E8\u05D0", "\u05D7\u05D9\u05D9 \u05E9\u05E8\u05D4",
    "\u05EA\u05D5\u05DC\u05D3\u05D5\u05EA", "\u05D5\u05D9\u05E6\u05D0", "\u05D5\u05D9\u05E9\u05DC\u05D7", "\u05D5\u05D9\u05E9\u05D1", "\u05DE\u05E7\u05E5",
    "\u05D5\u05D9\u05D2\u05E9", "\u05D5\u05D9\u05D7\u05D9", "\u05E9\u05DE\u05D5\u05EA", "\u05D5\u05D0\u05E8\u05D0", "\u05D1\u05D0",
    "\u05D1\u05E9\u05DC\u05D7", "\u05D9\u05EA\u05E8\u05D5", "\u05DE\u05E9\u05E4\u05D8\u05D9\u05DD", "\u05EA\u05E8\u05D5\u05DE\u05D4", "\u05EA\u05E6\u05D5\u05D4",
    "\u05DB\u05D9 \u05EA\u05E9\u05D0", "\u05D5\u05D9\u05E7\u05D4\u05DC", "\u05E4\u05E7\u05D5\u05D3\u05D9", "\u05D5\u05D9\u05E7\u05E8\u05D0", "\u05E6\u05D5",
    "\u05E9\u05DE\u05D9\u05E0\u05D9", "\u05EA\u05D6\u05E8\u05D9\u05E2", "\u05DE\u05E6\u05D5\u05E8\u05E2", "\u05D0\u05D7\u05E8\u05D9 \u05DE\u05D5\u05EA", "\u05E7\u05D3\u05D5\u05E9\u05D9\u05DD",
    "\u05D0\u05DE\u05D5\u05E8", "\u05D1\u05D4\u05E8", "\u05D1\u05D7\u05D5\u05E7\u05D5\u05EA\u05D9", "\u05D1\u05DE\u05D3\u05D1\u05E8", "\u05E0\u05E9\u05D0",
    "\u05D1\u05D4\u05E2\u05DC\u05D5\u05EA\u05DA", "\u05E9\u05DC\u05D7", "\u05E7\u05E8\u05D7", "\u05D7\u05E7\u05EA", "\u05D1\u05DC\u05E7",
    "\u05E4\u05D9\u05E0\u05D7\u05E1", "\u05DE\u05D8\u05D5\u05EA", "\u05DE\u05E1\u05E2\u05D9", "\u05D3\u05D1\u05E8\u05D9\u05DD", "\u05D5\u05D0\u05EA\u05D7\u05E0\u05DF",
    "\u05E2\u05E7\u05D1", "\u05E8\u05D0\u05D4", "\u05E9\u05D5\u05E4\u05D8\u05D9\u05DD", "\u05DB\u05D9 \u05EA\u05E6\u05D0", "\u05DB\u05D9 \u05EA\u05D1\u05D5\u05D0",
    "\u05E0\u05E6\u05D1\u05D9\u05DD", "\u05D5\u05D9\u05DC\u05DA", "\u05D4\u05D0\u05D6\u05D9\u05E0\u05D5", "\u05D5\u05D6\u05D0\u05EA \u05D4\u05D1\u05E8\u05DB\u05D4" };
  /**
   * Labels for candle 0..4. applySettings maps the same index through Zm.CANDLE_CHOICES, so both
   * must have five entries in the same order.
   */
  static final String[] CANDLE = {
    "\u05DC\u05E4\u05D9 \u05D4\u05E2\u05D9\u05E8", "18 \u05D3\u05E7\u05D5\u05EA", "20 \u05D3\u05E7\u05D5\u05EA",
    "30 \u05D3\u05E7\u05D5\u05EA", "40 \u05D3\u05E7\u05D5\u05EA" };
  /**
   * Labels for havd 0..3. The index itself is passed to Zm.setHavdalah.
   */
  static final String[] HAVD = {
    "8.5 \u05DE\u05E2\u05DC\u05D5\u05EA", "42 \u05D3\u05E7\u05D5\u05EA", "50 \u05D3\u05E7\u05D5\u05EA", "72 \u05D3\u05E7\u05D5\u05EA" };
  /**
   * Labels for dst 0..3, which is passed unchanged to Zm.setDst.
   */
  static final String[] DSTN = {
    "\u05DC\u05E4\u05D9 \u05D4\u05D8\u05DC\u05E4\u05D5\u05DF", "\u05DC\u05E4\u05D9 \u05D7\u05D5\u05E7 \u05D9\u05E9\u05E8\u05D0\u05DC",
    "\u05EA\u05DE\u05D9\u05D3 \u05D7\u05D5\u05E8\u05E3", "\u05EA\u05DE\u05D9\u05D3 \u05E7\u05D9\u05E5" };
  /**
   * Indexed by purim - 1, because purim is stored as 1..3.
   */
  static final String[] PURIM = { "\u05D9\"\u05D3", "\u05D8\"\u05D5", "\u05D9\"\u05D3 \u05D5\u05D8\"\u05D5" };
  /**
   * Labels for levanaBy. applySettings turns 0 into null, 1 into "a" and 2 into "em", which are
   * the same codes as the PREFIX entries.
   */
  static final String[] LEVANA = {
    "\u05DC\u05E4\u05D9 \u05D4\u05E0\u05D5\u05E1\u05D7", "\u05D0\u05E9\u05DB\u05E0\u05D6", "\u05E2\u05D3\u05D5\u05EA \u05D4\u05DE\u05D6\u05E8\u05D7" };

  // --- settings (persisted) ---
  int nusach, face = 1, size;
  /**
   * savePrefs packs these five flags into byte 3 as bits 1, 2, 4, 8 and 16, and loadPrefs unpacks
   * them the same way; a new flag has to be added to both.
   */
  boolean night, fullPref, censor = true, vaanenu, doctor;
  int purim = 1;
  /**
   * Index into the Zm city list. Default 34 is also used when a stored index is past the end of
   * the list.
   */
  int city = 34;
  int dst;
  int candle, havd;
  int levanaBy;
  /**
   * Color slot defaults. loadPrefs resets these same values when a stored value is out of range or
   * the record is too short to hold it.
   */
  int colSpecial = 0;
  int colKoteret = 1;
  int colWinter = 0;
  int colSummer = 1;
  /**
   * Kept in record 2 as UTF-8, apart from the fixed-size record 1.
   */
  String doctorNames = "";
  /**
   * The current full-screen state. fullPref is its saved default and is copied back on each
   * document open and at construction, while '#' toggles only this field.
   */
  boolean full;

  Sid app;
  /**
   * Read once in the constructor after full-screen mode is set; nothing shown here updates them
   * later.
   */
  int W, H;
  /**
   * backMode records where SOFT_R returns to from the pick, Torah and entry screens. Some openers
   * overwrite it right after setting mode.
   */
  int mode = HOME, backMode = HOME;

  /**
   * The three interface fonts built in the constructor. barH, rowH and the header heights all
   * derive from their h values.
   */
  Fnt uR, uB, uS;
  BFont tt;
  /**
   * Both set by setFace; layout uses lineH = body.h + bodyGap.
   */
  Fnt body;
  int bodyGap;

  /**
   * Built once. applySettings writes its set fields, and buildHome's refresh updates cur, today
   * and tomorrow, which the home rows read.
   */
  Engine eng = new Engine();
  /**
   * Shared scratch array. nextPrayer, nextSub, sunsetSeconds and paintZman each refill it through
   * a Zm call before reading it, so no value in it survives from one call to the next.
   */
  int[] zt = new int[Zm.N];

  // home rows: row kind codes
  int[] rows = new int[40];
  /**
   * buildHome adds at most 22 rows (next, Torah, 14 prayer slots and 6 fixed rows), which stays
   * within the fixed 40 slots; addRow does not grow the arrays.
   */
  int rowN, homeSel, homeTop;
  String[] rowText = new String[40];
  String[] rowSub = new String[40];
  int[] rowCol = new int[40];

  // open prayer
  Doc doc;
  /**
   * Name of the job that produced the open document; run sets it.
   */
  String docName = "";
  char[] dbuf;
  /**
   * One entry per laid line: start and end offsets into dbuf and the paragraph index. addLine
   * doubles the arrays when they are full.
   */
  int[] lnS = new int[600], lnE = new int[600], lnP = new int[600];
  /**
   * topLine is the first laid line on screen; paintRead and the key handlers keep it within
   * 0..maxTop().
   */
  int lineN, lineH, topLine;
  /**
   * The width, face and size the current layout was built for. Setting laidW to -1 forces layout
   * to run again.
   */
  int laidW = -1, laidFace = -1, laidSize = -1;
  /**
   * While loading is true, keys are ignored and paint shows only a waiting message. A non-null
   * loadErr shows that message until SOFT_R or FIRE clears it.
   */
  boolean loading;
  String loadErr;

  boolean menuOpen;
  int menuSel;
  /**
   * lastDownTop of -1 means no first press is waiting for a second. keyRead and keyTorah share
   * these fields.
   */
  int lastDownTime, lastDownTop = -1;  // a quick second down press jumps a screen

  String jobName;  // pending engine job

  // pick list
  String[] pickItems;
  /**
   * pickTop is the first visible row; paintPick moves it so that pickSel stays on screen.
   */
  int pickSel, pickTop, pickKind;
  String pickTitle = "";
  /**
   * openPick treats every kind other than PK_NUSACH as the city list.
   */
  static final int PK_NUSACH = 0, PK_CITY = 1, PK_JUMP = 2, PK_OPEN = 3;

  // zmanim
  int zmAbs = -1, zmTop;
  boolean zmBlankNow;

  // settings page
  int setSel, setTop, helpTop;

  // torah reading
  Torah tor;
  String torName = "";
  TFont tf;
  byte[] tb;                       // glyph bytes of all torah tokens
  /**
   * Number of bytes of tb filled so far by buildTokens.
   */
  int tbN;
  // tokens for the torah token-stream (words, ketiv, verse markers, aliya headers)
  int[] tkT, tkS, tkE, tkV;
  /**
   * Number of tokens used in the tk arrays.
   */
  int tkN;
  // laid torah lines
  int[] tlS = new int[1], tlE = new int[1], tlY = new int[1], tlH = new int[1];
  int tLn, tTop;
  /**
   * tLaidW is compared with W, not with the text width, in layoutTorah.
   */
  int tLaidW = -1, tLaidSize = -1;
  /**
   * For T_WORD and T_KETIV, tkS..tkE is a byte range in tb. For T_VNUM, tkS holds chapter * 1000 +
   * verse. For T_HEAD, tkS holds the index of the reading part.
   */
  static final int T_WORD = 0, T_KETIV = 1, T_VNUM = 2, T_HEAD = 3, T_BREAK = 4;

  // shabbat blanking
  boolean blank;

  // hebrew numerals
  static final String LETTERS =
      "\u05D0\u05D1\u05D2\u05D3\u05D4\u05D5\u05D6\u05D7\u05D8\u05D9\u05DB\u05DC\u05DE\u05E0\u05E1\u05E2\u05E4\u05E6\u05E7\u05E8\u05E9\u05EA";
  /**
   * Parallel to LETTERS: the character at index i stands for VALUES[i].
   */
  static final int[] VALUES = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 200, 300, 400 };

  /**
   * Year, month 1..12, day, hour and minute, filled by clock.
   */
  int[] nowF = new int[5];

  // row kinds
  static final int R_NEXT = 100, R_TORAH = 101, R_ZMAN = 102, R_NUSACH = 103,
      R_SET = 104, R_HELP = 105, R_HEAD = 106, R_TZAHAL = 107, R_ABOUT = 108;

  // prayer template by kind (0 shacharit, 1 mincha, 2 arvit, ...)
  static final String[] PRAYER_TPL = {
    "_shacharit", "_mincha", "_arvit", "", "_mita", "_mazon",    // 3 is chosen per day
    "_shalosh", "tikun_chatzot", "_nefashot", "_yatzar", "_derech", "_levana",
    "_shevaBrachot", "_brit" };

  // title of the open document
  String docTitle = "";

  // menu items
  static final int M_JUMP = 0, M_TORAH = 1, M_SIZE = 2, M_FACE = 3,
      M_NIGHT = 4, M_FULL = 5, M_HOME = 6;

  // setting rows
  static final int S_NUSACH = 0, S_FACE = 1, S_SIZE = 2, S_NIGHT = 3,
      S_FULL = 4, S_CITY = 5, S_DST = 6, S_CANDLE = 7, S_HAVD = 8,
      S_CENSOR = 9, S_VAANENU = 10, S_DOCTOR = 11, S_DOCNAMES = 12,
      S_PURIM = 13, S_LEVANA = 14, S_SPECIAL = 15, S_KOTERET = 16,
      S_WINTER = 17, S_SUMMER = 18, S_N = 19;
  /**
   * Indexed by the S_ constants: 19 labels, matching S_N. setValue and changeSetting switch on the
   * same indices.
   */
  static final String[] SET_LABEL = {
    "\u05E0\u05D5\u05E1\u05D7", "\u05D2\u05D5\u05E4\u05DF", "\u05D2\u05D5\u05D3\u05DC \u05DB\u05EA\u05D1", "\u05DE\u05E6\u05D1",
    "\u05DE\u05E1\u05DA \u05DE\u05DC\u05D0", "\u05DE\u05D9\u05E7\u05D5\u05DD", "\u05E9\u05E2\u05D5\u05DF \u05E7\u05D9\u05E5", "\u05D4\u05D3\u05DC\u05E7\u05EA \u05E0\u05E8\u05D5\u05EA",
    "\u05D4\u05D1\u05D3\u05DC\u05D4", "\u05E9\u05DE\u05D5\u05EA \u05D4'", "\u05D5\u05E2\u05E0\u05E0\u05D5 \u05D1\u05D1\u05D5\u05E8\u05D0 \u05E2\u05D5\u05DC\u05DD",
    "\u05D9\u05D4\"\u05E8 \u05DC\u05D7\u05D5\u05DC\u05D9\u05DD", "\u05E9\u05DE\u05D5\u05EA \u05DC\u05EA\u05E4\u05D9\u05DC\u05D4 \u05DC\u05D7\u05D5\u05DC\u05D9\u05DD",
    "\u05E4\u05D5\u05E8\u05D9\u05DD", "\u05E7\u05D9\u05D3\u05D5\u05E9 \u05DC\u05D1\u05E0\u05D4 \u05DC\u05E4\u05D9", "\u05E6\u05D1\u05E2 \u05D8\u05E7\u05E1\u05D8 \u05DE\u05D9\u05D5\u05D7\u05D3",
    "\u05E6\u05D1\u05E2 \u05DB\u05D5\u05EA\u05E8\u05D5\u05EA", "\u05E6\u05D1\u05E2 \u05EA\u05D5\u05E1\u05E4\u05EA \u05D7\u05D5\u05E8\u05E3",
    "\u05E6\u05D1\u05E2 \u05EA\u05D5\u05E1\u05E4\u05EA \u05E7\u05D9\u05E5" };

  /**
   * Indexed by the digit pressed. keyEntry cycles through each string's characters in order on
   * repeated presses of the same key.
   */
  static final String[] KEYS = {
    " ", "'\"", "\u05D3\u05D4\u05D5", "\u05D0\u05D1\u05D2", "\u05DE\u05E0", "\u05D9\u05DB\u05DC",
    "\u05D6\u05D7\u05D8", "\u05E8\u05E9\u05EA", "\u05E6\u05E7", "\u05E1\u05E2\u05E4" };
  /**
   * Edit buffer for the name entry screen; keyEntry caps it at 80 characters.
   */
  StringBuffer entry = new StringBuffer();
  /**
   * entryKey is the last digit pressed, and -1 makes the next digit press append a new character.
   * entryIdx is the position within that key's string, and entryTime is when the key was pressed.
   */
  int entryKey = -1, entryIdx, entryTime;

  static final String[] HELP = {
    "סידורון מציג בכל יום את התפילה המתאימה לו:",
    "ראש חודש, חנוכה, פורים, תעניות ועוד.",
    "",
    "בשבת וביום טוב המסך ריק, מהדלקת הנרות",
    "ועד צאת הכוכבים.",
    "",
    "מקשים בקריאה:",
    "למעלה / למטה: גלילה. לחיצה כפולה למטה: מסך שלם",
    "ימינה / שמאלה: מסך אחורה / קדימה",
    "1 / 3: הקטנה / הגדלה של הכתב",
    "0: החלפת גופן (פיקסלים, סיסטם, סת\"ם)",
    "#: מסך מלא",
    "מקש שמאלי: תפריט",
    "",
    "קריאת התורה (שני וחמישי, ר\"ח ועוד) מופיעה",
    "בתפילה במקומה. לחיצה על OK כשהיא על המסך",
    "פותחת אותה עם טעמים.",
    "",
    "הטקסט מבוסס על התפילון של דוד לבני.",
    "הנוסח התימני לפי סידור בלדי בוויקיטקסט.",
    "קריאת התורה: מקרא על פי המסורה (CC BY-SA).",
  };
  static final String[] ABOUT = {"סידורון","סידור לימות החול, בארבעה נוסחים.",
    "",
    "הטקסט והרעיון: התפילון של דוד לבני.",
    "הנוסח התימני-בלדי: ויקיטקסט וסידור בלדי.",
    "תיקוני הקלדה לפי ספריא וויקיטקסט.",
    "זמני היום: כמו ביישום לוח שנה עברי.",
    "קריאת התורה: מקרא על פי המסורה,",
    "ויקיטקסט, ברישיון CC BY-SA 4.0.","", "JewishContent.org"};
  /**
   * paintHelp shows whichever array this points to; keyHome sets it to HELP or ABOUT together with
   * helpTitle.
   */
  String[] helpArr = HELP;
  String helpTitle = "עזרה";

  /**
   * Order matters here. Prefs must load before the theme, the fonts and setFace read them.
   * checkBlank must run before buildHome, whose refresh test reads blank. The Ticker thread starts
   * last, after all state is in place.
   */
  Ui(Sid app) {
    this.app = app;
    setFullScreenMode(true);
    W = getWidth();
    H = getHeight();
    // Fills the settings fields; everything built below reads them.
    loadPrefs();
    applyTheme();
    uR = new BFnt(new BFont(Io.read("/f/ur"), 6), null);
    uB = new BFnt(new BFont(Io.read("/f/ub"), 4), null);
    uS = new BFnt(new BFont(Io.read("/f/us"), 3), null);
    tt = new BFont(Io.read("/f/tt"), 2);
    applySettings();
    setFace();
    full = fullPref;
    // Sets blank before buildHome so that a start during a blank period still computes a first
    // day.
    checkBlank();
    buildHome();
    // nusach 0 means none has been chosen yet, so the first screen is the nusach pick list.
    // keyPick will not leave that list until a choice is made.
    if (nusach == 0) openPick(PK_NUSACH);
    // Started last, so that the Ticker thread only ever sees a fully built object.
    new Thread(new Ticker(this)).start();
  }

  // ---------- persistence ----------

  void loadPrefs() {
    // Any record store failure is caught below and leaves the field defaults. The range checks
    // that follow run in every case.
    try {
      RecordStore rs = RecordStore.openRecordStore("sidurun", true);
      if (rs.getNumRecords() > 0) {
        byte[] b = rs.getRecord(1);
        // Record 1 layout: bytes 0..2 are nusach, face and size, and byte 3 holds the flag bits.
        // Bytes are sign-extended, so a value above 127 reads back negative and is reset by the
        // checks below.
        nusach = b[0]; face = b[1]; size = b[2];
        int f = b[3];
        night = (f & 1) != 0; fullPref = (f & 2) != 0;
        censor = (f & 4) != 0; vaanenu = (f & 8) != 0; doctor = (f & 16) != 0;
        // city is masked with 0xFF so that indices from 128 to 255 survive the round trip through
        // a signed byte.
        purim = b[4]; city = b[5] & 0xFF; dst = b[6]; candle = b[7];
        havd = b[8]; levanaBy = b[9];
        // A record shorter than 12 bytes keeps the default special and heading colors; one shorter
        // than 14 bytes also keeps the default winter and summer colors.
        if (b.length > 11) { colSpecial = b[10]; colKoteret = b[11]; }
        if (b.length > 13) { colWinter = b[12]; colSummer = b[13]; }
      }
      // The names live in record ID 2, which exists only after a savePrefs has added a second
      // record.
      if (rs.getNumRecords() > 1)
        try { doctorNames = new String(rs.getRecord(2), "UTF-8"); }
        catch (Exception e) { doctorNames = ""; }
      rs.closeRecordStore();
    } catch (Exception e) { /* defaults */ }
    // Each out-of-range value falls back to its default; for example, a stored face of 7 becomes
    // 1.
    if (nusach < 0 || nusach > 4) nusach = 0;
    if (face < 0 || face > 3) face = 1;
    if (colSpecial < 0 || colSpecial > 3) colSpecial = 0;
    if (colKoteret < 0 || colKoteret > 3) colKoteret = 1;
    if (colWinter < 0 || colWinter > 5) colWinter = 0;
    if (colSummer < 0 || colSummer > 5) colSummer = 1;
    if (size < 0 || size > 2) size = 0;
    if (purim < 1 || purim > 3) purim = 1;
    // Only the upper bound is checked, because the 0xFF mask already keeps city non-negative.
    if (city >= Zm.cityCount()) city = 34;
    if (dst < 0 || dst > 3) dst = 0;
    if (candle < 0 || candle > 4) candle = 0;
    if (havd < 0 || havd > 3) havd = 0;
    if (levanaBy < 0 || levanaBy > 2) levanaBy = 0;
  }

  /**
   * Writes the fixed 14-byte record 1, then the names as record 2. Errors are swallowed, so a
   * failed save leaves whatever was stored before.
   */
  void savePrefs() {
    byte[] b = new byte[14];
    b[10] = (byte) colSpecial; b[11] = (byte) colKoteret;
    b[12] = (byte) colWinter; b[13] = (byte) colSummer;
    b[0] = (byte) nusach; b[1] = (byte) face; b[2] = (byte) size;
    // Same bit layout that loadPrefs reads: night 1, fullPref 2, censor 4, vaanenu 8, doctor 16.
    b[3] = (byte) ((night ? 1 : 0) | (fullPref ? 2 : 0) | (censor ? 4 : 0)
        | (vaanenu ? 8 : 0) | (doctor ? 16 : 0));
    b[4] = (byte) purim; b[5] = (byte) city; b[6] = (byte) dst;
    b[7] = (byte) candle; b[8] = (byte) havd; b[9] = (byte) levanaBy;
    try {
      RecordStore rs = RecordStore.openRecordStore("sidurun", true);
      // Replaces record 1 when the store already holds one; otherwise addRecord creates it as the
      // first record. Record 2 below follows the same rule.
      if (rs.getNumRecords() > 0) rs.setRecord(1, b, 0, b.length);
      else rs.addRecord(b, 0, b.length);
      // Stays an empty array if UTF-8 encoding fails, so record 2 is still written.
      byte[] db = new byte[0];
      try { db = doctorNames.getBytes("UTF-8"); } catch (Exception ex) { }
      if (rs.getNumRecords() > 1) rs.setRecord(2, db, 0, db.length);
      else rs.addRecord(db, 0, db.length);
      rs.closeRecordStore();
    } catch (Exception e) { }
  }

  /**
   * Copies the settings into the Zm statics, Fnt.censor and the engine's set fields. It must run
   * after any setting change and before the next engine build or Zm computation.
   */
  void applySettings() {
    Zm.setCity(city);
    Zm.setCandle(Zm.CANDLE_CHOICES[candle]);
    Zm.setHavdalah(havd);
    Zm.setDst(dst);
    Fnt.censor = censor;
    // With no nusach chosen, the engine still gets the first prefix "a".
    eng.set.nusach = nusach > 0 ? PREFIX[nusach - 1] : "a";
    // Diaspora rules follow from the chosen city rather than from a separate setting.
    eng.set.diaspora = !Zm.isIsrael(city);
    eng.set.purim = purim;
    eng.set.vaanenu = vaanenu;
    eng.set.doctor = doctor;
    eng.set.doctorNames = doctorNames;
    // Level 0 passes null to the engine; levels 1 and 2 pass the same codes that PREFIX uses.
    eng.set.levanaBy = levanaBy == 0 ? null : (levanaBy == 1 ? "a" : "em");
    eng.sun = this;
  }

  /**
   * The night flag selects the base paper, ink and border colors. The user's color slots are
   * applied afterwards, so they take effect in both modes.
   */
  void applyTheme() {
    // light: cream paper; dark: deep ink
    if (!night) {
      PAPER = 0xF3EDDC; ROW = 0xF3EDDC; SEL = 0xE2D6B4; INK = 0x1C1C1E;
      MUTED = 0x6F6A5C; BORDER = 0x3D5A80; RESUME = 0xFBE9C0;
      SPECIAL = 0xB03A2E; KOTERET = 0x1F5FA8; TEALC = 0x0F7F8F; ORANGEC = 0xC4602A;
    } else {
      PAPER = 0x14181F; ROW = 0x1A1F28; SEL = 0x2A3446; INK = 0xDADDE3;
      MUTED = 0x8A93A3; BORDER = 0x7891B8; RESUME = 0x3A3220;
      SPECIAL = 0xF08A78; KOTERET = 0x79AEEA; TEALC = 0x5FD0E0; ORANGEC = 0xFFA060;
    }
    // The user choice indexes the day or night table; for example, colKoteret 1 in night mode
    // gives COL_NIGHT[1].
    SPECIAL = night ? COL_NIGHT[colSpecial] : COL_DAY[colSpecial];
    KOTERET = night ? COL_NIGHT[colKoteret] : COL_DAY[colKoteret];
    // styleColor is indexed by a paragraph's doc.style value in paintRead.
    styleColor[Doc.NORMAL] = INK;
    styleColor[Doc.SPECIAL] = SPECIAL;
    styleColor[Doc.KOTERET] = KOTERET;
    TEALC = night ? COL6_NIGHT[colWinter] : COL6_DAY[colWinter];
    ORANGEC = night ? COL6_NIGHT[colSummer] : COL6_DAY[colSummer];
    styleColor[Doc.TEAL] = TEALC;
    styleColor[Doc.ORANGE] = ORANGEC;
    styleColor[Doc.TORAH] = KOTERET;
  }

  /**
   * Builds a header font from face and size, then the body font, which gets that header font as
   * its second argument or fallback. Clearing laidW makes the next paint or key run layout again
   * with the new metrics.
   */
  void setFace() {
    // header font size follows the face
    BFnt hdr;
    // The header pixel size depends on both settings; for example, face 1 with size 1 reads
    // "/f/t30" and face 0 with size 2 reads "/f/t18".
    if (face == 0) { hdr = new BFnt(new BFont(Io.read(cat("/f/t", num(size == 0 ? 12 : size == 1 ? 14 : 18))), 5), null); }
    else if (face == 1) { hdr = new BFnt(new BFont(Io.read(cat("/f/t", num(size == 0 ? 18 : size == 1 ? 30 : 36))), 5), null); }
    else { hdr = new BFnt(new BFont(Io.read(cat("/f/t", num(size == 0 ? 18 : size == 1 ? 26 : 36))), 5), null); }
    // The print body's file name ends with size and "r", for example "/f/p1r" for size 1.
    Fnt printFnt = new BFnt(new BFont(Io.read(cat("/f/p", cat(num(size), "r"))), 5), hdr);
    // Face 0 uses the print font as the body with a fixed 4-pixel gap.
    if (face == 0) { body = printFnt; bodyGap = 4; }
    else if (face >= 2) {
      // Face 3 reads "/f/n" plus the size and face 2 reads "/f/m" plus the size, each with a
      // 4-pixel gap.
      body = new BFnt(new BFont(Io.read(cat(face == 3 ? "/f/n" : "/f/m", num(size))), 5), hdr);
      bodyGap = 4;
    } else {
      // system face, with the header font as fallback
      SysFnt px = new SysFnt(Io.read(size == 0 ? "/f/y1" : size == 1 ? "/f/y3" : "/f/y4"), size == 0 ? 1 : 2);
      px.fallback = hdr;
      // The line gap for the system face comes from the SysFnt's own font and d fields, not from a
      // constant.
      body = px; bodyGap = (5 - px.font) * px.d;
    }
    // Forces layout to run again with the new body font.
    laidW = -1;
  }

  // ---------- utilities ----------

  static String cat(String a, String b) {
    // Builds the result through one StringBuffer instead of the + operator.
    StringBuffer s = new StringBuffer(a); s.append(b); return s.toString();
  }

  static String num(int n) {
    return String.valueOf(n);
  }

  /**
   * Greedy from the largest value down: 23 gives the letter for 20 followed by the letter for 3.
   * The loop ends when n reaches 0, so 0 or a negative number gives an empty string.
   */
  static String hebNum(int n) {
    StringBuffer s = new StringBuffer();
    // i only moves down once VALUES[i] no longer fits, so the 400 letter can repeat; 800 gives two
    // of them.
    for (int i = VALUES.length - 1; i >= 0 && n > 0;) {
      // 15 and 16 are caught only when exactly that remainder is left, so 115 gives the 100 letter
      // followed by the fixed two-letter form for 15.
      if (n == 15) { s.append("\u05D8\u05D5"); n = 0; continue; }
      if (n == 16) { s.append("\u05D8\u05D6"); n = 0; continue; }
      if (n >= VALUES[i]) { s.append(LETTERS.charAt(i)); n -= VALUES[i]; }
      else i--;
    }
    return s.toString();
  }

  static String hebQ(int n) {
    String s = hebNum(n);
    // A single letter gets a trailing apostrophe. Longer results get a double quote before their
    // last letter; for example, 23 becomes letter, quote, letter.
    if (s.length() == 1) return cat(s, "'");
    return cat(s.substring(0, s.length() - 1), cat("\"", s.substring(s.length() - 1)));
  }

  /**
   * Built from the day, the month name and the year modulo 1000; for example, year 5785 is written
   * as 785.
   */
  String hebDate(Hc d) {
    StringBuffer s = new StringBuffer(hebQ(d.hd));
    s.append(' ');
    // Month index 11 in a 13-month year gets its own label instead of HMONTH[11].
    s.append(d.hm == 11 && d.nmonths == 13 ? "\u05D0\u05D3\u05E8 \u05D0'" : HMONTH[d.hm]);
    s.append(' ');
    s.append(hebQ(d.hy % 1000));
    return s.toString();
  }

  int textW(Fnt f, String s) {
    char[] c = s.toCharArray();
    return f.width(c, 0, c.length);
  }

  /**
   * The x given to f.draw is the right edge of the text: RIGHT uses x as is, HCENTER adds w / 2,
   * and LEFT adds w. Vertical anchor bits are ignored, and y is always the top.
   */
  void text(Graphics g, Fnt f, int color, String s, int x, int y, int anchor) {
    char[] c = s.toCharArray();
    int w = f.width(c, 0, c.length);
    int sx = (anchor & Graphics.RIGHT) != 0 ? x : (anchor & Graphics.HCENTER) != 0 ? x + w / 2 : x + w;
    f.draw(g, c, 0, c.length, sx, y, color);
  }

  /**
   * Drops one character at a time until the text plus an ellipsis fits maxW. It stops at two
   * characters, so a very narrow maxW can still overflow.
   */
  String fit(Fnt f, String s, int maxW) {
    if (textW(f, s) <= maxW) return s;
    while (s.length() > 2 && textW(f, cat(s, "\u2026")) > maxW)
      s = s.substring(0, s.length() - 1);
    return cat(s, "\u2026");
  }

  /**
   * Top y that centers a line of font f inside a band of height h starting at top.
   */
  int mid(Fnt f, int top, int h) {
    return top + (h - f.h) / 2;
  }

  int barH() {
    return uR.h + 9;
  }

  int rowH() {
    return uR.h + 10;
  }

  /**
   * Masked to 30 bits so the value stays a positive int. Only differences are used (double press
   * and multi-tap timing), and it wraps about every 12.4 days.
   */
  static int now() {
    return (int) (System.currentTimeMillis() & 0x3FFFFFFF);
  }

  // sunset of the given day in seconds, or NO_TIME when there is none
  public int sunsetSeconds(int day) {
    // Overwrites the shared zt array with the times for that absolute day.
    Zm.computeAbs(day, zt);
    if (zt[Zm.SUNSET] < 0) return NO_TIME;
    // zt holds minutes of the day, so 1140 (19:00) becomes 68400 seconds.
    return zt[Zm.SUNSET] * 60;
  }

  /**
   * Fills nowF from the device calendar, allows an override of the current time, and sets the
   * engine's UTC offset in minutes.
   */
  void clock() {
    Calendar c = Calendar.getInstance();
    nowF[0] = c.get(Calendar.YEAR); nowF[1] = c.get(Calendar.MONTH) + 1;
    nowF[2] = c.get(Calendar.DAY_OF_MONTH); nowF[3] = c.get(Calendar.HOUR_OF_DAY);
    nowF[4] = c.get(Calendar.MINUTE);
    // optional override of the current time as yyyyMMddHHmm
    String ov = System.getProperty("sid.now");
    // Only an override of exactly 12 characters is used. Non-digits in it throw
    // NumberFormatException out to the caller.
    if (ov != null && ov.length() == 12) {
      nowF[0] = Integer.parseInt(ov.substring(0, 4));
      nowF[1] = Integer.parseInt(ov.substring(4, 6));
      nowF[2] = Integer.parseInt(ov.substring(6, 8));
      nowF[3] = Integer.parseInt(ov.substring(8, 10));
      nowF[4] = Integer.parseInt(ov.substring(10, 12));
    }
    // Uses the raw offset, with no DST from the device, plus 60 when Zm.dstFor reports DST for
    // today; for example, a raw offset of 7,200,000 ms gives 120, or 180 with DST.
    eng.set.tzMin = c.getTimeZone().getRawOffset() / 60000
        + (Zm.dstFor(Zm.absOf(nowF[0], nowF[1], nowF[2])) ? 60 : 0);
  }

  void checkBlank() {
    clock();
    // Minute of the day, so 18:30 becomes 1110.
    blank = Zm.shabbatBlank(nowF[0], nowF[1], nowF[2], nowF[3] * 60 + nowF[4]);
  }

  /**
   * Called from outside the paint thread. It re-checks the blank state and repaints when it
   * changes; otherwise it repaints the home screen without rebuilding its rows.
   */
  void tick() {
    boolean was = blank;
    checkBlank();
    if (blank != was) {
      // When blanking ends, the rows are rebuilt, because buildHome skipped the engine refresh
      // while blank was set.
      if (!blank && mode == HOME) buildHome();
      repaint();
    } else if (mode == HOME && !loading) repaint();
  }

  // ---------- home ----------

  String prayerName(int kind) {
    // Slot 3 is chosen by the current day: the Omer count in the Omer days, otherwise the Chanuka
    // candles.
    if (kind == 3) return eng.cur != null && eng.cur.has(Day.OMER) ? "_omer" : "_nerot";
    // Kinds other than 3 index the template table directly.
    return PRAYER_TPL[kind];
  }

  String prayerTpl(int kind) {
    String n = prayerName(kind);
    // Only names with a leading underscore get the nusach prefix; for example, nusach 3 and kind 0
    // give "em_shacharit", while kind 7 stays "tikun_chatzot".
    if (n.startsWith("_")) return cat(PREFIX[nusach > 0 ? nusach - 1 : 0], n);
    return n;
  }

  /**
   * eng.cur may be null here, which gives the plain labels for kinds 0 and 3. Kind 13 and any
   * higher kind fall to the default label.
   */
  String prayerLabel(int kind) {
    Day d = eng.cur;
    switch (kind) {
      case 0 : return d != null && d.has(Day.MUSAF) ? "שחרית ומוסף" : "שחרית";
      case 1 : return "מנחה";
      case 2 : return "ערבית";
      case 3 : return d != null && d.has(Day.OMER) ? "ספירת העומר"
          : "הדלקת נרות חנוכה";
      case 4 : return "קריאת שמע שעל המיטה";
      case 5 : return "ברכת המזון";
      case 6 : return "מעין שלוש";
      case 7 : return "תיקון חצות";
      case 8 : return "בורא נפשות";
      case 9 : return "אשר יצר";
      case 10 : return "תפילת הדרך";
      case 11 : return "קידוש לבנה";
      case 12 : return "שבע ברכות";
      default : return "סדר ברית מילה";
    }
  }

  /**
   * Returns a prayer slot: 0, 1 or 2. It refills zt for today, and a negative time counts as
   * missing, so its test is skipped.
   */
  int nextPrayer() {
    int minute = nowF[3] * 60 + nowF[4];
    Zm.compute(nowF[0], nowF[1], nowF[2], zt);
    // Once the engine reports that the day has turned to evening, the evening slot applies
    // whatever the clock says.
    if (eng.after) return 2;
    // Before ALOT72 it is still night, so the evening slot applies.
    if (zt[Zm.ALOT72] >= 0 && minute < zt[Zm.ALOT72]) return 2;
    // Before MINCHA_G the morning slot applies; for example, minute 600 with MINCHA_G at 750
    // returns 0.
    if (zt[Zm.MINCHA_G] >= 0 && minute < zt[Zm.MINCHA_G]) return 0;
    return 1;
  }

  /**
   * Turns a reading code into a title. A null or empty code gives "", and an unknown code comes
   * back unchanged.
   */
  String readingTitle(String r) {
    if (r == null || r.length() == 0) return "";
    // A weekly reading code is matched by its index in Parsha.NAMES, and PARSHA[i] is shown.
    for (int i = 0; i < Parsha.NAMES.length; i++)
      if (Parsha.NAMES[i].equals(r)) return cat("פרשת ", PARSHA[i]);
    if (r.equals("rh")) return "ראש חודש";
    if (r.equals("purim")) return "פורים";
    if (r.equals("taanit")) return "תענית";
    if (r.equals("tishaa_beav")) return "תשעה באב";
    if (r.startsWith("sucot")) return "סוכות - חול המועד";
    if (r.startsWith("pesach")) return "פסח - חול המועד";
    // The text after the first 7 characters is appended; for example, "chanuka3" appends "3".
    if (r.startsWith("chanuka")) return cat("חנוכה - נר ", r.substring(7));
    if (r.startsWith("rhTevet")) return "ראש חודש טבת וחנוכה";
    return r;
  }

  /**
   * Rebuilds the home row list from the engine's current day. Callers run it after returning home
   * and after nusach or time-related changes.
   */
  void buildHome() {
    clock();
    // While the screen is blanked the engine is not refreshed, and the rows use the last computed
    // day; a start inside the blank computes the first one.
    if (!blank || eng.cur == null) eng.refresh(nowF[0], nowF[1], nowF[2], nowF[3], nowF[4]);
    // Rows are rebuilt from scratch on each call; homeSel is corrected at the end.
    rowN = 0;
    int next = nextPrayer();
    Day d = eng.cur;
    // Without a nusach, only the six general rows appear.
    if (nusach > 0) {
      addRow(R_NEXT, cat("עכשיו: ", prayerLabel(next)), nextSub(next), GOLD);
      // The Torah row needs the Torah flag, must not be in the evening, and needs a reading code.
      if (d.has(Day.TORA) && !eng.after && d.special.length() > 0)
        addRow(R_TORAH, "\u05E7\u05E8\u05D9\u05D0\u05EA \u05D4\u05EA\u05D5\u05E8\u05D4",
            readingTitle(d.special), RED);
      addRow(0, prayerLabel(0), "", GOLD);
      addRow(1, prayerLabel(1), "", TEAL);
      addRow(2, prayerLabel(2), "", BLUE);
      // Slot 3 appears during the Omer, or when Chanuka is today or tomorrow.
      if (d.has(Day.OMER) || eng.today.has(Day.CHANUKA) || eng.tomorrow.has(Day.CHANUKA)) addRow(3, prayerLabel(3), "", GOLD);
      // Kinds 4 through 13 always appear once a nusach is chosen.
      for (int i = 4; i <= 13; i++) addRow(i, prayerLabel(i), "", PLUM);
    }
    addRow(R_TZAHAL, "\u05EA\u05E4\u05D9\u05DC\u05D4 \u05DC\u05E2\u05EA \u05E6\u05E8\u05D4", "", RED);
    addRow(R_ZMAN, "\u05D6\u05DE\u05E0\u05D9 \u05D4\u05D9\u05D5\u05DD", Zm.cityShort(city), OLIVE);
    addRow(R_NUSACH, nusach > 0 ? cat("\u05E0\u05D5\u05E1\u05D7: ", NUSACH[nusach - 1])
        : "\u05D1\u05D7\u05D9\u05E8\u05EA \u05E0\u05D5\u05E1\u05D7", "", BLUE);
    addRow(R_SET, "\u05D4\u05D2\u05D3\u05E8\u05D5\u05EA", "", BLUE);
    addRow(R_HELP, "\u05E2\u05D6\u05E8\u05D4", "", BLUE);
    addRow(R_ABOUT, "אודות", "", BLUE);
    // Puts the selection back on the first row when the list got shorter.
    if (homeSel >= rowN) homeSel = 0;
  }

  /**
   * Kind 0 shows the SHMA_GRA time, kind 1 shows sunset, and any other kind shows TZEIT85. A
   * missing time leaves the text empty, and drawRow then shows the title alone.
   */
  String nextSub(int kind) {
    StringBuffer s = new StringBuffer();
    Zm.compute(nowF[0], nowF[1], nowF[2], zt);
    if (kind == 0) { if (zt[Zm.SHMA_GRA] >= 0) { s.append("\u05E7\"\u05E9 \u05E2\u05D3 "); s.append(Zm.fmt(zt[Zm.SHMA_GRA])); } }
    else if (kind == 1) { if (zt[Zm.SUNSET] >= 0) { s.append("\u05E9\u05E7\u05D9\u05E2\u05D4 "); s.append(Zm.fmt(zt[Zm.SUNSET])); } }
    else { if (zt[Zm.TZEIT85] >= 0) { s.append("\u05E6\u05D0\u05EA \u05D4\u05DB\u05D5\u05DB\u05D1\u05D9\u05DD "); s.append(Zm.fmt(zt[Zm.TZEIT85])); } }
    return s.toString();
  }

  /**
   * Appends at rowN without a bounds check; buildHome's row count stays within the 40 slots.
   */
  void addRow(int kind, String text, String sub, int col) {
    rows[rowN] = kind; rowText[rowN] = text; rowSub[rowN] = sub;
    rowCol[rowN] = col; rowN++;
  }

  /**
   * Title font height plus two lines of the small font plus 22 pixels of padding.
   */
  int headerH() {
    return tt.h + uS.h + uS.h + 22;
  }

  /**
   * Draws the navy header with the title, date and day notes, then the scrolling row list between
   * the header and the soft bar.
   */
  void paintHome(Graphics g) {
    g.setColor(PAPER);
    g.fillRect(0, 0, W, H);
    int hd = headerH();
    g.setColor(NAVY);
    g.fillRect(0, 0, W, hd);
    // title drawn glyph by glyph, right to left, centered
    char[] title = "\u05E1\u05D9\u05D3\u05D5\u05E8\u05D5\u05DF".toCharArray();
    // Sums the glyph widths so that the title can be centered.
    int tw = 0;
    for (int i = 0; i < title.length; i++) tw += tt.w(title[i]);
    // tx starts at the right edge of the centered title, and each glyph steps left by its own
    // width before it is drawn; for example, W 240 and tw 100 start at 170 and end at 70.
    int tx = (W + tw) / 2;
    for (int i = 0; i < title.length; i++) {
      tx -= tt.w(title[i]);
      tt.draw(g, title[i], tx, 5, GOLD);
    }
    Day d = eng.cur;
    // The weekday comes from the engine's date: its absolute day number modulo 7.
    StringBuffer info = new StringBuffer(DAYS[eng.date.abs % 7]);
    info.append(", "); info.append(hebDate(eng.date));
    text(g, uS, SUB, info.toString(), W / 2, 8 + tt.h, Graphics.HCENTER | Graphics.TOP);
    text(g, uS, SUB, dayNotes(d), W / 2, 10 + tt.h + uS.h, Graphics.HCENTER | Graphics.TOP);
    g.setColor(GOLD);
    g.fillRect(MARGIN, hd - 3, W - MARGIN * 2, 2);

    // The list area runs from the bottom of the header to the top of the soft bar.
    int top = hd, bottom = H - barH(), y = top;
    // homeTop moves up to reach the selection, then moves down until the rows from homeTop through
    // homeSel fit. The loop stops at homeSel even if that row alone is taller than the area.
    if (homeSel < homeTop) homeTop = homeSel;
    while (rowsH(homeTop, homeSel + 1) > bottom - top && homeTop < homeSel) homeTop++;
    // The clip keeps a partly visible last row from drawing over the soft bar.
    g.setClip(0, top, W, bottom - top);
    for (int i = homeTop; i < rowN && y < bottom; i++) {
      int rh = rowHt(i);
      drawRow(g, i, y, rh);
      y += rh;
    }
    // Restores the full clip so that the soft bar draws.
    g.setClip(0, 0, W, H);
    softBar(g, "\u05E4\u05EA\u05D7", "\u05D9\u05E6\u05D9\u05D0\u05D4", null);
  }

  /**
   * The next-prayer and Torah rows are taller, to hold a title and a subtitle.
   */
  int rowHt(int i) { return rows[i] == R_NEXT || rows[i] == R_TORAH ? uR.h + uS.h + 12 : rowH(); }
  /**
   * Sum of the row heights from a up to b, exclusive.
   */
  int rowsH(int a, int b) { int s = 0; for (int i = a; i < b; i++) s += rowHt(i); return s; }

  /**
   * Draws row i. The background is SEL when selected, RESUME for an unselected primary row and ROW
   * otherwise; the side band uses the row's color.
   */
  void drawRow(Graphics g, int i, int y, int rh) {
    boolean sel = i == homeSel;
    boolean primary = rows[i] == R_NEXT || rows[i] == R_TORAH;
    // A selected primary row uses SEL like any other selected row, so the selection still shows.
    g.setColor(primary && !sel ? RESUME : (sel ? SEL : ROW));
    g.fillRect(0, y, W, rh);

    g.setColor(rowCol[i]);
    // A 5-pixel colored band at the right edge, matching the right-to-left layout.
    g.fillRect(W - 5, y + 1, 5, rh - 2);
    if (sel) {
      g.setColor(BORDER);
      g.drawRect(1, y, W - 8, rh - 1);
      g.drawRect(2, y + 1, W - 10, rh - 3);
    }
    // Primary rows use the uB font; the other rows use uR.
    Fnt tf = primary ? uB : uR;
    // Primary rows with a subtitle stack the title and subtitle; all other rows put the title on
    // the right and any subtitle on the left.
    if (primary && rowSub[i].length() > 0) {
      text(g, tf, INK, fit(tf, rowText[i], W - 26), W - 12, y + 4,
          Graphics.TOP | Graphics.RIGHT);
      text(g, uS, MUTED, fit(uS, rowSub[i], W - 26), W - 12,
          y + 4 + tf.h + 3, Graphics.TOP | Graphics.RIGHT);
    } else {
      // The title is trimmed to leave room for the subtitle's width on the same line.
      int sw = rowSub[i].length() > 0 ? textW(uS, rowSub[i]) : 0;
      text(g, tf, INK, fit(tf, rowText[i], W - 34 - sw), W - 12,
          mid(tf, y, rh), Graphics.TOP | Graphics.RIGHT);
      if (sw > 0)
        text(g, uS, MUTED, rowSub[i], MARGIN + 2, mid(uS, y, rh),
            Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Joins today's feature labels with a middle dot separator; with none, it shows the city's short
   * name instead.
   */
  String dayNotes(Day d) {
    StringBuffer s = new StringBuffer();
    if (d.has(Day.RH)) add(s, "\u05E8\u05D0\u05E9 \u05D7\u05D5\u05D3\u05E9");
    if (d.has(Day.CHANUKA)) add(s, "\u05D7\u05E0\u05D5\u05DB\u05D4");
    if (d.has(Day.PURIM)) add(s, "\u05E4\u05D5\u05E8\u05D9\u05DD");
    if (d.has(Day.TAANIT)) add(s, "\u05EA\u05E2\u05E0\u05D9\u05EA");
    if (d.has(Day.OMER)) add(s, "\u05E2\u05D5\u05DE\u05E8");
    if (d.has(Day.HALLEL)) add(s, d.has(Day.FULLHALLEL) ? "הלל" : "חצי הלל");
    if (d.has(Day.TORA)) add(s, "\u05E7\u05E8\u05D9\u05D0\u05EA \u05D4\u05EA\u05D5\u05E8\u05D4");
    // This label is added when the TACHANUN flag is absent.
    if (!d.has(Day.TACHANUN)) add(s, "\u05D0\u05D9\u05DF \u05EA\u05D7\u05E0\u05D5\u05DF");
    if (s.length() == 0) s.append(Zm.cityShort(city));
    return s.toString();
  }

  /**
   * Puts the separator only between entries, never before the first one.
   */
  static void add(StringBuffer s, String t) {
    if (s.length() > 0) s.append(" \u00B7 ");
    s.append(t);
  }

  /**
   * Any label passed as null is skipped, so a screen can show only some of the three positions.
   */
  void softBar(Graphics g, String left, String right, String mid) {
    int h = barH(), y = H - h;
    g.setColor(NAVY);
    g.fillRect(0, y, W, h);
    if (left != null) text(g, uR, WHITE, left, MARGIN + 2, mid(uR, y, h), Graphics.TOP | Graphics.LEFT);
    if (right != null) text(g, uR, WHITE, right, W - MARGIN - 2, mid(uR, y, h), Graphics.TOP | Graphics.RIGHT);
    if (mid != null) text(g, uS, SUB, mid, W / 2, mid(uS, y, h), Graphics.TOP | Graphics.HCENTER);
  }

  // ---------- paint dispatch ----------

  public void paint(Graphics g) {
    // shabbat/yomtov blank screen: only the theme PAPER
    if (blank) { g.setColor(PAPER); g.fillRect(0, 0, W, H); return; }
    // The loading or error overlay replaces every mode screen until it clears.
    if (loading || loadErr != null) {
      g.setColor(PAPER); g.fillRect(0, 0, W, H);
      text(g, uB, loadErr != null ? SPECIAL : MUTED,
          loadErr != null ? loadErr : "\u05D8\u05D5\u05E2\u05DF...", W / 2, H / 2 - 8, Graphics.HCENTER | Graphics.TOP);
      // Only the right label is shown, because keyPressed clears the error on SOFT_R or FIRE.
      if (loadErr != null) softBar(g, null, "\u05D7\u05D6\u05E8\u05D4", null);
      return;
    }
    // Any mode not listed, which is HOME, falls to the home screen.
    switch (mode) {
      case READ: paintRead(g); break;
      case TORAH: paintTorah(g); break;
      case ZMAN: paintZman(g); break;
      case SET: paintSet(g); break;
      case PICK: paintPick(g); break;
      case HELPM: paintHelp(g); break;
      case ENTRY: paintEntry(g); break;
      default: paintHome(g); break;
    }
  }

  // ---------- reading / open document ----------

  int topBarH() {
    // Same height as the bottom soft bar.
    return uR.h + 9;
  }

  /**
   * In full-screen mode the text starts at the very top.
   */
  int areaTop() {
    return full ? 0 : topBarH();
  }

  /**
   * Leaves 6 pixels of padding; for example, H 320 with a 25-pixel bar, not in full-screen mode,
   * gives 320 - 25 - 25 - 6 = 264.
   */
  int areaH() {
    return (full ? H : H - barH()) - areaTop() - 6;
  }

  /**
   * Greedy word wrap of every paragraph into lnS, lnE and lnP. It runs only when the width, face
   * or size differ from the last run.
   */
  void layout() {
    if (doc == null) return;
    // The wrap width leaves both margins plus 4 pixels.
    int w = W - MARGIN * 2 - 4;
    // Skips the work when nothing that affects line breaks has changed.
    if (laidW == w && laidFace == face && laidSize == size) return;
    dbuf = doc.buf;
    // Line height comes from the current body font plus the gap set by setFace.
    lineH = body.h + bodyGap;
    lineN = 0;
    // Inter-word spacing from the body font; each run of spaces counts as one space.
    int sp = body.space;
    // doc.start must hold count + 1 entries, since each paragraph ends where the next one starts.
    for (int p = 0; p < doc.count; p++) {
      int s = doc.start[p], e = doc.start[p + 1];
      // A torah link paragraph gets two zero-length lines, and paintRead draws a label on the first
      // and the reading name on the second.
      if (doc.style[p] == Doc.TORAH) {
        // Both lines point at offset s with zero length, so no text is drawn from dbuf for them.
        addLine(s, s, p);
        addLine(s, s, p);
        continue;
      }
      // An empty paragraph still takes one blank line, which keeps vertical spacing.
      if (e == s) { addLine(s, s, p); continue; }
      // Leading spaces are skipped, so a line never starts with a blank.
      int i = s;
      while (i < e && dbuf[i] == ' ') i++;
      // Each pass emits one line: words are added while the running width stays within w.
      while (i < e) {
        int ls = i, le = i, lw = 0;
        while (i < e) {
          int j = i;
          while (j < e && dbuf[j] != ' ') j++;
          int ww = body.width(dbuf, i, j);
          // The running width counts one space before every word except the first on the line.
          int nw = (i == ls) ? ww : lw + sp + ww;
          // The first word on a line is always accepted, so a word wider than w overflows instead
          // of looping forever.
          if (nw > w && i != ls) break;
          // le marks the end of the last accepted word, so trailing spaces are not part of the
          // line.
          lw = nw; le = j; i = j;
          while (i < e && dbuf[i] == ' ') i++;
        }
        // Emits the finished line; the outer loop continues from i, which is past the spaces.
        addLine(ls, le, p);
      }
    }
    // Records the parameters of this layout so the next call can skip the work.
    laidW = w; laidFace = face; laidSize = size;
  }

  /**
   * Starts at 600 lines and doubles the three parallel arrays together when they are full.
   */
  void addLine(int s, int e, int p) {
    // Grows all three arrays at once, keeping the same index in each for the same line.
    if (lineN == lnS.length) {
      int[] a = new int[lineN * 2], b = new int[lineN * 2], c = new int[lineN * 2];
      System.arraycopy(lnS, 0, a, 0, lineN);
      System.arraycopy(lnE, 0, b, 0, lineN);
      System.arraycopy(lnP, 0, c, 0, lineN);
      lnS = a; lnE = b; lnP = c;
    }
    // Stores the line and advances the count.
    lnS[lineN] = s; lnE[lineN] = e; lnP[lineN] = p; lineN++;
  }

  int lineY(int i) { return i * lineH; }

  /**
   * Never returns less than 1, so scrolling and scrollbar math always move by at least one line.
   */
  int visibleLines() {
    int v = areaH() / lineH;
    return v < 1 ? 1 : v;
  }

  /**
   * Allows scrolling 2 lines past the last full screen; for example, 100 lines with 20 visible
   * gives 82.
   */
  int maxTop() {
    int m = lineN - visibleLines() + 2;
    return m < 0 ? 0 : m;
  }

  /**
   * Clamps topLine, draws the title bar unless full screen, then the visible lines, a scrollbar
   * and the soft bar or menu.
   */
  void paintRead(Graphics g) {
    layout();
    // Calls layout first, so maxTop and the line arrays match the current settings.
    int mt = maxTop();
    if (topLine > mt) topLine = mt;
    if (topLine < 0) topLine = 0;
    g.setColor(PAPER);
    g.fillRect(0, 0, W, H);
    int top = areaTop(), vis = visibleLines();
    if (!full) {
      int h = topBarH();
      g.setColor(NAVY);
      g.fillRect(0, 0, W, h);
      text(g, uR, WHITE, fit(uR, docTitle, W - 60), W - 8, mid(uR, 0, h), Graphics.RIGHT | Graphics.TOP);
      text(g, uS, SUB, NUSACH[nusach - 1], MARGIN + 2, mid(uS, 0, h), Graphics.LEFT | Graphics.TOP);
    }
    // Walks one line more than vis, but the fit check below stops at the first line that would
    // cross the bottom.
    for (int i = topLine; i < lineN && i < topLine + vis + 1; i++) {
      // The y of each line comes from its distance to topLine, 4 pixels below the area top.
      int y = top + 4 + (i - topLine) * lineH;
      // Stops before a line whose bottom would pass the text area.
      if (y + lineH > top + areaH() + 6) break;
      int p = lnP[i];
      byte st = doc.style[p];
      // A Torah link paragraph is drawn as a shaded box over its two lines instead of as text.
      if (st == Doc.TORAH) {
        int h = lineH;
        // True for the first of the two lines of the link paragraph; that line gets the fixed
        // label and the second gets the reading title.
        boolean first = i == 0 || lnP[i - 1] != p;
        g.setColor(RESUME);
        g.fillRect(MARGIN, y, W - MARGIN * 2 - 4, h);
        g.setColor(RED);
        g.fillRect(W - MARGIN - 4 - 4, y, 4, h);
        if (first)
          text(g, uB, INK, "\u05E7\u05E8\u05D9\u05D0\u05EA \u05D4\u05EA\u05D5\u05E8\u05D4",
              W - MARGIN - 12, y + (h - uB.h) / 2, Graphics.TOP | Graphics.RIGHT);
        else
          text(g, uB, INK, fit(uB, readingTitle(linkReading(p)), W - MARGIN * 2 - 24),
              W - MARGIN - 12, y + (h - uB.h) / 2, Graphics.TOP | Graphics.RIGHT);
        continue;
      }
      // Zero-length lines draw nothing. Text is right-aligned at W - MARGIN in the paragraph's
      // style color.
      if (lnE[i] > lnS[i])
        body.draw(g, dbuf, lnS[i], lnE[i], W - MARGIN, y, styleColor[st]);
    }
    // The scrollbar appears only when the lines do not all fit on one screen.
    if (lineN > vis) {
      int total = areaH() - 2;
      // The thumb length is proportional to the visible share, with at least 10 pixels; for
      // example, a track of 260, 20 visible lines and 100 lines give 52.
      int th = total * vis / lineN;
      if (th < 10) th = 10;
      g.setColor(SEL);
      g.fillRect(1, top + 3, 3, total);
      g.setColor(BORDER);
      // The thumb position scales topLine against maxTop; a maxTop of 0 is replaced by 1 to avoid
      // dividing by zero.
      g.fillRect(1, top + 3 + (total - th) * topLine / (mt == 0 ? 1 : mt), 3, th);
    }
    // In full-screen mode the soft bar is drawn only when the menu is open.
    if (full && !menuOpen) return;
    if (menuOpen) {
      softBar(g, "\u05D1\u05D7\u05E8", "\u05D7\u05D6\u05E8\u05D4", null);
      paintMenu(g);
    } else {
      softBar(g, "\u05EA\u05E4\u05E8\u05D9\u05D8", "\u05D7\u05D6\u05E8\u05D4", null);
    }
  }

  /**
   * The paragraph text itself is the reading code, adjusted by reading for the date.
   */
  String linkReading(int p) {
    char[] b = doc.buf;
    return reading(new String(b, doc.start[p], doc.start[p + 1] - doc.start[p]));
  }

  // in Israel, a pesach chol hamoed reading follows the date
  String reading(String r) {
    // Applies only to 7-character "pesach" codes on day 16..20 of month index 0 outside the
    // diaspora; for example, day 18 gives "pesach4".
    if (!eng.set.diaspora && r.length() == 7 && r.startsWith("pesach")
        && eng.date.hm == 0 && eng.date.hd >= 16 && eng.date.hd <= 20) {
      int d = eng.date.hd;
      return d == 16 ? "pesach2" : d == 17 ? "pesach3" : d == 18 ? "pesach4" : "pesach5";
    }
    return r;
  }

  /**
   * Scans every paragraph of the open document for a Torah link.
   */
  boolean hasTorahLink() {
    for (int p = 0; p < doc.count; p++)
      if (doc.style[p] == Doc.TORAH) return true;
    return false;
  }

  /**
   * The labels include the current value of each setting they change.
   */
  String menuItem(int i) {
    switch (i) {
      case M_JUMP : return "קפיצה לחלק בתפילה";
      case M_TORAH : return "קריאת התורה";
      case M_SIZE : return cat("גודל כתב: ", SIZES[size]);
      case M_FACE : return cat("גופן: ", FACES[face]);
      case M_NIGHT : return cat("מצב: ", night ? "לילה" : "יום");
      case M_FULL : return cat("מסך מלא: ", fullPref ? "תמיד" : "לפי #");
      default : return "לרשימת התפילות";
    }
  }

  /**
   * Draws seven items, matching the count in keyMenu and the M_ constants 0..6.
   */
  void paintMenu(Graphics g) {
    // Height: a title bar of uR.h + 8, seven rows, and 8 pixels of padding.
    int items = 7, ih = rowH();
    int w = W - MARGIN * 4, h = uR.h + 8 + ih * items + 8;
    int x = (W - w) / 2, y = (H - barH() - h) / 2;
    // Items start 4 pixels below the dialog's title bar.
    int top = dialog(g, "\u05EA\u05E4\u05E8\u05D9\u05D8", x, y, w, h) + 4;
    for (int i = 0; i < items; i++) {
      int iy = top + i * ih;
      if (i == menuSel) selRow(g, x + 4, iy, w - 8, ih);
      // The Torah item is shown muted when the document has no Torah link; keyMenu then does
      // nothing for it.
      int col = i == M_TORAH && !hasTorahLink() ? MUTED : INK;
      text(g, uR, col, menuItem(i), x + w - 12, mid(uR, iy, ih), Graphics.TOP | Graphics.RIGHT);
    }
  }

  /**
   * Draws a framed box with a navy title bar and returns the y just below the title bar.
   */
  int dialog(Graphics g, String title, int x, int y, int w, int h) {
    g.setColor(NAVY);
    g.fillRect(x - 2, y - 2, w + 4, h + 4);
    g.setColor(PAPER);
    g.fillRect(x, y, w, h);
    int hh = uR.h + 8;
    g.setColor(NAVY);
    g.fillRect(x, y, w, hh);
    text(g, uB, WHITE, title, x + w / 2, mid(uB, y, hh), Graphics.HCENTER | Graphics.TOP);
    // The callers place their content from this y downwards.
    return y + hh;
  }

  /**
   * Shared selection style for menu rows: a filled background plus a double border.
   */
  void selRow(Graphics g, int x, int y, int w, int h) {
    g.setColor(SEL);
    g.fillRect(x, y, w, h);
    g.setColor(BORDER);
    g.drawRect(x, y, w - 1, h - 1);
    g.drawRect(x + 1, y + 1, w - 3, h - 3);
  }

  /**
   * UP and DOWN wrap around the 7 items. SOFT_R closes the menu.
   */
  void keyMenu(int act) {
    int n = 7;
    // Adding n - 1 before the modulo keeps the result non-negative; from item 0, UP goes to 6.
    if (act == UP) menuSel = (menuSel + n - 1) % n;
    else if (act == DOWN) menuSel = (menuSel + 1) % n;
    else if (act == SOFT_R) menuOpen = false;
    else if (act == FIRE || act == SOFT_L || act == RIGHT || act == LEFT) {
      // The size, face, night and full-screen items change on FIRE, SOFT_L, LEFT or RIGHT and
      // leave the menu open; relayoutKeep keeps the reading position when size or face change.
      if (menuSel == M_SIZE) { size = (size + 1) % 3; savePrefs(); relayoutKeep(); }
      else if (menuSel == M_FACE) { face = (face + 1) % 4; savePrefs(); relayoutKeep(); }
      else if (menuSel == M_NIGHT) { night = !night; applyTheme(); savePrefs(); }
      else if (menuSel == M_FULL) { fullPref = !fullPref; full = fullPref; savePrefs(); }
      else if (act == FIRE || act == SOFT_L) {
        // The other items act only on FIRE or SOFT_L and close the menu first.
        menuOpen = false;
        if (menuSel == M_JUMP) openJump();
        else if (menuSel == M_TORAH) {
          // Without a Torah link the Torah item does nothing.
          if (hasTorahLink()) {
            // Scrolls so that the first Torah link sits 2 lines below the top, which is where the
            // Torah screen returns to.
            for (int i = 0; i < lineN; i++)
              if (doc.style[lnP[i]] == Doc.TORAH) { topLine = i > 2 ? i - 2 : 0; break; }
            // openTorah saves mode, which is still READ here, as backMode.
            openTorah(firstTorahName());
            return;
          }
        } else if (menuSel == M_HOME) toHome();
      }
    }
  }

  /**
   * Reading code of the first Torah link paragraph, or "" when there is none.
   */
  String firstTorahName() {
    for (int p = 0; p < doc.count; p++)
      if (doc.style[p] == Doc.TORAH) return linkReading(p);
    return "";
  }

  /**
   * Rebuilds the fonts and the layout, then moves topLine to the line that now holds the old top
   * line's start offset in the same paragraph.
   */
  void relayoutKeep() {
    // keep position roughly by paragraph of current top line
    int p = lineN > 0 && topLine < lineN ? lnP[topLine] : 0;
    // Remembers the start offset of the old top line within its paragraph.
    int s = lineN > 0 && topLine < lineN ? lnS[topLine] : 0;
    // setFace clears laidW, so the layout call below really runs again.
    setFace();
    layout();
    // Moves past earlier paragraphs and past lines of the same paragraph that end at or before the
    // old offset; zero-length lines stop the scan.
    int i = 0;
    while (i + 1 < lineN && (lnP[i] < p || (lnP[i] == p && lnE[i] <= s && lnE[i] > lnS[i]))) i++;
    // For example, if the old top line started at offset 120 and the new lines of that paragraph
    // end at 80, 150 and so on, the line ending at 150 becomes the top line.
    topLine = i;
  }

  /**
   * Item 0 is the start of the document, and item k from 1 upwards is jump target k - 1, which
   * keyPick resolves through doc.jpara.
   */
  void openJump() {
    // One more than the number of jump targets, for the leading start item.
    pickItems = new String[doc.jcount + 1];
    pickItems[0] = "\u05DC\u05D4\u05EA\u05D7\u05DC\u05D4";
    for (int i = 0; i < doc.jcount; i++) pickItems[i + 1] = doc.jtitle[i];
    pickSel = 0; pickTop = 0; pickKind = PK_JUMP;
    pickTitle = "\u05E7\u05E4\u05D9\u05E6\u05D4 \u05DC\u05D7\u05DC\u05E7 \u05D1\u05EA\u05E4\u05D9\u05DC\u05D4";
    backMode = READ; mode = PICK;
  }

  /**
   * Drops the document and its buffer, so the next open starts fresh.
   */
  void toHome() {
    mode = HOME; menuOpen = false; doc = null; dbuf = null;
    buildHome();
  }

  // ---------- engine jobs ----------

  void openPrayer(String job, String title) {
    // loading is set before the thread starts, so paint and keys see it at once; the repaint shows
    // the waiting message.
    jobName = job; docTitle = title; loading = true; loadErr = null;
    repaint();
    // Each open starts a new thread that runs run once.
    new Thread(this).start();
  }

  /**
   * Builds the document for jobName at the current time, lays it out and switches to READ; any
   * Throwable becomes loadErr instead.
   */
  public void run() {
    try {
      clock();
      // Clears the old document before the build, so it is not still referenced while the new one
      // is built.
      doc = null;
      // The engine gets the current date and time from nowF, which clock just refreshed.
      doc = eng.build(jobName, nowF[0], nowF[1], nowF[2], nowF[3], nowF[4], 0);
      // Clearing laidW forces a fresh layout, and each new document opens at its first line.
      docName = jobName; laidW = -1; topLine = 0; layout();
      mode = READ; menuOpen = false;
      full = fullPref;
    } catch (Throwable e) { loadErr = "\u05E9\u05D2\u05D9\u05D0\u05D4 \u05D1\u05D8\u05E2\u05D9\u05E0\u05EA \u05D4\u05EA\u05E4\u05D9\u05DC\u05D4"; }
    // Runs after both success and failure, so keys work again.
    loading = false;
    repaint();
  }

  /**
   * Loads the named reading. A null result shows an error and keeps the current mode.
   */
  void openTorah(String name) {
    Torah t = Torah.load(name);
    // With no reading for that name, the error overlay appears over the current screen.
    if (t == null) {
      loadErr = "\u05D0\u05D9\u05DF \u05E7\u05E8\u05D9\u05D0\u05D4 \u05DC\u05E4\u05D9 \u05D4\u05EA\u05D0\u05E8\u05D9\u05DA";
      repaint(); return;
    }
    // buildTokens must run before any layout, and tLaidW = -1 forces layoutTorah to recompute
    // lines for the new tokens.
    tor = t; torName = name; buildTokens(); tTop = 0; tLaidW = -1;
    // The caller's mode becomes backMode, so SOFT_R in keyTorah returns there.
    backMode = mode; mode = TORAH;
  }

  /**
   * Turns each part of the reading into a header token followed by verse, ketiv and word tokens.
   * Glyph bytes are copied into tb, and tokens point into it.
   */
  void buildTokens() {
    // tb is sized as the sum of all part lengths plus one per part, which can hold every glyph
    // byte copied below.
    int total = 0;
    char[][] lines = new char[tor.count()][];
    for (int v = 0; v < tor.count(); v++) {
      lines[v] = tor.text(v);
      total += lines[v].length + 1;
    }
    // tb is rebuilt from empty for each reading.
    tb = new byte[total]; tbN = 0;
    // The token arrays start at 256 entries and double in addTok.
    tkT = new int[256]; tkS = new int[256]; tkE = new int[256]; tkV = new int[256];
    tkN = 0;
    for (int v = 0; v < tor.count(); v++) {
      // Each part starts with a header token that carries the part index v.
      addTok(T_HEAD, v, 0, 0);
      char[] s = lines[v];
      int vi = 0, i = 0, n = s.length;
      while (i < n) {
        char ch = s[i];
        // Character 255 marks a verse start; the verse index vi counts markers within the part.
        if (ch == 255) {
          // The verse code is chapter * 1000 + verse; for example, chapter 3 verse 14 gives 3014.
          addTok(T_VNUM, tor.chapter(v, vi) * 1000 + tor.verse(v, vi), 0, 0);
          vi++; i++;
        } else if (ch == 0) { i++; }
        else if (ch == 252) {
          // ketiv: length byte, then its glyph bytes
          int len = s[i + 1];
          // The ketiv's bytes are copied into tb, and its token covers exactly that range.
          int s0 = tbN;
          // Glyph values above 127 become negative bytes; every reader masks with & 255.
          for (int k = 0; k < len; k++) { tb[tbN++] = (byte) s[i + 2 + k]; }
          addTok(T_KETIV, s0, tbN, 0);
          // Skips the marker, the length byte and the ketiv bytes.
          i = i + 2 + len;
        } else {
          // word token: consecutive letters
          int s0 = tbN;
          // A word runs until a 0, 255 or 252 marker or the end of the part.
          while (i < n) {
            char c2 = s[i];
            // Stopping on these markers hands them to the outer loop.
            if (c2 == 0 || c2 == 255 || c2 == 252) break;
            tb[tbN++] = (byte) c2; i++;
          }
          addTok(T_WORD, s0, tbN, 0);
        }
      }
    }
  }

  /**
   * Appends one token, doubling all four arrays together when they are full.
   */
  void addTok(int t, int s, int e, int v) {
    // Only tkN entries are copied, so the new space is zero-filled.
    if (tkN == tkT.length) {
      int n = tkN * 2;
      int[] a = new int[n], b2 = new int[n], c2 = new int[n], d2 = new int[n];
      System.arraycopy(tkT, 0, a, 0, tkN); System.arraycopy(tkS, 0, b2, 0, tkN);
      System.arraycopy(tkE, 0, c2, 0, tkN); System.arraycopy(tkV, 0, d2, 0, tkN);
      tkT = a; tkS = b2; tkE = c2; tkV = d2;
    }
    tkT[tkN] = t; tkS[tkN] = s; tkE[tkN] = e; tkV[tkN] = v; tkN++;
  }

  /**
   * Adds the chapter number only on verse 1; for example, 3001 gives the chapter 3 numeral, a
   * colon and the numeral 1, while 3014 gives only the numeral 14.
   */
  String vLabel(int code) {
    StringBuffer s = new StringBuffer();
    // Splits the code from buildTokens back into chapter and verse.
    int c = code / 1000, vv = code % 1000;
    if (vv == 1) { s.append(hebNum(c)); s.append(':'); }
    s.append(hebNum(vv));
    return s.toString();
  }

  /**
   * Width of token i in pixels. Headers and unknown kinds count as 0.
   */
  int tokW(int i) {
    int t = tkT[i];
    if (t == T_WORD) {
      int w = 0;
      for (int k = tkS[i]; k < tkE[i]; k++) {
        // Bytes 1..127 are glyphs with advance tf.adv(gid - 1); other bytes, such as the 128..191
        // marks that paintTorahLine draws with the glyph before them, add no width.
        int gid = (tb[k] & 255);
        // Only base glyphs move the pen; marks sit on the glyph before them.
        if (gid >= 1 && gid < 128) w += tf.adv(gid - 1);
      }
      return w;
    }
    if (t == T_KETIV) {
      // A ketiv adds the width of both parentheses plus 2 pixels to its glyphs.
      int w = textW(uS, "()") + 2;
      for (int k = tkS[i]; k < tkE[i]; k++) w += tf.adv((tb[k] & 255) - 1);
      return w;
    }
    if (t == T_VNUM) {
      return textW(uS, vLabel(tkS[i])) + 2;
    }
    return 0;
  }

  /**
   * Word spacing scales with the font; for example, tf.h 24 gives 7 pixels.
   */
  int tSpace() {
    return tf.h / 4 + 1;
  }

  int tLineH() {
    return tf.h + 5;
  }

  int tHeadH() {
    return uB.h + 8;
  }

  /**
   * Lays out Torah tokens into tl lines. A header takes a line of its own; other tokens are packed
   * greedily to the width. The TFont is reloaded only when width or size change.
   */
  void layoutTorah() {
    // tf is null before the first layout, so the first call always loads a font.
    if (tLaidW == W && tLaidSize == size && tf != null) return;
    tf = null;
    // The font file depends on size; for example, size 1 reads "/m/1".
    tf = new TFont(Io.read(cat("/m/", num(size))));
    int w = W - MARGIN * 2 - 4;
    // First guess of one line per 4 tokens plus 32; growT doubles it as needed.
    int cap = tkN / 4 + 32;
    tlS = new int[cap]; tlE = new int[cap]; tlY = new int[cap]; tlH = new int[cap];
    tLn = 0;
    int y = 0, i = 0, sp = tSpace();
    while (i < tkN) {
      if (tLn == tlS.length) growT();
      // A header line holds only the header token and adds 2 pixels of space below it.
      if (tkT[i] == T_HEAD) {
        tlS[tLn] = i; tlE[tLn] = i + 1; tlY[tLn] = y; tlH[tLn] = tHeadH();
        y += tHeadH() + 2; tLn++; i++;
        continue;
      }
      int ls = i, lw = 0;
      // Packs tokens until the next header or until one no longer fits.
      while (i < tkN && tkT[i] != T_HEAD) {
        int tw = tokW(i);
        int gap = tw + (i > ls ? sp : 0);
        // keep a verse number on the line of the word after it
        if (tkT[i] == T_VNUM && i + 1 < tkN) gap += sp + tokW(i + 1);
        // The first token on a line is always accepted, so one over-wide token still makes
        // progress.
        if (i > ls && lw + gap > w) break;
        // The running width adds only the token itself, not the lookahead added to gap for verse
        // numbers.
        lw += tw + (i > ls ? sp : 0); i++;
      }
      // Lines end before a header, so a header always starts a line.
      tlS[tLn] = ls; tlE[tLn] = i; tlY[tLn] = y; tlH[tLn] = tLineH();
      y += tLineH(); tLn++;
    }
    // Records the width and size this layout was built for.
    tLaidW = W; tLaidSize = size;
  }

  /**
   * Doubles the four line arrays together; entries past tLn are left as zero.
   */
  void growT() {
    int n = tlS.length * 2;
    int[] a = new int[n], b = new int[n], c = new int[n], d = new int[n];
    System.arraycopy(tlS, 0, a, 0, tLn); System.arraycopy(tlE, 0, b, 0, tLn);
    System.arraycopy(tlY, 0, c, 0, tLn); System.arraycopy(tlH, 0, d, 0, tLn);
    tlS = a; tlE = b; tlY = c; tlH = d;
  }

  /**
   * Below the title bar plus 2 pixels, or 0 in full-screen mode.
   */
  int tAreaTop() {
    return full ? 0 : topBarH() + 2;
  }

  /**
   * Height of the scrolling area: the screen minus the bars and 4 pixels of padding.
   */
  int tAreaH() {
    return (full ? H : H - barH()) - tAreaTop() - 4;
  }

  /**
   * Smallest top line index whose remaining lines all fit in the area, or 0 when nothing is laid
   * out.
   */
  int tMaxTop() {
    int h = tAreaH();
    if (tLn == 0) return 0;
    // Pixel bottom of the last laid line.
    int bottom = tlY[tLn - 1] + tlH[tLn - 1];
    // Walks back from the last line while everything from line i - 1 to the end still fits in h.
    int i = tLn - 1;
    while (i > 0 && bottom - tlY[i - 1] <= h) i--;
    return i;
  }

  /**
   * Builds the part's label from Torah.LABEL. Flag bits 1 and 4 each append a fixed suffix.
   */
  String aliyaTitle(int code) {
    StringBuffer s = new StringBuffer(Torah.LABEL[tor.label(code)]);
    int f = tor.flags(code);
    // Bits 1 and 4 are tested on their own, so both suffixes can appear together.
    if ((f & 1) != 0) s.append(" - \u05D7\u05D5\u05D6\u05E8 \u05E4\u05E1\u05D5\u05E7");
    if ((f & 4) != 0) s.append(" - \u05E4\u05E1\u05D5\u05E7 \u05D0\u05D7\u05E8\u05D5\u05DF \u05E4\u05E2\u05DE\u05D9\u05D9\u05DD");
    return s.toString();
  }

  /**
   * Shows the first and last verse of a part. The end chapter appears only when it differs: "3:14
   * - 20" within one chapter, "3:14 - 4:2" across two.
   */
  String aliyaRange(int code) {
    int n = tor.verseCount(code);
    StringBuffer s = new StringBuffer(hebNum(tor.chapter(code, 0)));
    s.append(':'); s.append(hebNum(tor.verse(code, 0)));
    s.append(" - ");
    int c = tor.chapter(code, n - 1), v = tor.verse(code, n - 1);
    // The end chapter is left out when it matches the start chapter.
    if (c != tor.chapter(code, 0)) { s.append(hebNum(c)); s.append(':'); }
    s.append(hebNum(v));
    return s.toString();
  }

  /**
   * Lays out lazily, clamps tTop, then draws lines positioned relative to the y of line tTop. The
   * scrollbar thumb is a fixed 30% of the track.
   */
  void paintTorah(Graphics g) {
    layoutTorah();
    int mt = tMaxTop();
    if (tTop > mt) tTop = mt;
    if (tTop < 0) tTop = 0;
    g.setColor(PAPER);
    g.fillRect(0, 0, W, H);
    int top = tAreaTop(), h = tAreaH();
    if (!full) {
      int bh = topBarH();
      g.setColor(NAVY);
      g.fillRect(0, 0, W, bh);
      text(g, uR, WHITE, fit(uR, readingTitle(torName), W - 16), W - 8,
          mid(uR, 0, bh), Graphics.RIGHT | Graphics.TOP);
    }
    // Line tTop's y becomes 0, so the scroll offset is in pixels, not in lines.
    int origY = tLn > 0 ? tlY[tTop] : 0;
    for (int i = tTop; i < tLn; i++) {
      int y = tlY[i] - origY;
      // Stops at the first line that does not fit, since lines can have different heights.
      if (y + tlH[i] > h) break;
      paintTorahLine(g, i, top + 2 + y);
    }
    if (mt > 0) {
      // Because the thumb length is fixed, only its position tells how far the reading has
      // scrolled.
      int total = h - 2, th = total * 3 / 10;
      g.setColor(SEL);
      g.fillRect(1, top + 3, 3, total);
      g.setColor(BORDER);
      g.fillRect(1, top + 3 + (total - th) * tTop / mt, 3, th);
    }
    // In full-screen mode there is no soft bar; SOFT_R still works through keyTorah.
    if (!full) softBar(g, null, "\u05D7\u05D6\u05E8\u05D4", null);
  }

  /**
   * Draws line li right to left from the right margin. x steps left by each token's width and by
   * one space between tokens.
   */
  void paintTorahLine(Graphics g, int li, int y) {
    int s = tlS[li], e = tlE[li];
    // A header line gets a shaded band with the part title on the right and its verse range on the
    // left.
    if (tkT[s] == T_HEAD) {
      int code = tkS[s], h = tlH[li];
      g.setColor(RESUME);
      g.fillRect(0, y, W, h);
      g.setColor(GOLD);
      g.fillRect(W - 6, y, 6, h);
      g.fillRect(0, y + h - 1, W, 1);
      text(g, uB, INK, fit(uB, aliyaTitle(code), W - 70), W - 6 - 8,
          mid(uB, y, h), Graphics.TOP | Graphics.RIGHT);
      text(g, uS, MUTED, aliyaRange(code), MARGIN, mid(uS, y, h),
          Graphics.TOP | Graphics.LEFT);
      return;
    }
    // The pen starts at the right margin and moves left as tokens are drawn.
    int x = W - MARGIN - 2;
    int sp = tSpace();
    for (int i = s; i < e; i++) {
      // One space before every token except the first on the line, the same as in layoutTorah.
      if (i > s) x -= sp;
      int t = tkT[i];
      if (t == T_WORD) {
        int j = tkS[i], z = tkE[i];
        while (j < z) {
          // Bytes outside 1..127 that are not consumed as marks are skipped.
          int gid = (tb[j] & 255);
          // Bytes 128..191 that follow a glyph are passed to tf.draw as that glyph's marks, from j
          // + 1 up to k.
          if (gid >= 1 && gid < 128) {
            int k = j + 1;
            while (k < z && (tb[k] & 255) >= 128 && (tb[k] & 255) < 192) k++;
            // Moves left first, so x is the glyph's left edge when it is drawn.
            x -= tf.adv(gid - 1);
            // The glyph and its marks are drawn at the same x.
            tf.draw(g, gid - 1, tb, j + 1, k, x, y, INK);
            j = k;
          } else j++;
        }
      } else if (t == T_KETIV) {
        // drawn right to left: ")" then the glyphs then "("
        int w = tokW(i);
        // The closing parenthesis comes first, at the right, aligned against the glyph baseline.
        text(g, uS, MUTED, ")", x, y + tf.asc - 8, Graphics.TOP | Graphics.RIGHT);
        int px = x - (textW(uS, ")") + 1);
        for (int j = tkS[i]; j < tkE[i]; j++) {
          int gid = (tb[j] & 255) - 1;
          px -= tf.adv(gid);
          // Ketiv glyphs are drawn muted and with an empty mark range.
          tf.draw(g, gid, tb, 0, 0, px, y, MUTED);
        }
        text(g, uS, MUTED, "(", px - 1, y + tf.asc - 8, Graphics.TOP | Graphics.RIGHT);
        // Advances by the full width from tokW, which includes both parentheses.
        x -= w;
      } else if (t == T_VNUM) {
        int w = tokW(i);
        text(g, uS, GOLD, vLabel(tkS[i]), x, y + tf.asc - 8,
            Graphics.TOP | Graphics.RIGHT);
        x -= w;
      }
    }
  }

  /**
   * Scrolls by lines of varying height: DOWN moves 3 lines, and a second DOWN within 450 ms jumps
   * one screen from where the first press started. LEFT and RIGHT move one screen.
   */
  void keyTorah(int act, int kc) {
    // Makes sure tMaxTop and visibleT use the current layout.
    layoutTorah();
    int mt = tMaxTop();
    if (act == DOWN) {
      if (tTop < mt) {
        int t = now();
        int step = 3;
        // A quick second DOWN jumps from the top before the first press, so the two presses
        // together move exactly one screen.
        if (t - lastDownTime < 450 && lastDownTop >= 0) {
          int target = lastDownTop + visibleT(lastDownTop);
          tTop = target > mt ? mt : target;
          // Clearing these makes a third quick press count as a fresh first press.
          lastDownTime = 0; lastDownTop = -1;
        } else {
          lastDownTop = tTop; lastDownTime = t;
          tTop = tTop + step > mt ? mt : tTop + step;
        }
      }
    } else if (act == UP) tTop = tTop > 3 ? tTop - 3 : 0;
    else if (act == RIGHT) tTop = tTop + visibleT(tTop) > mt ? mt : tTop + visibleT(tTop);
    else if (act == LEFT) { int v = visibleT(tTop); tTop = tTop > v ? tTop - v : 0; }
    else if (act == SOFT_R) {
      // A backMode of TORAH is treated as HOME, so SOFT_R always leaves this screen.
      mode = backMode == TORAH ? HOME : backMode;
      // Returning to READ without a document falls back to HOME.
      if (mode == READ && doc == null) mode = HOME;
      if (mode == HOME) buildHome();
    } else if (kc == '#') full = !full;
    else if (kc == '1' && size > 0) { size--; savePrefs(); relayoutKeep(); tLaidW = -1; tTop = 0; }
    else if (kc == '3' && size < 2) { size++; savePrefs(); relayoutKeep(); tLaidW = -1; tTop = 0; }
  }

  /**
   * Counts the lines from at whose bottom stays within the area height; at least 1.
   */
  int visibleT(int at) {
    int h = tAreaH(), v = 0;
    int i = at;
    while (i + v < tLn && tlY[i + v] - tlY[at] + tlH[i + v] <= h) v++;
    // At least one line, so a paging step always moves.
    return v < 1 ? 1 : v;
  }

  // ---------- zmanim screen ----------

  void openZman() {
    // Refreshes nowF so the times screen opens on today's date.
    clock();
    // The screen keeps an absolute day number, so LEFT and RIGHT can step across months and years.
    zmAbs = Zm.absOf(nowF[0], nowF[1], nowF[2]);
    zmTop = 0;
    backMode = mode; mode = ZMAN;
  }

  /**
   * Converts zmAbs to a date on every paint, computes its times into zt, and lists only the
   * entries that exist, in Zm.ORDER.
   */
  void paintZman(Graphics g) {
    g.setColor(PAPER);
    g.fillRect(0, 0, W, H);
    int[] g3 = new int[3];
    // g3 receives the year, month and day for zmAbs.
    Zm.dateOf(zmAbs, g3);
    Zm.compute(g3[0], g3[1], g3[2], zt);
    Hc d = new Hc();
    // The date object receives the month as one less than g3[1].
    d.setGreg(g3[0], g3[1] - 1, g3[2]);
    int hh = uR.h + uS.h + 14;
    g.setColor(NAVY);
    g.fillRect(0, 0, W, hh);
    text(g, uB, WHITE, cat("\u05D6\u05DE\u05E0\u05D9 \u05D4\u05D9\u05D5\u05DD - ", Zm.cityShort(city)), W / 2, 4, Graphics.TOP | Graphics.HCENTER);
    StringBuffer info = new StringBuffer(DAYS[d.abs % 7]);
    info.append(", "); info.append(hebDate(d));
    text(g, uS, SUB, info.toString(), W / 2, 7 + uB.h, Graphics.TOP | Graphics.HCENTER);

    // Entries with negative times are left out of the list, so n can be smaller than Zm.ORDER.
    int[] order = new int[Zm.N];
    int n = 0;
    // Keeps the display order from Zm.ORDER.
    for (int i = 0; i < Zm.ORDER.length; i++)
      if (zt[Zm.ORDER[i]] >= 0) order[n++] = Zm.ORDER[i];
    int ih = rowH() - 2;
    // Number of whole rows between the header and the soft bar.
    int vis = (H - barH() - hh) / ih;
    // zmTop is clamped here instead of in keyZman, so it never leaves the list.
    if (zmTop > n - vis) zmTop = n - vis;
    if (zmTop < 0) zmTop = 0;
    for (int i = zmTop; i < n && i < zmTop + vis; i++) {
      int y = hh + (i - zmTop) * ih;
      int k = order[i];
      g.setColor((i - zmTop) % 2 == 0 ? ROW : SEL);
      g.fillRect(0, y, W, ih);
      // The side band color follows the entry index: up to sunrise, up to sunset, then the rest.
      int col = k <= Zm.SUNRISE ? GOLD : k <= Zm.SUNSET ? TEAL : BLUE;
      g.setColor(col);
      g.fillRect(W - 4, y, 4, ih);
      String tm = Zm.fmt(zt[k]);
      int tw = textW(uB, tm);
      text(g, uB, INK, tm, 10, mid(uB, y, ih), Graphics.TOP | Graphics.LEFT);
      int nameW = W - 10 - 10 - tw - 12;
      // Falls back to the uS font when the name does not fit in uR beside the time.
      Fnt nf = textW(uR, Zm.NAME[k]) <= nameW ? uR : uS;
      text(g, nf, INK, fit(nf, Zm.NAME[k], nameW), W - 10, mid(nf, y, ih), Graphics.TOP | Graphics.RIGHT);
    }
    softBar(g, null, "\u05D7\u05D6\u05E8\u05D4", "< \u05D9\u05D5\u05DD >");
  }

  /**
   * UP and DOWN change zmTop without bounds (paintZman clamps it). LEFT and RIGHT change the day.
   * '0' returns to today.
   */
  void keyZman(int act, int kc) {
    if (act == UP) zmTop--;
    else if (act == DOWN) zmTop++;
    else if (act == RIGHT) zmAbs++;
    else if (act == LEFT) zmAbs--;
    else if (kc == '0') { clock(); zmAbs = Zm.absOf(nowF[0], nowF[1], nowF[2]); }
    else if (act == SOFT_R || act == FIRE) { mode = HOME; buildHome(); }
  }

  // ---------- pick lists ----------

  void openPick(int kind) {
    // Any kind other than PK_NUSACH fills the list with city names.
    pickKind = kind;
    // The city list starts on the current city, and the nusach list on the current nusach or the
    // first one.
    if (kind != PK_NUSACH) {
      pickItems = new String[Zm.cityCount()];
      for (int i = 0; i < pickItems.length; i++) pickItems[i] = Zm.cityName(i);
      pickSel = city; pickTitle = "\u05DE\u05D9\u05E7\u05D5\u05DD";
    } else {
      pickItems = NUSACH;
      pickSel = nusach > 0 ? nusach - 1 : 0;
      pickTitle = "\u05D1\u05D7\u05D9\u05E8\u05EA \u05E0\u05D5\u05E1\u05D7";
    }
    // Opening from another pick screen sets backMode to HOME. Settings callers then set backMode
    // to SET themselves.
    pickTop = 0; backMode = mode == PICK ? HOME : mode; mode = PICK;
  }

  /**
   * Draws a title bar and the visible rows, scrolling so that pickSel stays within view.
   */
  void paintPick(Graphics g) {
    g.setColor(PAPER); g.fillRect(0, 0, W, H);
    int hh = uB.h + 10;
    g.setColor(NAVY); g.fillRect(0, 0, W, hh);
    text(g, uB, WHITE, pickTitle, W / 2, 5, Graphics.TOP | Graphics.HCENTER);
    int ih = rowH(), vis = (H - barH() - hh) / ih;
    // Scrolls up to a selection above the view.
    if (pickSel < pickTop) pickTop = pickSel;
    // Scrolls down so that the selection is the last visible row.
    if (pickSel >= pickTop + vis) pickTop = pickSel - vis + 1;
    for (int i = pickTop; i < pickItems.length && i < pickTop + vis; i++) {
      int y = hh + (i - pickTop) * ih;
      boolean sel = i == pickSel;
      g.setColor(sel ? SEL : ROW);
      g.fillRect(0, y, W, ih);
      g.setColor(GOLD);
      g.fillRect(W - 5, y + 1, 5, ih - 2);
      if (sel) { g.setColor(BORDER); g.drawRect(1, y, W - 8, ih - 1); }
      text(g, uR, INK, fit(uR, pickItems[i], W - 30), W - 12,
          mid(uR, y, ih), Graphics.TOP | Graphics.RIGHT);
    }
    softBar(g, "\u05D1\u05D7\u05E8", "\u05D7\u05D6\u05E8\u05D4", null);
  }

  /**
   * UP and DOWN wrap. FIRE or SOFT_L applies the selected row according to pickKind.
   */
  void keyPick(int act) {
    int n = pickItems.length;
    if (act == UP) pickSel = (pickSel + n - 1) % n;
    else if (act == DOWN) pickSel = (pickSel + 1) % n;
    else if (act == SOFT_R) {
      // SOFT_R cannot leave the nusach list until a nusach has been chosen.
      if (pickKind == PK_NUSACH && nusach == 0) return;
      mode = backMode;
      if (mode == HOME) buildHome();
    } else if (act == FIRE || act == SOFT_L) {
      if (pickKind == PK_NUSACH) {
        // The stored nusach is 1-based, so pick row 0 becomes nusach 1.
        nusach = pickSel + 1; savePrefs(); applySettings();
        // Returns to settings when opened from there, otherwise to home; the rows are rebuilt
        // either way.
        mode = backMode == SET ? SET : HOME;
        buildHome();
      } else if (pickKind == PK_CITY) {
        // The new city updates the Zm settings right away.
        city = pickSel; savePrefs(); applySettings(); mode = SET;
      } else if (pickKind == PK_JUMP) {
        // Row 0 jumps to paragraph 0; row k jumps to the paragraph of target k - 1.
        int p = pickSel == 0 ? 0 : doc.jpara[pickSel - 1];
        int i = 0;
        while (i < lineN - 1 && lnP[i] < p) i++;
        // topLine becomes the first line of that paragraph, or the last line if none is reached.
        topLine = i; mode = READ;
      }
    }
  }

  // ---------- settings page ----------

  String setValue(int i) {
    // Text shown under each settings label, in S_ index order.
    switch (i) {
      case S_NUSACH : return nusach > 0 ? NUSACH[nusach - 1] : "לא נבחר";
      case S_FACE : return FACES[face];
      case S_SIZE : return SIZES[size];
      case S_NIGHT : return night ? "לילה" : "יום";
      case S_FULL : return fullPref ? "תמיד" : "לפי #";
      case S_CITY : return Zm.cityShort(city);
      case S_DST : return DSTN[dst];
      case S_CANDLE : return CANDLE[candle];
      case S_HAVD : return HAVD[havd];
      case S_CENSOR : return censor ? "מוסתרים (י-הוה)" : "מלאים";
      case S_VAANENU : return vaanenu ? "כן" : "לא";
      case S_SPECIAL : return COLORN[colSpecial];
      case S_KOTERET : return COLORN[colKoteret];
      case S_WINTER : return COLOR6[colWinter];
      case S_SUMMER : return COLOR6[colSummer];
      case S_DOCTOR : return doctor ? "כן" : "לא";
      case S_DOCNAMES : return doctorNames.length() > 0 ? doctorNames : "אין";
      // purim is 1-based, so it is offset by one here.
      case S_PURIM : return PURIM[purim - 1];
      default : return LEVANA[levanaBy];
    }
  }

  /**
   * Each row stacks a label and its current value. Rows scroll so that setSel stays visible.
   */
  void paintSet(Graphics g) {
    g.setColor(PAPER); g.fillRect(0, 0, W, H);
    int hh = uB.h + 10;
    g.setColor(NAVY); g.fillRect(0, 0, W, hh);
    text(g, uB, WHITE, "\u05D4\u05D2\u05D3\u05E8\u05D5\u05EA", W / 2, 5, Graphics.TOP | Graphics.HCENTER);
    // Each row holds a small label line and a value line plus 9 pixels.
    int ih = uR.h + uS.h + 9, vis = (H - barH() - hh) / ih;
    if (setSel < setTop) setTop = setSel;
    if (setSel >= setTop + vis) setTop = setSel - vis + 1;
    for (int i = setTop; i < S_N && i < setTop + vis; i++) {
      int y = hh + (i - setTop) * ih;
      boolean sel = i == setSel;
      g.setColor(sel ? SEL : ROW);
      g.fillRect(0, y, W, ih);
      g.setColor(BLUE);
      g.fillRect(W - 5, y + 1, 5, ih - 2);
      if (sel) { g.setColor(BORDER); g.drawRect(1, y, W - 8, ih - 1); }
      text(g, uS, MUTED, SET_LABEL[i], W - 12, y + 3, Graphics.TOP | Graphics.RIGHT);
      text(g, uR, INK, fit(uR, setValue(i), W - 30), W - 12,
          y + 4 + uS.h, Graphics.TOP | Graphics.RIGHT);
    }
    softBar(g, "\u05E9\u05E0\u05D4", "\u05D7\u05D6\u05E8\u05D4", null);
  }

  /**
   * dir is +1 or -1. Cycled values use (x + dir + n) % n to wrap; for example, face 0 with dir -1
   * becomes 3.
   */
  void changeSetting(int dir) {
    switch (setSel) {
      // Nusach, city and names open another screen and return at once, so nothing is saved yet.
      case S_NUSACH: openPick(PK_NUSACH); backMode = SET; return;
      // Face and size changes reach the body font through setFace at the end.
      case S_FACE: face = (face + dir + 4) % 4; break;
      case S_SIZE: size = (size + dir + 3) % 3; break;
      case S_NIGHT: night = !night; applyTheme(); break;
      case S_FULL: fullPref = !fullPref; full = fullPref; break;
      case S_CITY: openPick(PK_CITY); backMode = SET; return;
      case S_DST: dst = (dst + dir + 4) % 4; break;
      case S_CANDLE: candle = (candle + dir + 5) % 5; break;
      case S_HAVD: havd = (havd + dir + 4) % 4; break;
      case S_CENSOR: censor = !censor; break;
      case S_VAANENU: vaanenu = !vaanenu; break;
      case S_SPECIAL: colSpecial = (colSpecial + dir + 4) % 4; applyTheme(); break;
      case S_KOTERET: colKoteret = (colKoteret + dir + 4) % 4; applyTheme(); break;
      case S_WINTER: colWinter = (colWinter + dir + 6) % 6; applyTheme(); break;
      case S_SUMMER: colSummer = (colSummer + dir + 6) % 6; applyTheme(); break;
      case S_DOCTOR: doctor = !doctor; break;
      case S_DOCNAMES: openEntry(); return;
      // Purim ignores dir and always cycles 1, 2, 3, 1.
      case S_PURIM: purim = purim % 3 + 1; break;
      default: levanaBy = (levanaBy + dir + 3) % 3;
    }
    // Every setting that changes here is saved, pushed to the engine and Zm, and used to rebuild
    // the fonts.
    savePrefs(); applySettings(); setFace();
  }

  /**
   * RIGHT, FIRE and SOFT_L step a setting forward; LEFT steps it back.
   */
  void keySet(int act) {
    if (act == UP) setSel = (setSel + S_N - 1) % S_N;
    else if (act == DOWN) setSel = (setSel + 1) % S_N;
    else if (act == RIGHT) changeSetting(1);
    else if (act == LEFT) changeSetting(-1);
    else if (act == SOFT_L || act == FIRE) changeSetting(1);
    else if (act == SOFT_R) { mode = HOME; buildHome(); }
  }

  // ---------- hebrew name entry ----------

  void openEntry() {
    // Editing starts from the saved names, and entryKey -1 makes the first digit append.
    entry = new StringBuffer(doctorNames);
    entryKey = -1; backMode = SET; mode = ENTRY;
  }

  /**
   * Swaps each of five characters for its paired form when the character ends the string or comes
   * before a space.
   */
  static String finals(String s) {
    char[] c = s.toCharArray();
    for (int i = 0; i < c.length; i++) {
      // A character is at a word end when it is last or followed by a space.
      boolean end = i + 1 >= c.length || c[i + 1] == ' ';
      if (!end) continue;
      if (c[i] == '\u05DB') c[i] = '\u05DA';
      else if (c[i] == '\u05DE') c[i] = '\u05DD';
      else if (c[i] == '\u05E0') c[i] = '\u05DF';
      else if (c[i] == '\u05E4') c[i] = '\u05E3';
      else if (c[i] == '\u05E6') c[i] = '\u05E5';
    }
    return new String(c);
  }

  /**
   * Wraps the entry right to left inside a fixed box. Text beyond the box's four lines is not
   * drawn.
   */
  void paintEntry(Graphics g) {
    g.setColor(PAPER); g.fillRect(0, 0, W, H);
    int hh = uB.h + 10;
    g.setColor(NAVY); g.fillRect(0, 0, W, hh);
    text(g, uB, WHITE, "\u05E9\u05DE\u05D5\u05EA \u05DC\u05EA\u05E4\u05D9\u05DC\u05D4 \u05DC\u05D7\u05D5\u05DC\u05D9\u05DD", W / 2, 5, Graphics.TOP | Graphics.HCENTER);
    // The box is sized for four lines of the uR font plus padding.
    int left = MARGIN + 2, top = hh + 10, bw = W - 16, bh = 4 * (uR.h + 4) + 8;
    g.setColor(ROW);
    g.fillRect(left, top, bw, bh);
    g.setColor(BORDER);
    g.drawRect(left, top, bw - 1, bh - 1);
    // multi-line RTL wrap into the box
    char[] c = finals(entry.toString()).toCharArray();
    // The greedy wrap works the same way as layout, with the uR font and the box width minus 12
    // pixels.
    int sp = uR.space, y = top + 4, lw = bw - 12;
    int i = 0, n = c.length;
    // Also stops once the next line would cross the bottom of the box.
    while (i <= n && y + uR.h < top + bh) {
      int ls = i, le = i, w = 0;
      while (i < n) {
        int j = i;
        while (j < n && c[j] != ' ') j++;
        int ww = uR.width(c, i, j);
        int nw = i == ls ? ww : w + sp + ww;
        if (nw > lw && i != ls) break;
        w = nw; le = j; i = j;
        while (i < n && c[i] == ' ') i++;
      }
      // Lines are drawn right-aligned 6 pixels inside the box.
      if (le > ls) uR.draw(g, c, ls, le, left + bw - 6, y, INK);
      y += uR.h + 4;
      // Ends after the last word, so an empty entry draws a single blank line.
      if (i >= n) break;
    }
    text(g, uS, MUTED, "\u05DE\u05E7\u05E9\u05D9 \u05D4\u05D8\u05DC\u05E4\u05D5\u05DF \u05DE\u05E7\u05DC\u05D9\u05D3\u05D9\u05DD \u05D0\u05D5\u05EA\u05D9\u05D5\u05EA", W - 10, top + bh + 8, Graphics.TOP | Graphics.RIGHT);
    text(g, uS, MUTED, "0: \u05E8\u05D5\u05D5\u05D7  *: \u05DE\u05D7\u05D9\u05E7\u05D4", W - 10, top + bh + 10 + uS.h, Graphics.TOP | Graphics.RIGHT);
    softBar(g, "\u05D0\u05D9\u05E9\u05D5\u05E8", "\u05D1\u05D9\u05D8\u05D5\u05DC", null);
  }

  /**
   * Multi-tap: the same digit again within 900 ms replaces the last character with the next one on
   * that key; otherwise the key's first character is appended.
   */
  void keyEntry(int act, int kc) {
    if (kc >= '0' && kc <= '9') {
      int k = kc - '0', t = now();
      String keys = KEYS[k];
      // For example, pressing one key three times quickly leaves the third character of its KEYS
      // string.
      if (entryKey == k && t - entryTime < 900 && entry.length() > 0) {
        entryIdx = (entryIdx + 1) % keys.length();
        entry.setCharAt(entry.length() - 1, keys.charAt(entryIdx));
      } else {
        // New characters stop at 80; repeated presses can still cycle the last character.
        if (entry.length() < 80) { entryIdx = 0; entry.append(keys.charAt(0)); }
      }
      // Records this key and time for the next press.
      entryKey = k; entryTime = t;
    } else if (kc == '*') {
      // '*' deletes the last character and resets entryKey, so the next digit starts a new
      // character.
      if (entry.length() > 0) entry.setLength(entry.length() - 1);
      entryKey = -1;
    } else if (act == SOFT_L || act == FIRE) {
      // On confirm, the paired forms are applied and outer spaces trimmed before saving.
      doctorNames = finals(entry.toString()).trim();
      savePrefs(); applySettings(); mode = SET;
    } else if (act == SOFT_R) mode = SET;
  }

  // ---------- help ----------

  void paintHelp(Graphics g) {
    // Shows helpArr under helpTitle, one line per entry.
    g.setColor(PAPER); g.fillRect(0, 0, W, H);
    int hh = uB.h + 10;
    g.setColor(NAVY); g.fillRect(0, 0, W, hh);
    text(g, uB, WHITE, helpTitle, W / 2, 5, Graphics.TOP | Graphics.HCENTER);
    // vis is the number of whole lines that fit between the header and the soft bar.
    int ih = uS.h + 3, vis = (H - barH() - hh - 6) / ih;
    // helpTop is clamped here because the HELPM key handler changes it without bounds.
    if (helpTop > helpArr.length - vis) helpTop = helpArr.length - vis;
    if (helpTop < 0) helpTop = 0;
    for (int i = helpTop; i < helpArr.length && i < helpTop + vis; i++)
      text(g, uS, INK, helpArr[i], W - 8, hh + 4 + (i - helpTop) * ih, Graphics.TOP | Graphics.RIGHT);
    softBar(g, null, "\u05D7\u05D6\u05E8\u05D4", null);
  }

  // ---------- input ----------

  int action(int kc) {
    // Fixed key codes are tried first for the left soft key, the right soft key and fire; anything
    // else goes through the platform's game action mapping.
    if (kc == -6 || kc == -21 || kc == 21) return SOFT_L;
    if (kc == -7 || kc == -22 || kc == 22) return SOFT_R;
    if (kc == -5 || kc == -20 || kc == 20) return FIRE;
    // 0 stays NONE when getGameAction throws, as it can for a code with no game action.
    int ga = 0;
    try { ga = getGameAction(kc); } catch (Exception e) { }
    if (ga == Canvas.UP) return UP;
    if (ga == Canvas.DOWN) return DOWN;
    if (ga == Canvas.LEFT) return LEFT;
    if (ga == Canvas.RIGHT) return RIGHT;
    if (ga == Canvas.FIRE) return FIRE;
    return NONE;
  }

  public void keyRepeated(int kc) {
    int a = action(kc);
    // Only direction keys repeat; holding fire or a soft key does nothing more.
    if (a == UP || a == DOWN || a == LEFT || a == RIGHT) keyPressed(kc);
  }

  /**
   * Routes each key to the handler for the current mode, then repaints.
   */
  public void keyPressed(int kc) {
    // Keys do nothing at all while the screen is blanked.
    if (blank) return;
    // With an error showing, keys only dismiss it on SOFT_R or FIRE.
    if (loadErr != null) {
      if (action(kc) == SOFT_R || action(kc) == FIRE) loadErr = null;
      repaint();
      return;
    }
    // Keys are ignored while a document is being built.
    if (loading) return;
    int act = action(kc);
    switch (mode) {
      case READ: keyRead(act, kc); break;
      case TORAH: keyTorah(act, kc); break;
      case ZMAN: keyZman(act, kc); break;
      case SET: keySet(act); break;
      case PICK: keyPick(act); break;
      case HELPM:
        if (act == UP) helpTop--;
        else if (act == DOWN) helpTop++;
        else if (act == SOFT_R || act == FIRE) { mode = HOME; buildHome(); }
        break;
      case ENTRY: keyEntry(act, kc); break;
      default: keyHome(act); break;
    }
    // Every handled key leads to one repaint, so handlers only change state.
    repaint();
  }

  /**
   * UP and DOWN wrap over the rows, SOFT_R quits through app.quit, and FIRE or SOFT_L opens what
   * the selected row's kind points to.
   */
  void keyHome(int act) {
    // rowN is at least 6, so the modulo never divides by zero.
    if (act == UP) homeSel = (homeSel + rowN - 1) % rowN;
    else if (act == DOWN) homeSel = (homeSel + 1) % rowN;
    else if (act == SOFT_R) app.quit();
    else if (act == FIRE || act == SOFT_L) {
      // Row kinds from 0 to 13 are prayer slots; larger codes are the R_ constants.
      int kind = rows[homeSel];
      // The next prayer is worked out again at the moment of opening.
      if (kind == R_NEXT)
        openPrayer(prayerTpl(nextPrayer()), prayerLabel(nextPrayer()));
      else if (kind == R_TORAH)
        openTorah(reading(eng.cur.special));
      else if (kind == R_ZMAN) openZman();
      else if (kind == R_NUSACH) openPick(PK_NUSACH);
      else if (kind == R_SET) { setSel = 0; setTop = 0; backMode = HOME; mode = SET; }
      else if (kind == R_HELP) { helpArr = HELP; helpTitle = "עזרה"; helpTop = 0; mode = HELPM; }
      else if (kind == R_ABOUT) { helpArr = ABOUT; helpTitle = "אודות"; helpTop = 0; mode = HELPM; }
      else if (kind == R_TZAHAL) openPrayer("tzahal", "תפילה לעת צרה");
      else openPrayer(prayerTpl(kind), prayerLabel(kind));
    }
  }

  /**
   * With the menu open, keys go to keyMenu. Otherwise DOWN moves 3 lines, and a second DOWN within
   * 450 ms jumps to one screen minus a line after where the first press started.
   */
  void keyRead(int act, int kc) {
    // The menu takes every key while it is open.
    if (menuOpen) { keyMenu(act); return; }
    // The layout must be current before maxTop and visibleLines are used.
    layout();
    int mt = maxTop(), vis = visibleLines();
    if (act == DOWN) {
      if (topLine >= mt) return;
      int t = now();
      int step = 3;
      // For example, top 10 with 20 visible lines: the first press goes to 13, and a quick second
      // press goes to 29.
      if (t - lastDownTime < 450 && lastDownTop >= 0) {
        // Keeps one line of overlap between screens; LEFT and RIGHT page the same way.
        int target = lastDownTop + vis - 1;
        topLine = target > mt ? mt : target;
        lastDownTime = 0; lastDownTop = -1;
      } else {
        lastDownTop = topLine; lastDownTime = t;
        topLine = topLine + step > mt ? mt : topLine + step;
      }
    } else if (act == UP) topLine = topLine > 3 ? topLine - 3 : 0;
    else if (act == RIGHT) topLine = topLine + vis - 1 > mt ? mt : topLine + vis - 1;
    else if (act == LEFT) topLine = topLine > vis - 1 ? topLine - (vis - 1) : 0;
    else if (act == FIRE) {
      // torah reference present on screen -> open it
      for (int i = topLine; i < lineN && i < topLine + vis; i++)
        if (doc.style[lnP[i]] == Doc.TORAH) {
          // FIRE opens the first Torah link found among the visible lines; with none on screen it
          // does nothing.
          openTorah(linkReading(lnP[i]));
          return;
        }
    } else if (act == SOFT_L) { menuOpen = true; menuSel = 0; }
    else if (act == SOFT_R) toHome();
    else if (kc == '#') full = !full;
    else if (kc == '1' && size > 0) { size--; savePrefs(); relayoutKeep(); }
    else if (kc == '3' && size < 2) { size++; savePrefs(); relayoutKeep(); }
    else if (kc == '0') { face = (face + 1) % 4; savePrefs(); relayoutKeep(); }
  }

}
