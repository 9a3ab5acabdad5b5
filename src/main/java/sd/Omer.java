/*
 * Builds omer-count texts as sequences of resource indices collected in the shared ix buffer, then
 * passes them with the Res given at construction to Str.join. text spells the count for days 1 to
 * 49 in several wording variants. sefira picks a pair of SEF entries for a day, and korbanot
 * builds one or two lines from sent. Each builder resets k before adding, so one instance builds
 * one string at a time.
 */
package sd;

final class Omer
{
  static final private int[]
  ONES = {15,16,17,18,19,20,21,22,23,24},
  TENS = {25,26,27,28,29},
  SEF = {40,41,42,43,44,45,46},
  DAYNAME ={50,51,52,53,54,55},
  BULLS   ={60,61,62,63,64,65},
  VAV         ={70,71,72,73,74,75};

  private Res     res;
  private int     k;
  /**
   * Holds at most 64 indices; add and skip2 drop anything beyond that.
   */
  private int     ix[]=new int[64];

  Omer(Res res)
  {
    this.res=res;
  }

  private void add(int i)
  {
    if( k<ix.length)
      ix[k++]=i;
  }

  private void skip2(int i)
  {
    // Stores i as -(i+1), so even index 0 becomes negative; 25 is stored as -26.
    if( k<ix.length)
      ix[k++]=-(i+1);
  }

  //  Builds the omer count for day n as a list of resource indices
  //  joined by Str.join; jv selects the wording variant
  String text(int n, int jv)
  {
    boolean   legle=jv==2,
    dots=jv==0||jv==1;
    // jv 0 selects 182, jv 1 and 2 select 259, and any other value selects 1. dots covers jv 0 and
    // 1, and legle covers jv 2.
    int chet=jv==0 ?182 :(dots ?259 :(legle?259 :1));
    k=0;
    // Out-of-range days return null before anything is added.
    if( n<1||n>49)
      return null;
    if( n==1)
    {
      add(200);	add(chet);
    }
    else
      if( n==2)
      {
        add(203);	add(chet);
      }
      else
        if( n<10) // 3..9
        {
          add(197);	add(ONES[n]);	add(10);
          if(legle)
            add(chet);
          if( n>=7)
          {
            if(legle)
              add(5);
            add(305);
            if( n==8)
              add(7);
            else
              if( n==9)
                add(8);
            if(dots)
              add(5);
          }
          if( dots)
            add(chet);
        }
        else
          if( n==10)
          {
            if( legle)	add(201);
            else
            {
              add(202);	add(chet);
            }
          }
          else
            if( n==11)
            {
              if(legle)
                add(198);
              else
              {
                add(199);	add(chet);
              }
            }
            else
              if( n==12)
              {
                if(legle)
                  add(204);
                else
                {
                  add(205);	add(chet);
                }
              }
              else
              {	// 13..49
                // Multiples of ten use TENS[n/10] alone, through skip2. Other days combine
                // ONES[n%10] and TENS[n/10]; for example, 23 gives ONES[3] and TENS[2].
                if( n%10==0) // 20,30,40
                {
                  add(197);	skip2(TENS[n/10]);	add(11);
                }
                else	// 13..19, 21..29 ..49
                {
                  add(197);	add(ONES[n%10]);
                  add(5);					add(TENS[n/10]);
                  add(11);
                }
                if(legle)
                {
                  add(chet);	add(5);
                }
                add(304);
                // Only 13 reaches this branch, and 14 to 20 take the single-week branch below.
                if( n<14) // 13
                {
                  add(306);
                  add(n%7==4||n%7==6?158:(n%7==5?159:159));
                  add(ONES[n%7]);
                  add(9);
                }
                else
                  if( n<21) // 14..20
                  {
                    add(300);
                    if( n==15)
                      add(7);
                    else if( n==16)
                      add(8);
                    else if( n!=14)
                    {
                      add(6);
                      add(n%7==4||n%7==6?158:(n%7==5?159:160));
                      add(ONES[n%7]);	add(9);
                    }
                  }
                  else
                  {
                    // From 21 on, ONES[n/7] gives the weeks and the remainder gives the extra
                    // days. For 23 that is 3 weeks with remainder 2, which adds 8; multiples of 7
                    // add nothing more.
                    add(ONES[n/7]);
                    add(14);
                    if( n%7==1)
                      add(7);
                    else
                      if( n%7==2)
                        add(8);
                      else
                        if( n%7!=0)
                        {
                          add(6);
                          add(n%7==4||n%7==6?158:(n%7==5?159:160));
                          add(ONES[n%7]);	add(9);
                        }
                  }
                if(dots)
                {
                  add(5);	add(chet);
                }
              }
    // Every valid count ends with entry 36.
    add(36);
    return Str.join(res, ix,k);
  }
  String sefira(int n)
  { if( --n<0||n>48)return null; k=0;
    add(SEF[n%7]); add(13);	add(SEF[n/7]);
    return Str.join(res, ix,k);
  }

  private String sent(int n)
  { k=0;
    add(230);	add(DAYNAME[n]);	add(12);	add(BULLS[n]);
    add(33);	add(VAV[n]);	add(263);
    return Str.join(res, ix,k);
  }
  String korbanot(int dw, boolean diaspora)
  {
    StringBuffer S=new StringBuffer();
    if( dw<0 ||dw>5)
      return null;
    // With diaspora set, dw 0 returns null; otherwise sent(dw-1) comes before sent(dw), joined by
    // CRLF.
    if( diaspora)
    {
      if( dw<1) return null;
      S.append(sent(dw-1));
      S.append("\r\n");
    }
    S.append(sent(dw));
    return S.toString();
  }
}
