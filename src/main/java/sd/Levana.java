/*
 * Decides from the moon's age whether an evening qualifies for the monthly moon blessing.
 * sinceMolad turns a civil date, time and zone offset into parts since the last molad. tonight
 * checks that age against a custom-dependent lower bound and half a month, then uses Hc to exclude
 * listed Hebrew dates and weekdays.
 */
package sd;

final class Levana
{
  static final int	DAY=25920,
  MONTH=765433,
  HALF=382717,
  REF_DAY=739870,
  REF_PARTS=22663,
  JLMT=2537;

  private Levana()
  {
  }

  // fixed day number of gregorian y,m,d
  static int fixed(int y,int m,int d)
  {
    int Y=y-1;
    int t=365*Y+Y/4 -Y/100 +Y/400 +(367*m -362)/12+d;
    if( m>2)
      t -=Hc.gregLeap(y)?1:2;
    return t;
  }

  // parts elapsed since the last molad
  static int sinceMolad(int y,int m,int d,int hh,int tz)
  {
    int t=fixed( y,m,d);
    // Seconds times 3/10 give parts at 1080 per hour, and zone minutes times 18 give parts; 20:00
    // is 72000 s, or 21600 parts.
    hh=hh*3/10 -tz*18
      +JLMT;
    while( hh<0)
    {
      hh+=DAY;	t--;
    }
    while( hh>=DAY)
    {
      hh-=DAY;	t++;
    }
    t=((t-REF_DAY)*DAY +hh -REF_PARTS);
    hh=t%MONTH;	return hh<0?hh+MONTH:hh;
  }
  static boolean ashkenaz(Settings stg)
  {
    String  nsch=stg.levanaBy;
    if( nsch!=null && nsch.length() >0)
      return !nsch.equals("em");
    return !"s".equals(stg.nusach)
      &&  !"em".equals(stg.nusach)
      &&  !"b".equals(stg.nusach);
  }

  static boolean tonight(Settings stg, int y,int m,int d,int sec, boolean after, Hc t)
  {
    boolean tonight=after||sec/3600>=12;
    if( tonight&&!after && sec<3600*20)
      sec=3600*20; // 20:00
    int   separation=sinceMolad( y,m,d,sec,stg.tzMin);
    // Under the Ashkenaz custom the window opens 3 days after the molad, otherwise after 7, and it
    // closes at half a month.
    if( separation<(ashkenaz(stg) ?DAY*3 :DAY*7) || separation>=HALF)
      return false;
    // today marks the last day before the half-month; on that day the weekday and festival
    // exclusions below are waived.
    boolean today=separation+DAY>=HALF;
    // choose tonight\displayed by evening:
    t.setGreg( y,m-1,d);
    if( tonight)
      t.add(1);
    int   wd=t.abs%7+1,n=t.hd,mn=t.hm;
    if( (mn==4&&(n<10||(n==10&&wd==1))) // Av
          ||  (mn==6&&n<11))                  // Tishrei
      return false;
    if( !today)
      if( wd==7      // saturday
          ||  (mn==0&&n== 15) // pesach
          ||  (mn==2&&n== 6)  // shavuot
          ||  (mn==6&&n== 15) // sukkot
        )
        return false;
    return true;
  }
}
