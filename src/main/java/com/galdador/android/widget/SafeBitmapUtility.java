/*
 * Wraps Bitmap and BitmapFactory creation calls so that an OutOfMemoryError is logged and followed
 * by System.gc() and one retry with the same arguments. If the retry also runs out of memory, the
 * error is logged again and null is returned instead of being thrown. Callers must check for null,
 * which also covers decoders that return null for data they cannot decode. Exceptions other than
 * OutOfMemoryError are not caught and reach the caller.
 */
package com.galdador.android.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.InputStream;

public class SafeBitmapUtility {
	private static final String TAG = SafeBitmapUtility.class.getSimpleName();

	/**
	 * opts is passed unchanged to both attempts, so its preferred config and dither settings hold
	 * for the retry too.
	 */
	public static Bitmap createFromResources(Resources res, int id, BitmapFactory.Options opts) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeResource(res, id, opts);
		}
		catch (OutOfMemoryError e) {
			Log.e(TAG, "Failed to decode bitmap from resources, try to do garbage collection.", e);
			// System.gc() only requests a collection; the retry can still fail, and the inner
			// catch then leaves null.
			System.gc();

			try {
				bitmap = BitmapFactory.decodeResource(res, id, opts);
			}
			catch (OutOfMemoryError e1) {
				Log.e(TAG, "Failed to decode bitmap from resources, memory is really not enough.", e1);
			}
		}
		return bitmap;
	}

	public static Bitmap createFromStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(is, outPadding, opts);
		}
		catch (OutOfMemoryError e) {
			Log.e(TAG, "Failed to decode bitmap from stream, try to do garbage collection.", e);
			System.gc();

			try {
				bitmap = BitmapFactory.decodeStream(is, outPadding, opts);
			}
			catch (OutOfMemoryError e1) {
				Log.e(TAG, "Failed to decode bitmap from stream, memory is really not enough.", e1);
			}
		}
		return bitmap;
	}

	public static Bitmap createFromFileDescriptor(FileDescriptor fd, Rect outPadding, BitmapFactory.Options opts){
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFileDescriptor(fd, outPadding, opts);
		}
		catch (OutOfMemoryError e) {
			Log.e(TAG, "Failed to decode bitmap from file descriptor, try to do garbage collection.", e);
			System.gc();

			try {
				bitmap = BitmapFactory.decodeFileDescriptor(fd, outPadding, opts);
			}
			catch (OutOfMemoryError e1) {
				Log.e(TAG, "Failed to decode bitmap from file descriptor, memory is really not enough.", e1);
			}
		}
		return bitmap;
	}
	
	/**
	 * Bitmap may hand back the source itself instead of a copy, which is why callers compare the
	 * result with the source before recycling it.
	 */
	public static Bitmap createBitmap(Bitmap source) {
		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(source);
		}
		catch (OutOfMemoryError e) {
			Log.e(TAG, "Failed to create bitmap, try to do garbage collection.", e);
			System.gc();
			
			try {
				bitmap = Bitmap.createBitmap(source);
			}
			catch (OutOfMemoryError e1) {
				Log.e(TAG, "Failed to create bitmap, memory is really not enough.", e1);
			}
		}
		return bitmap;
	}

	/**
	 * Width and height must be positive; Bitmap.createBitmap throws IllegalArgumentException
	 * otherwise, and that is not caught here.
	 */
	public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(width, height, config);
		}
		catch (OutOfMemoryError e) {
			Log.e(TAG, "Failed to create bitmap, try to do garbage collection.", e);
			System.gc();
			
			try {
				bitmap = Bitmap.createBitmap(width, height, config);
			}
			catch (OutOfMemoryError e1) {
				Log.e(TAG, "Failed to create bitmap, memory is really not enough.", e1);
			}
		}
		return bitmap;
	}
	
	/**
	 * May return src itself when no scaling is needed; VideoAdapter checks for this before
	 * recycling the source.
	 */
	public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, boolean filter) {
		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createScaledBitmap(src, dstWidth, dstHeight, filter);
		}
		catch (OutOfMemoryError e) {
			Log.e(TAG, "Failed to create scaled bitmap, try to do garbage collection.", e);
			System.gc();
			
			try {
				bitmap = Bitmap.createScaledBitmap(src, dstWidth, dstHeight, filter);
			}
			catch (OutOfMemoryError e1) {
				Log.e(TAG, "Failed to create scaled bitmap, memory is really not enough.", e1);
			}
		}
		return bitmap;
	}
	
	/**
	 * Decodes with default options, unlike the other decode helpers, which take caller-supplied
	 * options.
	 */
	public static Bitmap decodeByteArray(byte[] data, int offset, int length) {
		Bitmap bitmap = null;
		
		try {
			bitmap = BitmapFactory.decodeByteArray(data, offset, length);
		}
		catch (OutOfMemoryError e) {
			Log.e(TAG, "Failed to decode byte array into bitmap, try to do garbage collection.", e);
			System.gc();
			
			try {
				bitmap = BitmapFactory.decodeByteArray(data, offset, length);
			}
			catch (OutOfMemoryError e1) {
				Log.e(TAG, "Failed to decode byte array into bitmap, memory is really not enough.", e1);
			}
		}
		
		return bitmap;
	}
}
