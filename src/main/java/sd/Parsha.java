package sd;

public final class Parsha
{
  static public final String[] NAMES =
  {
    "bereshit","noach","lech_lecha","vayera","chayei_sara","toledot",
    "vayetze","vayishlach","vayeshev","miketz","vayigash","vaychi",
    "shemot","vaera","bo","beshalach","yitro","mishpatim","teruma","tetzave",
    "ki_tisa","vayakhel","pekudei","vayikra","tzav","shemini",
    "tazria","metzora","acharei_mot",
    "kedoshim","emor","behar","bechukotai", "bemidbar","naso","behaalotecha",
      	"shelach_lecha","korach","chukat",
    "balak","pinechas","matot","masei",
    "devarim","vaetchanan","ekev","reeh","shofetim","ki_tetze",
    "ki_tavo","nitzavim","vayelech","haazinu","vezot_haberacha"
  };
  private Parsha()
  {
  }

  static public int index(Hc date, boolean outside)
  {
    int group=(date.yearStart%7),
      leap=(date.nmonths<13?0:2),ht=1,ch=0;
    // year type by the lengths of months 7 and 8
    if( date.months[8]<30)
    { if(date.months[7]<=29)ht=0;
    } else if( date.months[7]>29)
      ht=2;
    byte[] R=ParshaData.REF;
    if( (ch=R[(group>>1)*12+ (leap+(outside?1:0))*3+ht])<0)
      return -1;
    String s=ParshaData.SEQ[ch];
    // weeks from the first Shabbat of the year to the coming Shabbat
    int   d=date.abs+(6-date.abs%7),	t=date.yearStart;
    t+=6-t%7;// saturday of first month
    if( (d=(d-t)/7)>=s.length())
      return -1;
    // return current parsha by Shabbat comming
    for( ;;)
    {
      if( d>=s.length())
        return -1;
      t=s.charAt(d++)-100;// skip blank entries
      if( t!=-1)
        return (t<0?-t :t);
    }
  }
}
