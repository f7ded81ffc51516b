/*
 * Drives MainActivity through Robolectric as a user would: it opens a photo from the camera or the
 * gallery through the dialog and the activity result, strokes the screen to add pixelated patches,
 * steps back and forward through them, and saves and shares the result. Helpers fake the
 * platform's side: the result intent, touch events on a running clock, and a looper idled by hand.
 * CanvasView state is read by reflection under the field names faces, image and m_scale, so
 * renaming those fields breaks these tests.
 */
package com.lanravan.photohide;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ActivityController<MainActivity> controller;
	private MainActivity a;
	/**
	 * Clock for touch events. Each event moves it on by 10 ms, and stroke adds another second, so
	 * strokes sit far apart in time, unlike the 100 ms the double-tap test leaves between its
	 * taps.
	 */
	private long time = SystemClock.uptimeMillis();

	@Before
	public void start() {
		// The picture loads on the calling thread, so its result is posted before the test goes on.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The photo is static and outlives a test, as it outlives an activity; a new process has none.
		ReflectionHelpers.setStaticField(CanvasView.class, "image", null);
		// setup runs create, start and resume, so the buttons and banner are in place before any
		// test looks at them.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		a = controller.get();
	}

	/**
	 * Writes an all-black RGB JPEG of the given size with desktop ImageIO rather than an Android
	 * encoder; ImageUtilsTest reuses it.
	 */
	static File jpeg(File dir, String name, int width, int height) throws Exception {
		File f = new File(dir, name);
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}

	/**
	 * Clicks Open and returns the dialog it shows; its items depend on whether the camera feature
	 * is set.
	 */
	private AlertDialog open() {
		a.btnOpen.performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void finishLoading(Intent request, Intent result) {
		// Delivers the result as if request had returned, after which the progress dialog must
		// show; idling 100 ms of main-looper time lets the load finish and the dialog close.
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, result);
		assertEquals("Loading picture...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		idle(100);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The screen draws the photo as it shows it.
		a.view.draw(new Canvas(Bitmap.createBitmap(a.view.getWidth(), a.view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private void openFromGallery(Uri uri) {
		// With no camera feature set, item 0 is From gallery, and the started activity is the
		// chooser, which is the request the result answers.
		shadowOf(open()).clickOnItem(0);
		finishLoading(shadowOf(a).getNextStartedActivity(), new Intent().setData(uri));
	}

	/** Loads a 160x100 photo from the camera: 320 view pixels wide, so two view pixels a photo pixel. */
	private void openSmallPhoto() {
		// The camera item appears only with this feature, and it comes first in the list.
		shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(open()).clickOnItem(0);
		Intent result = new Intent().putExtra("data", Bitmap.createBitmap(160, 100, Bitmap.Config.ARGB_8888));
		finishLoading(shadowOf(a).getNextStartedActivity(), result);
	}

	private void idle(long millis) {
		// Runs main-looper tasks that fall due within millis of fake time, delayed ones included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void touch(int action, float x, float y) {
		// Moves the clock on 10 ms and sends one event at view coordinates; recycle returns the
		// event to the pool once it has been dispatched.
		time += 10;
		MotionEvent e = MotionEvent.obtain(time - 10, time, action, x, y, 0);
		a.view.dispatchTouchEvent(e);
		e.recycle();
	}

	private void stroke(float x1, float y1, float x2, float y2) {
		// A stroke is down, one move at the midpoint, and up, followed by a one-second gap.
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		touch(MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
		touch(MotionEvent.ACTION_UP, x2, y2);
		time += 1000;
	}

	private List<FaceItem> faces() {
		// The view's current patches, read from its private list; the tests below show a patch
		// leaves this list when it is undone.
		return ReflectionHelpers.getField(a.view, "faces");
	}

	private static void assertBounds(RectF bounds, float left, float top, float right, float bottom) {
		// Compares the printed rectangles, so a failure shows both of them in full.
		assertEquals(new RectF(left, top, right, bottom).toString(), bounds.toString());
	}

	@Test
	public void startShowsSplashButtonsAndBanner() {
		assertEquals(View.VISIBLE, a.findViewById(R.id.pnlSplash).getVisibility());
		assertEquals(View.GONE, a.view.getVisibility());
		assertTrue(a.btnOpen.isEnabled() && a.btnSettings.isEnabled());
		assertFalse(a.btnSave.isEnabled() || a.btnRefresh.isEnabled() || a.btnBack.isEnabled() || a.btnForward.isEnabled());
		View banner = ((LinearLayout) a.findViewById(R.id.adContainer)).getChildAt(0);
		assertTrue(banner instanceof AdView);
		// The stub AdView measures BANNER's 50 dp times the screen density, so 50 pixels holds at
		// a density of 1.
		assertEquals(50, banner.getHeight());
	}

	@Test
	public void galleryLoadsALargePhotoScaledDown() throws Exception {
		// A file that can't be opened loads nothing, and the splash comes back.
		Uri gone = Uri.fromFile(new File(a.getCacheDir(), "gone.jpg"));
		openFromGallery(gone);
		assertEquals(View.VISIBLE, a.findViewById(R.id.pnlSplash).getVisibility());
		assertEquals(View.GONE, a.view.getVisibility());
		assertTrue(a.btnOpen.isEnabled());
		assertFalse(a.btnSave.isEnabled());

		AlertDialog dialog = open();
		assertEquals(1, shadowOf(dialog).getItems().length);
		assertEquals("From gallery", shadowOf(dialog).getItems()[0]);
		shadowOf(dialog).clickOnItem(0);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		finishLoading(chooser, new Intent().setData(Uri.fromFile(jpeg(a.getCacheDir(), "big.jpg", 1600, 1000))));
		assertEquals(View.GONE, a.findViewById(R.id.pnlSplash).getVisibility());
		assertEquals(View.VISIBLE, a.view.getVisibility());
		assertTrue(a.btnSave.isEnabled() && a.btnRefresh.isEnabled() && a.btnOpen.isEnabled());
		Bitmap photo = a.view.exportBitmap();
		// The 1600x1000 file comes back smaller but keeps its shape: 1385/866 is about 1.6, as is
		// 1600/1000.
		assertEquals(1385, photo.getWidth());
		assertEquals(866, photo.getHeight());
		// m_scale maps photo pixels to view pixels; here it is the view's width over the photo's
		// width.
		assertEquals(a.view.getWidth() / 1385f, (float) ReflectionHelpers.getField(a.view, "m_scale"), 1e-6f);

		// A second file that can't be opened keeps this photo.
		openFromGallery(gone);
		// Still the 1385-wide photo loaded above.
		assertEquals(1385, a.view.exportBitmap().getWidth());
		assertEquals(View.VISIBLE, a.view.getVisibility());
	}

	@Test
	public void cameraLoadsTheReturnedBitmap() {
		shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		AlertDialog dialog = open();
		assertEquals("From camera", shadowOf(dialog).getItems()[0]);
		assertEquals("From gallery", shadowOf(dialog).getItems()[1]);
		shadowOf(dialog).clickOnItem(0);
		Intent capture = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The camera's bitmap may be immutable; the export is drawn on a copy.
		finishLoading(capture, new Intent().putExtra("data", Bitmap.createBitmap(new int[120 * 116], 120, 116, Bitmap.Config.ARGB_8888)));
		assertEquals(120, a.view.exportBitmap().getWidth());
		assertEquals(116, a.view.exportBitmap().getHeight());
		// Fitted to the 320x296 view's width it would be 309 high, so the height fits instead.
		assertEquals(a.view.getHeight() / 116f, (float) ReflectionHelpers.getField(a.view, "m_scale"), 1e-6f);
		assertTrue(a.btnSave.isEnabled());
	}

	@Test
	public void strokeAddsAPixelatedPatchPaddedAndClampedToThePhoto() {
		openSmallPhoto();
		stroke(100, 100, 140, 100);
		assertEquals(1, faces().size());
		// On the 160x100 photo the stroke runs from (50,50) to (70,50). The box reaches 10 photo
		// pixels past it on each side, giving 40..80 by 40..60, and the patch bitmap has that
		// size, 40x20.
		assertBounds(faces().get(0).bounds, 40, 40, 80, 60);
		assertEquals(40, faces().get(0).bitmap.getWidth());
		assertEquals(20, faces().get(0).bitmap.getHeight());
		assertTrue(a.btnBack.isEnabled());

		// At the photo's corners the padding stops at its edges.
		stroke(10, 10, 30, 10);
		// From (5,5) to (15,5) the padding would start at -5; it is cut to 0, giving 0..25 by
		// 0..15.
		assertBounds(faces().get(1).bounds, 0, 0, 25, 15);
		stroke(300, 190, 318, 198);
		// (150,95) to (159,99), padded, would reach 169 and 109; these are cut to the photo's 160
		// and 100.
		assertBounds(faces().get(2).bounds, 140, 85, 160, 100);
		// A tap whose brush just reaches the photo's bottom edge leaves no patch.
		stroke(100, 220, 100, 220);
		// The tap lands at photo (50,110). Padded, its top only reaches 100, the bottom edge, so
		// the box has no height and no patch is added.
		assertEquals(3, faces().size());
	}

	@Test
	public void doubleTapZoomsInAroundTheTappedPoint() {
		openSmallPhoto();
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_UP, 100, 100);
		// 100 ms between the two taps, close enough to count as a double tap.
		time += 100;
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_UP, 100, 100);
		// The taps add no patch and leave nothing to go back to.
		assertTrue(faces().isEmpty());
		assertFalse(a.btnBack.isEnabled());

		// The tapped point stays under the finger, and the brush is a quarter as wide.
		time += 1000;
		stroke(100, 100, 100, 100);
		// Around the same photo point (50,50), the padding is now 2.5 photo pixels where it was
		// 10.
		assertBounds(faces().get(0).bounds, 47.5f, 47.5f, 52.625f, 52.5f);

		// A new photo starts unzoomed, with the whole brush.
		openSmallPhoto();
		stroke(100, 100, 100, 100);
		assertBounds(faces().get(0).bounds, 40, 40, 60.5f, 60);
	}

	@Test
	public void backAndForwardMovePatchesBetweenHistories() {
		openSmallPhoto();
		stroke(100, 100, 140, 100);
		stroke(200, 100, 240, 100);
		// Kept so that forward can be shown to restore this same object rather than a rebuilt
		// patch.
		FaceItem second = faces().get(1);
		a.btnBack.performClick();
		assertEquals(1, faces().size());
		assertTrue(a.btnBack.isEnabled() && a.btnForward.isEnabled());
		a.btnBack.performClick();
		// After two backs no patch remains, so back turns off.
		assertFalse(a.btnBack.isEnabled());
		a.btnForward.performClick();
		a.btnForward.performClick();
		assertSame(second, faces().get(1));
		assertTrue(a.btnBack.isEnabled());
		assertFalse(a.btnForward.isEnabled());
	}

	/** Leaves one patch in each history. */
	private void strokeTwiceAndUndo() {
		openSmallPhoto();
		stroke(100, 100, 140, 100);
		stroke(200, 100, 240, 100);
		a.btnBack.performClick();
	}

	@Test
	public void newStrokeClearsTheRedoHistory() {
		strokeTwiceAndUndo();
		// A stroke made after back drops the undone patch: two patches remain and there is nothing
		// to redo.
		stroke(100, 150, 140, 150);
		assertEquals(2, faces().size());
		assertFalse(a.view.canRedo());
		assertFalse(a.btnForward.isEnabled());
	}

	@Test
	public void refreshRemovesEveryPatchAndKeepsThePhoto() {
		strokeTwiceAndUndo();
		a.btnRefresh.performClick();
		assertTrue(faces().isEmpty());
		// Refresh empties both histories, so every history button turns off.
		assertFalse(a.view.canRedo() || a.btnBack.isEnabled() || a.btnForward.isEnabled());
		assertTrue(a.view.isLoaded() && a.btnSave.isEnabled());
	}

	private File savedFile() {
		// The fixed path where save writes its JPEG; the tests below read and delete it.
		return new File(Environment.getExternalStorageDirectory(), "trollfaces/temp/trollface.jpg");
	}

	@Test
	public void saveSharesTheFullSizeJpeg() throws Exception {
		openFromGallery(Uri.fromFile(jpeg(a.getCacheDir(), "photo.jpg", 640, 480)));
		stroke(100, 100, 140, 100);
		a.btnSave.performClick();

		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// inJustDecodeBounds reads only the size. 640x480 shows the save keeps the photo's own
		// size rather than the view's.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(savedFile().getPath(), bounds);
		assertEquals(640, bounds.outWidth);
		assertEquals(480, bounds.outHeight);

		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share troll picture via", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(savedFile()), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// The chooser's first extra entry is the app's own Save in Gallery, CopyFileActivity.
		Intent saveInGallery = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		assertEquals(CopyFileActivity.class.getName(), saveInGallery.getComponent().getClassName());
	}

	@Test
	public void saveInGalleryCopiesTheSavedFile() throws Exception {
		openSmallPhoto();
		a.btnSave.performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent saveInGallery = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];

		// CopyFileActivity copies and finishes within onCreate, so setup alone runs the whole
		// copy.
		assertTrue(Robolectric.buildActivity(CopyFileActivity.class, saveInGallery).setup().get().isFinishing());
		// The copy's path is taken from what was handed to the media scanner.
		File copied = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "trollfaces"), copied.getParentFile());
		assertArrayEquals(Files.readAllBytes(savedFile().toPath()), Files.readAllBytes(copied.toPath()));
		assertEquals("Saved to " + copied.getPath(), ShadowToast.getTextOfLatestToast());

		// A file that is gone leaves no copy behind.
		assertTrue(savedFile().delete());
		assertTrue(Robolectric.buildActivity(CopyFileActivity.class, saveInGallery).setup().get().isFinishing());
		assertEquals("Could not save the picture", ShadowToast.getTextOfLatestToast());
		// trollfaces then holds the temp folder and the first copy, two entries, so the failed run
		// left no file behind.
		assertEquals(2, copied.getParentFile().list().length);
	}

	@Test
	public void saveOpensNothingWhenTheFileCannotBeWritten() throws Exception {
		openSmallPhoto();
		// A plain file named trollfaces stands where the folder must go, so nothing can be written
		// under it.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "trollfaces").createNewFile());
		a.btnSave.performClick();
		// No share chooser is started.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void bannerRefreshesEvery15sUntilDestroyedAndInterstitialFailsQuietly() {
		// 45 s is three 15 s periods, and the refresh is still queued after them.
		idle(45000);
		assertTrue(a.handler.hasCallbacks(a.run));
		openSmallPhoto();
		// Loading a photo must leave the activity running.
		assertFalse(a.isFinishing());
		controller.pause().stop().destroy();
		// After destroy the refresh task is no longer queued.
		assertFalse(a.handler.hasCallbacks(a.run));
	}
}
