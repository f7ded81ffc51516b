/*
 * Loads a photo from a Uri as an RGB_565 bitmap of about 1.2 megapixels at most, then rotates it
 * upright. Loading reads only the bounds first, picks a sample size from them, decodes, and scales
 * the result down to the pixel budget. The rotation comes from the media store orientation column
 * for content Uris and from the EXIF tag otherwise. Any failure while decoding makes loading
 * return null.
 */
package com.lanravan.photohide;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
	public static Bitmap loadBitmap(Context ctx, Uri uri)
	{

		Bitmap bmp = loadBitmapInternal(ctx, uri);

		if (bmp != null)
		{
			Matrix m = new Matrix();
			float imageRotation = rotationForImage(ctx, uri);
			if (imageRotation != 0.f) {
				m.preRotate(imageRotation);
			}

			// createBitmap can return the source itself when nothing changes, so the source is
			// recycled only when a new bitmap came back.
			Bitmap bmpOriented = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
			if (bmp != bmpOriented)
			{
				bmp.recycle();
				bmp = bmpOriented;
			}
			System.gc();
		}
		
		return bmp;
	}

	private static float rotationForImage(Context ctx, Uri uri)
	{
		if (uri.getScheme().equals("content"))
		{
			String[] projection = {MediaStore.Images.ImageColumns.ORIENTATION};
			Cursor c = ctx.getContentResolver().query(uri, projection, null, null, null);
			try
			{
				if (c.moveToFirst()) {
					// The orientation column holds degrees, so no mapping is needed.
					return c.getInt(0);
				}
			}
			finally
			{
				c.close();
			}
		} else
		{
			try
			{
				ExifInterface exif = new ExifInterface(uri.getPath());
				return exifOrientationToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
			}
			catch(IOException ignored)
			{

			}
		}
		return 0.f;
	}

	private static float exifOrientationToDegrees(int exifOrientation)
	{
		if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
		{
			return 90;
		}
		else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
		{
			return 180;
		}
		else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
		{
			return 270;
		}
		return 0.f;
	}

	private static Bitmap loadBitmapInternal(Context ctx, Uri uri)
	{
		InputStream in = null;
		try {
			ContentResolver cr = ctx.getContentResolver();
			in = cr.openInputStream(uri);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds only the size is read, and the stream is used up, so it is
			// opened again for the real decode.
			BitmapFactory.decodeStream(in, null, options);
			int sampleSizeBitmap = 1;
			in.close();

			// find the first sample size that brings the image down to about 1.2 megapixels
			double opt = 0;
			// For 4000x3000 (12 MP): sample 1 gives 12 MP, 2 gives 3 MP, 3 gives 1.33 MP and 4
			// gives 0.75 MP, so the loop stops at 4.
			do {
				opt = (1.0f / Math.pow(sampleSizeBitmap, 2.0)) * (options.outWidth * options.outHeight);
				if (opt > 1200000) sampleSizeBitmap++;
				else {
					break;
				}
			} while (true);

			in = cr.openInputStream(uri);

			Bitmap result;
			if (sampleSizeBitmap > 1)
			{
				// Stepping back one size keeps the decode above the budget (sample 3, about
				// 1333x1000), so the scale step below only shrinks.
				sampleSizeBitmap--;

				BitmapFactory.Options op = new BitmapFactory.Options();
				op.inSampleSize = sampleSizeBitmap;
				op.inPreferredConfig = Bitmap.Config.RGB_565;
				Bitmap b = BitmapFactory.decodeStream(in, null, op);
				int height = b.getHeight();
				int width = b.getWidth();
				// Picks the height that gives 1,200,000 pixels at the decoded aspect ratio; for
				// 1333x1000 that is y ≈ 949 and x ≈ 1265.
				double y = Math.sqrt(1200000 / ((double) width / height));
				double x = (y / height) * width;
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(b, (int) x, (int) y, true);
				b.recycle();
				result = scaledBitmap;
			}
			else
			{
				Bitmap b = BitmapFactory.decodeStream(in);
				// Below the budget the image is decoded whole and copied to a mutable RGB_565
				// bitmap.
				Bitmap mutable = b.copy(Bitmap.Config.RGB_565, true);
				b.recycle();
				result = mutable;
			}
			in.close();
			System.gc();
			return result;

		}catch(Throwable t)
		{
			try { if (in != null) in.close(); } catch (IOException ignored) {}
			return null;
		}
	}
	
}
