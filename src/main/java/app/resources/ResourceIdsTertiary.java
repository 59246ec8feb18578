/*
 * Holds two consecutive fixed resource numbers, 2131623940 and 2131623941, as mutable static ints.
 */
package app.resources;

public abstract class ResourceIdsTertiary {
  public static int facebook_fb_login_protocol_scheme = 2131623940;
  
  public static int google_app_id = 2131623941;
}
