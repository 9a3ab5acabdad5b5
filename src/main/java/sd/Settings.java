package sd;

public final class Settings
{
  // manual settings
  public String nusach="";
  public int    purim=1;
  public boolean vaanenu;

  // Jewish life
  public boolean doctor;
  public String doctorNames="";

  // geographic/nationality
  public boolean diaspora;
  public String levanaBy;
  public int    tzMin=2*60;	// time zone offset in minutes
}
