package sd;

final class ParshaData
{
  final static String[] SEQ =
  {
"",
"",
"",
"",
"",
"",
"",
"",
"",
"",
"",
"",
"",
"",
""
};
  // sequence index by weekday of the year start, leap year and diaspora, year type
  static final byte[] REF =
  {
    0,-1,0,0,-1,1,2,-1,3,4,-1,5,
    -1,0,-1,-1,1,-1,-1,3,-1,-1,5,-1,
    -1,6,7,-1,8,7,9,-1,10,9,-1,10,
    11,-1,12,11,-1,12,13,-1,13,13,-1,14
  };
}
