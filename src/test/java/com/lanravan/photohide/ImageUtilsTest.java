/*
 * Checks that loading a picture turns it upright by the rotation its source records: the EXIF tag
 * for a file URI, and the orientation column that the provider's query returns for a content URI.
 * The test writes blank JPEGs with MainActivityTest's helper, tags one of them with EXIF, and
 * serves another through the in-test Photos provider. The test sets Photos' static fields before
 * the load asks for them. Only the width and height are compared, swapped or kept, since a blank
 * picture carries nothing else to check.
 */
package com.lanravan.photohide;

import static org.junit.Assert.*;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

	/** Serves one photo, as the gallery does, with its turn in the MediaStore orientation column. */
	public static class Photos extends ContentProvider {
		/**
		 * Static, so the test can set the photo after Robolectric has registered the provider;
		 * query and openFile read these on each call.
		 */
		static File photo;
		static int orientation;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// addRow needs one value per projected column, so this cursor only fits a
			// single-column projection, and that one value is the orientation.
			cursor.addRow(new Object[] { orientation });
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static void assertSize(int width, int height, Bitmap bitmap) {
		assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
	}

	@Test
	public void turnsFilesByExifAndContentByTheOrientationColumn() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		File turned = MainActivityTest.jpeg(dir, "turned.jpg", 40, 20);
		ExifInterface exif = new ExifInterface(turned.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		// Tagged with a quarter turn, the 40x20 photo must come back 20x40.
		assertSize(20, 40, ImageUtils.loadBitmap(RuntimeEnvironment.getApplication(), Uri.fromFile(turned)));

		File upright = MainActivityTest.jpeg(dir, "upright.jpg", 40, 20);
		assertSize(40, 20, ImageUtils.loadBitmap(RuntimeEnvironment.getApplication(), Uri.fromFile(upright)));

		Robolectric.setupContentProvider(Photos.class, "photohide.test");
		Photos.photo = upright;
		// The upright file has no EXIF tag, so a 20x40 result can come only from the 270 in the
		// column.
		Photos.orientation = 270;
		assertSize(20, 40, ImageUtils.loadBitmap(RuntimeEnvironment.getApplication(), Uri.parse("content://photohide.test/1")));
	}
}
