/*
 * Int constants for layout resources, one per layout name. The 58 values run from 2130903040 to
 * 2130903097 and rise by one from each field to the next in the order listed. The six buf fields
 * without an initializer fill the gaps at 2130903065 to 2130903068, 2130903070 and 2130903074 from
 * the static block.
 */
package com.galvinia.buf3d;

// Resource ids of the layouts
public final class LayoutIds {
	/**
	 * Fields with an initializer are constant expressions, which javac copies into each class that
	 * reads them. Changing a value therefore also requires those classes to be rebuilt.
	 */
	public static final int abc_action_bar_title_item = 2130903040;
	public static final int abc_action_bar_up_container = 2130903041;
	public static final int abc_action_bar_view_list_nav_layout = 2130903042;
	public static final int abc_action_menu_item_layout = 2130903043;
	public static final int abc_action_menu_layout = 2130903044;
	public static final int abc_action_mode_bar = 2130903045;
	public static final int abc_action_mode_close_item_material = 2130903046;
	public static final int abc_activity_chooser_view = 2130903047;
	public static final int abc_activity_chooser_view_list_item = 2130903048;
	public static final int abc_alert_dialog_button_bar_material = 2130903049;
	public static final int abc_alert_dialog_material = 2130903050;
	public static final int abc_dialog_title_material = 2130903051;
	public static final int abc_expanded_menu_layout = 2130903052;
	public static final int abc_list_menu_item_checkbox = 2130903053;
	public static final int abc_list_menu_item_icon = 2130903054;
	public static final int abc_list_menu_item_layout = 2130903055;
	public static final int abc_list_menu_item_radio = 2130903056;
	public static final int abc_popup_menu_item_layout = 2130903057;
	public static final int abc_screen_content_include = 2130903058;
	public static final int abc_screen_simple = 2130903059;
	public static final int abc_screen_simple_overlay_action_mode = 2130903060;
	public static final int abc_screen_toolbar = 2130903061;
	public static final int abc_search_dropdown_item_icons_2line = 2130903062;
	public static final int abc_search_view = 2130903063;
	public static final int abc_select_dialog_material = 2130903064;
	/**
	 * Blank final: Java requires exactly one assignment in the static block, and dropping or
	 * repeating it fails to compile. Because it is not a constant variable, it cannot be a switch
	 * case label, and other classes read it at run time.
	 */
	public static final int bufabout;
	public static final int bufbase3d;
	public static final int bufbaseload;
	public static final int bufdownload_preference;
	public static final int bufexpjpg = 2130903069;
	public static final int bufexport;
	public static final int bufmaster = 2130903071;
	/**
	 * Buf3DActivity inflates its banner through R.layout.bufregister2, not through this field, so
	 * editing this value alone does not change that banner.
	 */
	public static final int bufregister2 = 2130903072;
	public static final int bufrow = 2130903073;
	public static final int bufseek_bar_preference;
	public static final int design_layout_snackbar = 2130903075;
	public static final int design_layout_snackbar_include = 2130903076;
	public static final int design_layout_tab_icon = 2130903077;
	public static final int design_layout_tab_text = 2130903078;
	public static final int design_menu_item_action_area = 2130903079;
	public static final int design_navigation_item = 2130903080;
	public static final int design_navigation_item_header = 2130903081;
	public static final int design_navigation_item_separator = 2130903082;
	public static final int design_navigation_item_subheader = 2130903083;
	public static final int design_navigation_menu = 2130903084;
	public static final int design_navigation_menu_item = 2130903085;
	public static final int notification_media_action = 2130903086;
	public static final int notification_media_cancel_action = 2130903087;
	public static final int notification_template_big_media = 2130903088;
	public static final int notification_template_big_media_narrow = 2130903089;
	public static final int notification_template_lines = 2130903090;
	public static final int notification_template_media = 2130903091;
	public static final int notification_template_part_chronometer = 2130903092;
	public static final int notification_template_part_time = 2130903093;
	public static final int select_dialog_item_material = 2130903094;
	public static final int select_dialog_multichoice_material = 2130903095;
	public static final int select_dialog_singlechoice_material = 2130903096;
	public static final int support_simple_spinner_dropdown_item = 2130903097;

	static {
		// Runs once, when LayoutIds is first initialized. Reading any of these fields triggers
		// that initialization, so normal access sees the assigned values.
		bufabout = 2130903065;
		bufbase3d = 2130903066;
		bufbaseload = 2130903067;
		bufdownload_preference = 2130903068;
		bufexport = 2130903070;
		bufseek_bar_preference = 2130903074;
	}
}
