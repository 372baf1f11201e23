/*
 * Settings activity that builds its whole preference tree in code and rebuilds it when stored
 * values change underneath it: after a reset to defaults and after a download prompt or download
 * ends. The activity is the dismiss listener for both download rows, and onDismiss stores in each
 * row's checkbox whether its archive is missing, so checked means not downloaded. The prefs field
 * must name the same storage the PreferenceManager writes to, which onCreate arranges before the
 * first build. Each build replaces the screen and download-row fields with the new objects.
 */
package com.galvinia.pfrepdlg;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.galvinia.buf3d.StringIds;
import com.galvinia.ldraw.LDrawLoader;

public class WinScnPreferences extends PreferenceActivity implements DialogInterface.OnDismissListener {
	/**
	 * Labels and stored values are paired by index, so both arrays must keep the same length and
	 * order.
	 */
	static final CharSequence advancedVideoEntries[]= {"Safe Mode", "Vertex Data to Video","Matrix Data to Video", "Vertex&Matrix to Video"};
	static final String advancedVideoValues[]= {"0", "1","2","3"};

	/**
	 * Paired by index with glVersionValues; the list stores the value string, not the label.
	 */
	static final CharSequence glVersionEntries[]= {"GLES 1.1", "GLES 2.0", "GLES 3.0"};
	static final String glVersionValues[]= {"10", "20","1000"};

	/**
	 * Ordered by sample count, so buildPreferenceScreen can cut entries off the end to match
	 * GlRenderer.maxSamples.
	 */
	static final CharSequence antialiasEntries[]= { "None", "2 Samples", "4 Samples", "8 Samples", "16 Samples"};
	static final String antialiasValues[]= {"0", "2","4","8","16"};

	/**
	 * Same storage the rows write to; onDismiss and ResetConfirmListener edit values through it
	 * directly.
	 */
	protected SharedPreferences prefs;
	PreferenceScreen screen;
	/**
	 * Download rows from the latest build; onDismiss asks the two LDraw rows whether their archive
	 * exists.
	 */
	DownloadPreference onlineOfficialPref,onlineUnOfficialPref,onlineOfficialTente3DPref,onlineOfficialExinPref;
	Preference wireColorPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// A saved "PrefName" selects a named preferences file. It is set on the PreferenceManager
	// before the screen is built, so the rows read and write that file, and prefs opens the same
	// one.
	if (savedInstanceState!=null && savedInstanceState.containsKey("PrefName")) {
		getPreferenceManager().setSharedPreferencesName(savedInstanceState.getString("PrefName"));
		prefs = getSharedPreferences(savedInstanceState.getString("PrefName"), MODE_PRIVATE);
		}
		else
			prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		setPreferenceScreen(buildPreferenceScreen());
		// ListKeyHandler receives the activity and handles key events on the settings list.
		getListView().setOnKeyListener(new ListKeyHandler(this));
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }

    /**
     * Creates a new screen and new row objects on every call, storing the screen and download rows
     * in fields; onCreate, ResetConfirmListener and onDismiss each pass the result to
     * setPreferenceScreen.
     */
    public PreferenceScreen buildPreferenceScreen()  {
    	screen = getPreferenceManager().createPreferenceScreen(this);
		SettingItem tmpPref;

    	PreferenceCategory compressionCat = new PreferenceCategory(this);
    	compressionCat.setTitle(StringIds.cat_compression);
    	screen.addPreference(compressionCat);

    	//use processors off/on
    	CheckBoxPreference ckMultiproc = new CheckBoxPreference(this);
    	ckMultiproc.setKey("enableMultiprocessor");
    	ckMultiproc.setTitle(StringIds.title_usemultiprocessor);
    	ckMultiproc.setSummary(StringIds.summary_usemultiprocessor);
    	ckMultiproc.setDefaultValue(Boolean.TRUE);
    	compressionCat.addPreference(ckMultiproc);

    	// general memory settings
    	tmpPref = new SettingItem(this,1f,4,100);
    	tmpPref.suffix="%";
    	tmpPref.setKey("iPercentMem");
    	tmpPref.setTitle(StringIds.title_memMb);
    	tmpPref.setSummary(StringIds.summary_memMb);
	  	tmpPref.setDefaultValue(Integer.valueOf(50));
    	compressionCat.addPreference(tmpPref);

    	tmpPref = new SettingItem(this,0.1f,1,200);
    	tmpPref.suffix="fps";
	 	tmpPref.setKey("iFps");
    	tmpPref.setTitle(StringIds.title_fps);
    	tmpPref.setSummary(StringIds.summary_fps);
	  	tmpPref.setDefaultValue(Integer.valueOf(80));
    	compressionCat.addPreference(tmpPref);

    	PreferenceCategory viewCat = new PreferenceCategory(this);
    	viewCat.setTitle(StringIds.cat_view);
    	screen.addPreference(viewCat);

    	// color settings
    	Preference colPreference;
    	// One ColorPickerClickListener instance is shared by the three colour rows; each row's key
    	// names the stored value it edits.
    	ColorPickerClickListener colListener = new ColorPickerClickListener(this);

    	colPreference = new Preference(this);
    	colPreference.setTitle(StringIds.title_backcolor);
    	colPreference.setSummary(StringIds.summary_backcolor);
	 	colPreference.setKey("backColor");
	 	colPreference.setDefaultValue("#000000");
	 	colPreference.setOnPreferenceClickListener(colListener);
    	viewCat.addPreference(colPreference);

    	colPreference = new Preference(this);
    	colPreference.setTitle(StringIds.title_basecolor);
    	colPreference.setSummary(StringIds.summary_basecolor);
	 	colPreference.setKey("baseColor");
	 	colPreference.setDefaultValue("#000000");
	 	colPreference.setOnPreferenceClickListener(colListener);
    	viewCat.addPreference(colPreference);

    	wireColorPref = new Preference(this);
    	wireColorPref.setTitle(StringIds.title_wirecolor);
    	wireColorPref.setSummary(StringIds.summary_wirecolor);
	 	wireColorPref.setKey("wireColor");
	 	wireColorPref.setDefaultValue("#7F000000");
	 	wireColorPref.setOnPreferenceClickListener(colListener);
    	viewCat.addPreference(wireColorPref);

    	tmpPref = new SettingItem(this,1f,1,6);
    	tmpPref.suffix="Pixels";
	 	tmpPref.setKey("iWireSize");
    	tmpPref.setTitle(StringIds.title_wiresize);
    	tmpPref.setSummary(StringIds.summary_wiresize);
	  	tmpPref.setDefaultValue(Integer.valueOf(1));
    	viewCat.addPreference(tmpPref);

    	tmpPref = new SettingItem(this,1f,0,180);
    	tmpPref.suffix="\u00BA";
	 	tmpPref.setKey("iSmoothAng");
    	tmpPref.setTitle(StringIds.title_smoothang);
    	tmpPref.setSummary(StringIds.summary_smoothang);
	  	tmpPref.setDefaultValue(Integer.valueOf(6));
    	viewCat.addPreference(tmpPref);

    	// ldraw settings
    	PreferenceCategory ldrCat = new PreferenceCategory(this);
    	ldrCat.setTitle("Parts Library (Lego,Tente3D,...)");
    	screen.addPreference(ldrCat);

    	tmpPref = new SettingItem(this, 1f, 0, 6);
    	tmpPref.suffix = "LD Units";
	 	tmpPref.setKey("iSeamUnits");
    	tmpPref.setTitle(StringIds.title_scalefct);
    	tmpPref.setSummary(StringIds.summary_scalefct);
	  	tmpPref.setDefaultValue(Integer.valueOf(1));
    	ldrCat.addPreference(tmpPref);

 	    ListPreference ldrConfigPref = new ListPreference(this);
	    // Entries and stored values are the same LDrawLoader.configFiles array, so the stored
	    // value is the displayed name and the first file is the default.
	    ldrConfigPref.setEntries(LDrawLoader.configFiles);
	 	ldrConfigPref.setEntryValues(LDrawLoader.configFiles);
	 	ldrConfigPref.setDialogTitle(StringIds.title_configColors);
	 	ldrConfigPref.setKey("ldrConfigColors");
	 	ldrConfigPref.setTitle(StringIds.title_configColors);
	 	ldrConfigPref.setDefaultValue(LDrawLoader.configFiles[0]);
	 	ldrConfigPref.setSummary(StringIds.summary_configColors);
    	ldrCat.addPreference(ldrConfigPref);

 	    ListPreference ldrStudPref = new ListPreference(this);
	    // Same scheme as the colour config list, using LDrawLoader.studFiles.
	    ldrStudPref.setEntries(LDrawLoader.studFiles);
	 	ldrStudPref.setEntryValues(LDrawLoader.studFiles);
	 	ldrStudPref.setDialogTitle(StringIds.title_configStud);
	 	ldrStudPref.setKey("ldrConfigStud");
	 	ldrStudPref.setTitle(StringIds.title_configStud);
	 	ldrStudPref.setDefaultValue(LDrawLoader.studFiles[0]);
	 	ldrStudPref.setSummary(StringIds.summary_configStud);
    	ldrCat.addPreference(ldrStudPref);

	 	// A default of true means checked, which under onDismiss's convention marks the archive as
	 	// not downloaded; registering the activity as dismiss listener refreshes the row when the
	 	// prompt or progress dialog closes.
	 	onlineOfficialPref = new DownloadPreference(this);
		onlineOfficialPref.setKey("onlineOfficialLDraw");
		onlineOfficialPref.setTitle(StringIds.title_onlineOfficialLDraw);
		onlineOfficialPref.setSummary(StringIds.summary_onlineOfficialLDraw);
		onlineOfficialPref.setDefaultValue(true);
		onlineOfficialPref.setUrl("http://www.ldraw.org/library/updates/complete.zip");
		onlineOfficialPref.setDismissListener(this);
		// setShouldDisableView(false) keeps the row's view, including its download button, looking
		// enabled even when the preference itself is disabled.
		onlineOfficialPref.setShouldDisableView(false);

    	ldrCat.addPreference(onlineOfficialPref);

	 	onlineUnOfficialPref = new DownloadPreference(this);
		onlineUnOfficialPref.setKey("onlineUnOfficialLDraw");
		onlineUnOfficialPref.setTitle(StringIds.title_onlineUnOfficialLDraw);
		onlineUnOfficialPref.setSummary(StringIds.summary_onlineUnOfficialLDraw);
		onlineUnOfficialPref.setDefaultValue(true);
		onlineUnOfficialPref.setUrl("http://www.ldraw.org/library/unofficial/ldrawunf.zip");
		onlineUnOfficialPref.setDismissListener(this);
		onlineUnOfficialPref.setShouldDisableView(false);

    	ldrCat.addPreference(onlineUnOfficialPref);

    	PreferenceCategory customLdCat = new PreferenceCategory(this);

    	customLdCat.setTitle("Custom Library (Tente,Exin,VexIQ...)");
    	screen.addPreference(customLdCat);

		EditTextPreference customDir1Pref = new EditTextPreference(this);
		customDir1Pref.setKey("customDir1");
		customDir1Pref.setDialogTitle("Library A");
		customDir1Pref.setTitle("Custom Library A (Buf3D+ only)");
		customDir1Pref.setDefaultValue("");
		// Summary is the current prefix for slot 0 (slot 1 for Library B) from LDrawLibraryLoader,
		// read when the screen is built.
		customDir1Pref.setSummary(LDrawLibraryLoader.getPathPrefix(0));
		// Editable only when the app's package name contains the fixed marker string; otherwise
		// the row shows its summary but cannot be changed.
		customDir1Pref.setEnabled(getApplicationInfo().packageName.contains("com.galvinia.buf3dp"));
		customDir1Pref.setOnPreferenceChangeListener(new CustomLibraryAChangeListener(this));
    	customLdCat.addPreference(customDir1Pref);

		EditTextPreference customDir2Pref = new EditTextPreference(this);
		customDir2Pref.setKey("customDir2");
		customDir2Pref.setDialogTitle("Library B");
		customDir2Pref.setTitle("Custom Library B (Buf3D+ only)");
		customDir2Pref.setDefaultValue("");
		customDir2Pref.setSummary(LDrawLibraryLoader.getPathPrefix(1));
		customDir2Pref.setEnabled(getApplicationInfo().packageName.contains("com.galvinia.buf3dp"));
		customDir2Pref.setOnPreferenceChangeListener(new CustomLibraryBChangeListener(this));
    	customLdCat.addPreference(customDir2Pref);
    	
 	    ListPreference presetCustomPref = new ListPreference(this);
	    presetCustomPref.setEntries(LDrawLibraryLoader.sourceNames);
	 	presetCustomPref.setEntryValues(LDrawLibraryLoader.sourceNames);
	 	presetCustomPref.setDialogTitle("Predefined Library");
	 	presetCustomPref.setTitle("Predefined Custom Library");
	 	presetCustomPref.setDefaultValue(LDrawLibraryLoader.sourceNames[0]);
	 	// With no key set, the chosen preset is not stored in prefs; its change listener receives
	 	// both custom-directory rows.
	 	presetCustomPref.setOnPreferenceChangeListener(new PresetChangeListener(this,customDir1Pref,customDir2Pref));

    	customLdCat.addPreference(presetCustomPref);

    	
    	PreferenceCategory cardboardCat = new PreferenceCategory(this);
    	cardboardCat.setTitle("CardBoard");
    	screen.addPreference(cardboardCat);

    	tmpPref = new SettingItem(this,0.01f,-100,100);
    	tmpPref.suffix="factor X";
	 	tmpPref.setKey("iCenterX");
    	tmpPref.setTitle("Lens Center X");
    	tmpPref.setSummary("Lens eye center");
	  	tmpPref.setDefaultValue(0);
    	cardboardCat.addPreference(tmpPref);

    	tmpPref = new SettingItem(this,0.01f,-100,100);
    	tmpPref.suffix="factor Y";
	 	tmpPref.setKey("iCenterY");
    	tmpPref.setTitle("Lens Center Y");
    	tmpPref.setSummary("Lens eye center");
	  	tmpPref.setDefaultValue(0);
    	cardboardCat.addPreference(tmpPref);

    	tmpPref = new SettingItem(this,0.01f,0,100);
    	tmpPref.suffix="Distortion";
	 	tmpPref.setKey("iBarrelDistort");
    	tmpPref.setTitle("Lens Distortion");
    	tmpPref.setSummary("Lens Distortion");
	  	tmpPref.setDefaultValue(14);
    	cardboardCat.addPreference(tmpPref);

    	tmpPref = new SettingItem(this,0.01f,0,200);
    	tmpPref.suffix="Scale";
	 	tmpPref.setKey("iLensScale");
    	tmpPref.setTitle("Lens Scale");
    	tmpPref.setSummary("Lens Scale");
	  	// Unlike the other SettingItem rows, this default is a Float (1.0f), not an Integer.
	  	tmpPref.setDefaultValue(1.0f);
    	cardboardCat.addPreference(tmpPref);

    	tmpPref = new SettingItem(this,0.01f,0,100);
    	tmpPref.suffix="factor";
	 	tmpPref.setKey("iPupilarDist");
    	tmpPref.setTitle("Inter-Pupilar factor");
    	tmpPref.setSummary("Inter-Pupilar factor");
	  	tmpPref.setDefaultValue(6);
    	cardboardCat.addPreference(tmpPref);

    	PreferenceCategory otherCat = new PreferenceCategory(this);
    	otherCat.setTitle(StringIds.cat_other);
    	screen.addPreference(otherCat);

    	// The antialias list appears only when GlRenderer.maxSamples exceeds 1, and entries beyond
    	// the supported count are cut from the end: maxSamples 4 gives 5-1-1 = 3 entries (None, 2
    	// and 4 samples), 16 gives all 5, and 2 gives None and 2.
    	if (com.galvinia.render.GlRenderer.maxSamples > 1) {
	 	    ListPreference antialiasSamplesPref = new ListPreference(this);
	 	    int antialiasSize=antialiasEntries.length;
	 	    if (com.galvinia.render.GlRenderer.maxSamples <= 8) --antialiasSize;
	 	    if (com.galvinia.render.GlRenderer.maxSamples <= 4) --antialiasSize;
	 	    if (com.galvinia.render.GlRenderer.maxSamples <= 2) --antialiasSize;
	 	    CharSequence antialiasChar[]=new CharSequence[antialiasSize];
	 		String antialiasVal[]=new String[antialiasSize];
	 	    // Both arrays take the first antialiasSize items, so labels and values stay paired.
	 	    for(int i=0; i<antialiasSize; ++i) {antialiasChar[i]=antialiasEntries[i];antialiasVal[i]=antialiasValues[i];}

	 	    antialiasSamplesPref.setEntries(antialiasChar);
	 		antialiasSamplesPref.setEntryValues(antialiasVal);
	 		antialiasSamplesPref.setDialogTitle(StringIds.title_antialiasSamples);
	 		antialiasSamplesPref.setKey("samplesAntialias");
	 		antialiasSamplesPref.setTitle(StringIds.title_antialiasSamples);
	 		// Default "0" matches the first entry, which is kept at every trimmed size.
	 		antialiasSamplesPref.setDefaultValue("0");
	 		antialiasSamplesPref.setSummary(StringIds.summary_antialiasSamples);
	 		otherCat.addPreference(antialiasSamplesPref);
    	}

        ListPreference advancedVideoPref = new ListPreference(this);
	    advancedVideoPref.setEntries(advancedVideoEntries);
	 	advancedVideoPref.setEntryValues(advancedVideoValues);
	 	advancedVideoPref.setDialogTitle(StringIds.title_advancedVideo);
	 	advancedVideoPref.setKey("advancedVideo");
	 	advancedVideoPref.setTitle(StringIds.title_advancedVideo);
	 	// Default "0" is the first stored value, paired with the first label.
	 	advancedVideoPref.setDefaultValue("0");
	 	advancedVideoPref.setSummary(StringIds.summary_advancedVideo);
	 	otherCat.addPreference(advancedVideoPref);

        ListPreference glVersionPref = new ListPreference(this);
	    glVersionPref.setEntries(glVersionEntries);
	 	glVersionPref.setEntryValues(glVersionValues);
	 	glVersionPref.setDialogTitle(StringIds.title_listglversion);
	 	glVersionPref.setKey("maxGLVersion");
	 	glVersionPref.setTitle(StringIds.title_glversion);
	 	// Default is the renderer's GL version turned into a string, to match the string values in
	 	// glVersionValues.
	 	glVersionPref.setDefaultValue(""+com.galvinia.render.GlRenderer.getGlVersion(getBaseContext()));
	 	glVersionPref.setSummary(StringIds.summary_glversion);
	 	otherCat.addPreference(glVersionPref);
	 	// Changes to the GL version pass through RestartNoticeListener.
	 	glVersionPref.setOnPreferenceChangeListener(new RestartNoticeListener(this));
    	
    	// use cache off/on
    	CheckBoxPreference ckCachePref = new CheckBoxPreference(this);
    	ckCachePref.setKey("useCache");
    	ckCachePref.setTitle(StringIds.title_usecache);
    	ckCachePref.setSummary(StringIds.summary_usecache);
    	ckCachePref.setDefaultValue(Boolean.TRUE);
    	otherCat.addPreference(ckCachePref);

    	Preference clearCachePref = new Preference(this);
    	clearCachePref.setTitle(StringIds.title_clearCache);
    	clearCachePref.setSummary(StringIds.summary_clearCache);
	 	clearCachePref.setOnPreferenceClickListener(new ClearCacheClickListener(this));
    	otherCat.addPreference(clearCachePref);

     	// clear all preferences
    	Preference defaultAllPref = new Preference(this);
    	defaultAllPref.setTitle(StringIds.title_default);
    	defaultAllPref.setSummary(StringIds.summary_default);
	 	// DefaultsClickListener gets the activity so its dialog buttons can reach prefs, finish()
	 	// and buildPreferenceScreen.
	 	defaultAllPref.setOnPreferenceClickListener(new DefaultsClickListener(this));
    	otherCat.addPreference(defaultAllPref);

    	return screen;
    }

    /**
     * Called both by DismissChainListener with null and by the progress dialog itself; any other
     * dialog falls through to return without rebuilding.
     */
    @Override
	public void onDismiss(DialogInterface dialog) {
    	// The download's progress dialog, or the "No" answer (null): both rows show what is on disk
    	if (dialog==null || dialog==DownloadPreference.downloadDialog) {
    		// Each row stores the inverse of isDownloaded: with the archive on disk the box
    		// becomes unchecked and its button reads Update, and each write is committed on its
    		// own.
    		prefs.edit().putBoolean("onlineOfficialLDraw", !onlineOfficialPref.isDownloaded()).commit();
    		prefs.edit().putBoolean("onlineUnOfficialLDraw", !onlineUnOfficialPref.isDownloaded()).commit();
    	} else if (dialog==DownloadPreference.downloadDialog) 
    		prefs.edit().putBoolean("onlineOfficialTente3D", !onlineOfficialTente3DPref.isDownloaded()).commit();
    	else if (dialog==DownloadPreference.downloadDialog) 
    		prefs.edit().putBoolean("onlineOfficialExin", !onlineOfficialExinPref.isDownloaded()).commit();
    	else return;
    	// Rebuilds the tree so the rows show the values just written; clearing it first drops the
    	// old rows.
    	setPreferenceScreen(null);
		setPreferenceScreen(buildPreferenceScreen());
	}

    @Override
    protected void onResume() {
    	super.onResume();
    }
}
