/*
 * Holds six mutable static int ids at fixed numbers, 2131558401 to 2131558404 then 2131558407 and
 * 2131558408; no field holds 2131558405 or 2131558406.
 */
package app.resources;

public abstract class ResourceIdsSecondary {
  public static int Ad_Placement = 2131558401;
  
  public static int Chartboost = 2131558402;
  
  public static int _Test_App = 2131558403;
  
  public static int starterPairs = 2131558404;
  
  public static int topSearch = 2131558407;
  
  public static int userPairs = 2131558408;
}
