/*
 * Holds two sets of Android resource ids as public static int fields on an abstract class, so
 * callers read them through the class name and never need an instance. The first set is plain hex
 * literals, and each field's name spells out the literal it starts with. The second set copies
 * values out of the generated R class under names that the calling code uses. No field is final,
 * so every value is set once when the class is initialized and can then be changed by any code
 * that can reach it. Nothing in the class reads its own fields, so their meaning comes entirely
 * from the callers.
 */
package app.resources;

import com.opera.max.global.R;

// Android resource ids, each named after its own value.
public abstract class ResourceIds2 {

	/**
	 * Because these fields are not final, none of them is a compile-time constant. They cannot
	 * serve as case labels in a switch or as annotation values, and every read goes through the
	 * field at run time. Assigning a new value here affects every later reader. Once that happens,
	 * the field name no longer matches its value.
	 */
	public static int id7f0800a9      = 0x7f0800a9;
	public static int id7f0800f7      = 0x7f0800f7;
	public static int id7f08013e      = 0x7f08013e;
	public static int id7f080191      = 0x7f080191;
	
	/**
	 * The fields come in rows of four separated by blank lines. Within each row the four values
	 * rise from left to right in separate numeric bands, for example 0x7f0800aa, 0x7f0800f8,
	 * 0x7f08013f and 0x7f080192. The file is therefore not sorted by value overall. To find a
	 * given id, search the whole list rather than scanning from one point.
	 */
	public static int id7f0800aa      = 0x7f0800aa;
	public static int id7f0800f8      = 0x7f0800f8;
	public static int id7f08013f      = 0x7f08013f;
	public static int id7f080192      = 0x7f080192;
	
	/**
	 * A new id belongs in a row whose neighbours are close to it in value. Keep the name equal to
	 * the hex literal, because callers may rely on that match when they pick a field by its value.
	 */
	public static int id7f0800ab      = 0x7f0800ab;
	public static int id7f0800f9      = 0x7f0800f9;
	public static int id7f080140      = 0x7f080140;
	public static int id7f080193      = 0x7f080193;
	
	public static int id7f0800ae      = 0x7f0800ae;
	public static int id7f0800fa      = 0x7f0800fa;
	public static int id7f080141      = 0x7f080141;
	public static int id7f080194      = 0x7f080194;
	
	
	/**
	 * A double blank line separates clusters of rows. This is only layout and changes nothing at
	 * run time, since field order only affects the order in which the initializers run.
	 */
	public static int id7f0800b0      = 0x7f0800b0;
	public static int id7f0800fb      = 0x7f0800fb;
	public static int id7f080142      = 0x7f080142;
	public static int id7f080196      = 0x7f080196;
	
	public static int id7f0800b1      = 0x7f0800b1;
	public static int id7f080101      = 0x7f080101;
	public static int id7f080143      = 0x7f080143;
	public static int id7f080197      = 0x7f080197;
	
	public static int id7f0800b2      = 0x7f0800b2;
	public static int id7f080103      = 0x7f080103;
	public static int id7f080144      = 0x7f080144;
	public static int id7f080198      = 0x7f080198;
	
	public static int id7f0800b4      = 0x7f0800b4;
	public static int id7f080104      = 0x7f080104;
	public static int id7f080145      = 0x7f080145;
	public static int id7f08019a      = 0x7f08019a;
	
	
	public static int id7f0800b5      = 0x7f0800b5;
	public static int id7f080105      = 0x7f080105;
	public static int id7f080146      = 0x7f080146;
	public static int id7f08019d      = 0x7f08019d;
	
	public static int id7f0800b9      = 0x7f0800b9;
	public static int id7f080106      = 0x7f080106;
	public static int id7f080147      = 0x7f080147;
	public static int id7f08019e      = 0x7f08019e;
	
	
	/**
	 * Each initializer here is a literal with no dependence on another class. This part of the
	 * class can be initialized without loading anything else.
	 */
	public static int id7f0800ba      = 0x7f0800ba;
	public static int id7f080108      = 0x7f080108;
	public static int id7f080148      = 0x7f080148;
	public static int id7f08019f      = 0x7f08019f;
	
	public static int id7f0800bb      = 0x7f0800bb;
	public static int id7f080109      = 0x7f080109;
	public static int id7f08014a      = 0x7f08014a;
	public static int id7f0801a0      = 0x7f0801a0;
	
	
	public static int id7f0800bc      = 0x7f0800bc;
	public static int id7f08010a      = 0x7f08010a;
	public static int id7f08014b      = 0x7f08014b;
	public static int id7f0801a1      = 0x7f0801a1;
	
	public static int id7f0800bd      = 0x7f0800bd;
	public static int id7f08010b      = 0x7f08010b;
	public static int id7f08014c      = 0x7f08014c;
	public static int id7f0801a2      = 0x7f0801a2;
	
	public static int id7f0800be      = 0x7f0800be;
	public static int id7f08010c      = 0x7f08010c;
	public static int id7f08014d      = 0x7f08014d;
	public static int id7f0801a3      = 0x7f0801a3;
	
	public static int id7f0800bf      = 0x7f0800bf;
	public static int id7f08010d      = 0x7f08010d;
	public static int id7f08014e      = 0x7f08014e;
	public static int id7f0801a4      = 0x7f0801a4;
	
	
	public static int id7f0800c0      = 0x7f0800c0;
	public static int id7f08010f      = 0x7f08010f;
	public static int id7f08014f      = 0x7f08014f;
	public static int id7f0801a5      = 0x7f0801a5;
	
	public static int id7f0800c1      = 0x7f0800c1;
	public static int id7f080110      = 0x7f080110;
	public static int id7f080150      = 0x7f080150;
	public static int id7f0801a6      = 0x7f0801a6;
	
	
	public static int id7f0800c4      = 0x7f0800c4;
	public static int id7f080112      = 0x7f080112;
	public static int id7f080151      = 0x7f080151;
	public static int id7f0801a7      = 0x7f0801a7;
	
	public static int id7f0800c5      = 0x7f0800c5;
	public static int id7f080113      = 0x7f080113;
	public static int id7f080152      = 0x7f080152;
	public static int id7f0801a8      = 0x7f0801a8;
	
	/**
	 * The last field of this row, 0x7f0801d8, jumps well past the previous row's last value,
	 * 0x7f0801a8. The bands are not continuous, so a missing value between two fields does not
	 * mean the list is incomplete.
	 */
	public static int id7f0800cc      = 0x7f0800cc;
	public static int id7f080114      = 0x7f080114;
	public static int id7f080153      = 0x7f080153;
	public static int id7f0801d8      = 0x7f0801d8;
	
	
	public static int id7f0800cd      = 0x7f0800cd;
	public static int id7f080115      = 0x7f080115;
	public static int id7f080154      = 0x7f080154;
	public static int id7f0801d9      = 0x7f0801d9;
	
	public static int id7f0800d2      = 0x7f0800d2;
	public static int id7f080116      = 0x7f080116;
	public static int id7f080156      = 0x7f080156;
	public static int id7f0801db      = 0x7f0801db;
	
	public static int id7f0800d4      = 0x7f0800d4;
	public static int id7f080117      = 0x7f080117;
	public static int id7f080157      = 0x7f080157;
	public static int id7f0801dc      = 0x7f0801dc;
	
	public static int id7f0800d6      = 0x7f0800d6;
	public static int id7f080118      = 0x7f080118;
	public static int id7f080158      = 0x7f080158;
	public static int id7f0801dd      = 0x7f0801dd;
	
	public static int id7f0800d9      = 0x7f0800d9;
	public static int id7f08011c      = 0x7f08011c;
	public static int id7f080159      = 0x7f080159;
	public static int id7f0801df      = 0x7f0801df;
	
	
	
	/**
	 * From here down, some rows are preceded by a single id from a lower band, such as 0x7f080057,
	 * standing alone above the row of four. These lone ids follow the same rule as the rest: the
	 * name repeats the literal.
	 */
	public static int id7f080057      = 0x7f080057;
	
	public static int id7f0800da      = 0x7f0800da;
	public static int id7f08011d      = 0x7f08011d;
	public static int id7f08015a      = 0x7f08015a;
	public static int id7f0801e0      = 0x7f0801e0;
	
	
	public static int id7f080058      = 0x7f080058;
	
	public static int id7f0800db      = 0x7f0800db;
	public static int id7f08011e      = 0x7f08011e;
	public static int id7f08015b      = 0x7f08015b;
	public static int id7f0801e1      = 0x7f0801e1;
	
	
	public static int id7f080059      = 0x7f080059;
	
	public static int id7f0800dc      = 0x7f0800dc;
	public static int id7f08011f      = 0x7f08011f;
	public static int id7f08015c      = 0x7f08015c;
	public static int id7f0801e2      = 0x7f0801e2;
	
	public static int id7f08005a      = 0x7f08005a;
	
	/**
	 * Here the row is split by a blank line after its first member. The grouping is visual only
	 * and carries no meaning in the code.
	 */
	public static int id7f0800dd      = 0x7f0800dd;
	
	public static int id7f080120      = 0x7f080120;
	public static int id7f08015e      = 0x7f08015e;
	public static int id7f0801e4      = 0x7f0801e4;
	
	public static int id7f08005b      = 0x7f08005b;
	
	public static int id7f0800de      = 0x7f0800de;
	/**
	 * This row holds only two values before the blank line, then continues with 0x7f080160 and
	 * 0x7f0801f4. Treat all four as ordinary fields, since nothing links them beyond their
	 * position.
	 */
	public static int id7f080125      = 0x7f080125;
	
	public static int id7f080160      = 0x7f080160;
	public static int id7f0801f4      = 0x7f0801f4;
	
	
	public static int id7f08005c      = 0x7f08005c;
	
	public static int id7f0800e2      = 0x7f0800e2;
	
	public static int id7f080126      = 0x7f080126;
	public static int id7f080161      = 0x7f080161;
	public static int id7f0801f5      = 0x7f0801f5;
	
	public static int id7f08005e      = 0x7f08005e;
	
	public static int id7f0800e3      = 0x7f0800e3;
	
	public static int id7f080127      = 0x7f080127;
	public static int id7f080162      = 0x7f080162;
	public static int id7f0801f6      = 0x7f0801f6;
	
	public static int id7f080062      = 0x7f080062;
	
	public static int id7f0800e4      = 0x7f0800e4;
	public static int id7f080128      = 0x7f080128;
	public static int id7f080163      = 0x7f080163;
	public static int id7f0801f7      = 0x7f0801f7;
	
	public static int id7f080063      = 0x7f080063;
	
	public static int id7f0800e5      = 0x7f0800e5;
	public static int id7f080129      = 0x7f080129;
	public static int id7f080164      = 0x7f080164;
	public static int id7f0801f8      = 0x7f0801f8;
	
	public static int id7f080065      = 0x7f080065;
	
	public static int id7f0800e6      = 0x7f0800e6;
	public static int id7f08012a      = 0x7f08012a;
	public static int id7f080165      = 0x7f080165;
	public static int id7f0801fa      = 0x7f0801fa;
	
	public static int id7f080068      = 0x7f080068;
	
	public static int id7f0800e7      = 0x7f0800e7;
	public static int id7f08012c      = 0x7f08012c;
	public static int id7f080166      = 0x7f080166;
	public static int id7f0801fb      = 0x7f0801fb;
	
	public static int id7f080072      = 0x7f080072;
	
	public static int id7f0800e8      = 0x7f0800e8;
	public static int id7f08012e      = 0x7f08012e;
	public static int id7f080167      = 0x7f080167;
	public static int id7f0801fc      = 0x7f0801fc;
	
	public static int id7f080073      = 0x7f080073;
	
	public static int id7f0800e9      = 0x7f0800e9;
	public static int id7f08012f      = 0x7f08012f;
	public static int id7f080168      = 0x7f080168;
	public static int id7f0801fd      = 0x7f0801fd;
	
	
	public static int id7f080074      = 0x7f080074;
	
	public static int id7f0800ea      = 0x7f0800ea;
	public static int id7f080130      = 0x7f080130;
	public static int id7f080169      = 0x7f080169;
	/**
	 * The fourth band continues upward through 0x7f080206 and past 0x7f080220 by the end of the
	 * list. Where a caller needs the largest id kept here, it must compare the values, because the
	 * last line written is not the largest in every band.
	 */
	public static int id7f080206      = 0x7f080206;
	
	
	public static int id7f080075      = 0x7f080075;
	
	public static int id7f0800eb      = 0x7f0800eb;
	
	public static int id7f080131      = 0x7f080131;
	public static int id7f08016a      = 0x7f08016a;
	public static int id7f080207      = 0x7f080207;
	
	public static int id7f080077      = 0x7f080077;
	
	public static int id7f0800ec      = 0x7f0800ec;
	
	public static int id7f080132      = 0x7f080132;
	public static int id7f08016b      = 0x7f08016b;
	public static int id7f08020a      = 0x7f08020a;
	
	public static int id7f080079      = 0x7f080079;
	
	public static int id7f0800ed      = 0x7f0800ed;
	public static int id7f080133      = 0x7f080133;
	public static int id7f08016f      = 0x7f08016f;
	public static int id7f080212      = 0x7f080212;
	
	public static int id7f08007b      = 0x7f08007b;
	
	public static int id7f0800ee      = 0x7f0800ee;
	public static int id7f080134      = 0x7f080134;
	public static int id7f080170      = 0x7f080170;
	public static int id7f080214      = 0x7f080214;
	
	
	public static int id7f08007c      = 0x7f08007c;
	
	public static int id7f0800ef      = 0x7f0800ef;
	public static int id7f080135      = 0x7f080135;
	public static int id7f080171      = 0x7f080171;
	public static int id7f080217      = 0x7f080217;
	
	public static int id7f080081      = 0x7f080081;
	
	public static int id7f0800f0      = 0x7f0800f0;
	public static int id7f080136      = 0x7f080136;
	public static int id7f080172      = 0x7f080172;
	public static int id7f08021b      = 0x7f08021b;
	
	public static int id7f080095      = 0x7f080095;
	
	public static int id7f0800f1      = 0x7f0800f1;
	public static int id7f080137      = 0x7f080137;
	public static int id7f080173      = 0x7f080173;
	public static int id7f08021c      = 0x7f08021c;
	
	public static int id7f080096      = 0x7f080096;
	
	public static int id7f0800f2      = 0x7f0800f2;
	public static int id7f080138      = 0x7f080138;
	public static int id7f080174      = 0x7f080174;
	public static int id7f08021d      = 0x7f08021d;
	
	public static int id7f080097      = 0x7f080097;
	
	public static int id7f0800f3      = 0x7f0800f3;
	public static int id7f08013a      = 0x7f08013a;
	public static int id7f080175      = 0x7f080175;
	public static int id7f08021e      = 0x7f08021e;
	
	public static int id7f08009d      = 0x7f08009d;
	
	public static int id7f0800f4      = 0x7f0800f4;
	public static int id7f08013b      = 0x7f08013b;
	
	public static int id7f080176      = 0x7f080176;
	public static int id7f08021f      = 0x7f08021f;
	
	public static int id7f08009e      = 0x7f08009e;
	
	public static int id7f0800f5      = 0x7f0800f5;
	public static int id7f08013c      = 0x7f08013c;
	public static int id7f080177      = 0x7f080177;
	public static int id7f080220      = 0x7f080220;
	
	/**
	 * This is the last lone low-band id, and it sits closer in value to the first rows than to its
	 * neighbours.
	 */
	public static int id7f0800a7      = 0x7f0800a7;
	
	public static int id7f0800f6      = 0x7f0800f6;
	public static int id7f08013d      = 0x7f08013d;
	public static int id7f080189      = 0x7f080189;
	/**
	 * This is the final hex field. Everything after it takes its value from R rather than from a
	 * literal.
	 */
	public static int id7f080221      = 0x7f080221;

	// The resources that the code names here, each holding the id of the resource it names.
	public static int DotIcon = R.drawable.dot_icon;
	/**
	 * These initializers read fields of R, so first use of this class also loads R's drawable and
	 * layout holders. The values then match whatever R held at that moment. DotIcon, just above,
	 * follows the same pattern.
	 */
	public static int HighRiskIcon = R.drawable.high_risk_icon;
	public static int LowRiskIcon = R.drawable.low_risk_icon;
	public static int MediumRiskIcon = R.drawable.medium_risk_icon;
	public static int ProtectedTotalIcon = R.drawable.protected_total_icon;
	public static int TotalRequestsIcon = R.drawable.total_requests_icon;
	/**
	 * The names in this block mix camelCase and snake_case. Callers must use each spelling exactly
	 * as written, because the two styles are not aliases of each other.
	 */
	public static int actionBarLogo = R.drawable.action_bar_logo;
	public static int app_icon_fallback = R.drawable.app_icon_fallback;
	public static int backgroundAll = R.drawable.background_all;
	public static int backgroundMobile = R.drawable.background_mobile;
	public static int badge = R.drawable.badge;
	public static int badge_background = R.drawable.badge_background;
	/**
	 * This is the only field in this block taken from R.layout; every other one comes from
	 * R.drawable. Code that treats all of these as drawables must not pass this one to a drawable
	 * loader.
	 */
	public static int bottom_navigation_button = R.layout.bottom_navigation_button;
	public static int cardBottom = R.drawable.card_bottom;
	public static int cardMiddle = R.drawable.card_middle;
	public static int cardSingle = R.drawable.card_single;
	public static int cardTop = R.drawable.card_top;
	public static int defaultImageQualityLevel = R.drawable.default_image_quality_level;
	public static int default_country_flag = R.drawable.default_country_flag;
	public static int emptyAll = R.drawable.empty_all;
	public static int emptyMobile = R.drawable.empty_mobile;
	public static int error_icon = R.drawable.error_icon;
	/**
	 * Each flag field points at a distinct drawable whose resource name ends in the same
	 * two-letter suffix as the field. A caller choosing a flag by suffix has only the suffixes
	 * listed here to pick from, and anything else needs default_country_flag above.
	 */
	public static int flagAu = R.drawable.flag_au;
	public static int flagBe = R.drawable.flag_be;
	public static int flagBr = R.drawable.flag_br;
	public static int flagDe = R.drawable.flag_de;
	public static int flagFr = R.drawable.flag_fr;
	public static int flagGb = R.drawable.flag_gb;
	public static int flagIn = R.drawable.flag_in;
	public static int flagJp = R.drawable.flag_jp;
	public static int flagKr = R.drawable.flag_kr;
	public static int flagNl = R.drawable.flag_nl;
	public static int flagSg = R.drawable.flag_sg;
	public static int flagUs = R.drawable.flag_us;
	public static int foregroundAll = R.drawable.foreground_all;
	public static int foregroundMobile = R.drawable.foreground_mobile;
	public static int gamesIcon = R.drawable.games_icon;
	public static int headerIcon = R.drawable.header_icon;
	/**
	 * The ic_ fields keep the resource name unchanged as the field name, unlike the camelCase
	 * fields that rename it.
	 */
	public static int ic_device = R.drawable.ic_device;
	public static int ic_facebook = R.drawable.ic_facebook;
	public static int ic_instagram = R.drawable.ic_instagram;
	public static int ic_phone = R.drawable.ic_phone;
	public static int ic_router = R.drawable.ic_router;
	public static int ic_samsung_device = R.drawable.ic_samsung_device;
	public static int ic_tablet = R.drawable.ic_tablet;
	public static int ic_unknown_device = R.drawable.ic_unknown_device;
	public static int ic_wikipedia = R.drawable.ic_wikipedia;
	public static int iconAlert = R.drawable.icon_alert;
	public static int iconBoost = R.drawable.icon_boost;
	public static int iconData = R.drawable.icon_data;
	public static int iconDefault = R.drawable.icon_default;
	/**
	 * iconFallback and iconFallbackLight point at two separate drawables, so choosing between them
	 * is left to the caller.
	 */
	public static int iconFallback = R.drawable.icon_fallback;
	public static int iconFallbackLight = R.drawable.icon_fallback_light;
	public static int iconPrivacyDisabled = R.drawable.icon_privacy_disabled;
	public static int iconPrivacyUds = R.drawable.icon_privacy_uds;
	public static int iconPrivacyWarning = R.drawable.icon_privacy_warning;
	public static int iconSavings = R.drawable.icon_savings;
	public static int iconWarn = R.drawable.icon_warn;
	/**
	 * notificationIcon and notification_icon, on the next line, both start with the same value
	 * from R.drawable.notification_icon. They are still two independent fields, so reassigning one
	 * leaves the other unchanged.
	 */
	public static int notificationIcon = R.drawable.notification_icon;
	public static int notification_icon = R.drawable.notification_icon;
	public static int overlayBadge = R.drawable.overlay_badge;
	/**
	 * overlayBadge and overlayBadgeMirrored are separate resources. A caller wanting the mirrored
	 * look must pick this field, since nothing here flips the plain badge.
	 */
	public static int overlayBadgeMirrored = R.drawable.overlay_badge_mirrored;
	public static int privacy_report_icon = R.drawable.privacy_report_icon;
	public static int privateDnsIcon = R.drawable.private_dns_icon;
	public static int protected_label_icon = R.drawable.protected_label_icon;
	public static int rateUsIcon = R.drawable.rate_us_icon;
	public static int savingsMobileIcon = R.drawable.savings_mobile_icon;
	public static int savingsSaved = R.drawable.savings_saved;
	public static int savingsUsed = R.drawable.savings_used;
	public static int savingsWifiIcon = R.drawable.savings_wifi_icon;
	/**
	 * The initializers run in the order written. A value read during initialization of another
	 * class that cycles back into this one could still be zero for fields below the point reached.
	 */
	public static int sbrowserIconBig = R.drawable.sbrowser_icon_big;
	public static int sunset_card_icon = R.drawable.sunset_card_icon;
	public static int switch_location_icon = R.drawable.switch_location_icon;
	public static int time_added_icon = R.drawable.time_added_icon;
	public static int unprotected_label_icon = R.drawable.unprotected_label_icon;
	public static int usageSecondary = R.drawable.usage_secondary;
	public static int usedAppsIcon = R.drawable.used_apps_icon;
	public static int vpnNotSupportedIcon = R.drawable.vpn_not_supported_icon;
	public static int vpn_dialog_icon = R.drawable.vpn_dialog_icon;
	public static int wallpaperPlaceholder = R.drawable.wallpaper_placeholder;
	/**
	 * This is the last initializer. Once it has run, the class is fully initialized and every
	 * field holds its starting value until some caller assigns a new one.
	 */
	public static int webAppsIcon = R.drawable.web_apps_icon;
}
