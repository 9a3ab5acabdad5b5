/*
 * Expands a named text resource into a Doc by reading it line by line and acting on directive
 * lines that include other resources (always or when a day condition holds), insert generated
 * text, mark styled ranges or add a jump. build() runs the whole expansion twice on the same Doc:
 * the first pass only measures the total length, and the second fills it. Readers are kept on a
 * fixed 40-slot stack, so included or generated text is processed before the rest of the line's
 * source. The day, date, settings and cached moon result live in fields that piece() and cond()
 * read during both passes.
 */
package sd;

import java.io.InputStream;

final class Expand
{
    /**
     * The error message is framed by the "([" and "])" marker lines, so when it is parsed like any
     * resource it becomes a SPECIAL-marked block.
     */
    static final String READ_ERROR = "([\nשגיאה: בעיה בקריאה מקובץ.\n])\n";

    /**
     * Six rows of six entries, looked up at index day * 6 + dow by the "=-=-" directive; for
     * example day 0 and dow 0 give "hoshanot1", which is pushed as "a_hoshanot1".
     */
    private static final String[] HOSH = {
        "hoshanot1", "", "hoshanot2", "hoshanot2", "", "hoshanot2",
        "", "hoshanot3", "", "hoshanot3", "hoshanot3", "",
        "hoshanot3", "", "hoshanot2", "", "hoshanot4", "hoshanot5",
        "", "hoshanot5", "", "hoshanot5", "", "hoshanot5",
        "hoshanot6", "", "hoshanot6", "", "hoshanot6", "",
        "hoshanaRabaHoshanotStart", "hoshanaRabaHoshanotStart", "",
        "hoshanaRabaHoshanotStart", "", "hoshanaRabaHoshanotStart"
    };

    private final Res res;
    private final Settings set;

    private Day cur;
    private Hc cdate;
    private boolean after;
    private int ny, nmo, nd, nsec;
    /**
     * Picks which quote the "[][]" directive shows, as rnd modulo the quote count of the chosen
     * category.
     */
    private int rnd;

    private int levana = -1;        // <0 לא מחושב, 0 לא, 1 כן
    private final Hc tmp = new Hc();

    private Doc doc;
    /**
     * Nesting limit for includes and generated text; push() and pushText() set doc.error and push
     * nothing once all 40 slots are used.
     */
    private final Rd[] stack = new Rd[40];
    private int sp;
    /**
     * Deepest stack depth reached; it is never reset, so it keeps the maximum across every build
     * on this instance.
     */
    int maxSp;

    Expand(Res r, Settings s) { res = r; set = s; }

    /**
     * One "bl_" prefix is stripped first, so "bl_zikaron" matches like "zikaron"; push() silently
     * skips any name this accepts.
     */
    static boolean isAdditionTemplate(String name)
    {
        if (name.startsWith("bl_")) name = name.substring(3);
        return name.equals("atzmaut1") || name.equals("atzmaut2") ||
               name.equals("atzmaut3") || name.equals("atzmautReading") ||
               name.equals("hallelAtzmautMessage") ||
               name.equals("zikaron") || name.equals("tzahal") ||
               name.equals("tzahalM");
    }

    /**
     * The caller's date arguments are stored in fields because piece() and cond() read them deep
     * inside the expansion instead of taking parameters.
     */
    Doc build(String name, Day d, Hc date, boolean after,
              int ny, int nmo, int nd, int nsec, int rnd)
    {
        Doc doc = new Doc();
        cur = d;
        cdate = date;
        this.after = after;
        this.ny = ny;
        this.nmo = nmo;
        this.nd = nd;
        this.nsec = nsec;
        this.rnd = rnd;
        // The moon result is cleared once per build, not per pass, so both passes see the same
        // answer and Levana.tonight runs at most once.
        levana = -1;

        // Pass one runs with reset(false), and its resulting length is saved as totalChars before
        // pass two refills the document with reset(true).
        doc.reset(false);
        run(doc, name);
        doc.totalChars = doc.len;

        doc.reset(true);
        run(doc, name);
        doc.finish();
        // The field is cleared so the Doc is only reachable from the caller once build returns.
        this.doc = null;
        return doc;
    }

    /**
     * The top-level resource is pushed first, and each loop step reads one line from the innermost
     * reader, so pushed text fully drains before its parent continues.
     */
    private void run(Doc doc, String name)
    {
        this.doc = doc;
        sp = 0;
        {
            InputStream s = res.open(name);
            Rd rd;
            // A missing top-level resource still yields output, namely the error block, and
            // doc.error is set.
            if (s == null) { doc.error = true;
                rd = new Rd(READ_ERROR); }
            else rd = new Rd(s);
            stack[sp++] = rd;
        }
        while (sp > 0)
        {
            if (sp > maxSp) maxSp = sp;
            Rd rd = stack[sp - 1];
            if (rd.next()) piece();
            else
            {
                rd.close();
                stack[--sp] = null;
                // When the outermost reader ends and its lastNL flag is set, one empty line is
                // added after everything else.
                if (sp == 0 && rd.lastNL) doc.add(Rd.ln, 0, 0, 0);
            }
        }
    }

    private void push(String name)
    {
        // A full stack drops the include entirely and only flags the error.
        if (sp >= stack.length) { doc.error = true; return; }
        if (isAdditionTemplate(name)) return;
        InputStream s = res.open(name);
        if (s == null) { doc.error = true;
            stack[sp++] = new Rd(READ_ERROR); }
        else stack[sp++] = new Rd(s);
    }

    private void pushText(String s)
    {
        if (s == null) { doc.error = true; return; }
        if (sp >= stack.length) { doc.error = true; return; }
        stack[sp++] = new Rd(s);
    }

    /**
     * Returns false when the trimmed span [s, e) is shorter than m, so the index never passes e.
     */
    private static boolean starts(char[] a, int s, int e, String m)
    {
        int n = m.length();
        if (e - s < n) return false;
        for (int i = 0; i < n; i++) if (a[s + i] != m.charAt(i)) return false;
        return true;
    }

    /**
     * Works on the shared Rd.ln buffer holding the line just read, trimmed of control characters
     * and spaces at both ends. Checks run in a set order, and the first matching prefix wins.
     */
    private void piece()
    {
        char[] a = Rd.ln;
        int s = 0, e = Rd.n;
        while (s < e && a[s] <= ' ') s++;
        while (e > s && a[e - 1] <= ' ') e--;
        // A blank line is still added with zero length, so empty lines keep their place in the
        // document.
        if (s >= e) { doc.add(a, s, e - s, 0); return; }

        // "()name" includes unconditionally, while "()name COND" includes only when cond() accepts
        // the upper-cased text after the first space, so "()foo sun" tests "SUN".
        if (starts(a, s, e, "()"))
        {
            int sp2 = -1;
            for (int i = s; i < e; i++) if (a[i] == ' ') { sp2 = i; break; }
            if (sp2 < 0) push(new String(a, s + 2, e - s - 2));
            else
            {
                String name = new String(a, s + 2, sp2 - s - 2);
                if (cond(new String(a, sp2 + 1, e - sp2 - 1).toUpperCase()))
                    push(name);
            }
            return;
        }
        if (starts(a, s, e, "-----"))
        {
            doc.jump(new String(a, s + 5, e - s - 5));
            return;
        }
        if (starts(a, s, e, "====="))
        {
            doc.addString(cur.special == null ? "" : cur.special, Doc.TORAH);
            return;
        }
        // This must precede the ":::" test, since every "::::" line also starts with ":::".
        if (starts(a, s, e, "::::"))
        {
            // Six or more colons select variant 1 and exactly five select variant 2; the longer
            // prefix is tested first for the same reason.
            int v = starts(a, s, e, "::::::") ? 1 :
                    starts(a, s, e, ":::::") ? 2 : 0;
            pushText(new Omer(res).text(Day.omerDay(cdate), v));
            return;
        }
        if (starts(a, s, e, ":::"))
        {
            pushText(new Omer(res).sefira(Day.omerDay(cdate)));
            return;
        }
        if (starts(a, s, e, ":=:="))
        {
            pushText(set.doctorNames == null ? "" : set.doctorNames);
            return;
        }
        if (starts(a, s, e, ":-:-"))
        {
            // The Sukkot day number is shifted down by two before the diaspora setting is applied.
            pushText(new Omer(res).korbanot(Day.sukkotDay(cdate) - 2,
                                             set.diaspora));
            return;
        }
        if (starts(a, s, e, "=-=-"))
        {
            // Days outside 0..5 or dow values of 6 would fall outside the 36-entry table, so they
            // flag an error instead.
            int day = Day.sukkotDay(cdate) - 2;
            int dow = cdate.abs % 7;
            if (day < 0 || day > 5 || dow > 5) { doc.error = true; return; }
            StringBuffer s2 = new StringBuffer("a_");
            s2.append(HOSH[day * 6 + dow]);
            push(s2.toString());
            return;
        }
        if (starts(a, s, e, "==(==("))
        {
            StringBuffer s2 = new StringBuffer("em_hoshanot_");
            // The unshifted Sukkot day number is appended, so day 3 pushes "em_hoshanot_3".
            s2.append(Day.sukkotDay(cdate));
            push(s2.toString());
            return;
        }
        if (starts(a, s, e, "(["))
        {
            // Opening markers mark the index the next added line will get, and closing markers
            // mark the last line already added, so the pair brackets the lines between them.
            doc.mark(doc.count, Doc.SPECIAL);
            return;
        }
        if (starts(a, s, e, "])"))
        {
            doc.mark(doc.count - 1, Doc.SPECIAL);
            return;
        }
        if (starts(a, s, e, "(:"))
        {
            doc.mark(doc.count, Doc.KOTERET);
            return;
        }
        if (starts(a, s, e, ":)"))
        {
            doc.mark(doc.count - 1, Doc.KOTERET);
            return;
        }
        if (starts(a, s, e, "(---"))
        {
            doc.mark(doc.count, Doc.TEAL);
            return;
        }
        if (starts(a, s, e, "---)"))
        {
            doc.mark(doc.count - 1, Doc.TEAL);
            return;
        }
        if (starts(a, s, e, "(==="))
        {
            doc.mark(doc.count, Doc.ORANGE);
            return;
        }
        if (starts(a, s, e, "===)"))
        {
            doc.mark(doc.count - 1, Doc.ORANGE);
            return;
        }
        if (starts(a, s, e, "[][]"))
        {
            int cat = quoteCategory();
            // For example, rnd 17 with a category count of 5 gives idx 2 in resource "x_q" plus
            // the category number.
            int idx = rnd % Str.QUOTES[cat];
            StringBuffer s2 = new StringBuffer("x_q");
            s2.append(cat);
            pushText(Str.line(res, s2.toString(), idx));
            return;
        }
        doc.add(a, s, e - s, 0);
    }

    /**
     * The first matching flag wins in the order shown, so a day flagged both CHANUKA and
     * THREEWEEKS gets category 0, and category 5 is the default.
     */
    private int quoteCategory()
    {
        Day d = cur;
        if (d.has(Day.CHANUKA)) return 0;
        if (d.has(Day.PURIM)) return 1;
        if (d.has(Day.PESACH)) return 2;
        if (d.has(Day.SUCOT)) return 3;
        if (d.has(Day.THREEWEEKS)) return 4;
        return 5;
    }

    /**
     * Computed lazily on the first LEVANA or NOLEVANA test, then cached in levana for the rest of
     * the build.
     */
    private boolean levanaTonight()
    {
        if (levana < 0)
            levana = Levana.tonight(set, ny, nmo, nd, nsec, after, tmp)
                         ? 1 : 0;
        return levana == 1;
    }

    /**
     * Names are matched exactly after upper-casing. Most test one Day flag or its negation, while
     * a few combine flags, read settings or are constant.
     */
    private boolean cond(String c)
    {
        Day d = cur;
        if (c.equals("SUN")) return d.has(Day.SUN);
        if (c.equals("NOSUN")) return !d.has(Day.SUN);
        if (c.equals("MON")) return d.has(Day.MON);
        if (c.equals("TUE")) return d.has(Day.TUE);
        if (c.equals("WED")) return d.has(Day.WED);
        if (c.equals("THU")) return d.has(Day.THU);
        if (c.equals("FRI")) return d.has(Day.FRI);
        if (c.equals("NOFRI")) return !d.has(Day.FRI);
        if (c.equals("EM_KADOSH")) return d.has(Day.EMKADOSH);
        if (c.equals("KADOSH")) return d.has(Day.KADOSH);
        if (c.equals("NOKADOSH")) return !d.has(Day.KADOSH);
        if (c.equals("CHONANTANU")) return d.has(Day.CHONANTANU);
        if (c.equals("NOCHONANTANU")) return !d.has(Day.CHONANTANU);
        if (c.equals("HAVDALA")) return d.has(Day.HAVDALA);
        if (c.equals("FIRE")) return d.has(Day.FIRE);
        if (c.equals("TISHAABEAVFIRE")) return d.has(Day.TBFIRE);
        if (c.equals("MONTHU")) return d.has(Day.MONTHU);
        if (c.equals("NOMONTHU")) return !d.has(Day.MONTHU);
        if (c.equals("MONTHUTACHANUN")) return d.has(Day.MONTHU) && d.has(Day.TACHANUN);
        if (c.equals("RH")) return d.has(Day.RH);
        if (c.equals("NORH")) return !d.has(Day.RH);
        if (c.equals("KAPARATPASHA")) return d.has(Day.KAPARAT);
        if (c.equals("NOKAPARATPASHA")) return !d.has(Day.KAPARAT);
        if (c.equals("LEAP")) return d.has(Day.LEAP);
        if (c.equals("NOLEAP")) return !d.has(Day.LEAP);
        if (c.equals("TFILIN")) return !d.has(Day.TISHAABEAV) && !d.has(Day.SUCOT) && !d.has(Day.PESACH);
        if (c.equals("NOTFILIN")) return d.has(Day.TISHAABEAV) || d.has(Day.SUCOT) || d.has(Day.PESACH);
        if (c.equals("SUCOT")) return d.has(Day.SUCOT);
        if (c.equals("LULAV_SHEHECHEYANU"))
            return d.has(Day.SUCOT) && Day.sukkotDay(cdate) == 2 && d.has(Day.SUN);
        if (c.equals("PESACH")) return d.has(Day.PESACH);
        if (c.equals("CHANUKA")) return d.has(Day.CHANUKA);
        if (c.equals("PURIM")) return d.has(Day.PURIM);
        if (c.equals("MEGILATESTER")) return d.has(Day.MEGILATESTER);
        if (c.equals("PURIM_MESHULASH_TACHANUN_MESSAGE")) return d.has(Day.PURIMMESHULASH);
        if (c.equals("AYT")) return d.has(Day.AYT);
        if (c.equals("NOAYT")) return !d.has(Day.AYT);
        if (c.equals("SUMMERTAL")) return d.has(Day.SUMMERTAL);
        if (c.equals("WINTERTAL")) return d.has(Day.WINTERTAL);
        if (c.equals("SUMMERBRACHA")) return d.has(Day.SUMMERBRACHA);
        if (c.equals("WINTERBRACHA")) return d.has(Day.WINTERBRACHA);
        if (c.equals("TISHAABEAV")) return d.has(Day.TISHAABEAV);
        if (c.equals("NOTISHAABEAV")) return !d.has(Day.TISHAABEAV);
        if (c.equals("TAANIT")) return d.has(Day.TAANIT);
        if (c.equals("NOTAANIT")) return !d.has(Day.TAANIT);
        if (c.equals("NOGEDALYA")) return d.has(Day.NOGEDALYA);
        if (c.equals("HOSHANARABA")) return d.has(Day.HOSHANARABA);
        if (c.equals("NOHOSHANARABA")) return !d.has(Day.HOSHANARABA);
        if (c.equals("ATZMAUT")) return d.has(Day.ATZMAUT);
        if (c.equals("NOATZMAUT")) return !d.has(Day.ATZMAUT);
        if (c.equals("YERUSHALAYIM")) return d.has(Day.YERUSHALAYIM);
        if (c.equals("NOYERUSHALAYIM")) return !d.has(Day.YERUSHALAYIM);
        if (c.equals("ZIKARON")) return d.has(Day.ZIKARON);
        if (c.equals("NOZIKARON")) return !d.has(Day.ZIKARON);
        if (c.equals("SHABBAT")) return d.has(Day.SHABBAT);
        if (c.equals("NOSHABBAT")) return !d.has(Day.SHABBAT);
        if (c.equals("OMER")) return d.has(Day.OMER);
        if (c.equals("CHANUKA1"))
        {
            int cd = Day.chanukaDay(cdate, tmp);
            // A Chanuka day result of 0 or 1 both count as true.
            return cd == 1 || cd == 0;
        }
        if (c.equals("LEDAVID")) return d.has(Day.LEDAVID);
        if (c.equals("SHACHARITTACHANUN")) return d.has(Day.TACHANUN);
        if (c.equals("NOSHACHARITTACHANUN")) return !d.has(Day.TACHANUN);
        if (c.equals("MINCHATACHANUN")) return d.has(Day.MINCHATACH);
        if (c.equals("NOMINCHATACHANUN")) return !d.has(Day.MINCHATACH);
        if (c.equals("HALLEL")) return d.has(Day.HALLEL);
        if (c.equals("FULLHALLEL")) return d.has(Day.FULLHALLEL);
        if (c.equals("VAANENU")) return set.vaanenu && d.has(Day.WINTERBRACHA);
        if (c.equals("DOCTOR")) return set.doctor;
        if (c.equals("SHATZ")) return false;
        if (c.equals("NOSHATZ")) return true;
        if (c.equals("MAGDIL")) return !d.has(Day.MUSAF);
        if (c.equals("MIGDOL")) return d.has(Day.MUSAF);
        if (c.equals("LAMNATZEACH")) return d.has(Day.LAMNATZEACH);
        if (c.equals("NOLAMNATZEACH")) return !d.has(Day.LAMNATZEACH);
        if (c.equals("LERECHAPAYIM")) return d.has(Day.LAMNATZEACH) && d.has(Day.MONTHU);
        if (c.equals("SHIRSHELYOMATEND")) return !d.has(Day.TISHAABEAV) && !d.has(Day.MUSAF);
        if (c.equals("SHIROPEND")) return !d.has(Day.MUSAF) && !d.has(Day.CHANUKA) && !d.has(Day.PURIM);
        if (c.equals("SHIROPENND")) return d.has(Day.MUSAF) || d.has(Day.CHANUKA) || d.has(Day.PURIM);
        if (c.equals("TORA")) return d.has(Day.TORA);
        if (c.equals("NOTORA")) return !d.has(Day.TORA);
        if (c.equals("TODA")) return d.has(Day.TODA);
        if (c.equals("NOTODA")) return !d.has(Day.TODA);
        if (c.equals("NOMUSAF")) return !d.has(Day.MUSAF);
        if (c.equals("MUSAF")) return d.has(Day.MUSAF);
        if (c.equals("SLICHOT")) return d.has(Day.SLICHOT);
        if (c.equals("NOSLICHOT")) return !d.has(Day.SLICHOT);
        if (c.equals("17TAMMUZ")) return d.has(Day.T17TAMMUZ);
        if (c.equals("GEDALYA")) return d.has(Day.GEDALYA);
        if (c.equals("10TEVET")) return d.has(Day.T10TEVET);
        if (c.equals("ESTER")) return d.has(Day.ESTER);
        if (c.equals("AVEL")) return false;
        if (c.equals("NOAVEL")) return true;
        if (c.equals("CHUL")) return set.diaspora;
        if (c.equals("ISRAEL")) return !set.diaspora;
        if (c.equals("KIPUR")) return d.has(Day.KIPUR);
        if (c.equals("11TISHREI")) return d.has(Day.T11TISHREI);
        if (c.equals("AVINU_MALKENU_KIPUR")) return d.has(Day.KIPUR) && d.has(Day.FRI);
        if (c.equals("RACHEL")) return d.has(Day.RACHEL);
        if (c.equals("NORACHEL")) return !d.has(Day.RACHEL);
        if (c.equals("THREEWEEKS")) return d.has(Day.THREEWEEKS);
        if (c.equals("LEVANA")) return levanaTonight();
        if (c.equals("NOLEVANA")) return !levanaTonight();
        // An unknown condition name is false, so its include is skipped without an error.
        return false;
    }
}
