/*
 * Shows a loaded 3D scene in an OpenGL view, with controls to step through its parts, an
 * action-bar menu of view, light and export options, and an export panel. onCreate sets up the
 * shared renderer, handler and loader, and onCreateView builds the view tree around a new GL view.
 * Each onResume binds the step buttons and calls loadIntentScene, which picks a scene name and
 * hands it to loadScene. bindScene then positions the camera and fills the parts spinner. The
 * renderer, the default preferences and the progress handler are shared by every step; onPause and
 * onStop write state to preferences, and onResume, onStart and bindScene read it back.
 */
package com.galvinia.archive;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galvinia.buf3d.LayoutIds;
import com.galvinia.buf3d.StringIds;
import com.galvinia.buf3d.ViewIds;
import com.galvinia.pfrep.PartsSpinner;
import com.galvinia.pfrep.PfScene;
import com.galvinia.pfrep.SceneListAdapter;
import com.galvinia.pfrepdlg.PfRepView;
import com.galvinia.pfrepdlg.ShaderProgram;
import com.galvinia.pfrepdlg.WinScnPreferences;
import com.galvinia.render.GlRenderer;
import com.galvinia.util.math.VectorMath;
import com.galvinia.util.seekbar.RangeSeekBar;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Observer;
import java.util.Vector;

/**
 * The instance is retained across configuration changes, so the renderer, the handler and fields
 * such as spinnerHolder outlive any single view tree built by onCreateView.
 */
public class ModelViewFragment extends Fragment {

    /**
     * The last intent loadIntentScene acted on. Comparing by reference against it stops the same
     * intent being handled twice on repeated resumes, and its data string is reused when a MAIN
     * intent arrives later.
     */
    Intent lastIntent;
	/**
	 * The default shared preferences, set in onCreate. They hold "SceneName", the saved position
	 * keys written by onStop, the JPG export sizes written by onPause, and whatever the renderer
	 * and WallpaperHelper read and write.
	 */
	SharedPreferences prefs;

	protected Context context;
	RelativeLayout root;	
    EditText widthEdit;
    EditText heightEdit;
    CheckBox jpgCheck;
    SeekBar qualitySeek;
    Spinner predefSpinner;
    /**
     * The saved position, read in onStart with -1 meaning nothing was saved; bindScene restores
     * the step and part range from these, always into file 0.
     */
    int savedCurrFile;
    int savedCurrStep;
    int savedCurrIniPart;
    int savedCurrEndPart;
	
	/**
	 * Entry 0 is a prompt, not a size; the rest are "width x height" strings, some with a
	 * paper-size suffix after a space. They fill predefSpinner in createExportPanel, and selection
	 * is handled by ItemSelectedListener.
	 */
	final  String[] resolutionPresets = new String[] {
	        "Predefined resolutions",
	        "320x240",
	        "512x384",
	        "640x480",
	        "720x400",
	        "800x600",
             "874x614 A8",
	        "1024x600",
	        "1024x768",
             "1240x874 A7",
	        "1280x720",
	        "1280x1024",
	        "1600x1200",
	        "1680x1050",
             "1748x1240 A6",
	        "1920x1080",
	        "2048x1080",
	        "2480x1748 A5",
	        "2560x1440",
             "3508x2480 A4",
	        "3840x2160",
	        "4096x2160",
             "4961x3508 A3",
             "7016x4961 A2",
	        "7680x4320",
	        "11114x7016 A1",
	        "14008x11114 A0"};

	/**
	 * Used until onResume() reads the values stored by onPause().
	 */
	int jpgWidth = 1280;
	int jpgHeight = 1024;
	/**
	 * JPG quality in the range of qualitySeek's progress; onResume reads it from "currJpgQuality"
	 * and exportScene takes it from the seek bar.
	 */
	int jpgQuality = 80;
	
	/**
	 * Alpha 240 of 255 gives a white about 94 percent opaque; transparentColor below has alpha 0
	 * and so draws nothing.
	 */
	final int whiteColor = Color.argb(240, 255, 255, 255);
	final int transparentColor = Color.argb(0, 0, 0, 0);
	
	/**
	 * Scene name saved by onStop and read back in onStart; empty when nothing was saved. bindScene
	 * compares it ignoring case to decide whether to restore the saved position.
	 */
	String savedSceneName = "";
	/**
	 * Set when a VIEW intent carries any extras, so loadScene reloads even when the name equals
	 * the scene already shown; loadScene clears it.
	 */
	boolean forceReload = false;
	Toast toast = null;
	
    /**
     * Returns true when a scene name was passed to loadScene, false when none was chosen or an
     * exception was caught. The name comes from a new VIEW intent, from the previous intent when
     * nothing new arrived, or from the saved or default scene; when a saved scene exists and
     * reload is to be asked, a dialog is shown instead and no name is chosen in that call.
     */
    public boolean loadIntentScene() {

    	try {
    		
    		String scnName = null;
    		Intent intent = getActivity().getIntent();
    		
    		// A new intent with an action is handled; the same intent again, or a null one, falls
    		// through to reuse the previous intent's data.
    		if(intent != lastIntent && intent != null && intent.getAction() != null) {
    			
    			// A MAIN intent after an earlier one keeps the earlier scene, so a relaunch still
    			// shows the last file that was opened.
    			if(lastIntent!=null && intent.getAction().compareTo(Intent.ACTION_MAIN) == 0) {
    				
    				scnName = lastIntent != null ? lastIntent.getDataString() : null;

    			} else {
    			
    				// Recorded before the action is tested, so a later resume with the same intent
    				// object takes the else branch below.
    				lastIntent=intent;    				
    				
    				if(intent!=null && intent.getAction().compareTo(Intent.ACTION_VIEW) == 0 ) {    				

    					// Storage permission is requested before the scene file named by the
    					// intent is read.
    					MainActivity.requestStoragePermissions(this);
    					SharedPreferences.Editor editPrefs = prefs.edit();        			
    					scnName = intent.getDataString(); 
    					editPrefs.putString("SceneName", scnName); 
    					// Any extras at all force a reload; "localUseCache", when present, is
    					// copied into the "useCache" preference.
    					if(intent.getExtras() != null) {
    				        forceReload = true;
    						if(intent.getExtras().containsKey("localUseCache"))
    							editPrefs.putBoolean("useCache", intent.getExtras().getBoolean("localUseCache"));
    					}
    					// commit writes synchronously, so the stored name and cache flag are in
    					// place before loadScene runs below.
    					editPrefs.commit();
    					
    				}
    			}
                
    		} else {
    			
                // No new intent: the previous intent's data string is used, or null when there was
                // none.
                scnName = lastIntent != null ? lastIntent.getDataString() : null;
                
    		}
            
            // Only without an intent name, and only when a saved name exists that is not the
            // built-in "/buf3d.3ds"; the preferences are reloaded first so askReload and
            // reloadLastModel are current.
            if(scnName == null && savedSceneName != null && savedSceneName.length() != 0 && savedSceneName.compareToIgnoreCase("/buf3d.3ds") != 0) {
            	
        		WallpaperHelper.loadPreferences(prefs, renderer.pfScene.loader, context);            	
            	
            	// The dialog is shown only when asking is enabled and the saved scene differs from
            	// the one in the renderer. This branch leaves pendingScene as it was, so the
            	// dialog's listeners decide later whether to load.
            	if(WallpaperHelper.askReload && (savedSceneName == null || savedSceneName.compareTo(renderer.getScene().sourceName) != 0)) { 
            	
    				String[] checkBoxStrings = new String[] {
    					   context.getText(StringIds.msg_dontAskMee).toString() 
    					};
    					
    				new AlertDialog.Builder( context )
    							.setTitle(StringIds.msg_reloadModel)
    							.setPositiveButton(android.R.string.yes, new ConfirmDialogListener(this))
    							.setNegativeButton(android.R.string.cancel, new CancelDialogListener(this))
    							.setMultiChoiceItems(checkBoxStrings, null, new MultiChoiceDialogListener(this))								
								.create()
								.show();

	       	   		   
            	} else {
            		// Without a question, reloadLastModel chooses between the saved scene and the
            		// built-in default.
            		pendingScene = WallpaperHelper.reloadLastModel ? savedSceneName : "/buf3d.3ds";	
            	}
            	
            } else {
            	// With an intent name that name is used; with neither an intent name nor a usable
            	// saved name the built-in "/buf3d.3ds" is loaded.
            	pendingScene = scnName == null ? "/buf3d.3ds" : scnName;	
            }

	        // loadScene itself skips the reload when the name equals the current scene and
	        // forceReload is false, yet true is still returned here.
	        if(pendingScene != null) {	        	
            	loadScene(pendingScene);            	       
	            return true;
	        }

        } catch (Exception e) {
        	// Any exception is printed and the method returns false.
        	e.printStackTrace();
        }

        return false;
    }

	/**
	 * Created in bindScene for each scene; refreshParts pushes the current file, step and range
	 * into it.
	 */
	SceneListAdapter partsAdapter;
	Spinner partsSpinner;
	/**
	 * Shown by refreshParts and hidden again by the handler four seconds after the last refresh.
	 */
	RangeSeekBar partsSeekBar;
	ImageButton leftStepButton;
	ImageButton rightStepButton;
	ImageButton leftPartButton;
	ImageButton rightPartButton;
	TextView fpsText;
    LinearLayout exportPanel;
    LinearLayout exportSeekLayout;
    LinearLayout exportJpgLayout;
    TextView exportTriangles;
    TextView exportName;
    Button cancelButton;
    SeekBar exportSeekBar;
    LinearLayout cursorsLayout;
    LinearLayout customLayout;
    View extraView;
    /**
     * Menu id of the export format chosen in onOptionsItemSelected; kept until the export panel is
     * confirmed.
     */
    int exportId;
	/**
	 * fadeInAnim and fadeOutAnim get their interpolators and 1000 ms durations in onCreate.
	 */
	final AlphaAnimation fadeInAnim = new AlphaAnimation(0, 1);
	final AlphaAnimation fadeOutAnim = new AlphaAnimation(1, 0);
	/**
	 * Keeps full width and scales height from 1 to 0, collapsing a view vertically.
	 */
	final ScaleAnimation scaleAnim = new ScaleAnimation(1,1,1,0);
	int pendingFrames = 0;
	long frameTimeSum = 0;
	/**
	 * The single FPS observer; toggleFps compares renderer.updateObserver against it by reference.
	 */
	final Observer observer = new FpsObserver(this);
    
    /**
     * True only below Honeycomb (API 11); API 11 to 13 and Ice Cream Sandwich or later give false.
     */
    boolean oldApi = false;
	/**
	 * Result of the settings migration in onCreate; it starts the update check and makes loadScene
	 * create the empty file even for the built-in scene.
	 */
	boolean autoLoad = false;
	long lastTapTime = 0;
	boolean busy = false;
	String tag = "";

	int mode = 0;
	/**
	 * Only its sign is read in this file: negative logs the load as "R", anything else as "T".
	 */
	protected int direction = 0;
    /**
     * True between onResume and onPause; loadScene shows the progress dialog only while this is
     * set.
     */
    boolean visible = false;
    protected SceneGLSurfaceView glView;
	/**
	 * One renderer for the life of the fragment; each new GL view made in onCreateView is attached
	 * to it.
	 */
	protected final PfRepView renderer = new PfRepView();
	
	/**
	 * Set to the first menu_model item built in onCreateOptionsMenu.
	 */
	MenuItem modelItem;
	SubMenu shaderMenu;
	SubMenu skyMenu;
	SubMenu animationMenu;
	MenuItem envReflectionItem;
	MenuItem fixedSunItem;
	MenuItem wireAutoColorItem;
	MenuItem wireMode1Item;
	MenuItem boundWireItem;
	MenuItem fullWireItem;
	MenuItem showFpsItem;
	MenuItem partsExportItem;
	MenuItem ldrExportItem;
	MenuItem mpdExportItem;
	
	TextView statusText;
	
	ProgressHandler handler;

	/**
	 * Holds the parts spinner inside the action bar's custom view; it survives view recreation
	 * because the instance is retained.
	 */
	RelativeLayout spinnerHolder;
	/**
	 * Name chosen by loadIntentScene; loadScene clears it once it starts a load.
	 */
	String pendingScene = null;
	
   
    /**
     * Syncs the part controls with the renderer. The seek bar spans getPartStart(file, 1) to
     * getPartEnd(file, -1), and its thumbs take the renderer's range truncated to int. Each arrow
     * hides at its limit: for a file with 10 parts, partIndex 1 hides the left step button and 10
     * hides the right one.
     */
    protected void refreshParts() {
    	
    	final PfScene scene = renderer.pfScene;
    	final int file = renderer.fileIndex;
    	partsSeekBar.setRangeValues(
    			scene.getPartStart(file, 1),
    			scene.getPartEnd(file, -1)
    			);
    	partsSeekBar.setSelectedMinValue((int)renderer.rangeStart);
    	partsSeekBar.setSelectedMaxValue((int)renderer.rangeEnd);
    	
    	// The fade-in starts only when the bar was hidden, so repeated refreshes while it is shown
    	// do not restart the animation.
    	if(partsSeekBar.getVisibility() != View.VISIBLE) {
    		fadeInAnim.setStartTime(AnimationUtils.currentAnimationTimeMillis());
    		partsSeekBar.setAnimation(fadeInAnim);
    	}
    	
    	partsSeekBar.setVisibility(View.VISIBLE);

    	// Removing the pending hide message before posting a new one restarts the four-second
    	// countdown on every refresh.
    	handler.removeMessages(StringIds.msg_invisibleSeekParts);
    	handler.sendEmptyMessageDelayed(StringIds.msg_invisibleSeekParts, 4000);    	
    	
    	// An empty range (end not past start) hides the left part button.
    	if(renderer.rangeEnd <= renderer.rangeStart) {
    		leftPartButton.setVisibility(View.INVISIBLE);
    	} else {
    		leftPartButton.setVisibility(View.VISIBLE);    		
    	}
    	
    	if(renderer.rangeEnd >= scene.getPartEnd(file, -1)) {
    		rightPartButton.setVisibility(View.INVISIBLE);    		
    	} else {
    		rightPartButton.setVisibility(View.VISIBLE);
    	}
    	
    	if(renderer.partIndex <= 1) {
    		leftStepButton.setVisibility(View.INVISIBLE);    		
    	} else {
    		leftStepButton.setVisibility(View.VISIBLE);
    	}
    	
    	if(renderer.partIndex >= scene.getPartCount(file)) {
    		rightStepButton.setVisibility(View.INVISIBLE);    		
    	} else {
    		rightStepButton.setVisibility(View.VISIBLE);
    	}

    	// Errors from the adapter's selection update are ignored, so the buttons above are set
    	// even when this fails.
    	try {
	    	if(partsAdapter != null)	    	
	    			partsAdapter.setSelection(file, renderer.partIndex, (int)renderer.rangeStart, (int)renderer.rangeEnd);
    	} catch (Exception e) {}
    }      
	
    /**
     * Builds the view tree: a new GL view attached to the retained renderer, the overlay layout
     * inflated on top, the export panel at the head of the custom layout, and the parts spinner in
     * the action bar.
     */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
		// The stored value is a string; single-digit values are scaled by ten, so "2" gives 20
		// while "30" stays 30.
		int maxVersion = Integer.valueOf(prefs.getString("maxGLVersion", "" + GlRenderer.getGlVersion(context)));  
		if(maxVersion < 10)
			maxVersion *= 10;
        
		glView = new SceneGLSurfaceView(context);
		glView.setRenderer(renderer);
        // Renderer preferences are read after the renderer is attached to the new view.
        renderer.readPreferences(prefs);

        LinearLayout.LayoutParams glParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        glParams.weight = 1.0f;
    	glView.setLayoutParams(glParams);

        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rootParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        root = new RelativeLayout(context);
        // Added only when the view has no parent yet.
        if(glView.getParent() == null)
        	root.addView(glView);
        
        // Inflated after the GL view was added, so the overlay sits above it within root.
        LinearLayout.inflate(context, LayoutIds.bufbase3d, root);
        cursorsLayout = (LinearLayout)root.findViewById(ViewIds.cursorsLay); 
        customLayout = (LinearLayout)root.findViewById(ViewIds.layCustom);
        
    	((Toolbar) root.findViewById(ViewIds.basetoolbar)).setVisibility(View.GONE);        
        
    	// LayoutTransition.CHANGING needs API 16; any failure here leaves the layout without
    	// animated size changes.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
    		try {
		    	LayoutTransition viewLayoutTransition = new LayoutTransition();
		    	viewLayoutTransition.enableTransitionType(LayoutTransition.CHANGING);
		    	customLayout.setLayoutTransition(viewLayoutTransition);    		
    		} catch (Exception e) {}
    	}

    	// extraView comes from the activity in onCreate. When it is visible the renderer's overlay
    	// is marked as not hidden, and it is added to cursorsLayout only when it has no parent
    	// yet.
    	if(extraView != null) {
    		
    		if(extraView.getVisibility() == View.VISIBLE)
    			renderer.overlayHidden = false;
    		
    		if(extraView.getParent() == null)
    			cursorsLayout.addView(extraView);
    		
    		customLayout.setVisibility(View.VISIBLE);
    		
    	} else {
    		
    		customLayout.setVisibility(View.VISIBLE);
    	}
        
    	// A new spinner for each new view tree; bindScene later gives it an adapter.
    	partsSpinner = new PartsSpinner(context); 
    	createExportPanel(inflater, customLayout);
    	exportPanel.setVisibility(View.GONE);
    	// Index 0 puts the export panel ahead of the custom layout's other children; it stays gone
    	// until an export item is chosen.
    	customLayout.addView(exportPanel, 0);
    	
    	RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(
    			ViewGroup.LayoutParams.MATCH_PARENT,  
    			ViewGroup.LayoutParams.MATCH_PARENT 
    			);
    	if(spinnerHolder == null) {
    		
    		spinnerHolder = new RelativeLayout(context);
    		spinnerHolder.setGravity(Gravity.FILL_HORIZONTAL);
    	} else {
    		// A view made again (back stack, rotation): the old spinner leaves the holder, and the
    		// holder the old action bar, so that the new spinner shows in the current one.
    		spinnerHolder.removeAllViews();
    		if(spinnerHolder.getParent() != null)
    			((ViewGroup) spinnerHolder.getParent()).removeView(spinnerHolder);
    	}
    	// The spinner fills its holder, whose gravity fills horizontally, across the action bar's
    	// custom area.
    	partsSpinner.setLayoutParams(spinnerParams);
    	spinnerHolder.addView(partsSpinner);
    	((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(spinnerHolder);

    	// Set before bindScene, which detaches and restores this same listener while it swaps
    	// adapters.
    	partsSpinner.setOnItemSelectedListener(new PartSpinnerSelectListener(this));
    	// The same scene object the activity owns, also used by onRetainCustomNonConfigurationInstance().
    	renderer.pfScene = ((MainActivity)getActivity()).scene;
    	return root;
    }

    /**
     * Logs the export and starts ExportTask on a new thread, with the progress dialog shown
     * through the handler. When the package name lacks the checked fragment the build counts as
     * restricted: with useDialog false nothing is exported, and otherwise the shown range is cut
     * to 64 parts from rangeStart first.
     */
    protected void exportScene(int id, String filename, float quality) {
    	
    	boolean doExport = true;
    	final boolean restricted = !context.getApplicationInfo().packageName.contains("com.galvinia.buf3dp");
    	
    	if(restricted) {
    		
	    	if(!glView.renderer.pfScene.useDialog) {
	    		// doExport false skips both the logging and the task, though the restricted
	    		// message at the end is still sent.
	    		doExport = false;
	    	} else if((int)(glView.renderer.rangeEnd - glView.renderer.rangeStart) > 64) {
	    		// The restricted version exports at most 64 parts.
	    		final int file = glView.renderer.fileIndex;
	    		// Example: rangeStart 10 and rangeEnd 100 give 90, above 64, so parts 10 to 74 are
	    		// shown and exported.
	    		final int step = glView.renderer.partIndex;
	    		glView.renderer.showFile(file, step, (int)glView.renderer.rangeStart, (int)glView.renderer.rangeStart + 64, false, 0.0f);
	    		// Set explicitly before refreshParts, which reads rangeEnd to position the seek
	    		// bar and arrow buttons.
	    		glView.renderer.rangeEnd = glView.renderer.rangeStart + 64;
	    		refreshParts();
	    		glView.renderer.requestRender();
	    	}
    	}
    	
    	if(doExport) {    	
	    	try {
	    		
	    		// Width and height are parsed from the edit fields; non-numeric text throws, which
	    		// skips only the logging, and the export still starts with the earlier sizes kept.
	    		if(id == StringIds.menu_exp_jpg) {
	    			jpgWidth = Integer.valueOf(widthEdit.getText().toString());
	    			jpgHeight = Integer.valueOf(heightEdit.getText().toString());
	    			jpgQuality = qualitySeek.getProgress();
	    			// For 1280 by 1024 the logged message is "1280x1024", with the quality as the
	    			// numeric value.
	    			String message = new StringBuilder().append(jpgWidth).append("x").append(jpgHeight).toString();
	    	        ((MainActivity)getActivity()).logEvent("ExportJ", message, WallpaperHelper.getFileName(renderer.getScene().sourceName), jpgQuality);
	    		} else
	    			((MainActivity)getActivity()).logEvent("ExportF", getString(id), WallpaperHelper.getFileName(renderer.getScene().sourceName), (long)(quality * 100));
	    		
	    	} catch (Exception e) {}
    	}
    	
    	if(doExport) {    	
	    	try {
	    	 
		    	// The file name is set as the dialog's message before the handler is told to show
		    	// the wait state.
		    	handler.progressDialog.setMessage(filename);    	
				handler.sendEmptyMessage(StringIds.export_wait);
				
				// Running on its own thread keeps the main thread free while the export proceeds.
				new Thread(
						new ExportTask(this, filename, id, quality)
						).start();
				
		    } catch(Exception ex) {
		    	ex.printStackTrace();
		    }
    	}
    	
    	// Restricted builds always get this message after an export attempt, whether or not an
    	// export ran.
    	if(restricted)
    		handler.sendEmptyMessage(StringIds.msg1_buf3dpSky);

    }
    
    /**
     * Inflated without attaching to container, so onCreateView decides where the panel goes.
     * Listeners are set on the confirm and cancel buttons, the triangle seek bar, the JPG check
     * box and the preset spinner, and the preset spinner is filled from resolutionPresets.
     */
    void createExportPanel(LayoutInflater inflater, ViewGroup container) {
    	
    	exportPanel = (LinearLayout)inflater.inflate(LayoutIds.bufexport, container, false);
        exportSeekLayout = (LinearLayout) exportPanel.findViewById(ViewIds.exportSeekLayout);
        exportTriangles = (TextView) exportPanel.findViewById(ViewIds.exportTxtTriangles); 
        exportSeekBar = (SeekBar) exportPanel.findViewById(ViewIds.exportSeekBar);
        exportName = (EditText) exportPanel.findViewById(ViewIds.exportTxtName); 
        exportJpgLayout = (LinearLayout)exportPanel.findViewById(ViewIds.exportLayJpg);        
    	Button confirmBut = (Button)exportPanel.findViewById(ViewIds.butExport);
        cancelButton = (Button)exportPanel.findViewById(ViewIds.butCancel);
        
        confirmBut.setOnClickListener(new ConfirmClickListener(this));
        cancelButton.setOnClickListener(new CancelClickListener(this));
        
        exportSeekBar.setOnSeekBarChangeListener(new SeekBarListener(this));        
        exportSeekBar.setOnFocusChangeListener(new FocusColorListener(this));  

        widthEdit = (EditText)exportJpgLayout.findViewById(ViewIds.edWidth);
        heightEdit = (EditText)exportJpgLayout.findViewById(ViewIds.edHeight);
        jpgCheck = (CheckBox)exportJpgLayout.findViewById(ViewIds.chkJpg);
        qualitySeek = (SeekBar)exportJpgLayout.findViewById(ViewIds.seekQuality);
        predefSpinner = (Spinner)exportJpgLayout.findViewById(ViewIds.spinPredefDisplay);

        // ExtensionToggleListener reacts to the JPG check box; onOptionsItemSelected unchecks it
        // each time JPG export is chosen.
        jpgCheck.setOnCheckedChangeListener(new ExtensionToggleListener(this));            
        
        final ArrayAdapter<CharSequence> adapter =
                new ArrayAdapter<CharSequence>(context, 
                        android.R.layout.simple_spinner_dropdown_item, resolutionPresets);            
        predefSpinner.setAdapter(adapter);
        predefSpinner.setOnItemSelectedListener(new ItemSelectedListener(this));       
        
    }
    
    /**
     * Rebuilds the whole menu from the renderer's current settings; the shader, wireframe and
     * light items exist only when the GL version is at least 20. Field references to items are
     * kept so onOptionsItemSelected can resync their checks.
     */
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	// Bind model view functions to action bar menu.
	       
        ActionBar bar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        // Portrait when the width is below the height, taken from viewport entries 2 and 3.
        boolean isPortrait = renderer.viewport[2] < renderer.viewport[3];
        bar.setDisplayShowCustomEnabled(true);
        bar.setDisplayHomeAsUpEnabled(false);        
                
        // Without a touchscreen the fullscreen and restart items stay in the overflow and the
        // second model item is not added.
        final boolean hasTouch = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);        

        MenuItemCompat.setShowAsAction(modelItem = menu.add(0, StringIds.menu_model, 0, StringIds.menu_model).setIcon(android.R.drawable.ic_menu_more), MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setShowAsAction(menu.add(0, StringIds.menu_fullscreen, 0, StringIds.menu_fullscreen).setIcon(android.R.drawable.ic_menu_gallery), hasTouch ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
        // With touch, restart is always on the bar in landscape and shown only if there is room in
        // portrait.
        MenuItemCompat.setShowAsAction(menu.add(0, StringIds.menu_restart, 0, StringIds.menu_restart).setIcon(android.R.drawable.ic_menu_slideshow), hasTouch ? (isPortrait ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_ALWAYS) : MenuItem.SHOW_AS_ACTION_NEVER);
        // This second item shares menu_model's id and uses a search icon; modelItem still points
        // at the first one.
        if(hasTouch)
        	MenuItemCompat.setShowAsAction(menu.add(0, StringIds.menu_model, 0, StringIds.menu_model).setIcon(android.R.drawable.ic_menu_search), MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Create submenu for view controls.            
        SubMenu viewMenu = menu.addSubMenu(StringIds.menu_view).setIcon(android.R.drawable.ic_menu_view);

        // Below GL 2.0 these submenus are not built, so shaderMenu and the wire items keep
        // whatever an earlier build set, or stay null.
        if(renderer.glVersion >= 20) {

        	// Create item for shader selection.
                shaderMenu = viewMenu.addSubMenu(StringIds.menu_shader).setIcon(android.R.drawable.ic_menu_edit);
                
                // The item whose name equals the current shader model, ignoring case, starts
                // checked.
                Vector shaderPrograms = renderer.getShaderPrograms();
                for(int k = 0; k < shaderPrograms.size(); k++) {                	
                	
                	String shaderName = ((ShaderProgram)shaderPrograms.get(k)).shaderName;
                	MenuItem shaderItem = shaderMenu.add(shaderName);
                	shaderItem.setCheckable(true);
                	if(shaderName.compareToIgnoreCase(renderer.getShaderModel()) == 0)
                		shaderItem.setChecked(true);
                }

                // Create item for wireframe color.            
                wireAutoColorItem = viewMenu.add(0, StringIds.menu_wireAutoColor, 0, StringIds.menu_wireAutoColor).setCheckable(true).setIcon(android.R.drawable.ic_menu_crop);

                // Create items for wireframe boundaries mode.
        	   fullWireItem = viewMenu.add(0, StringIds.menu_enableFullWire, 0, StringIds.menu_enableFullWire).setCheckable(true).setIcon(android.R.drawable.ic_menu_crop);                     	
        	   boundWireItem = viewMenu.add(0, StringIds.menu_enableBoundWire, 0, StringIds.menu_enableBoundWire).setCheckable(true).setIcon(android.R.drawable.ic_menu_crop);            
        }
                
           animationMenu = viewMenu.addSubMenu(StringIds.menu_animation).setIcon(android.R.drawable.ic_menu_view);
           // Menu order is static, dynamic, continuous, gyroscope, matching types 0, 2, 1 and 3;
           // onOptionsItemSelected relies on this order for items 0 to 2.
           animationMenu.add(0, StringIds.menu_animstatic, 0, StringIds.menu_animstatic).setCheckable(true).setChecked(renderer.animationType == 0);
           animationMenu.add(0, StringIds.menu_animdynamic, 0, StringIds.menu_animdynamic).setCheckable(true).setChecked(renderer.animationType == 2);            
           animationMenu.add(0, StringIds.menu_animcontinous, 0, StringIds.menu_animcontinous).setCheckable(true).setChecked(renderer.animationType == 1);            
           animationMenu.add(0, StringIds.menu_animgyroscope, 0, StringIds.menu_animgyroscope).setCheckable(true).setChecked(renderer.animationType == 3);            

           // Each rotate item turns the model 90 degrees about its axis in onOptionsItemSelected.
           Menu rotateMenu = viewMenu.addSubMenu(StringIds.menu_rotate).setIcon(android.R.drawable.ic_menu_rotate);
           rotateMenu.add(0, StringIds.menu_rotateX, 0, StringIds.menu_rotateX);
           rotateMenu.add(0, StringIds.menu_rotateY, 0, StringIds.menu_rotateY);
           rotateMenu.add(0, StringIds.menu_rotateZ, 0, StringIds.menu_rotateZ);

           // Create items for background FPS counter.
           showFpsItem = viewMenu.add(0, StringIds.menu_showFps, 0, StringIds.menu_showFps).setCheckable(true).setIcon(android.R.drawable.ic_menu_recent_history);            
                
           // Create common view menu items.            
           viewMenu.add(0, StringIds.menu_preview, 0, StringIds.menu_preview).setIcon(android.R.drawable.ic_menu_camera);

        // Create submenu for light controls.
        if(renderer.glVersion >= 20) {
        
          Menu lightMenu =  menu.addSubMenu(StringIds.menu_light).setIcon(android.R.drawable.ic_menu_view);

          // Create item for sky selection.
          skyMenu = lightMenu.addSubMenu(StringIds.menu_sky).setIcon(android.R.drawable.ic_menu_gallery);
          
          // As with shaders, the sky whose name matches the current sky model, ignoring case,
          // starts checked.
          Vector skyPrograms = renderer.getSkyPrograms();
          for(int k = 0; k < skyPrograms.size(); k++) {
          	
          	String shaderName = ((ShaderProgram)skyPrograms.get(k)).shaderName;
          	MenuItem skyItem = skyMenu.add(shaderName);
          	skyItem.setCheckable(true);
          	if(shaderName.compareToIgnoreCase(renderer.getSkyModel()) == 0)
          		skyItem.setChecked(true);
          }

          // Create item for reflection control.            
          envReflectionItem =  lightMenu.add(0, StringIds.menu_enableEnvReflections, 0, StringIds.menu_enableEnvReflections).setCheckable(true).setIcon(android.R.drawable.ic_menu_camera);            

          // Create item for fixed sun control.            
          fixedSunItem = lightMenu.add(0, StringIds.menu_enableFixedSun, 0, StringIds.menu_enableFixedSun).setCheckable(true).setIcon(android.R.drawable.ic_menu_compass);
        }

        // Create other menu items.
        SubMenu otherMenu = menu.addSubMenu(StringIds.menu_other).setIcon(android.R.drawable.ic_menu_more);

        otherMenu.add(0, StringIds.menu_wallpaper, 0, StringIds.menu_wallpaper).setIcon(android.R.drawable.ic_menu_report_image);
           final MenuItem itemShare = otherMenu.add(0, StringIds.menu_share, 0, StringIds.menu_share);
           MenuItemCompat.setShowAsAction(itemShare.setIcon(android.R.drawable.ic_menu_share), MenuItem.SHOW_AS_ACTION_NEVER);
           // The provider keeps its history in "share_history.xml" and shares an intent built from
           // the current scene's source name.
           final ShareActionProvider shareProvider = new ShareActionProvider(context);    
   		   shareProvider.setShareHistoryFileName("share_history.xml");
   		   shareProvider.setShareIntent(WallpaperHelper.createShareIntent(renderer.getScene().sourceName, "http://play.google.com/store/apps/details?id=com.galvinia.buf3dp"));
           MenuItemCompat.setActionProvider(itemShare, shareProvider);            	
           otherMenu.add(0, StringIds.menu_update, 0, StringIds.menu_update).setIcon(android.R.drawable.ic_menu_recent_history);
        otherMenu.add(0, StringIds.menu_options, 0, StringIds.menu_options).setIcon(android.R.drawable.ic_menu_manage);

        // Create export menu items.
        Menu exportMenu = menu.addSubMenu(StringIds.menu_export).setIcon(android.R.drawable.ic_menu_save);
        	   exportMenu.add(0, StringIds.menu_exp_jpg, 0, StringIds.menu_exp_jpg);
                exportMenu.add(0, StringIds.menu_exp_stl, 0, StringIds.menu_exp_stl);
                exportMenu.add(0, StringIds.menu_exp_stlascii, 0, StringIds.menu_exp_stlascii);
                exportMenu.add(0, StringIds.menu_exp_obj, 0, StringIds.menu_exp_obj);
                exportMenu.add(0, StringIds.menu_exp_off, 0, StringIds.menu_exp_off);
                exportMenu.add(0, StringIds.menu_exp_3ds, 0, StringIds.menu_exp_3ds);
                exportMenu.add(0, StringIds.menu_exp_lwo, 0, StringIds.menu_exp_lwo);
                exportMenu.add(0, StringIds.menu_exp_pov, 0, StringIds.menu_exp_pov);
                // The parts, LDR and MPD items are kept so onOptionsItemSelected can enable them
                // only when the scene's useDialog is set.
                partsExportItem = exportMenu.add(0, StringIds.menu_exp_parts, 0, StringIds.menu_exp_parts);
                ldrExportItem = exportMenu.add(0, StringIds.menu_exp_ldr, 0, StringIds.menu_exp_ldr);
                mpdExportItem  = exportMenu.add(0, StringIds.menu_exp_mpd, 0, StringIds.menu_exp_mpd);

        MenuItemCompat.setShowAsAction(menu.add(0, StringIds.menu_about, 0, StringIds.menu_about).setIcon(android.R.drawable.ic_menu_info_details), MenuItem.SHOW_AS_ACTION_NEVER);
    	MenuItemCompat.setShowAsAction(menu.add(0, StringIds.menu_exit, 0, StringIds.menu_exit).setIcon(android.R.drawable.ic_menu_close_clear_cancel), MenuItem.SHOW_AS_ACTION_NEVER);
    	super.onCreateOptionsMenu(menu, inflater);        
	}
    
	/**
	 * Called from onResume with root on every resume. It looks up the step buttons, FPS text and
	 * range seek bar, hides the seek bar until refreshParts shows it, and gives each button one
	 * shared click, long-click, touch and focus listener.
	 */
	void bindButtons(View view)	{

        leftStepButton = (ImageButton) view.findViewById(ViewIds.buttonLeftStep);
        rightStepButton = (ImageButton) view.findViewById(ViewIds.buttonRightStep);
        leftPartButton = (ImageButton) view.findViewById(ViewIds.buttonLeftPart);
        rightPartButton = (ImageButton) view.findViewById(ViewIds.buttonRightPart);
        fpsText = (TextView)view.findViewById(ViewIds.textFps);
        partsSeekBar = (RangeSeekBar)view.findViewById(ViewIds.seekParts);        

        partsSeekBar.setVisibility(View.INVISIBLE);
        partsSeekBar.setNotifyWhileDragging(true);
        partsSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekListener(this));
        
        // fpsText must be found before this call, because toggleFps writes to it.
        toggleFps(WallpaperHelper.showFps);
        final FocusColorListener colorChanger = new FocusColorListener(this);
        final TouchHighlighter highlighter = new TouchHighlighter(this);
	    final PartButtonClickListener clickButton = new PartButtonClickListener(this);
        final PartButtonLongClickListener clickButtonLong = new PartButtonLongClickListener(this);        
        
        // Each button may be absent from the inflated layout, so every listener is set only when
        // its view was found.
        if(leftPartButton != null)
            leftPartButton.setOnClickListener(clickButton);
        if(rightPartButton != null)
            rightPartButton.setOnClickListener(clickButton);
        if(leftStepButton != null)
            leftStepButton.setOnClickListener(clickButton);
        if(rightStepButton != null)
            rightStepButton.setOnClickListener(clickButton);
        
        if(leftPartButton != null)
            leftPartButton.setOnLongClickListener(clickButtonLong);
        if(rightPartButton != null)
            rightPartButton.setOnLongClickListener(clickButtonLong);
        if(leftStepButton != null)
            leftStepButton.setOnLongClickListener(clickButtonLong);
        if(rightStepButton != null)
            rightStepButton.setOnLongClickListener(clickButtonLong);

        if(leftPartButton != null)
            leftPartButton.setOnTouchListener(highlighter);
        if(rightPartButton != null)
            rightPartButton.setOnTouchListener(highlighter);
        if(leftStepButton != null)
            leftStepButton.setOnTouchListener(highlighter);
        if(rightStepButton != null)
            rightStepButton.setOnTouchListener(highlighter);

        if(leftPartButton != null)
            leftPartButton.setOnFocusChangeListener(colorChanger);
        if(rightPartButton != null)
            rightPartButton.setOnFocusChangeListener(colorChanger);
        if(leftStepButton != null)
        	leftStepButton.setOnFocusChangeListener(colorChanger);
        if(rightStepButton != null)
        	rightStepButton.setOnFocusChangeListener(colorChanger);
	}    
	
	/**
	 * Called with a loaded scene. It requests a preview capture when needed, fills the parts
	 * spinner, restores the saved position or sets a fresh camera, refreshes the controls and
	 * reports the load result in a toast and logged events.
	 */
	void bindScene(PfRepView renderer) {

		final PfScene scene = renderer.getScene();
        final String sceneName = scene.sourceName;
        final boolean customScene = !sceneName.contains("/buf3d.3ds"); 
        
        // Only scenes other than the built-in one, and only when no cached preview file exists
        // yet.
        if(customScene && !WallpaperHelper.getCachedPreview(sceneName).exists()) {        
        	renderer.requestCapture();        
        }
    	        
        final float[] center = new float[4];
        final AdapterView.OnItemSelectedListener selListener = partsSpinner.getOnItemSelectedListener();

        // The listener is detached while the adapter and selection change, so neither fires it,
        // and it is restored afterwards.
        partsSpinner.setOnItemSelectedListener(null);        
        partsSpinner.setAdapter(partsAdapter = new SceneListAdapter(context, scene));

        // The same scene as saved by onStop() restores the saved step and part range in file 0. Any
        // other scene gets a fresh camera.
        if(savedSceneName.compareToIgnoreCase(sceneName) == 0) {
        	partsSpinner.setSelection(0);
        	renderer.showFile(0, savedCurrStep, savedCurrIniPart, savedCurrEndPart, false);	        
        } else {        	        
	    	VectorMath.boundsCenter(center, 0, scene.getBounds(), 0);
	
	    	final float distanceScale = 30.0f; 
	    	final float xOffset = 1.8f;
	
	    	// The eye sits back from the bounds center: with boxSize 2 it moves 3.6 units down in
	    	// y and 108 units back in z (30 times 1.8 times 2).
	    	renderer.moveEyeTo(center[0], center[1] - scene.boxSize * xOffset, center[2] - distanceScale * scene.boxSize * xOffset, 0);
	    	renderer.moveTargetTo(center[0], center[1], center[2], 0);
	    	renderer.zoomTo(45.0f, 0);
	        renderer.requestReset();
	        // The -1 arguments reach showFile for step and range on a scene that is not restored.
	        renderer.showFile(0, -1, -1, -1);
        }

        partsSpinner.setTag(this);
        partsSpinner.setOnItemSelectedListener(selListener);
        refreshParts();

        renderer.requestRender();   
        
        // The loader's start and end times give the load time in milliseconds; the toast shows it
        // in seconds, so 2500 reads as "Time: 2.5s".
        final long loadTime = scene.loader.endTime - scene.loader.startTime;       

        // Success needs both an empty error message and at least one mesh; anything else goes to
        // the error branch.
        if(scene.loader.errorMessage.length() == 0 && scene.meshCount != 0) {                 
        	           
        	// Loads of the built-in scene are neither logged nor toasted.
        	if(scene.sourceName.contains("/buf3d.3ds") == false) {

        		StringBuilder loadName = new StringBuilder();
                 // Example: a forward load that was aborted is logged as "ABORT_T".
                 loadName.append(direction < 0 ? "R" : "T") ;

                 if(scene.loader.isAborted()) {
                 	loadName.insert(0, "ABORT_");
                 }
                 
                 String modelName = scene.sourceName;
                 
                 // When the loader reports a current file name, it replaces the scene's source
                 // name in the log.
                 if(scene.loader.currentFileName != null) {
                 	modelName = scene.loader.currentFileName;
                 }
                 
                 ((MainActivity)getActivity()).logEvent("Model", loadName.toString(), modelName, scene.sceneTriangles);
                 
                 // The load-speed event is logged only when the vertex rate is positive.
                 if(scene.loader.verticesPerSecond > 0) {
                	 System.out.println("VSecond: " + scene.loader.verticesPerSecond + " Time: " + loadTime);
                	 ((MainActivity)getActivity()).logEvent("Load", scene.loader.verticesPerSecond, scene.sourceName, "" + scene.loader.options.compressMode);
                 }
                 
	        	// An aborted load gets no statistics toast, though it was still logged above.
	        	if(!scene.loader.isAborted()) {       	
	        	final String message = String.format(Locale.US, 
	        			"Faces: %d, Vertex: %d, Time: %.1fs",
	        			scene.sceneTriangles,
	        			scene.sceneVertices,	        			
	        			loadTime / 1000.0f 
	        			);       
	        	
	        	Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	        	}
        	}	                             
        	
        } else {
        	
	        // statusText is not set anywhere in this file, so the error is shown there only when
	        // it was assigned elsewhere.
	        if(statusText != null)	        
	        	statusText.setText(scene.loader.errorMessage);
	    	
	         ((MainActivity) getActivity()).logEvent("Atv", scene.loader.errorMessage, scene.sourceName, loadTime);	    	         
	    	 final String message = new StringBuilder().append("ERROR: ").append(scene.loader.errorMessage).toString();	    	
	    	 Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }
	
	
	   /**
	    * Loads only when the name differs from the current scene's or forceReload is set. The name
	    * is stored as "SceneName" and read back, the progress dialog is reset and titled with the
	    * file name, and renderer.loadPfRep starts the load; a zero result closes the dialog again.
	    */
	   void loadScene(String sceneName) {

       if(sceneName.compareTo(renderer.getScene().sourceName) != 0
           || forceReload
           ) {
       	
   		forceReload = false;
   		// commit is synchronous, so the read below returns this same name.
   		prefs.edit().putString("SceneName", sceneName).commit();
   		
   		pendingScene = null;
        final String sceneNameSaved = prefs.getString("SceneName", "/buf3d.3ds");
        
        handler.progressDialog.setMax(100);
        handler.progressDialog.setProgress(0);
        handler.progressDialog.setSecondaryProgress(0);
        handler.progressDialog.setTitle(new StringBuilder().append(getText(StringIds.msg_loading)).append(" ").append(WallpaperHelper.getFileName(sceneNameSaved)).toString());
        handler.progressDialog.setMessage(sceneNameSaved);
        
        // The dialog is shown only while the fragment is resumed and not already showing.
        if(!handler.progressDialog.isShowing() && visible)
        	WallpaperHelper.showFullscreenDialog(getActivity(), handler.progressDialog);
        
        if(renderer.loadPfRep(context, sceneNameSaved) == 0)
        	handler.progressDialog.dismiss();
       	else if(autoLoad || !sceneNameSaved.endsWith("/buf3d.3ds")) {
       		
               // Done after a nonzero result when autoLoad is set or when the scene is not the
               // built-in one.
               WallpaperHelper.createEmptyFile(sceneNameSaved);    		       		
       	}

           // Message 0 is always sent to the handler once a load has been started.
           handler.sendEmptyMessage(0);
       }   
       
    }    


    /**
     * Handles the chosen item, then, for every item, applies a chosen shader or sky and rereads
     * every checkable item's state from the renderer. Toggle items pass !isChecked() because the
     * item still shows its old state when this runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
		if (item.getItemId() == StringIds.menu_restart) {  

			renderer.requestReset();

		} else if (item.getItemId() == StringIds.menu_options) {   
        	
        	startActivity(new Intent(context, WinScnPreferences.class));
                
        } else if (item.getItemId() == StringIds.menu_rotateX) {    
        	
        	// Each rotate item builds an identity matrix turned 90 degrees about one axis and
        	// hands it to the renderer.
        	float[] matrix = new float[16];
        	Matrix.setIdentityM(matrix, 0);
        	
        	Matrix.rotateM(matrix, 0, 90.0f, 1.0f, 0.0f, 0.0f);
            renderer.applyMatrix(matrix, 0);

        } else if (item.getItemId() == StringIds.menu_rotateY) {   
        	
        	float[] matrix = new float[16];
        	Matrix.setIdentityM(matrix, 0);
        	
        	Matrix.rotateM(matrix, 0, 90.0f, 0.0f, 1.0f, 0.0f);
            renderer.applyMatrix(matrix, 0);

        } else if (item.getItemId() == StringIds.menu_rotateZ) {   
        	
        	float[] matrix = new float[16];
        	Matrix.setIdentityM(matrix, 0);
        	
        	Matrix.rotateM(matrix, 0, 90.0f, 0.0f, 0.0f, 1.0f);
            renderer.applyMatrix(matrix, 0);
            
        } else if (item.getItemId() == StringIds.menu_preview) {      
        	
        	renderer.requestCapture();
            
        } else if (item.getItemId() == StringIds.menu_wallpaper) {   
        	
        	// The renderer and loader settings go to the preferences file named by
        	// WallpaperHelper, not to the fragment's default prefs, together with the current
        	// scene name.
        	final SharedPreferences prefs = context.getSharedPreferences(WallpaperHelper.preferencesName, Context.MODE_PRIVATE);
            renderer.writePreferences(prefs);
            WallpaperHelper.savePreferences(prefs, renderer.getScene().loader);
        	
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("SceneName", renderer.getScene().sourceName); 
        	edit.commit();
            
        	Intent chooseIntent = new Intent();

        	chooseIntent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
            
            // If no activity can handle the chooser intent, the exception is ignored after the
            // toast was shown.
            try {
            	
            	Toast.makeText(context, StringIds.msg_choosewallpaper, Toast.LENGTH_LONG).show();
            	startActivity(chooseIntent);
            	
            } catch(Exception e) {}
                    
		} else if(item.getItemId() == StringIds.menu_animstatic) {

            renderer.setAnimationType(0);
            
        } else if(item.getItemId() == StringIds.menu_animdynamic) {

            renderer.setAnimationType(2);
            
        } else if(item.getItemId() == StringIds.menu_animcontinous) {

            renderer.setAnimationType(1);
            
        } else if(item.getItemId() == StringIds.menu_animgyroscope) {

            renderer.setAnimationType(3);
            
        } else if (item.getItemId() == StringIds.menu_about) {
       	
        	// Clicks anywhere on the about view go to AboutClickListener; the dialog has only a
        	// dismissing positive button.
        	final RelativeLayout dialogView = new RelativeLayout(context);
            RelativeLayout.inflate(context, LayoutIds.bufabout, dialogView);
            dialogView.setOnClickListener(new AboutClickListener(this));

        	new AlertDialog.Builder(context).setView(dialogView)
        	.setPositiveButton(android.R.string.yes, null)		            
        	.create()
        	.show();
        	
        } 
        else
        	if (item.getItemId() == StringIds.menu_share) {

        } else if (item.getItemId() == StringIds.menu_update) {

            // true is passed here, while onCreate passes autoLoad to the same call.
            WallpaperHelper.startUpdateCheck(handler, true);
            
        } else if (item.getItemId() == StringIds.menu_exit) {         
        	
        	((MainActivity) getActivity()).showExitDialog();
        	
        } else if(item.getItemId() == StringIds.menu_enableEnvReflections ) {

        	renderer.setEnvReflections(!item.isChecked());

        } else  if(item.getItemId() == StringIds.menu_enableFixedSun ) {

        	// The fixed sun direction is normalize(lookAtTarget - eyePosition), taken at the moment
        	// the item is chosen.
        	final float[] lookDirection = new float[3];
            
        	VectorMath.subtract(lookDirection, 0, renderer.lookAtTarget, 0, renderer.eyePosition, 0);                       
        	VectorMath.normalize(lookDirection, 0, lookDirection, 0);
        	renderer.setFixedSun(!item.isChecked(), lookDirection, 0);

        } else if(item.getItemId() == StringIds.menu_wireAutoColor ) {

        	renderer.setWireFrameAutoColor(!item.isChecked());

        } else if(item.getItemId() == StringIds.menu_enableFullWire ) {
        	
        	// Checking full wireframe selects mode 3 and bound wireframe mode 2; unchecking either
        	// returns to mode 0.
        	renderer.setWireFrameMode(!item.isChecked() ? 3 : 0);

        } else if(item.getItemId() == StringIds.menu_enableBoundWire ) {
        	
        	renderer.setWireFrameMode(!item.isChecked() ? 2 : 0);

        } else if(item.getItemId() == StringIds.menu_showFps ) {
        	
           	// toggleFps refuses while another observer, such as an export's triangle counter, is
           	// installed; the flag then flips back and the item shows the corrected state.
           	WallpaperHelper.showFps = !item.isChecked();
        	if(toggleFps(WallpaperHelper.showFps) != WallpaperHelper.showFps) {
        		item.setChecked(WallpaperHelper.showFps = !WallpaperHelper.showFps);        		
        	}

        } else if (item.getItemId() == StringIds.menu_exp_stl
    			|| item.getItemId() == StringIds.menu_exp_stlascii
    			|| item.getItemId() == StringIds.menu_exp_obj
    			|| item.getItemId() == StringIds.menu_exp_off
    			|| item.getItemId() == StringIds.menu_exp_3ds
    			|| item.getItemId() == StringIds.menu_exp_lwo
    			|| item.getItemId() == StringIds.menu_exp_pov
    			|| item.getItemId() == StringIds.menu_exp_parts
    			|| item.getItemId() == StringIds.menu_exp_ldr
    			|| item.getItemId() == StringIds.menu_exp_mpd
    			|| item.getItemId() == StringIds.menu_exp_jpg
    			) {    		
    		
    		// The chosen format is kept for the confirm button, and the export panel is filled
    		// with a suggested name.
    		exportId = item.getItemId();
    		String fileName = WallpaperHelper.getFileName(renderer.pfScene.sourceName);
    		// The last extension is stripped, so "model.ldr" becomes "model" and, for OBJ,
    		// "model.obj".
    		final int dotPos = fileName.lastIndexOf('.');
    		if(dotPos >= 0)
    			fileName = fileName.substring(0, dotPos);
    		    		
    		// Mesh formats show the progress seek bar and install TriangleCountObserver, replacing any
    		// FPS observer. Parts, LDR, MPD and JPG hide the seek bar and clear the observer.
    		boolean showProgress = exportId != StringIds.menu_exp_parts 
    				&& exportId != StringIds.menu_exp_ldr
    				&& exportId != StringIds.menu_exp_mpd
    				&& exportId != StringIds.menu_exp_jpg; 
    		
    		// Mesh formats start the triangle seek bar at its maximum and turn off the export
    		// preview.
    		if(showProgress) {
    			exportSeekLayout.setVisibility(View.VISIBLE);
		    	renderer.exportPreview = false;
		    	exportSeekBar.setProgress(exportSeekBar.getMax());
		        renderer.updateObserver = new TriangleCountObserver(this);    			  
    		} else {
    			renderer.updateObserver = null;
    			exportSeekLayout.setVisibility(View.GONE);
    		}	    		

    		exportJpgLayout.setVisibility(View.GONE);
    		
	    	if(exportId == StringIds.menu_exp_stl) {	    		 
	    		exportName.setText(new StringBuilder().append(fileName).append(".stl").toString());
	         } else if(exportId == StringIds.menu_exp_stlascii) {
	      		// ASCII STL uses the same ".stl" extension as binary STL.
	      		exportName.setText(new StringBuilder().append(fileName).append(".stl").toString());	       			
	         } else if(exportId == StringIds.menu_exp_obj) {
	      		exportName.setText(new StringBuilder().append(fileName).append(".obj").toString());	       			
	         } else if(exportId == StringIds.menu_exp_off) {
	      		exportName.setText(new StringBuilder().append(fileName).append(".off").toString());	       			
	         } else if(exportId == StringIds.menu_exp_pov) {
	      		exportName.setText(new StringBuilder().append(fileName).append(".pov").toString());	       			
	         } else if(exportId == StringIds.menu_exp_3ds) {
	      		exportName.setText(new StringBuilder().append(fileName).append(".3ds").toString());	       			
	         } else if(exportId == StringIds.menu_exp_lwo) {
	      		exportName.setText(new StringBuilder().append(fileName).append(".lwo").toString());	       			
	         } else if(exportId == StringIds.menu_exp_parts) {
		      	exportName.setText(new StringBuilder().append(fileName).append(".html").toString());
	         } else if(exportId == StringIds.menu_exp_ldr) {
	         	  exportName.setText(new StringBuilder().append(fileName).append(".ldr").toString());	    	         	  
  	         } else if(exportId == StringIds.menu_exp_mpd) {
  	         	  exportName.setText(new StringBuilder().append(fileName).append(".mpd").toString());  	         	  
	         } else if(exportId == StringIds.menu_exp_jpg) {

	    		 // JPG export starts unchecked with a ".bmp" name, the preset spinner on its
	    		 // prompt, the last width, height and quality filled in, and the quality bar
	    		 // disabled.
	    		 exportJpgLayout.setVisibility(View.VISIBLE);	    		 
                 jpgCheck.setChecked(false);
	         	 exportName.setText(new StringBuilder().append(fileName).append(".bmp").toString());
                 predefSpinner.setSelection(0);
                 widthEdit.setText(Integer.toString(jpgWidth));
                 heightEdit.setText(Integer.toString(jpgHeight));
                 qualitySeek.setProgress(jpgQuality);
                 qualitySeek.setEnabled(false);
	         }

	    	// An extraView that is not visible is set to gone and the renderer's overlay is marked
	    	// hidden while the panel is open.
	    	if(extraView != null) {
	    		if(extraView.getVisibility() != View.VISIBLE) {
	    			extraView.setVisibility(View.GONE);
		    		renderer.overlayHidden = true;
	    		}
	    	}

	    	exportPanel.setVisibility(View.VISIBLE);
        
        }
        // Every selection ends here: the chosen shader or sky is applied and the checks are
        // read back from the renderer.
        {

         // Any item whose title equals a shader name applies that shader, so the loop both applies
         // the choice and moves the check to the renderer's current model.
         if(shaderMenu != null) {
     	   
        	try {
     	   for(int k = 0 ; k < shaderMenu.size(); k++) {

     		   MenuItem menuItem = shaderMenu.getItem(k); 
     		   
     		   if(menuItem.getTitle().equals(item.getTitle())) {
              	renderer.setShaderModel(item.getTitle().toString());
     		   }
                   if(menuItem.getTitle().equals(renderer.getShaderModel()))
                   	menuItem.setChecked(true);
                   else
                   	menuItem.setChecked(false);
     	   }
        	}catch(Exception e) {}	
        	
 	   }

 	   // The same for skies, applied through setSky so restricted builds also get their message.
 	   if(skyMenu != null) {
 	   
     	try {
     	   for(int k = 0 ; k < skyMenu.size(); k++) {

     		   MenuItem menuItem = skyMenu.getItem(k); 

     		   if(menuItem.getTitle().equals(item.getTitle())) {
     			   
               	setSky(item.getTitle().toString());     			   
     		   }
               if(menuItem.getTitle().equals(renderer.getSkyModel()))
               	menuItem.setChecked(true);
               else
               	menuItem.setChecked(false);
     	   }
     	   } catch(Exception e ) {}	
        	
     }

     // Items 0, 1 and 2 are static, dynamic and continuous, matching types 0, 2 and 1.
     if(animationMenu != null) {
    	 
    	 try {
	    	   animationMenu.getItem(0).setChecked(renderer.animationType == 0);
	           animationMenu.getItem(1).setChecked(renderer.animationType == 2);            
	           animationMenu.getItem(2).setChecked(renderer.animationType == 1);
    	 } catch(Exception e) {}
     }
    	 
    	 try {    	 
    	 
    		 // The parts, LDR and MPD exports are enabled only when the scene's useDialog is set.
    		 if(partsExportItem != null)
    			 partsExportItem.setEnabled(renderer.pfScene.useDialog);    		 

    		 if(ldrExportItem != null)
    			 ldrExportItem.setEnabled(renderer.pfScene.useDialog);

    		 if(mpdExportItem != null)
    			 mpdExportItem.setEnabled(renderer.pfScene.useDialog);
    		 
    	 } catch(Exception e) {}
    		 
        if(envReflectionItem != null) {

     	   try {
     		   
           	envReflectionItem.setChecked(renderer.isEnvReflections());
           	
     	   } catch(Exception e) {}
     	   
        }
        
        if(fixedSunItem != null) {

      	   try {
      		   
            	fixedSunItem.setChecked(renderer.isFixedSun());
            	
      	   } catch(Exception e) {}
      	   
         }        
        
        try {
	        if(wireAutoColorItem != null)
	          wireAutoColorItem.setChecked(renderer.isWireFrameAutoColor());            
	        // wireMode1Item is never assigned in onCreateOptionsMenu, so this check runs only when
	        // it was set elsewhere.
	        if(wireMode1Item != null)
	          wireMode1Item.setChecked(renderer.getWireFrameMode() == 1);
	        if(boundWireItem != null)
	           boundWireItem.setChecked(renderer.getWireFrameMode() == 2);
	        if(fullWireItem != null)
	           fullWireItem.setChecked(renderer.getWireFrameMode() == 3);
        } catch(Exception e) {}
            
        if(showFpsItem != null)
            try {
          	showFpsItem.setChecked(WallpaperHelper.showFps);
            } catch(Exception e) {
            	
            }
        }
           
        // Every branch falls through to here, so the superclass result is always returned,
        // whatever the item.
        return super.onOptionsItemSelected(item);
    }

	/**
	 * The sky is applied in every build; a build whose package name lacks the checked fragment
	 * also posts msg1_buf3dp to the handler.
	 */
	protected void setSky(String model ) {
				
    	if(!context.getApplicationInfo().packageName.contains("com.galvinia.buf3dp")) {    		
			handler.sendEmptyMessage(StringIds.msg1_buf3dp);
    	}
    	renderer.setSkyModel(model);
	}
       
    /**
     * Runs once for the retained instance. It prepares the animations, preferences and progress
     * handler, takes the activity's content view and scene, initialises the renderer with the
     * stored maximum GL version and the scene loader, then starts the update check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        // Kept, with its scene, across configuration changes.
        setRetainInstance(true);
        
        context = getContext();
        
        // Prepare class fields and objects.
        fadeInAnim.setInterpolator(new DecelerateInterpolator());
        fadeInAnim.setDuration(1000);
	    fadeOutAnim.setInterpolator(new AccelerateInterpolator());        
	    fadeOutAnim.setDuration(1000);
        
        // True only below Honeycomb (API 11); API 14 and up short-circuits to false.
        oldApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? false : Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB; 
               
        prefs  = PreferenceManager.getDefaultSharedPreferences(context);
        // Built on the main looper, so its messages are handled on the UI thread.
        handler = new ProgressHandler(getActivity().getMainLooper(), this );    
        
        extraView = ((MainActivity)getActivity()).getContentView();
        
        // Force the overflow menu button even on devices with a hardware menu key.
        try {
            // Clearing ViewConfiguration's private sHasPermanentMenuKey through reflection; when
            // the field is missing or inaccessible the exception is ignored and the platform
            // default stays.
            final ViewConfiguration config = ViewConfiguration.get(context);
            final Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }

        final PfScene scene = ((MainActivity) getActivity()).scene;
        // Loaded before renderer.init, which takes WallpaperHelper.maxGlVersion as its upper
        // limit.
        WallpaperHelper.loadPreferences(prefs, scene.loader, context);      
        	        
        renderer.init(context, null, WallpaperHelper.maxGlVersion, handler, null);        
        // The renderer may settle on a lower version than requested; that version is stored back
        // for later reads.
        if(renderer.glVersion != WallpaperHelper.maxGlVersion) {
        	WallpaperHelper.maxGlVersion = renderer.glVersion;
        }

    	try {

    		// A failing loader init is printed and startup continues.
    		scene.loader.init(scene, context);
        	
    	} catch (Exception e1) {
    		e1.printStackTrace();
    	}	       	
        
    	autoLoad = ((MainActivity)getActivity()).migrateSettingsIfNewVersion();
   		WallpaperHelper.startUpdateCheck(handler, autoLoad);

        setHasOptionsMenu(true);
    }
    
    /**
     * Nothing is added to the bundle; state is kept in preferences by onPause and onStop instead.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns whether the FPS observer is now installed. Enabling works only when no observer or
     * the FPS one is set; in every other case the text is hidden and renderer.updateObserver is
     * cleared, including an observer installed for an export.
     */
    boolean toggleFps(boolean enable) {   
    	
    	fpsText.setEnabled(false);
    	
    	if(enable && (renderer.updateObserver == null || renderer.updateObserver == observer)) {
    		
	        renderer.updateObserver = observer;
	        // 0xFFCFCFCF is fully opaque light grey.
	        fpsText.setTextColor(0xFFCFCFCF);
	        fpsText.setVisibility(View.VISIBLE);
	        return true;
	        
        } else {
	        fpsText.setVisibility(View.GONE);
	        enable = false; 	
	        renderer.updateObserver = null; 
        }
        
        return enable;
    }
    
    
    @Override
    public void onStart() {    	
    	
    	// Focus goes to the GL view before the superclass start.
    	glView.requestFocus();
        super.onStart();    	        
        
    	// Reads the position written by onStop(). An empty name and -1 values mean nothing was saved.
    	savedSceneName = prefs.getString("savedSceneName", "");      
   		savedCurrFile = prefs.getInt("savedCurrFile", -1); 			
   		savedCurrStep = prefs.getInt("savedCurrStep", -1); 			
   		savedCurrIniPart = prefs.getInt("savedCurrIniPart", -1); 			
   		savedCurrEndPart = prefs.getInt("savedCurrEndPart", -1);
   		
    }

    /**
     * Reloads renderer and loader settings and the JPG export sizes from preferences, rebinds the
     * buttons of the current root, then marks the fragment visible before loadIntentScene so
     * loadScene may show its progress dialog.
     */
    @Override
    public void onResume() {

    	super.onResume();
    	
    	if(glView != null) {
    		
            if(renderer != null) {
            	renderer.readPreferences(prefs);
            }
            
            // The GL view's onResume pairs with the glView.onPause call in onPause.
            glView.onResume(); 
            WallpaperHelper.loadPreferences(prefs, renderer.pfScene.loader, context);
            
   		   	// Defaults match the field initialisers and the keys onPause() writes.
   		   	jpgWidth = prefs.getInt("currJpgWidth", 1280);
   		   	jpgHeight = prefs.getInt("currJpgHeight", 1024);
   		   	jpgQuality = prefs.getInt("currJpgQuality", 80);            
   	
    	}
        
        // Runs on every resume, so listeners are set again on the current root's buttons.
        bindButtons(root);
        
        visible = true;
        loadIntentScene();
    }

    /**
     * Pauses the GL view, then writes the renderer, loader and JPG export settings that onResume
     * reads back; visible is cleared before the superclass pause.
     */
    @Override
    public void onPause() {

    	if(glView != null) { 

    		glView.onPause();
   		
	        if(renderer != null && prefs != null) {
	        	renderer.writePreferences(prefs);
	        }
	        
	        if(renderer != null && renderer.pfScene.loader != null) {
	        	WallpaperHelper.savePreferences(prefs, renderer.pfScene.loader);
	        }
	        
	   		   // The keys match those onResume reads, with the same defaults as the field
	   		   // initialisers.
	   		   if(prefs != null)
	   			   prefs.edit()
	   			 .putInt("currJpgWidth", jpgWidth)
	   			 .putInt("currJpgHeight", jpgHeight)
	   			 .putInt("currJpgQuality", jpgQuality)
	   			 .commit();
    	}
    		
    	visible = false;    	
        super.onPause();
    }

    /**
     * Writes the current scene name, file, step and truncated range; onStart reads them back and
     * bindScene restores them when the same scene is bound again.
     */
    @Override
    public void onStop() {
        super.onStop();

    	SharedPreferences.Editor editor = prefs.edit();
    	 editor.putString("savedSceneName", renderer.getScene().sourceName); 
    	 editor.putInt("savedCurrFile", renderer.fileIndex);
    	 editor.putInt("savedCurrStep", renderer.partIndex);
    	 editor.putInt("savedCurrIniPart", (int)renderer.rangeStart);
    	 editor.putInt("savedCurrEndPart", (int)renderer.rangeEnd);
    	 editor.commit();
    	
    }
    
    /**
     * Releases the renderer, drops the view references, clears the handler's references and then
     * requests a garbage collection.
     */
    @Override
    public void onDestroy() {
    	
    	super.onDestroy();
        
        if(renderer != null) {
        	renderer.release();
        }
        
        partsSeekBar = null;
        partsSpinner = null;
        glView = null;
        root=null;
        exportPanel=null;  
        exportSeekLayout = null;
        exportJpgLayout = null;
        exportTriangles=null;
        exportName=null;
        cancelButton=null;
        cursorsLayout=null;
        customLayout=null;
        extraView=null;
        
        if(handler != null) {
            handler.clearReferences();    
        }
        
        handler = null;
        System.gc();

    }
     
}
