/*
 * Converts between an absolute day count and Gregorian and Hebrew dates, storing all three in one
 * mutable instance. Each setter reaches an absolute day first and then derives the other calendars
 * from it. yearMonths fills yearStart, nmonths and the months table for one Hebrew year, and
 * absToHeb and setHeb then walk that table. Months are zero-based in both calendars, and the
 * Hebrew year starts at month index 6.
 */
package sd;

public final class Hc
{
  private static final int GM[]={31,28,31,30,31,30,31,31,30,31,30,31};
  //----- date:
  // absolute day, gregorian and hebrew date
  public  int	abs, gy,gm,gd, hy,hm,hd;
  public  int	yearStart;              // absolute date of tishrey 1

  static public boolean leap(int ys)
  {
    // The year's place in the 19-year cycle decides leap years: for y=3, (3*7+1)%19 is 3, which is
    // below 7, so the year has 13 months.
    return ((ys*7+1)%19)<7;
  }

  static public int yearStartOf(int y)
  {
    int	ch=(y-1)/19,	yc=(y-1)-ch*19;
    int	e,e1,e2,wd;
    // months since epoch, then parts and day of the molad
    e=ch*235 + yc*12 + (yc*7+1)/19;
    e1=e%25920*13753+5604;
    // Splits e*13753 parts into (e/25920)*13753 whole days plus (e%25920)*13753 parts, so the full
    // product is never formed in an int.
    e2=e*29+e/25920*13753+e1/25920+1;
    e1%=25920;
    wd=e2%7;
    // postponement rules
    if( e1>19439 || ( wd==2 && e1>9923 && !leap(y) ) || ( wd==1 && e1>16788 && leap(y-1) ) )
    {
      e2++;	wd=e2%7;
    }
    return	e2+(wd==0||wd==3||wd==5?1:0);
  }

  //----- synchronize:
  private void yearMonths(int t)
  {
    int ys,yn,len;
    ys=yearStartOf(t);
    len=yearStartOf(t+1)-ys;
    // Year lengths are 353 to 355 or 383 to 385 days, so under 365 means 12 months.
    yn=( len<365?12:13 );
    yearStart=ys;	nmonths=yn;
    //months-:
    for( int i=0 ;i<12 ;i+=2) {months[i]=30;	months[i+1]=29;}
    months[12]=0;
    //  regular year, else leap year:
    if( yn==12)
      len-=354;
    else
    {
      months[11]=30;	months[12]=29;
      len-=384;
    }
    //  deficient year shortens month 8, complete year lengthens month 7
    if( len<0)
      months[8]--;
    else
      if( len>0 )months[7]++;
  }

  //----- Gregorian math:
  static public boolean gregLeap(int y)
  {
    return y%4==0 && (y%100!=0||y%400==0);
  }

  static public int gregDays(int y,int m)
  {
    if( m==1)
      return gregLeap(y)?29:28;
    return GM[m];
  }



  //----- absolute <-> gregorian:
  static private int gregBase(int y)
  {
    y--;
    return y*365 + y/4+ ( (y/400)-(y/100) ) + 32;
  }

  static public int gregToAbs(int y,int m,int d)
  {
    // Adding 4000 years, a multiple of 400, keeps the leap pattern unchanged and keeps the year
    // positive for the integer divisions.
    int t=gregBase(y+4000)+d-1;
    for( int i=0 ;i<m ;i++)	t+=gregDays(y,i);
    return t-87573;
  }



  private void absToGreg(int a)
  {
    int b=a+87541;	a+=87573;
    int y=b/146097*400;		b%=146097;
    y+=b/36524*100;
    b%=36524;
    y+=b/1461*4+b%1461/365;
    for(int t=gregBase(y) ;t>a ;t-=(gregLeap(y-4000)?366:365))
      y--;
    for( ;a-gregBase(y)>=(gregLeap(y-4000)?366:365) ;y++) ;

    a-=gregBase(y);
    int m=0;
    y-=4000;
    for(int t=gregDays(y,m) ;a>=t ;t=gregDays(y,++m) )
      a-=t;
    gy=y;	gm=m;	gd=a+1;
  }

  //----- absolute -> hebrew math:
  private void absToHeb(int a)
  {
    // approximate the year by whole 19-year cycles:
    int t=(a-1)/6940*19;
    int s=(a-1)/6940*6940+1;
    while( a>s )
    {
      s+=(leap(t)?384:354);
      t++;
    }
    // inner year:
    for( ; ;t++ )
    {
      s=yearStartOf(t);
      if( a<=s)
        break;
    }
    if( a<s)
      t--;
    yearMonths(t);
    // specific day:
    s=a-yearStart;
    int   m=6;
    // Starts at index 6 with the year's first day and wraps to 0 after nmonths-1; s=0 yields day 1
    // of month 6.
    while( s>=months[m])
    {
      s-=months[m];
      if( ++m>=nmonths)
        m=0;
    }
    hd=s+1;	hm=m;	hy=t;
  }

  //----- set date (with validation)
  public void setAbs(int a)
  {
    abs=a;
    absToHeb( a);
    absToGreg( a);
  }
  public void setGreg(int y,int m,int d)
  {
    int   t=gregDays( y,m);
    if( d>t) d=t;
    setAbs( gregToAbs(y,m,d));
  }
  public void setHeb(int d,int m,int y)
  {
    yearMonths(y);
    if( m>=nmonths)
      m=nmonths-1;
    if( d>months[m])
      d=months[m];
    int   n,t;
    t=d-1+yearStart;
    n=6;
    // Months below 6 come after the wrap, so months 6 through the year's end are counted first.
    if( m<6)
    {
      for( ;n<nmonths;n++)
        t+=months[n];
      n=0;
    }
    for( ;n<m;n++) t+=months[n];
    abs=t;	hd=d;	hm=m;	hy=y;
    absToGreg(t);
  }
  public void add(int days)
  {
    setAbs(abs+days);
  }
  public int dow()
  {
    return abs%7;
  }
  //----- end setting date
  public int[]	months=new int[13];
  public int	nmonths;
}
