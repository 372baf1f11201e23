package com.galvinia.buf3d;

// Resource ids of the drawables
public final class ResourceIds {
	/**
	 * As in LayoutIds, these are constants copied into the classes that use them. res/values/public.xml
	 * pins each drawable to its number here.
	 */
	public static final int bufaquamark = 2130837504;
	public static final int bufdirectory_icon = 2130837505;
	public static final int bufdirectory_up = 2130837506;
	public static final int bufmenu_cardboard = 2130837507;
	public static final int bufmenu_nocardboard = 2130837508;
	public static final int bufradiobutton_more = 2130837509;
}
