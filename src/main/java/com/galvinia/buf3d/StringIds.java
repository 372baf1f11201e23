/*
 * Holds a flat table of named int identifiers, all sharing the upper half 0x7f0c and running from
 * 0x7f0c0000 up to 0x7f0c00cf. Other code only reads these fields, and the class keeps no mutable
 * state. Some fields get their value in their declaration. The rest are blank finals that the
 * static initializer at the bottom fills in. The difference matters to callers: only the first
 * kind are compile-time constants. Both kinds hold their final value once class initialization
 * finishes, before any outside read can see them.
 */
package com.galvinia.buf3d;

/**
 * Only static final fields are declared, so the class is a namespace of values and never needs an
 * instance. When adding an entry, pick a value unused in the 0x7f0c range, because nothing here
 * checks for duplicates.
 */
public final class StringIds {

/**
 * Declarations follow name order by character code, not value order. That is why the capitalised
 * Browse sorts ahead of every lower-case name, and why numbers jump around down the list. For
 * example, Browse is 0x7f0c00bc while the next field is 0x7f0c0001.
 */
public static final int Browse = 0x7f0c00bc;
public static final int abc_action_bar_home_description = 0x7f0c0001;
public static final int abc_action_bar_home_description_format = 0x7f0c0005;
public static final int abc_action_bar_home_subtitle_description_format = 0x7f0c0006;
public static final int abc_action_bar_up_description = 0x7f0c0002;
public static final int abc_action_menu_overflow_description = 0x7f0c0003;
public static final int abc_action_mode_done = 0x7f0c0000;
public static final int abc_activity_chooser_view_see_all = 0x7f0c000e;
public static final int abc_activitychooserview_choose_application = 0x7f0c000d;
public static final int abc_capital_off = 0x7f0c0013;
public static final int abc_capital_on = 0x7f0c0012;
public static final int abc_search_hint = 0x7f0c0008;
public static final int abc_searchview_description_clear = 0x7f0c000a;
public static final int abc_searchview_description_query = 0x7f0c0009;
public static final int abc_searchview_description_search = 0x7f0c0007;
public static final int abc_searchview_description_submit = 0x7f0c000b;
public static final int abc_searchview_description_voice = 0x7f0c000c;
public static final int abc_shareactionprovider_share_with = 0x7f0c0010;
public static final int abc_shareactionprovider_share_with_application = 0x7f0c000f;
public static final int abc_toolbar_collapse_description = 0x7f0c0004;
public static final int aboutLdraw = 0x7f0c00c1;
public static final int aboutText = 0x7f0c00bf;
public static final int admob_click = 0x7f0c00c3;
public static final int admob_quedan1 = 0x7f0c00c4;
public static final int admob_quedan2 = 0x7f0c00c5;
public static final int appbar_scrolling_view_behavior = 0x7f0c0014;
/**
 * First blank final: it has no initializer here, so Java requires exactly one assignment in the
 * static block below. Deleting that assignment, or adding a second one, or also giving it an
 * initializer here, is a compile error.
 */
public static final int button_askDownloadLib;
public static final int button_askReDownloadLib;
public static final int button_downloadLib;
public static final int button_onlineLib;
public static final int cat_compression;
public static final int cat_other;
/**
 * cat_quality is initialized inline, unlike its neighbours cat_compression and cat_other. So it is
 * a constant expression and can serve as a switch case label, while those two cannot.
 */
public static final int cat_quality = 0x7f0c002f;
public static final int cat_view;
public static final int character_counter_pattern = 0x7f0c0015;
public static final int com_galvinia_buf3d_Buf3DActivity = 0x7f0c00ce;
public static final int com_galvinia_buf3d_Buf3DWallpaperService = 0x7f0c00cf;
public static final int decreasePart = 0x7f0c00bb;
public static final int decreaseStep = 0x7f0c00b9;
public static final int dlgtitle_animation = 0x7f0c0045;
/**
 * export_ko, export_ok and export_wait are blank finals whose values are 0x7f0c009f, 0x7f0c009e
 * and 0x7f0c009d. They sit just below export_to at 0x7f0c00a0 and export_triangles at 0x7f0c00a1,
 * so the five export values form one run.
 */
public static final int export_ko;
public static final int export_ok;
public static final int export_to = 0x7f0c00a0;
public static final int export_triangles = 0x7f0c00a1;
public static final int export_wait;
public static final int ga_trackingId = 0x7f0c00cd;
public static final int gotoWeb = 0x7f0c008f;
public static final int increasePart = 0x7f0c00ba;
public static final int increaseStep = 0x7f0c00b8;
public static final int ldrawPage = 0x7f0c008e;
public static final int loadModel;
public static final int menu2_sort;
public static final int menu2_sortDate;
public static final int menu2_sortName;
public static final int menu2_sortNameComplete;
public static final int menu_about;
public static final int menu_animation;
public static final int menu_animcontinous;
public static final int menu_animdynamic;
public static final int menu_animgyroscope;
public static final int menu_animstatic;
/**
 * menu_back and menu_home (0x7f0c0089 and 0x7f0c008b) are inline constants, but menu_exit between
 * them (0x7f0c008a) is assigned in the static block. A switch over menu ids can use case labels
 * for the first two but must test menu_exit with if/else.
 */
public static final int menu_back = 0x7f0c0089;
public static final int menu_blkswipe;
public static final int menu_cardboard;
public static final int menu_enableBoundWire;
public static final int menu_enableEnvReflections;
public static final int menu_enableFixedSun;
public static final int menu_enableFullWire;
/**
 * menu_enableWireFrame (0x7f0c00a5) is inline, while the neighbouring wire entries
 * menu_wireAutoColor (0xa4), menu_enableFullWire (0xa6) and menu_enableBoundWire (0xa7) are blank
 * finals. Code that uses this one embeds the value directly and must be rebuilt if it changes.
 */
public static final int menu_enableWireFrame = 0x7f0c00a5;
public static final int menu_exit;
public static final int menu_exp_3ds;
public static final int menu_exp_jpg;
public static final int menu_exp_ldr;
public static final int menu_exp_lwo;
public static final int menu_exp_mpd;
public static final int menu_exp_obj;
public static final int menu_exp_off;
public static final int menu_exp_parts;
public static final int menu_exp_pov;
public static final int menu_exp_stl;
public static final int menu_exp_stlascii;
public static final int menu_export;
public static final int menu_fullscreen;
public static final int menu_home = 0x7f0c008b;
public static final int menu_light;
public static final int menu_model;
public static final int menu_options;
public static final int menu_other;
public static final int menu_preview;
public static final int menu_restart;
public static final int menu_rotate;
/**
 * menu_rotateX, menu_rotateY and menu_rotateZ get the consecutive values 0x7f0c0082 to 0x7f0c0084
 * in the static block, right after menu_rotate at 0x7f0c0081.
 */
public static final int menu_rotateX;
public static final int menu_rotateY;
public static final int menu_rotateZ;
public static final int menu_settings = 0x7f0c00bd;
public static final int menu_shader;
public static final int menu_share;
public static final int menu_showFps;
public static final int menu_sky;
public static final int menu_update;
public static final int menu_view;
public static final int menu_wallpaper;
public static final int menu_wireAutoColor;
public static final int msg1_buf3dp;
public static final int msg1_buf3dpSky;
public static final int msg2_buf3dp;
/**
 * msg3_buf3dp and msg4_buf3dp are inline at 0x7f0c00ac and 0x7f0c00ad, continuing the run that
 * msg1_buf3dp (0xa9), msg1_buf3dpSky (0xaa) and msg2_buf3dp (0xab) start in the static block.
 */
public static final int msg3_buf3dp = 0x7f0c00ac;
public static final int msg4_buf3dp = 0x7f0c00ad;
public static final int msg_backImageNotImplemented = 0x7f0c0062;
public static final int msg_backImageNotRun = 0x7f0c0063;
public static final int msg_buildNews = 0x7f0c0066;
public static final int msg_buildRepository = 0x7f0c0065;
public static final int msg_choosewallpaper;
public static final int msg_closeDlgWait;
public static final int msg_customStr;
public static final int msg_default;
public static final int msg_dontAskMee;
public static final int msg_exit;
public static final int msg_exit_or_models = 0x7f0c00b0;
public static final int msg_invisibleSeekParts;
public static final int msg_loading;
public static final int msg_needRestart;
public static final int msg_newupdate;
public static final int msg_noconnect;
public static final int msg_noupdate;
public static final int msg_okupdate;
public static final int msg_previewCreated;
public static final int msg_reloadModel;
public static final int msg_runGLES3 = 0x7f0c006f;
public static final int openMenu = 0x7f0c00b7;
public static final int register2 = 0x7f0c00c0;
public static final int status_bar_notification_info_overflow = 0x7f0c0011;
public static final int summary_advancedVideo;
/**
 * Many title_/summary_ pairs take adjacent values with the title first. For example,
 * title_animation is 0x7f0c0046 and summary_animation is 0x7f0c0047, and
 * title_autoQuality/summary_autoQuality are 0x30/0x31. The pattern is not a rule: title_glversion
 * is 0x24, title_listglversion 0x25 and summary_glversion 0x26.
 */
public static final int summary_animation = 0x7f0c0047;
public static final int summary_antialiasSamples;
public static final int summary_autoQuality = 0x7f0c0031;
public static final int summary_backcolor;
public static final int summary_backimage = 0x7f0c0038;
public static final int summary_basecolor;
public static final int summary_clearCache;
public static final int summary_configColors;
public static final int summary_configStud;
public static final int summary_default;
public static final int summary_disableShowMultires = 0x7f0c001b;
public static final int summary_finalResort = 0x7f0c001d;
public static final int summary_fps;
public static final int summary_glversion;
public static final int summary_memMb;
public static final int summary_onlineOfficialExin = 0x7f0c0058;
public static final int summary_onlineOfficialLDraw;
public static final int summary_onlineOfficialTente3D = 0x7f0c0056;
public static final int summary_onlineUnOfficialLDraw;
public static final int summary_preview = 0x7f0c004c;
public static final int summary_processors = 0x7f0c0019;
public static final int summary_qualityValue = 0x7f0c0033;
public static final int summary_restartView = 0x7f0c002a;
public static final int summary_scalefct;
public static final int summary_shader = 0x7f0c0044;
public static final int summary_smoothang;
public static final int summary_usecache;
public static final int summary_usemultiprocessor;
public static final int summary_vMemMb = 0x7f0c002e;
public static final int summary_wirecolor;
public static final int summary_wiresize;
public static final int title_activity_account = 0x7f0c00c2;
public static final int title_activity_load_model = 0x7f0c00be;
public static final int title_advancedVideo;
public static final int title_alertClearCache;
public static final int title_animation = 0x7f0c0046;
public static final int title_antialiasSamples;
public static final int title_autoQuality = 0x7f0c0030;
public static final int title_backcolor;
public static final int title_backimage = 0x7f0c0037;
public static final int title_basecolor;
public static final int title_catModel = 0x7f0c0027;
public static final int title_clearCache;
public static final int title_configColors;
public static final int title_configStud;
public static final int title_default;
public static final int title_disableShowMultires = 0x7f0c001a;
public static final int title_downloadOrOnline;
public static final int title_finalResort = 0x7f0c001c;
public static final int title_fps;
public static final int title_glversion;
public static final int title_listProcessors = 0x7f0c0018;
public static final int title_listglversion;
public static final int title_memMb;
public static final int title_modelName = 0x7f0c0028;
public static final int title_onlineOfficialExin = 0x7f0c0057;
public static final int title_onlineOfficialLDraw;
public static final int title_onlineOfficialTente3D = 0x7f0c0055;
public static final int title_onlineUnOfficialLDraw;
public static final int title_preview = 0x7f0c004b;
/**
 * title_processors (0x17), title_listProcessors (0x18) and summary_processors (0x19) are another
 * case where an extra entry sits between a title and its summary.
 */
public static final int title_processors = 0x7f0c0017;
public static final int title_qualityValue = 0x7f0c0032;
public static final int title_recent = 0x7f0c0050;
public static final int title_restartView = 0x7f0c0029;
public static final int title_scalefct;
public static final int title_shader = 0x7f0c0043;
public static final int title_share = 0x7f0c008c;
public static final int title_smoothang;
public static final int title_update = 0x7f0c0064;
public static final int title_usecache;
public static final int title_usemultiprocessor;
public static final int title_vMemMb = 0x7f0c002d;
public static final int title_wirecolor;
public static final int title_wiresize;
public static final int webPage = 0x7f0c008d;

static {
// Each statement here assigns a literal, and no field reads another, so the order of the
// statements has no effect. They follow the same name order as the declarations. All of them run
// once, during class initialization, before any other class can read the fields.
button_askDownloadLib = 0x7f0c005f;
button_askReDownloadLib = 0x7f0c0060;
button_downloadLib = 0x7f0c005d;
button_onlineLib = 0x7f0c005e;
cat_compression = 0x7f0c0016;
cat_other = 0x7f0c0048;
cat_view = 0x7f0c0036;
export_ko = 0x7f0c009f;
export_ok = 0x7f0c009e;
export_wait = 0x7f0c009d;
loadModel = 0x7f0c0090;
menu2_sort = 0x7f0c00c6;
menu2_sortDate = 0x7f0c00c7;
menu2_sortName = 0x7f0c00c8;
menu2_sortNameComplete = 0x7f0c00c9;
menu_about = 0x7f0c0088;
menu_animation = 0x7f0c007a;
menu_animcontinous = 0x7f0c007d;
menu_animdynamic = 0x7f0c007c;
menu_animgyroscope = 0x7f0c007e;
menu_animstatic = 0x7f0c007b;
menu_blkswipe = 0x7f0c0071;
menu_cardboard = 0x7f0c0070;
menu_enableBoundWire = 0x7f0c00a7;
menu_enableEnvReflections = 0x7f0c00a2;
menu_enableFixedSun = 0x7f0c00a3;
menu_enableFullWire = 0x7f0c00a6;
// menu_exit is set here to 0x7f0c008a, between the inline menu_back (0x89) and menu_home (0x8b).
// Moving this value into the declaration would turn it into a constant expression.
menu_exit = 0x7f0c008a;
// The export menu entries fill one contiguous block: menu_export is 0x91, then stl 0x92, stlascii
// 0x93, off 0x94, obj 0x95, pov 0x96, 3ds 0x97, lwo 0x98, parts 0x99, ldr 0x9a, mpd 0x9b and jpg
// 0x9c. The block continues straight into export_wait at 0x9d. Code that tests a range of these
// values would depend on that layout.
menu_exp_3ds = 0x7f0c0097;
menu_exp_jpg = 0x7f0c009c;
menu_exp_ldr = 0x7f0c009a;
menu_exp_lwo = 0x7f0c0098;
menu_exp_mpd = 0x7f0c009b;
menu_exp_obj = 0x7f0c0095;
menu_exp_off = 0x7f0c0094;
menu_exp_parts = 0x7f0c0099;
menu_exp_pov = 0x7f0c0096;
menu_exp_stl = 0x7f0c0092;
menu_exp_stlascii = 0x7f0c0093;
menu_export = 0x7f0c0091;
menu_fullscreen = 0x7f0c0075;
menu_light = 0x7f0c0074;
menu_model = 0x7f0c0078;
menu_options = 0x7f0c0080;
menu_other = 0x7f0c0072;
menu_preview = 0x7f0c0085;
menu_restart = 0x7f0c0079;
menu_rotate = 0x7f0c0081;
menu_rotateX = 0x7f0c0082;
menu_rotateY = 0x7f0c0083;
menu_rotateZ = 0x7f0c0084;
menu_shader = 0x7f0c0076;
menu_share = 0x7f0c0087;
menu_showFps = 0x7f0c00a8;
menu_sky = 0x7f0c0077;
menu_update = 0x7f0c0086;
menu_view = 0x7f0c0073;
menu_wallpaper = 0x7f0c007f;
menu_wireAutoColor = 0x7f0c00a4;
// These msg1/msg2 values (0xa9 to 0xab) come right after menu_showFps at 0xa8 and lead into the
// inline msg3/msg4 pair.
msg1_buf3dp = 0x7f0c00a9;
msg1_buf3dpSky = 0x7f0c00aa;
msg2_buf3dp = 0x7f0c00ab;
msg_choosewallpaper = 0x7f0c00b1;
msg_closeDlgWait = 0x7f0c00cb;
msg_customStr = 0x7f0c00cc;
msg_default = 0x7f0c004f;
msg_dontAskMee = 0x7f0c0061;
msg_exit = 0x7f0c00af;
msg_invisibleSeekParts = 0x7f0c00ca;
msg_loading = 0x7f0c00ae;
msg_needRestart = 0x7f0c00b6;
msg_newupdate = 0x7f0c00b2;
msg_noconnect = 0x7f0c00b5;
msg_noupdate = 0x7f0c00b4;
msg_okupdate = 0x7f0c00b3;
msg_previewCreated = 0x7f0c0067;
msg_reloadModel = 0x7f0c0068;
// The summary_ and title_ assignments that follow complete the pairs whose other half may be
// inline above. For example, summary_advancedVideo is 0x1f here and title_advancedVideo is 0x1e
// further down, while summary_qualityValue and title_qualityValue are both inline.
summary_advancedVideo = 0x7f0c001f;
summary_antialiasSamples = 0x7f0c0023;
summary_backcolor = 0x7f0c003a;
summary_basecolor = 0x7f0c003c;
summary_clearCache = 0x7f0c005a;
summary_configColors = 0x7f0c006c;
summary_configStud = 0x7f0c006e;
summary_default = 0x7f0c004e;
summary_fps = 0x7f0c0035;
summary_glversion = 0x7f0c0026;
summary_memMb = 0x7f0c002c;
summary_onlineOfficialLDraw = 0x7f0c0052;
summary_onlineUnOfficialLDraw = 0x7f0c0054;
summary_scalefct = 0x7f0c006a;
summary_smoothang = 0x7f0c0042;
summary_usecache = 0x7f0c004a;
summary_usemultiprocessor = 0x7f0c0021;
summary_wirecolor = 0x7f0c003e;
summary_wiresize = 0x7f0c0040;
title_advancedVideo = 0x7f0c001e;
title_alertClearCache = 0x7f0c005b;
title_antialiasSamples = 0x7f0c0022;
title_backcolor = 0x7f0c0039;
title_basecolor = 0x7f0c003b;
title_clearCache = 0x7f0c0059;
title_configColors = 0x7f0c006b;
title_configStud = 0x7f0c006d;
title_default = 0x7f0c004d;
title_downloadOrOnline = 0x7f0c005c;
title_fps = 0x7f0c0034;
title_glversion = 0x7f0c0024;
title_listglversion = 0x7f0c0025;
title_memMb = 0x7f0c002b;
title_onlineOfficialLDraw = 0x7f0c0051;
title_onlineUnOfficialLDraw = 0x7f0c0053;
title_scalefct = 0x7f0c0069;
title_smoothang = 0x7f0c0041;
title_usecache = 0x7f0c0049;
title_usemultiprocessor = 0x7f0c0020;
title_wirecolor = 0x7f0c003d;
// The last assignment sets title_wiresize to 0x7f0c003f, one below summary_wiresize at 0x40. Once
// it runs, every blank final declared above has its value.
title_wiresize = 0x7f0c003f;
}
}
