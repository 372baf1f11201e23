/*
 * Int constants for view resource ids, one per view name, listed by name rather than by value. Of
 * the 169 fields, 141 have an initializer and are compile-time constants. The other 28 are blank
 * finals assigned in the static block and read at run time. Values span 2131427328 for home to
 * 2131427496 for end_padder.
 */
package com.galvinia.buf3d;

// Resource ids of the views
public final class ViewIds {
	/**
	 * Initialized fields are constant expressions that javac copies into each class reading them,
	 * so a changed value also requires those classes to be rebuilt. Since each is a plain int, a
	 * swapped value still compiles but names a different view.
	 */
	public static final int action0 = 2131427484;
	public static final int action_bar = 2131427417;
	public static final int action_bar_activity_content = 2131427331;
	public static final int action_bar_container = 2131427416;
	public static final int action_bar_root = 2131427412;
	public static final int action_bar_spinner = 2131427330;
	public static final int action_bar_subtitle = 2131427386;
	public static final int action_bar_title = 2131427385;
	public static final int action_context_bar = 2131427418;
	public static final int action_divider = 2131427488;
	public static final int action_menu_divider = 2131427333;
	public static final int action_menu_presenter = 2131427334;
	public static final int action_mode_bar = 2131427414;
	public static final int action_mode_bar_stub = 2131427413;
	public static final int action_mode_close_button = 2131427387;
	public static final int activity_chooser_view_content = 2131427388;
	public static final int alertTitle = 2131427400;
	public static final int always = 2131427354;
	public static final int base3dLay = 2131427439;
	/**
	 * Blank final: without exactly one assignment in the static block the class fails to compile.
	 * It is not a constant variable, so a switch cannot use it as a case label.
	 */
	public static final int basetoolbar;
	public static final int beginning = 2131427359;
	public static final int bottom = 2131427367;
	/**
	 * With exportLay at 2131427463, the export fields, butExport and butCancel make a run of seven
	 * consecutive ids: exportSeekLayout 2131427464, exportTxtTriangles 2131427465, exportSeekBar
	 * 2131427466, exportTxtName 2131427467, butExport 2131427468 and butCancel 2131427469.
	 */
	public static final int butCancel;
	public static final int butDownload;
	public static final int butExport;
	/**
	 * The four step and part button ids are 2131427447 for left step, 2131427448 for left part,
	 * 2131427451 for right part and 2131427452 for right step. textFps at 2131427449 and seekParts
	 * at 2131427450 sit between them.
	 */
	public static final int buttonLeftPart;
	public static final int buttonLeftStep;
	public static final int buttonPanel = 2131427395;
	public static final int buttonRightPart;
	public static final int buttonRightStep;
	public static final int cancel_action = 2131427485;
	public static final int center = 2131427365;
	public static final int center_horizontal = 2131427368;
	public static final int center_vertical = 2131427369;
	public static final int checkbox = 2131427409;
	public static final int chkJpg;
	public static final int chronometer = 2131427491;
	public static final int clip_horizontal = 2131427370;
	public static final int clip_vertical = 2131427371;
	public static final int collapseActionView = 2131427355;
	public static final int container = 2131427470;
	public static final int contentPanel = 2131427401;
	public static final int cursorsLay;
	public static final int custom = 2131427407;
	public static final int customPanel = 2131427406;
	public static final int decor_content_parent = 2131427415;
	public static final int default_activity_button = 2131427391;
	public static final int design_menu_item_action_area = 2131427483;
	public static final int design_menu_item_action_area_stub = 2131427482;
	public static final int design_menu_item_text = 2131427481;
	public static final int design_navigation_view = 2131427480;
	public static final int disableHome = 2131427342;
	/**
	 * edWidth is 2131427459 and edHeight is 2131427460, between spinPredefDisplay at 2131427458
	 * and chkJpg at 2131427461.
	 */
	public static final int edHeight;
	public static final int edWidth;
	public static final int edit_query = 2131427419;
	public static final int emptySpace = 2131427441;
	public static final int end = 2131427360;
	public static final int end_padder = 2131427496;
	public static final int enterAlways = 2131427378;
	public static final int enterAlwaysCollapsed = 2131427379;
	public static final int exitUntilCollapsed = 2131427380;
	public static final int expand_activities_button = 2131427389;
	public static final int expanded_menu = 2131427408;
	public static final int exportLay = 2131427463;
	public static final int exportLayJpg;
	public static final int exportSeekBar;
	public static final int exportSeekLayout;
	public static final int exportTxtName;
	public static final int exportTxtTriangles;
	public static final int fill = 2131427366;
	public static final int fill_horizontal = 2131427372;
	public static final int fill_vertical = 2131427373;
	public static final int fixed = 2131427363;
	public static final int home = 2131427328;
	public static final int homeAsUp = 2131427343;
	public static final int icon = 2131427393;
	public static final int ifRoom = 2131427356;
	public static final int image = 2131427390;
	public static final int imageView1 = 2131427433;
	public static final int imageView2 = 2131427437;
	public static final int info = 2131427495;
	public static final int layBanner = 2131427471;
	public static final int layCustom;
	public static final int left = 2131427374;
	public static final int line1 = 2131427489;
	public static final int line3 = 2131427493;
	public static final int linearLay = 2131427442;
	public static final int listMode = 2131427339;
	public static final int list_item = 2131427392;
	public static final int main_layout = 2131427453;
	public static final int media_actions = 2131427487;
	public static final int middle = 2131427361;
	public static final int mini = 2131427362;
	public static final int multiply = 2131427349;
	public static final int navigation_header_container = 2131427479;
	public static final int never = 2131427357;
	public static final int none = 2131427344;
	public static final int normal = 2131427340;
	public static final int parallax = 2131427383;
	public static final int parentPanel = 2131427397;
	public static final int pin = 2131427384;
	public static final int progress_circular = 2131427335;
	public static final int progress_horizontal = 2131427336;
	public static final int radio = 2131427411;
	public static final int relativeLayout1 = 2131427432;
	public static final int right = 2131427375;
	public static final int screen = 2131427350;
	public static final int scroll = 2131427381;
	public static final int scrollIndicatorDown = 2131427405;
	public static final int scrollIndicatorUp = 2131427402;
	public static final int scrollView = 2131427403;
	public static final int scrollView1 = 2131427443;
	public static final int scrollable = 2131427364;
	public static final int search_badge = 2131427421;
	public static final int search_bar = 2131427420;
	public static final int search_button = 2131427422;
	public static final int search_close_btn = 2131427427;
	public static final int search_edit_frame = 2131427423;
	public static final int search_go_btn = 2131427429;
	public static final int search_mag_icon = 2131427424;
	public static final int search_plate = 2131427425;
	public static final int search_src_text = 2131427426;
	public static final int search_voice_btn = 2131427430;
	/**
	 * The four seekBarPref ids run from 2131427473 for the value, through 2131427474 for right
	 * units and 2131427475 for left units, to 2131427476 for the bar container.
	 */
	public static final int seekBarPrefBarContainer;
	public static final int seekBarPrefUnitsLeft;
	public static final int seekBarPrefUnitsRight;
	public static final int seekBarPrefValue;
	public static final int seekParts;
	public static final int seekQuality;
	public static final int select_dialog_listview = 2131427431;
	public static final int shortcut = 2131427410;
	public static final int showCustom = 2131427345;
	public static final int showHome = 2131427346;
	public static final int showTitle = 2131427347;
	public static final int snackbar_action = 2131427478;
	public static final int snackbar_text = 2131427477;
	public static final int snap = 2131427382;
	public static final int spacer = 2131427396;
	public static final int spinPredefDisplay;
	public static final int split_action_bar = 2131427332;
	public static final int src_atop = 2131427351;
	public static final int src_in = 2131427352;
	public static final int src_over = 2131427353;
	public static final int start = 2131427376;
	public static final int status_bar_latest_event_content = 2131427486;
	public static final int subCursorsLay = 2131427446;
	public static final int submit_area = 2131427428;
	public static final int tabMode = 2131427341;
	/**
	 * tab_layout at 2131427455 and toolbar at 2131427454 sit next to butDownload at 2131427456.
	 */
	public static final int tab_layout;
	public static final int text = 2131427494;
	public static final int text2 = 2131427492;
	public static final int textFps;
	public static final int textSpacerNoButtons = 2131427404;
	public static final int textView1 = 2131427434;
	public static final int textView2 = 2131427435;
	public static final int textView3 = 2131427436;
	public static final int textView4 = 2131427438;
	public static final int time = 2131427490;
	public static final int title = 2131427394;
	public static final int title_template = 2131427399;
	public static final int toolbar;
	public static final int top = 2131427377;
	public static final int topPanel = 2131427398;
	public static final int up = 2131427329;
	public static final int useLogo = 2131427348;
	public static final int userID = 2131427472;
	public static final int view_offset_helper = 2131427337;
	public static final int withText = 2131427358;
	public static final int wrap_content = 2131427338;

	static {
		// Runs once, when ViewIds is first initialized. Because these 28 fields are not constant
		// variables, every read from another class goes through the field rather than a copied
		// value. Changing a value here therefore takes effect without rebuilding the readers.
		basetoolbar = 2131427440;
		butCancel = 2131427469;
		butDownload = 2131427456;
		butExport = 2131427468;
		buttonLeftPart = 2131427448;
		buttonLeftStep = 2131427447;
		buttonRightPart = 2131427451;
		buttonRightStep = 2131427452;
		chkJpg = 2131427461;
		cursorsLay = 2131427445;
		edHeight = 2131427460;
		edWidth = 2131427459;
		exportLayJpg = 2131427457;
		exportSeekBar = 2131427466;
		exportSeekLayout = 2131427464;
		exportTxtName = 2131427467;
		exportTxtTriangles = 2131427465;
		layCustom = 2131427444;
		seekBarPrefBarContainer = 2131427476;
		seekBarPrefUnitsLeft = 2131427475;
		seekBarPrefUnitsRight = 2131427474;
		seekBarPrefValue = 2131427473;
		seekParts = 2131427450;
		seekQuality = 2131427462;
		spinPredefDisplay = 2131427458;
		tab_layout = 2131427455;
		textFps = 2131427449;
		toolbar = 2131427454;
	}
}
