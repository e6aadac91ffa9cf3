package com.fenmevia.acquisitionapp.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Focus and glare grades, Mat and Bitmap helpers, and the encoding of images sent to the ID
 * server.
 */
public class ImageUtils {

	/**
	 * Variance of the Laplacian of the image resized by scale, in grey: higher is sharper.
	 */
	public static int measureFocus(Mat image, float scale) {
		Mat grey = scaledGrey(image, scale);
		Mat laplacian = new Mat();
		Imgproc.Laplacian(grey, laplacian, CvType.CV_64F);
		MatOfDouble mean = new MatOfDouble();
		MatOfDouble stdDev = new MatOfDouble();
		Core.meanStdDev(laplacian, mean, stdDev);
		double deviation = stdDev.toArray()[0];
		releaseAll(Arrays.asList(grey, laplacian, mean, stdDev));
		return (int) (deviation * deviation);
	}

	/**
	 * Percentage of the pixels of the image resized by scale that are at 250 or above in grey.
	 */
	public static double measureGlare(Mat image, float scale, int docType, int focus) {
		Mat grey = scaledGrey(image, scale);
		Mat bright = new Mat();
		Imgproc.threshold(grey, bright, 249, 255, Imgproc.THRESH_BINARY);
		double glare = Core.countNonZero(bright) * 100.0 / grey.total();
		release(grey);
		release(bright);
		return glare;
	}

	private static Mat scaledGrey(Mat image, float scale) {
		Mat scaled = new Mat();
		Imgproc.resize(image, scaled, new Size(), scale, scale, Imgproc.INTER_AREA);
		Mat grey = new Mat();
		if (scaled.channels() == 3) {
			Imgproc.cvtColor(scaled, grey, Imgproc.COLOR_BGR2GRAY);
		} else if (scaled.channels() == 4) {
			Imgproc.cvtColor(scaled, grey, Imgproc.COLOR_BGRA2GRAY);
		} else {
			scaled.copyTo(grey);
		}
		release(scaled);
		return grey;
	}

	public static void release(Mat mat) {
		if (mat != null) {
			mat.release();
		}
	}

	public static void releaseAll(List<? extends Mat> mats) {
		for (Mat mat : mats) {
			release(mat);
		}
	}

	/**
	 * An ARGB_8888 copy of a grey, BGR or BGRA Mat.
	 */
	public static Bitmap toBitmap(Mat mat) {
		Mat rgba = new Mat();
		if (mat.channels() == 1) {
			Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
		} else if (mat.channels() == 3) {
			Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_BGR2RGBA);
		} else {
			Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_BGRA2RGBA);
		}
		byte[] bytes = new byte[(int) rgba.total() * 4];
		rgba.get(0, 0, bytes);
		int[] pixels = new int[(int) rgba.total()];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = (bytes[i * 4 + 3] & 0xff) << 24 | (bytes[i * 4] & 0xff) << 16
					| (bytes[i * 4 + 1] & 0xff) << 8 | (bytes[i * 4 + 2] & 0xff);
		}
		Bitmap bitmap = Bitmap.createBitmap(pixels, rgba.cols(), rgba.rows(), Bitmap.Config.ARGB_8888);
		release(rgba);
		return bitmap;
	}

	public static Bitmap rotate(Bitmap bitmap, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * AES/ECB/PKCS5Padding of the text's UTF-8 bytes, keyed with the first 16 bytes of the
	 * SHA-256 of key, in Base64 without line breaks.
	 */
	public static String encodeImage(String image, String key) throws GeneralSecurityException {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"));
		byte[] encrypted = cipher.doFinal(image.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}
}
