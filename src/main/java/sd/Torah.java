/*
 * Reads readings from a binary resource made of a header and a blob of verse text. init() parses
 * the header once into static fields, and names() and load() then scan its reading table. load()
 * builds an instance that holds, for each entry of a reading, a label, flags, a book and an
 * inclusive range of global verse indices. text() and stam() reopen the resource, skip to the blob
 * bytes of that range and decode them into char arrays in which each verse starts with SEP.
 */
package sd;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Torah readings read from the bundled /torah.dat resource: a header with
 * the letter-kind table, verse index and reading table, followed by the
 * packed verse text. */
public final class Torah {

    /**
     * The leading slash makes getResourceAsStream resolve this from the classpath root rather than
     * from the package.
     */
    public static final String RES = "/torah.dat";
    // Indices into LABEL.
    public static final int KOHEN = 0, LEVI = 1, SHLISHI = 2, REVII = 3, YISRAEL = 4,
            KOHEN_SHLISHI = 5, ALL4 = 6, EXT = 7;
    /**
     * label(i) returns an index into this array, taken from the low nibble of the entry's first
     * byte.
     */
    public static final String[] LABEL = {"\u05db\u05d4\u05df", "\u05dc\u05d5\u05d9",
            "\u05e9\u05dc\u05d9\u05e9\u05d9", "\u05e8\u05d1\u05d9\u05e2\u05d9",
            "\u05d9\u05e9\u05e8\u05d0\u05dc", "\u05db\u05d4\u05df \u05d5\u05e9\u05dc\u05d9\u05e9\u05d9",
            "\u05dc\u05db\u05dc \u05d0\u05d7\u05d3 \u05de\u05d4\u05e2\u05d5\u05dc\u05d9\u05dd",
            "\u05d4\u05de\u05e9\u05da (\u05d9\u05e9 \u05de\u05de\u05e9\u05d9\u05db\u05d9\u05dd)"};

    public static final String[] BOOK = {"\u05d1\u05e8\u05d0\u05e9\u05d9\u05ea", "\u05e9\u05de\u05d5\u05ea",
            "\u05d5\u05d9\u05e7\u05e8\u05d0", "\u05d1\u05de\u05d3\u05d1\u05e8", "\u05d3\u05d1\u05e8\u05d9\u05dd"};

    /**
     * These are bit values meant to be tested against flags(i), which is a high nibble and so
     * ranges from 0 to 15.
     */
    public static final int F_REPEAT = 1, F_EXT = 2, F_DUP = 4;
    public static final char SEP = '\u00FF';

    private static final int BRK = 0;

    private static byte[] hdr;                  // header index, read once
    /**
     * blobAt is the absolute stream offset of the text blob, nv is the verse count, vAt and rAt
     * are header offsets of the verse records and the reading table, and kindAt holds nb kind
     * bytes.
     */
    private static int blobAt, nb, kindAt, dotId, nv, vAt, rAt;
    /**
     * Prefix sums of verse text lengths, with nv+1 entries, so verse v occupies blob bytes off[v]
     * up to off[v+1]; lengths 10 and 7 give {0, 10, 17}.
     */
    private static int[] off;
    private static InputStream open() throws IOException {
        // getResourceAsStream returns null for a missing resource, and this turns that into an
        // IOException so callers' catch blocks handle it.
        InputStream is = new Torah("").getClass().getResourceAsStream(RES);
        if (is == null) throw new IOException("no torah.dat");
        return is;
    }

    /**
     * skip may return 0 without reaching the end, so reading one byte tells a stalled skip apart
     * from end of stream.
     */
    private static void skipFully(InputStream is, int n) throws IOException {
        while (n > 0) {
            int k = (int) is.skip(n);
            if (k <= 0) {
                if (is.read() < 0) throw new IOException("eof");
                k = 1;
            }
            n -= k;
        }
    }

    private static void init() throws IOException {
        // hdr is set only after the whole parse succeeds, so a failed attempt leaves it null and
        // the next call tries again.
        if (hdr != null) return;
        InputStream is = open();
        try {
            DataInputStream d = new DataInputStream(is);
            if (d.readUnsignedByte() != 'T' || d.readUnsignedByte() != 'R')
                throw new IOException("bad torah.dat");
            int hl = d.readUnsignedShort();
            byte[] h = new byte[hl];
            d.readFully(h);
            int p = 0;
            // The 4 covers the two magic bytes and the two-byte header length that come before the
            // header bytes.
            blobAt = 4 + hl;
            nb = h[p] & 0xFF; p++; kindAt = p; p += nb;
            dotId = h[p] & 0xFF; p++;
            nv = ((h[p]&0xFF)<<8) | (h[p+1]&0xFF); p += 2;
            vAt = p;
            p += nv * 4;        // 4 bytes per verse: chapter, verse, text length
            rAt = p;
            int[] o = new int[nv + 1];
            int oo = 0;
            for (int i = 0; i < nv; i++) {
                o[i] = oo;
                // Bytes 2 and 3 of each record hold a big-endian length, so 0x01 and 0x2C give
                // 300.
                oo += ((h[vAt + i*4 + 2] & 0xFF) << 8) | (h[vAt + i*4 + 3] & 0xFF);
            }
            o[nv] = oo; off = o;
            hdr = h;
        } finally {
            is.close();
        }
    }

    private static int nameLen(int p) { return hdr[p] & 0xFF; }

    public static String[] names() {
        // An unreadable resource yields an empty array instead of an exception.
        try { init(); } catch (IOException e) { return new String[0]; }
        int p = rAt, n = hdr[p++] & 0xFF;
        String[] r = new String[n];
        for (int q = 0; q < n; q++) {
            int ln = nameLen(p);
            StringBuffer s = new StringBuffer();
            // Each stored name byte is widened to one char, so names are limited to chars 0 to
            // 255.
            for (int j = 0; j < ln; j++) s.append((char) (hdr[p + 1 + j] & 0xFF));
            r[q] = s.toString();
            p += 1 + ln;
            // Skips the entry count byte and the 6 bytes of each entry to reach the next reading
            // record.
            int lc = hdr[p] & 0xFF; p += 1 + lc * 6;
        }
        return r;
    }

    public static Torah load(String name) {
        // Finds a reading by exact match of each stored byte against the name's chars, and returns
        // null if there is no match or the header cannot be read.
        try { init(); } catch (IOException e) { return null; }
        int wantLen = name.length();
        int p = rAt, nk = hdr[p++] & 0xFF;
        for (int q = 0; q < nk; q++) {
            int ln = nameLen(p), lc = hdr[p + 1 + ln] & 0xFF;
            boolean eq = (ln == wantLen);
            for (int j = 0; eq && j < ln; j++)
                eq = (hdr[p + 1 + j] & 0xFF) == name.charAt(j);
            if (eq) {
                Torah t = new Torah(name);
                t.na = lc;
                t.lab = new int[lc]; t.flg = new int[lc]; t.bk = new int[lc];
                t.f0 = new int[lc]; t.f1 = new int[lc];
                // Entries start after the length byte, the name and the count byte, which is p + 1
                // + ln + 1.
                int e = p + 2 + ln;
                for (int i = 0; i < lc; i++, e += 6) {
                    int b0 = hdr[e] & 0xFF;
                    // For example, a first byte of 0x25 gives label 5 and flags 2, which is F_EXT.
                    t.lab[i] = b0 & 0x0F; t.flg[i] = b0 >> 4;
                    t.bk[i] = hdr[e + 1] & 0xFF;
                    // f0 and f1 are the first and last global verse indices, both inclusive.
                    t.f0[i] = ((hdr[e+2]&0xFF)<<8) | (hdr[e+3]&0xFF);
                    t.f1[i] = ((hdr[e+4]&0xFF)<<8) | (hdr[e+5]&0xFF);
                }
                return t;
            }
            p += 1 + ln;
            p += 1 + lc * 6;
        }
        return null;
    }

    public final String name;
    private int na;
    private int[] lab, flg, bk, f0, f1;
    private Torah(String nm) { name = nm; }

    public int count() { return na; }
    public int label(int i) { return lab[i]; }
    public int flags(int i) { return flg[i]; }
    public int book(int i) { return bk[i]; }
    /**
     * The range is inclusive, so f0 = 10 and f1 = 12 give 3 verses.
     */
    public int verseCount(int i) { return f1[i] - f0[i] + 1; }
    /**
     * v is 0-based within the entry and is offset by f0 to reach the global verse record.
     */
    public int chapter(int i, int v) { return hdr[vAt + (f0[i] + v) * 4] & 0xFF; }
    public int verse(int i, int v) { return hdr[vAt + (f0[i] + v) * 4 + 1] & 0xFF; }

    /** Packed text bytes of all verses of reading i, or an empty array
        when the resource cannot be read. */
    private byte[] raw(int i) {
        // The verses f0 to f1 are contiguous in the blob, so their total size is off[f1+1] -
        // off[f0].
        byte[] full = new byte[off[f1[i] + 1] - off[f0[i]]];
        InputStream is = null;
        try {
            is = open();
            // off values are relative to the blob, so blobAt is added to get the absolute stream
            // position.
            skipFully(is, blobAt + off[f0[i]]);
            new DataInputStream(is).readFully(full);
        } catch (IOException x) { full = new byte[0]; }
        if (is != null) try { is.close(); } catch (IOException e) {}
        return full;
    }

    private int vlen(int v) { return off[v + 1] - off[v]; }

    public char[] text(int i) {
        byte[] full = raw(i);
        // If raw failed, full is empty and the result is just one SEP per verse.
        int verses = verseCount(i), outlen = full.length + verses, o = 0, q = 0;
        char[] d = new char[outlen];
        for (int v = 0; v < verses; v++) {
            d[o++] = SEP;
            int end = q + vlen(f0[i] + v);
            while (q < end && q < full.length) d[o++] = (char) (full[q++] & 0xFF);
        }
        return d;
    }

    /** Letter-kind rendering of reading i: each verse starts with SEP,
        words are separated by 0. Kinds 1..28 are kept; bit 0x20 marks a
        dot on the letter, 0x40/0x80 come from the 253/254 prefix codes. */
    public char[] stam(int i) {
        // Per verse, b buffers kinds for the current group, pnd holds a prefix bit waiting for the
        // next letter, and pb indexes the last buffered letter so that a later dot byte can mark
        // it.
        byte[] full = raw(i);
        int verses = verseCount(i), outn = full.length + verses + 2, o = 0, q = 0;
        char[] d = new char[outn];
        // Writes are guarded by a check against 599, so b never overflows.
        int[] b = new int[600];
        for (int v = 0; v < verses; v++) {
            d[o++] = SEP;
            int end = q + vlen(f0[i] + v), n = 0, pnd = 0, pb = -1;
            while (q < end && q < full.length) {
                int t = full[q++] & 0xFF;
                if (t == 0) {
                    o = emit(d, o, b, n); n = 0; pnd = 0; pb = -1;
                } else if (t == 252) {
                    // counted group of letter bytes, emitted as one run
                    int forms = full[q++] & 0xFF;
                    // Code 252 is followed by a count and that many codes; kinds 1 to 28 are kept,
                    // kind 254 becomes a break, and the run is flushed at once.
                    int an = 0; pb = -1;
                    for (int fd = 0; fd < forms; fd++) {
                        int k = kindOf(full[q++] & 0xFF);
                        if (an < 599) {
                            if (k >= 1 && k <= 28) b[an++] = k;
                            else if (k == 254) b[an++] = 0;
                        }
                    }
                    o = emit(d, o, b, an); n = 0;
                } else if (t == 251) {
                    // Code 251 drops the letters buffered so far in this group.
                    n = 0; pb = -1;
                } else if (t == 250) {
                    if (n < 599) b[n++] = 0; pb = -1;
                } else if (t == 253) {
                    // Codes 253 and 254 apply their bit only to the next kept letter, and pnd is
                    // cleared once it is used.
                    pnd = 64;
                } else if (t == 254) {
                    pnd = 128;
                } else if (t < 128) {
                    int k = kindOf(t);
                    if (n < 599) {
                        if (k >= 1 && k <= 28) { pb = n; b[n++] = k | pnd; pnd = 0; }
                        else if (k == 254) { b[n++] = 0; pb = -1; }
                    }
                } else {
                    // With dotId = 5, byte 133 sets 0x20 on the previous letter, while byte 197 is
                    // ignored because it is 192 or above.
                    if ((t & 0x3F) == dotId && pb >= 0 && t < 192) b[pb] |= 0x20;
                }
            }
            // Letters still buffered at the end of the verse are flushed here.
            o = emit(d, o, b, n);
        }
        // Breaks and dropped codes make the output shorter than its capacity, so it is trimmed to
        // o.
        char[] f = new char[o];
        System.arraycopy(d, 0, f, 0, o);
        return f;
    }

    private int kindOf(int t) {
        // Codes 1 to nb are looked up in the kind table; 0 and codes above nb give kind 0, which
        // stam drops.
        return (t >= 1 && t <= nb) ? hdr[kindAt + t - 1] & 0xFF : 0;
    }

    /** Appends the n kinds in b to d at o, treating 0 entries as word
        breaks; returns the new write position. */
    private static int emit(char[] d, int o, int[] b, int n) {
        boolean in = false;
        for (int i = 0; i < n; i++) {
            if (b[i] == 0) { in = false; continue; }
            if (!in) {      // start of a word: separate it unless a separator is already there
                // After a letter, a new word gets a 0 before it; directly after SEP or an existing
                // 0, it does not.
                if (o > 0 && d[o-1] != SEP && d[o-1] != 0) d[o++] = 0;
                in = true;
            }
            d[o++] = (char) b[i];
        }
        return o;
    }

}
