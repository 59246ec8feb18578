/*
 * Holds resource ids as mutable static ints in two runs: named fields set to fixed numbers, and
 * fields copied from R.plurals and R.string when the class initializes. Being non-final, none is a
 * compile-time constant; each is read at run time and can be reassigned by any code.
 */
package app.resources;

import com.opera.max.global.R;

public abstract class ResourceIdsQuaternary {
  /**
   * The fixed numbers form one block counting up from 2131689472 (abc_action_bar_title_item,
   * below); this field sits 11 above that base although it is declared first.
   */
  public static int aboutLocationContainerText = 2131689483;
  
  public static int aboutLocationContainerTitle = 2131689484;
  
  public static int aboutNameContainerHint = 2131689485;
  
  /**
   * The one hex-named field here: 0x7F0F000E is 2131689486, the value it holds, fourteen above the
   * block's base.
   */
  public static int id_7f0f000e = 2131689486;
  
  public static int aboutTimeContainerSubtitle = 2131689487;
  
  public static int aboutTimeContainerTitle = 2131689488;
  
  /**
   * Base of the block: the abc_ fields from here take offsets 0 to 10, and the about fields above
   * fill 11 to 16.
   */
  public static int abc_action_bar_title_item = 2131689472;
  
  public static int abc_action_bar_up_container = 2131689473;
  
  public static int abc_action_menu_item_layout = 2131689474;
  
  public static int abc_action_menu_layout = 2131689475;
  
  public static int abc_action_mode_bar = 2131689476;
  
  public static int abc_action_mode_close_item_material = 2131689477;
  
  public static int abc_activity_chooser_view = 2131689478;
  
  public static int abc_activity_chooser_view_include = 2131689479;
  
  public static int abc_activity_chooser_view_list_item = 2131689480;
  
  public static int abc_alert_dialog_button_bar_material = 2131689481;
  
  public static int abc_alert_dialog_material = 2131689482;
  
  public static int abc_dialog_title_material = 2131689489;
  
  public static int abc_expanded_menu_layout = 2131689490;
  
  public static int abc_list_menu_item_checkbox = 2131689491;
  
  /**
   * No field holds 2131689492: the count steps from the checkbox entry at 2131689491 to 2131689493
   * here.
   */
  public static int abc_list_menu_item_icon = 2131689493;
  
  public static int abc_list_menu_item_layout = 2131689494;
  
  public static int abc_list_menu_item_radio = 2131689495;
  
  public static int abc_popup_menu_header_item_layout = 2131689496;
  
  public static int abc_popup_menu_item_layout = 2131689497;
  
  public static int abc_screen_content_include = 2131689498;
  
  public static int abc_screen_simple = 2131689499;
  
  public static int abc_screen_simple_overlay_action_mode = 2131689500;
  
  public static int abc_screen_toolbar = 2131689501;
  
  public static int abc_search_dropdown_item_icons_2line = 2131689502;
  
  public static int abc_search_view = 2131689503;
  
  public static int abc_select_dialog_material = 2131689504;
  
  public static int abc_tooltip = 2131689505;
  
  public static int accessibility_container = 2131689506;
  
  public static int action_bar_header = 2131689507;
  
  public static int activity_about_section = 2131689508;
  
  public static int activity_about_section_h_tablet = 2131689509;
  
  public static int activity_about_section_hh = 2131689510;
  
  public static int activity_about_section_hr = 2131689511;
  
  public static int activity_about_section_hr_tablet = 2131689512;
  
  public static int activity_about_section_hs = 2131689513;
  
  public static int activity_about_section_hw = 2131689514;
  
  public static int activity_about_section_hw_tablet = 2131689515;
  
  /**
   * 2131689516 is skipped too: hw_tablet holds 2131689515 and this ww field holds 2131689517.
   */
  public static int activity_about_section_ww = 2131689517;
  
  public static int activity_about_section_zw = 2131689518;
  
  public static int activity_about_section_zz = 2131689519;
  
  public static int activity_about_section_zzz = 2131689520;
  
  public static int activity_about_section_zzz_tablet = 2131689521;
  
  public static int activity_auth_page = 2131689522;
  
  public static int activity_auth_page_ppb = 2131689523;
  
  public static int activity_freqent_detection_component = 2131689524;
  
  public static int activity_freqent_get_permition = 2131689525;
  
  public static int activity_tab_section_bk = 2131689526;
  
  public static int activity_tab_section_hk = 2131689527;
  
  public static int activity_tab_section_kk = 2131689528;
  
  public static int activity_tab_section_kk_tablet = 2131689529;
  
  public static int activity_tab_section_vb = 2131689530;
  
  public static int activity_tab_section_vv = 2131689531;
  
  public static int activity_tab_section_zk = 2131689532;
  /**
   * Largest fixed number in the class, 61 above the base of 2131689472.
   */
  public static int activity_tab_section_zzv = 2131689533;

  // The resources that the code names here, each holding the id of the resource it names.
  public static int AppCount = R.plurals.AppCount;
  /**
   * Most fields in this run come from R.plurals and must be resolved with a quantity, for example
   * through Resources.getQuantityString, so the wording matches the count.
   */
  public static int ExposedHighRiskSummary = R.plurals.ExposedHighRiskSummary;
  public static int ExposedLowRiskSummary = R.plurals.ExposedLowRiskSummary;
  public static int ExposedMediumRiskSummary = R.plurals.ExposedMediumRiskSummary;
  public static int ProtectedHighRiskSummary = R.plurals.ProtectedHighRiskSummary;
  public static int ProtectedLowRiskSummary = R.plurals.ProtectedLowRiskSummary;
  public static int ProtectedMediumRiskSummary = R.plurals.ProtectedMediumRiskSummary;
  public static int ProtectedTotalSummary = R.plurals.ProtectedTotalSummary;
  public static int SecondaryCount = R.plurals.SecondaryCount;
  public static int TotalRequestsSummary = R.plurals.TotalRequestsSummary;
  /**
   * First of the four R.string fields, with domainLeakedNotifMessage, riskyAppsNotifMessage and
   * riskyAppsTitle; these take a plain string lookup, not a quantity-aware one.
   */
  public static int defaultString = R.string.defaultString;
  public static int domainLeakedNotifMessage = R.string.domainLeakedNotifMessage;
  /**
   * Field names follow the resource names as declared, so casing varies: capitalised, camel-cased
   * and underscore forms all occur in this run.
   */
  public static int effect_not_protected = R.plurals.effect_not_protected;
  public static int effect_protected = R.plurals.effect_protected;
  public static int not_protected_domains = R.plurals.not_protected_domains;
  public static int not_protected_http = R.plurals.not_protected_http;
  public static int not_protected_https_web_app = R.plurals.not_protected_https_web_app;
  public static int not_protected_trackers = R.plurals.not_protected_trackers;
  public static int pluralDays = R.plurals.pluralDays;
  public static int pluralDaysEmphasized = R.plurals.pluralDaysEmphasized;
  public static int protected_domains = R.plurals.protected_domains;
  public static int protected_http = R.plurals.protected_http;
  public static int protected_https = R.plurals.protected_https;
  public static int protected_https_web_app = R.plurals.protected_https_web_app;
  public static int protected_trackers = R.plurals.protected_trackers;
  public static int riskyAppsNotifMessage = R.string.riskyAppsNotifMessage;
  public static int riskyAppsTitle = R.string.riskyAppsTitle;
}
