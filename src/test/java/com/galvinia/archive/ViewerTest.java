/*
 * Drives the viewer page of the started app under Robolectric. The fixture caches a one-part
 * library zip where the loader looks and writes a three-step model that uses that part. Each test
 * starts the app on the model, works a control or menu item, and checks renderer fields, views,
 * toasts, dialogs, preferences or started intents. BrowserTest also uses select for menu items;
 * exitDialog and message read the AppCompat exit dialog.
 */
package com.galvinia.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.galvinia.buf3d.StringIds;
import com.galvinia.buf3d.Start;
import com.galvinia.pfrepdlg.LDrawLibraryLoader;
import com.galvinia.pfrepdlg.PfRepView;
import com.galvinia.pfrepdlg.WinScnPreferences;
import com.galvinia.util.seekbar.RangeSeekBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The viewer page, started as the launcher starts it, each job through its control. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	File model;

	/**
	 * A model of three steps, one part each: a triangle beside the one before; its part comes
	 * from a parts library in the place the loader looks for it.
	 */
	@Before
	public void writeModel() throws IOException {
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		String library = "http://www.ldraw.org/library/updates/complete.zip";
		// The file name comes from the loader for this library address, so the model's tri.dat is
		// read from this zip.
		File zipFile = new File(files, LDrawLibraryLoader.cacheFileName(library, files));
		zipFile.getParentFile().mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
		zip.putNextEntry(new ZipEntry("ldraw/parts/tri.dat"));
		// An LDraw line of type 3: one triangle in color 16 with corners (0,0,0), (10,0,0) and
		// (0,10,0).
		zip.write("0 Triangle\n3 16 0 0 0 10 0 0 0 10 0\n".getBytes("UTF-8"));
		zip.close();
		model = folder.newFile("tiny.ldr");
		FileWriter out = new FileWriter(model);
		// Three type-1 lines place tri.dat at x 0, 20 and 40 with the identity matrix, in colors
		// 4, 1 and 14. Each is followed by STEP, which gives three steps.
		out.write("0 Tiny\n1 4 0 0 0 1 0 0 0 1 0 0 0 1 tri.dat\n0 STEP\n1 1 20 0 0 1 0 0 0 1 0 0 0 1 tri.dat\n0 STEP\n"
				+ "1 14 40 0 0 1 0 0 0 1 0 0 0 1 tri.dat\n0 STEP\n");
		out.close();
	}

	static void select(MainActivity activity, int id) {
		// Runs the item by its id through the shadow options menu, then settles so its effect can
		// be checked.
		shadowOf(activity).getOptionsMenu().performIdentifierAction(id, 0);
		Start.settle(activity);
	}

	/** The exit dialog, an AppCompat dialog that ShadowAlertDialog does not record. */
	static android.support.v7.app.AlertDialog exitDialog() {
		// The cast throws if the latest dialog is of another kind.
		return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String message(android.support.v7.app.AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void aModelFileOpensWithItsStepsAndTheFreeBanner() {
		MainActivity activity = Start.start(model);
		PfRepView renderer = Start.renderer(activity);
		String screen = Start.screen(activity);
		assertTrue(screen, ShadowToast.getTextOfLatestToast().startsWith("Faces: "));
		assertTrue(screen, renderer.pfScene.sourceName.endsWith("tiny.ldr"));
		assertTrue(screen, screen.contains("[Get the full version: no limits]"));
		// partIndex is 3, so the model opens with all three steps shown.
		assertEquals(screen, 3, renderer.partIndex);
		assertEquals(Uri.fromFile(model).toString(), PreferenceManager.getDefaultSharedPreferences(activity).getString("SceneName", ""));
	}

	@Test
	public void stepAndPartButtons() {
		MainActivity activity = Start.start(model);
		ModelViewFragment page = activity.viewerFragment;
		page.leftStepButton.performClick();
		// Left-step goes back one step, to 2, and shows the parts seek bar. A long press then
		// jumps to step 1, where left-step hides.
		assertEquals(2, page.renderer.partIndex);
		assertEquals(View.VISIBLE, page.partsSeekBar.getVisibility());
		page.leftStepButton.performLongClick();
		assertEquals(1, page.renderer.partIndex);
		assertEquals(View.INVISIBLE, page.leftStepButton.getVisibility());
		// A long press on right-step jumps to the last step, 3.
		page.rightStepButton.performLongClick();
		assertEquals(3, page.renderer.partIndex);
		int end = (int) page.renderer.rangeEnd;
		page.leftPartButton.performClick();
		// Left-part lowers the range end by one. Right-part then reports the part, including its
		// color, in a toast.
		assertEquals(end - 1, (int) page.renderer.rangeEnd);
		page.rightPartButton.performClick();
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("\nColor "));
		// The range bar: the low thumb dragged onto the high one collapses the range.
		RangeSeekBar bar = page.partsSeekBar;
		// Pressing at x 0 grabs the low thumb, and releasing at the bar's full width drops it at
		// the high end.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, bar.getWidth(), 5, 0));
		assertEquals((int) page.renderer.rangeEnd, (int) page.renderer.rangeStart);
		assertEquals(View.INVISIBLE, page.leftPartButton.getVisibility());
		// The parts list: choosing the shown group again shows it anew, whole.
		page.partsSpinner.setSelection(0);
		Start.settle(activity);
		assertEquals(View.VISIBLE, page.leftPartButton.getVisibility());
	}

	@Test
	public void aTurnedScreenShowsTheNewPartsList() {
		MainActivity activity = Start.start(model);
		ModelViewFragment page = activity.viewerFragment;
		activity.recreate();
		Start.settle(page.getActivity());
		// recreate builds a new activity. The same fragment must then put its parts spinner as the
		// first child of the new action bar's custom view.
		assertNotSame(activity, page.getActivity());
		assertSame(page.partsSpinner, ((ViewGroup) ((AppCompatActivity) page.getActivity()).getSupportActionBar().getCustomView()).getChildAt(0));
	}

	@Test
	public void viewMenuSetsTheRenderer() {
		MainActivity activity = Start.start(model);
		PfRepView renderer = Start.renderer(activity);
		select(activity, StringIds.menu_animcontinous);
		// Continuous animation sets animationType to 1, and full wire sets wire-frame mode 3.
		assertEquals(1, renderer.animationType);
		select(activity, StringIds.menu_enableFullWire);
		assertEquals(3, renderer.getWireFrameMode());
		float[] transform = renderer.pfScene.localTransform.clone();
		select(activity, StringIds.menu_rotateX);
		// Element 5 of the 4x4 transform changes, as a turn about X changes it.
		assertNotEquals(transform[5], renderer.pfScene.localTransform[5], 0.001f);
		select(activity, StringIds.menu_showFps);
		assertEquals(View.VISIBLE, activity.viewerFragment.fpsText.getVisibility());
		select(activity, StringIds.menu_showFps);
		// showFps toggles the fps text between visible and gone.
		assertEquals(View.GONE, activity.viewerFragment.fpsText.getVisibility());
	}

	@Test
	public void fullscreenThenBackStepsOutInOrder() {
		MainActivity activity = Start.start(model);
		select(activity, StringIds.menu_fullscreen);
		assertFalse(activity.getSupportActionBar().isShowing());
		// The first back only leaves fullscreen and shows the action bar again.
		activity.onBackPressed();
		Start.settle(activity);
		assertTrue(activity.getSupportActionBar().isShowing());
		activity.onBackPressed();
		select(activity, StringIds.menu_model);
		assertEquals(1, activity.pager.getCurrentItem());
		// From the browser page (item 1), back returns to the viewer (item 0). Back on the viewer
		// then asks whether to exit.
		activity.onBackPressed();
		assertEquals(0, activity.pager.getCurrentItem());
		activity.onBackPressed();
		android.support.v7.app.AlertDialog exit = exitDialog();
		assertEquals("Exit the application?", message(exit));
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.settle(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void otherMenuItems() throws Exception {
		// Share lists the apps that take the model's link; the one chosen gets it.
		ComponentName mail = new ComponentName("com.mail.example", "com.mail.example.Send");
		// A fake mail app registered for text/plain SEND gives the share submenu its entry at id
		// 0.
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addDataType("text/plain");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, send);
		MainActivity activity = Start.start(model);
		select(activity, StringIds.menu_about);
		assertTrue(Start.screen(activity), Start.screen(activity).contains("[A viewer for LDraw and other 3D model files.]"));
		select(activity, StringIds.menu_options);
		assertEquals(WinScnPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		select(activity, StringIds.menu_share);
		shadowOf(activity).getOptionsMenu().findItem(StringIds.menu_share).getSubMenu().performIdentifierAction(0, 0);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(mail, share.getComponent());
		// The shared intent targets the registered app and carries the model's URI as its subject.
		assertEquals(Uri.fromFile(model).toString(), share.getStringExtra(Intent.EXTRA_SUBJECT));
		// A sky is the full version's: the free build shows it and says so.
		MenuItem sky = activity.viewerFragment.skyMenu.getItem(1);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, sky);
		Start.settle(activity);
		assertEquals(sky.getTitle(), Start.renderer(activity).getSkyModel());
		assertEquals("Available in the full version", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		select(activity, StringIds.menu_blkswipe);
		assertTrue(activity.blkSwipe);
		select(activity, StringIds.menu_cardboard);
		// The automatic preview may report itself later, so any toast of the turn counts
		assertTrue(ShadowToast.showedToast("Experimental Cardboard/VR. Check Menu/Other/Preferences to configure"));
		// Cardboard mode sets the renderer's rotated flag.
		assertTrue(Start.renderer(activity).rotated);
		select(activity, StringIds.menu_exit);
		assertEquals("Exit the application?", message(exitDialog()));
	}

	@Test
	public void askToReloadTheLastModelThenLoadTheDefault() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("currVersion", 1).putString("savedSceneName", model.getPath()).commit();
		MainActivity activity = Start.start(null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Reload the last model?", shadowOf(dialog).getTitle().toString());
		assertEquals("Don't ask me again", shadowOf(dialog).getItems()[0].toString());
		shadowOf(dialog).clickOnItem(0);
		// Item 0, "Don't ask me again", clears WallpaperHelper.askReload.
		assertFalse(WallpaperHelper.askReload);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Declining the reload loads the built-in default model, /buf3d.3ds.
		Start.settle(activity);
		assertEquals("/buf3d.3ds", Start.renderer(activity).pfScene.sourceName);
	}

	@Test
	public void settingsOfAnOldVersionAreMigrated() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// An old currVersion triggers migration: maxGLVersion 2 becomes 20, wireColor is set,
		// useCache turns back on, and currVersion becomes 1.
		prefs.edit().putInt("currVersion", 20150101).putString("maxGLVersion", "2").putString("AnimationType", "2")
				.putBoolean("useCache", false).commit();
		Start.start(model);
		assertEquals("20", prefs.getString("maxGLVersion", ""));
		assertEquals(-1073741824, prefs.getInt("wireColor", 0));
		assertTrue(prefs.getBoolean("useCache", true));
		assertEquals(1, prefs.getInt("currVersion", 0));
	}

	@Test
	public void aCrashIsSavedAndOfferedByMailAtTheNextStart() throws IOException {
		MainActivity first = Start.start(model);
		// Calling the handler directly writes stack.trace into the files folder.
		new CrashHandler(first, first).uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		assertTrue(new File(first.getFilesDir(), "stack.trace").exists());
		MainActivity second = Start.start(model);
		Intent chooser = shadowOf(second).getNextStartedActivity();
		// Skips the other activities started at launch until the chooser is reached.
		while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()))
			chooser = shadowOf(second).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Error report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: boom"));
		// The trace file is gone once it has been offered.
		assertFalse(new File(second.getFilesDir(), "stack.trace").exists());
	}
}
