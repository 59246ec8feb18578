/*
 * Holds resource ids as mutable static ints in two runs: fixed numbers named by their own
 * hexadecimal form, and layout ids copied from R.layout when the class initializes. Nothing here
 * is final, so no field is a compile-time constant: other classes read each value at run time,
 * cannot use one as a switch case label, and any assignment changes what every later reader sees.
 * The class is abstract and holds only fields, so it is reached through its static members.
 */
package app.resources;

import com.opera.max.global.R;

public abstract class ResourceIds4 {
  /**
   * Each numeric field's name is its own value in hexadecimal: 2131492930 is 0x7F0C0042. Renaming
   * or renumbering one therefore means changing both together.
   */
  public static int id_7f0c0042 = 2131492930;
  
  /**
   * Declaration order is not numeric order: 0x00D9 comes right after 0x0042, and 0x001C appears
   * far below 0x0046. Find a field by name, never by its position in the list.
   */
  public static int id_7f0c00d9 = 2131493081;
  
  public static int id_7f0c0119 = 2131493145;
  
  public static int id_7f0c015f = 2131493215;
  
  public static int id_7f0c0043 = 2131492931;
  
  public static int id_7f0c00da = 2131493082;
  
  public static int id_7f0c011a = 2131493146;
  
  public static int id_7f0c0160 = 2131493216;
  
  public static int id_7f0c0044 = 2131492932;
  
  public static int id_7f0c00db = 2131493083;
  
  public static int id_7f0c011b = 2131493147;
  
  public static int id_7f0c0161 = 2131493217;
  
  public static int id_7f0c0045 = 2131492933;
  
  public static int id_7f0c00dc = 2131493084;
  
  public static int id_7f0c011e = 2131493150;
  
  public static int id_7f0c0165 = 2131493221;
  
  public static int id_7f0c0046 = 2131492934;
  
  public static int id_7f0c00dd = 2131493085;
  
  public static int id_7f0c0126 = 2131493158;
  
  public static int id_7f0c0166 = 2131493222;
  
  /**
   * After 0x0046 (2131492934) the low numbers resume at 0x0058 (2131492952), a step of 18, so the
   * values are not contiguous and a neighbour's value cannot be found by adding one.
   */
  public static int id_7f0c0058 = 2131492952;
  
  public static int id_7f0c00de = 2131493086;
  
  public static int id_7f0c0127 = 2131493159;
  
  public static int id_7f0c0167 = 2131493223;
  
  public static int id_7f0c0059 = 2131492953;
  
  public static int id_7f0c00df = 2131493087;
  
  public static int id_7f0c0128 = 2131493160;
  
  public static int id_7f0c0168 = 2131493224;
  
  public static int id_7f0c005a = 2131492954;
  
  public static int id_7f0c00e0 = 2131493088;
  
  public static int id_7f0c0129 = 2131493161;
  
  public static int id_7f0c0169 = 2131493225;
  
  public static int id_7f0c005b = 2131492955;
  
  public static int id_7f0c00e1 = 2131493089;
  
  public static int id_7f0c012a = 2131493162;
  
  public static int id_7f0c016a = 2131493226;
  
  public static int id_7f0c005c = 2131492956;
  
  public static int id_7f0c00e2 = 2131493090;
  
  public static int id_7f0c012b = 2131493163;
  
  public static int id_7f0c016b = 2131493227;
  
  public static int id_7f0c005e = 2131492958;
  
  public static int id_7f0c00e3 = 2131493091;
  
  public static int id_7f0c012c = 2131493164;
  
  public static int id_7f0c016c = 2131493228;
  
  public static int id_7f0c005f = 2131492959;
  
  public static int id_7f0c00e4 = 2131493092;
  
  public static int id_7f0c012d = 2131493165;
  
  public static int id_7f0c016d = 2131493229;
  
  public static int id_7f0c0060 = 2131492960;
  
  public static int id_7f0c00e5 = 2131493093;
  
  public static int id_7f0c012e = 2131493166;
  
  public static int id_7f0c016e = 2131493230;
  
  public static int id_7f0c0061 = 2131492961;
  
  public static int id_7f0c00e6 = 2131493094;
  
  public static int id_7f0c012f = 2131493167;
  
  public static int id_7f0c016f = 2131493231;
  
  public static int id_7f0c0062 = 2131492962;
  
  /**
   * Another gap: 0x00E6 holds 2131493094 and this 0x00E8 field holds 2131493096, so no field holds
   * 2131493095.
   */
  public static int id_7f0c00e8 = 2131493096;
  
  public static int id_7f0c0130 = 2131493168;
  
  public static int id_7f0c0170 = 2131493232;
  
  public static int id_7f0c0063 = 2131492963;
  
  public static int id_7f0c00e9 = 2131493097;
  
  public static int id_7f0c0131 = 2131493169;
  
  public static int id_7f0c0171 = 2131493233;
  
  public static int id_7f0c0067 = 2131492967;
  
  public static int id_7f0c00ea = 2131493098;
  
  public static int id_7f0c0132 = 2131493170;
  
  /**
   * 0x0173, 2131493235, is the largest value in the class.
   */
  public static int id_7f0c0173 = 2131493235;
  
  public static int id_7f0c0068 = 2131492968;
  
  public static int id_7f0c00eb = 2131493099;
  
  public static int id_7f0c0133 = 2131493171;
  
  public static int id_7f0c0069 = 2131492969;
  
  public static int id_7f0c00ec = 2131493100;
  
  public static int id_7f0c0134 = 2131493172;
  
  public static int id_7f0c006a = 2131492970;
  
  public static int id_7f0c00ed = 2131493101;
  
  public static int id_7f0c0135 = 2131493173;
  
  public static int id_7f0c006b = 2131492971;
  
  public static int id_7f0c00ee = 2131493102;
  
  public static int id_7f0c0136 = 2131493174;
  
  public static int id_7f0c006c = 2131492972;
  
  public static int id_7f0c00ef = 2131493103;
  
  public static int id_7f0c0137 = 2131493175;
  
  public static int id_7f0c006d = 2131492973;
  
  public static int id_7f0c00f0 = 2131493104;
  
  public static int id_7f0c0138 = 2131493176;
  
  public static int id_7f0c006e = 2131492974;
  
  public static int id_7f0c00f1 = 2131493105;
  
  public static int id_7f0c0139 = 2131493177;
  
  /**
   * From 0x006E (2131492974) to this 0x00A6 (2131493030) is a step of 56, matching 0xA6 minus
   * 0x6E, as the naming rule requires.
   */
  public static int id_7f0c00a6 = 2131493030;
  
  public static int id_7f0c00f2 = 2131493106;
  
  public static int id_7f0c013b = 2131493179;
  
  public static int id_7f0c00a7 = 2131493031;
  
  public static int id_7f0c00f3 = 2131493107;
  
  public static int id_7f0c013c = 2131493180;
  
  /**
   * 0x001C, 2131492892, is the smallest value in the class, though it is declared after many
   * larger ones.
   */
  public static int id_7f0c001c = 2131492892;
  
  public static int id_7f0c00a9 = 2131493033;
  
  public static int id_7f0c00f4 = 2131493108;
  
  public static int id_7f0c0141 = 2131493185;
  
  public static int id_7f0c0020 = 2131492896;
  
  public static int id_7f0c00aa = 2131493034;
  
  public static int id_7f0c00f5 = 2131493109;
  
  public static int id_7f0c0142 = 2131493186;
  
  public static int id_7f0c0021 = 2131492897;
  
  public static int id_7f0c00ab = 2131493035;
  
  public static int id_7f0c00f6 = 2131493110;
  
  public static int id_7f0c0143 = 2131493187;
  
  public static int id_7f0c0022 = 2131492898;
  
  public static int id_7f0c00ac = 2131493036;
  
  public static int id_7f0c00f7 = 2131493111;
  
  public static int id_7f0c0144 = 2131493188;
  
  public static int id_7f0c0023 = 2131492899;
  
  public static int id_7f0c00ad = 2131493037;
  
  public static int id_7f0c00f8 = 2131493112;
  
  public static int id_7f0c0145 = 2131493189;
  
  public static int id_7f0c0024 = 2131492900;
  
  public static int id_7f0c00ae = 2131493038;
  
  public static int id_7f0c00f9 = 2131493113;
  
  public static int id_7f0c0146 = 2131493190;
  
  public static int id_7f0c0026 = 2131492902;
  
  public static int id_7f0c00af = 2131493039;
  
  public static int id_7f0c00fa = 2131493114;
  
  public static int id_7f0c0147 = 2131493191;
  
  public static int id_7f0c0027 = 2131492903;
  
  public static int id_7f0c00b0 = 2131493040;
  
  public static int id_7f0c00fb = 2131493115;
  
  /**
   * 0x0147 (2131493191) is followed by 0x014A (2131493194), a step of 3 with no field between.
   */
  public static int id_7f0c014a = 2131493194;
  
  public static int id_7f0c0028 = 2131492904;
  
  public static int id_7f0c00b1 = 2131493041;
  
  /**
   * 0x00FF is 2131493119 and 0x0100 below is 2131493120: a step of exactly 1, although both
   * trailing name digits change.
   */
  public static int id_7f0c00ff = 2131493119;
  
  public static int id_7f0c014b = 2131493195;
  
  public static int id_7f0c0029 = 2131492905;
  
  public static int id_7f0c00b4 = 2131493044;
  
  public static int id_7f0c0100 = 2131493120;
  
  public static int id_7f0c014c = 2131493196;
  
  public static int id_7f0c002a = 2131492906;
  
  public static int id_7f0c00b6 = 2131493046;
  
  public static int id_7f0c0101 = 2131493121;
  
  public static int id_7f0c014d = 2131493197;
  
  public static int id_7f0c002b = 2131492907;
  
  public static int id_7f0c00b7 = 2131493047;
  
  public static int id_7f0c0102 = 2131493122;
  
  public static int id_7f0c014e = 2131493198;
  
  public static int id_7f0c002c = 2131492908;
  
  public static int id_7f0c00b8 = 2131493048;
  
  public static int id_7f0c0103 = 2131493123;
  
  public static int id_7f0c014f = 2131493199;
  
  public static int id_7f0c002d = 2131492909;
  
  public static int id_7f0c00b9 = 2131493049;
  
  public static int id_7f0c0104 = 2131493124;
  
  public static int id_7f0c0150 = 2131493200;
  
  public static int id_7f0c002e = 2131492910;
  
  public static int id_7f0c00ba = 2131493050;
  
  public static int id_7f0c0105 = 2131493125;
  
  public static int id_7f0c0152 = 2131493202;
  
  public static int id_7f0c002f = 2131492911;
  
  public static int id_7f0c00bb = 2131493051;
  
  public static int id_7f0c0106 = 2131493126;
  
  public static int id_7f0c0153 = 2131493203;
  
  public static int id_7f0c0030 = 2131492912;
  
  public static int id_7f0c00bc = 2131493052;
  
  public static int id_7f0c010a = 2131493130;
  
  public static int id_7f0c0154 = 2131493204;
  
  public static int id_7f0c0031 = 2131492913;
  
  public static int id_7f0c00bd = 2131493053;
  
  public static int id_7f0c010b = 2131493131;
  
  public static int id_7f0c0155 = 2131493205;
  
  public static int id_7f0c0032 = 2131492914;
  
  public static int id_7f0c00bf = 2131493055;
  
  public static int id_7f0c010c = 2131493132;
  
  public static int id_7f0c0156 = 2131493206;
  
  public static int id_7f0c0033 = 2131492915;
  
  public static int id_7f0c00c0 = 2131493056;
  
  public static int id_7f0c010e = 2131493134;
  
  public static int id_7f0c0157 = 2131493207;
  
  public static int id_7f0c0034 = 2131492916;
  
  public static int id_7f0c00c1 = 2131493057;
  
  public static int id_7f0c010f = 2131493135;
  
  public static int id_7f0c0158 = 2131493208;
  
  public static int id_7f0c0035 = 2131492917;
  
  public static int id_7f0c00c2 = 2131493058;
  
  public static int id_7f0c0110 = 2131493136;
  
  public static int id_7f0c0159 = 2131493209;
  
  public static int id_7f0c0036 = 2131492918;
  
  public static int id_7f0c00c3 = 2131493059;
  
  public static int id_7f0c0114 = 2131493140;
  
  public static int id_7f0c015a = 2131493210;
  
  /**
   * 0x0036 (2131492918) jumps to 0x003D (2131492925), a step of 7.
   */
  public static int id_7f0c003d = 2131492925;
  
  public static int id_7f0c00c4 = 2131493060;
  
  public static int id_7f0c0115 = 2131493141;
  
  public static int id_7f0c015c = 2131493212;
  
  public static int id_7f0c003f = 2131492927;
  
  public static int id_7f0c00c6 = 2131493062;
  
  public static int id_7f0c0116 = 2131493142;
  
  public static int id_7f0c015d = 2131493213;
  
  public static int id_7f0c0041 = 2131492929;
  
  public static int id_7f0c00d7 = 2131493079;
  
  public static int id_7f0c0118 = 2131493144;
  
  /**
   * Last of the fixed numbers, 0x015E or 2131493214; every field after it takes its value from
   * R.layout instead.
   */
  public static int id_7f0c015e = 2131493214;

  // The resources that the code names here, each holding the id of the resource it names.
  public static int activityChargeScreenSettings = R.layout.activity_charge_screen_settings;
  /**
   * Unlike the fixed numbers above, these copy R.layout's values when this class initializes, so
   * they follow R.layout rather than a number written here.
   */
  public static int appDailyTimelineFragment = R.layout.app_daily_timeline_fragment;
  public static int appMonthlyTimelineFragment = R.layout.app_monthly_timeline_fragment;
  public static int appUsageRow = R.layout.app_usage_row;
  /**
   * These three dialog fields keep R.layout's underscore names while the others are camel-cased,
   * so a search for one should try both forms.
   */
  public static int dialog_stealth_app_risk = R.layout.dialog_stealth_app_risk;
  public static int dialog_third_party_vpn_activated = R.layout.dialog_third_party_vpn_activated;
  public static int dialog_vpn_approval = R.layout.dialog_vpn_approval;
  public static int fragmentAppUsage = R.layout.fragment_app_usage;
  public static int introductionActivity = R.layout.introduction_activity;
  public static int layoutDualButton = R.layout.layout_dual_button;
  public static int layoutProgress = R.layout.layout_progress;
  public static int layoutSingleButton = R.layout.layout_single_button;
  public static int messageDialog = R.layout.message_dialog;
  public static int migrateFromDeluxePlusPage = R.layout.migrate_from_deluxe_plus_page;
  public static int privacyIntroductionFinalPage = R.layout.privacy_introduction_final_page;
  public static int privacyIntroductionPage = R.layout.privacy_introduction_page;
  public static int singleChoiceItem = R.layout.single_choice_item;
  public static int smartMenu = R.layout.smart_menu;
  public static int sortMenu = R.layout.sort_menu;
  public static int sunsetPopupLayout = R.layout.sunset_popup_layout;
  public static int ultraLauncherActivity = R.layout.ultra_launcher_activity;
  public static int usageAccessOverlayActivity = R.layout.usage_access_overlay_activity;
  public static int wallpaperItem = R.layout.wallpaper_item;
  public static int zenPrivacy = R.layout.zen_privacy;
}
