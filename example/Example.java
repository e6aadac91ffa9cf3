/*
 * Runs the host app's whole flow in one Robolectric test, in landscape with native graphics,
 * reading every input from system properties with defaults. A template download fills the static
 * OCRLayoutDefs list, which the MRZ and extract lookups then read. One Camera object both serves
 * frames to ImageProcessingThread and takes its callbacks. The thread's rects and Camera's corner
 * flags then feed an OverlayView that is drawn twice to PNG. Last, a simulated GPS fix and a proof
 * image go into ProofOfAddressTask. The order is fixed: camera.thread and captureEnabled must be
 * set before the thread starts.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import com.CalveRia.Component;
import com.CalveRia.GetTemplateInfoTask;
import com.CalveRia.OCRLayoutDefs;
import com.CalveRia.XsltFormat;
import com.fenmevia.acquisitionapp.model.AppSession;
import com.fenmevia.acquisitionapp.model.TemplateRegion;
import com.fenmevia.acquisitionapp.utils.ImageUtils;
import com.fenmevia.acquisitionapp.views.OverlayView;
import com.fenmevia.imageprocessing.Frame;
import com.fenmevia.imageprocessing.FrameSource;
import com.fenmevia.imageprocessing.ImageProcessingThread;
import com.fenmevia.imageprocessing.ProofOfAddressTask;
import com.fenmevia.imageprocessing.SkipImageProcessingFotoapparat;
import com.fenmevia.location.GeoLocation;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host app's part, run under Robolectric: each part of the SDK on the input that the system
 * properties give (see README). The camera is a stand-in that serves frames made from one image.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {
	// the guide frame, as fractions of the camera frame and of the display alike
	private static final float GUIDE_WIDTH = 0.75f;
	private static final float GUIDE_HEIGHT = 0.71f;

	/**
	 * Returns the system property when it is set, else the given default, so any input can be
	 * changed with -Dname=value.
	 */
	private static String property(String name, String value) {
		return System.getProperty(name, value);
	}

	@Test
	public void run() throws Exception {
		String server = property("server", "http://localhost:8090/service/ids/");
		File out = new File(property("out", "target/example"));
		// The return value is ignored, because mkdirs returns false when the folder already exists
		// and the run goes on either way.
		out.mkdirs();
		// setup() takes the activity through create, start and resume, so its resources and
		// display metrics are ready for the sizes read below.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// 1. the OCR templates
		new GetTemplateInfoTask(activity, property("login", "demo"), property("password", "demo"), server,
				property("merchant", "M1"), false, property("app", "APP")).execute().get(60, TimeUnit.SECONDS);
		// An empty list is only reported; the lookups below then find nothing, and describe prints
		// "none".
		if (OCRLayoutDefs.OCRLayoutDefsList.isEmpty()) {
			System.out.println("No templates came from the ID server");
		}
		for (OCRLayoutDefs template : OCRLayoutDefs.OCRLayoutDefsList) {
			System.out.println("Template: " + describe(template));
		}
		String country = property("country", "USA");
		String state = property("state", "");
		String docType = property("docType", "PP");
		String side = property("side", "Front");
		System.out.println("isTemplateFoundForMRZ: " + describe(GetTemplateInfoTask.isTemplateFoundForMRZ(country, state, docType, side)));
		System.out.println("isExtractTemplate: " + describe(GetTemplateInfoTask.isExtractTemplate(country, state, docType, side)));

		// 2. the document in camera frames, and its barcode
		nu.pattern.OpenCV.loadLocally();
		// imread gives an empty Mat when the file can't be read, and the guide region below is
		// then 0x0.
		Mat image = Imgcodecs.imread(property("image", "example/card.png"));
		// The guide frame is centred in the image. For example, in a 1280x960 image it starts at x
		// 160 (1280*0.25/2) and y 139 (960*0.29/2, truncated), and it is 960 wide and 681 high.
		Rect region = new Rect((int) (image.cols() * (1 - GUIDE_WIDTH) / 2), (int) (image.rows() * (1 - GUIDE_HEIGHT) / 2),
				(int) (image.cols() * GUIDE_WIDTH), (int) (image.rows() * GUIDE_HEIGHT));
		Camera camera = new Camera(image, out);
		// Camera is passed twice, once as the frame source and once as the processing callback.
		ImageProcessingThread thread = new ImageProcessingThread(camera, camera, region, 500, 100, 10, true, new XsltFormat(), 5, false);
		// This must be set before start(), because getResults and onFinalFrameReady call
		// thread.running.
		camera.thread = thread;
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		// The thread is given the display's pixel size, the same width and height the overlay is
		// laid out to below.
		thread.scaleX = width;
		thread.scaleY = height;
		// Barcode mode scans only while this flag is set, so it is raised before the thread
		// starts.
		SkipImageProcessingFotoapparat.captureEnabled = true;
		thread.start();
		// This waits at most 60 seconds, and the rest of the run reads whatever results exist by
		// then. Camera clears running once its 40 frames are spent or on a final frame.
		thread.join(60000);
		// This is a static value, so it prints null or empty when no barcode was read.
		System.out.println("Barcode: " + GetTemplateInfoTask.barcodeExtractData);

		// 3. the capture overlay, sized as the display
		OverlayView overlay = new OverlayView(activity, null);
		// Measuring and laying out at the exact display size gives the overlay the width and
		// height that draw() reads. With no layout both would be 0, and Bitmap.createBitmap
		// rejects a size of 0.
		overlay.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		overlay.layout(0, 0, width, height);
		// The outer rect covers the whole display. The inner rect has the guide's size but is
		// placed at the origin.
		overlay.outerRect.set(0, 0, width, height);
		overlay.innerRect.set(0, 0, width * GUIDE_WIDTH, height * GUIDE_HEIGHT);
		overlay.sourceWidth = image.cols();
		overlay.sourceHeight = image.rows();
		overlay.strokeWidth = 4;
		overlay.scale = 1;
		Vector<Rect> rects = thread.getResults();
		overlay.detectedRects.addAll(rects);
		// These are the corner flags from the last onCornerStates callback, or all false if none
		// came.
		overlay.hasTopLeft = camera.topLeft;
		overlay.hasTopRight = camera.topRight;
		overlay.hasBottomLeft = camera.bottomLeft;
		overlay.hasBottomRight = camera.bottomRight;
		draw(overlay, new File(out, "overlay.png"));
		System.out.println("Overlay: " + width + "x" + height + ", detected rects " + rects + ", written to " + new File(out, "overlay.png"));
		// the template's regions, on a card of 1000 x 630: the photo and the barcode. The overlay
		// lays them into a single detected rect, which it reads relative to the guide frame.
		AppSession session = new AppSession();
		session.width = 1000;
		session.height = 630;
		// RectF takes left, top, right and bottom. The photo is 166x195 at (42,98), and the
		// barcode is 856x179 at (83,365), on the 1000x630 card.
		session.regions.add(new TemplateRegion(new RectF(42, 98, 208, 293)));
		session.regions.add(new TemplateRegion(new RectF(83, 365, 939, 544)));
		overlay.setTemplate(session);
		// The thread's last rect is the region, in frame pixels; after a final frame none is left. With
		// no detected rect before it: the document's place that the thread found, or else the guide
		// frame, brought from frame pixels to the display as the thread brings its rects.
		Rect found = thread.bestRect != null ? thread.bestRect : region;
		// When there is more than one rect, the first is the document. Otherwise the found rect is
		// scaled from frame pixels to display pixels. For example, with a 1280x960 frame on a
		// 1920x1080 display, x 160 becomes 240 and y 139 becomes 156 (156.375 truncated by the
		// Rect constructor).
		Rect document = rects.size() > 1 ? rects.get(0) : new Rect(new Point(found.x * width / (double) image.cols(),
				found.y * height / (double) image.rows()), new Point(found.br().x * width / (double) image.cols(),
				found.br().y * height / (double) image.rows()));
		overlay.detectedRects.clear();
		// The display margin of the guide frame is subtracted, so the rect is relative to the
		// guide. Continuing the example, x is 240-240=0 and y is (int)(156-156.6)=0, so the guide
		// region lands back at the origin.
		overlay.detectedRects.add(new Rect((int) (document.x - width * (1 - GUIDE_WIDTH) / 2),
				(int) (document.y - height * (1 - GUIDE_HEIGHT) / 2), document.width, document.height));
		// This is turned off for the second image and stays off afterwards.
		overlay.drawDetected = false;
		draw(overlay, new File(out, "template.png"));
		System.out.println("Template regions laid on the document, written to " + new File(out, "template.png"));

		// 4. the proof of address, with the location and the barcode
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// The listener is tied to the main looper, so GeoLocation only gets a fix when that looper
		// is idled.
		manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, new GeoLocation(), Looper.getMainLooper());
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(Double.parseDouble(property("latitude", "38.5816")));
		location.setLongitude(Double.parseDouble(property("longitude", "-121.4944")));
		shadowOf(manager).simulateLocation(location);
		// Idling runs the queued location callback, so GeoLocation holds the latitude and
		// longitude before the proof task is built.
		shadowOf(Looper.getMainLooper()).idle();
		// A missing proof file throws here and ends the test.
		byte[] proof = Files.readAllBytes(new File(property("proof", "example/proof.png")).toPath());
		// get() blocks for up to 60 seconds and throws TimeoutException if the task has not
		// finished by then.
		Map<String, String> response = new ProofOfAddressTask(activity, property("login", "demo"), property("password", "demo"), property("app", "APP"), server,
				property("merchant", "M1"), property("product", "P1"), "Customer_Data", Base64.encodeToString(proof, Base64.NO_WRAP),
				property("securityKey", "demo-key")).execute().get(60, TimeUnit.SECONDS);
		// A null map counts as not sent. getFormKey creates the session's key on its first call.
		System.out.println(response == null ? "The proof of address was not sent" : "Proof of address sent with form key "
				+ AppSession.getFormKey() + ", the ID server answered " + response);
	}

	/**
	 * The bitmap takes the overlay's laid-out size. PNG is lossless, so the quality value of 100
	 * is ignored, and try-with-resources closes the file even when compress fails.
	 */
	private static void draw(OverlayView overlay, File file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
		overlay.draw(new Canvas(bitmap));
		try (FileOutputStream png = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
	}

	/**
	 * A null template gives "none". The MRZ format is added only when the template has an MRZ
	 * component.
	 */
	private static String describe(OCRLayoutDefs template) {
		if (template == null) {
			return "none";
		}
		Component mrz = template.getMrzComponent();
		return template.getName() + " (" + template.getCountryCode() + ", " + template.getState() + ", "
				+ template.getDocumentTypeCode() + ", " + template.getSide() + ", MRZ " + template.getMRZPresent()
				+ (mrz == null ? "" : ", MRZ format " + mrz.getFormat()) + ")";
	}

	/** The camera's stand-in: frames made from one image; it also takes the thread's callbacks. */
	private static class Camera implements FrameSource, ImageProcessingThread.ProcessingCallback {
		final Mat image;
		final File out;
		ImageProcessingThread thread;
		/**
		 * This counts down the frames still to be served, one per getResults call.
		 */
		int frames = 40;
		boolean topLeft, topRight, bottomLeft, bottomRight;

		Camera(Mat image, File out) {
			this.image = image;
			this.out = out;
		}

		@Override
		public Frame getResults() {
			// Because of the post-decrement, calls 1 to 40 serve a frame. The 41st call sees 0,
			// stops the thread and returns null, and every later call also returns null.
			if (frames-- <= 0) {
				System.out.println("The camera ran out of frames");
				thread.running.set(false);
				return null;
			}
			Mat preview = new Mat();
			// The preview is half size with area averaging, so a 1280x960 image gives 640x480.
			Imgproc.resize(image, preview, new Size(), 0.5, 0.5, Imgproc.INTER_AREA);
			// Each frame gets its own clone of the image, so releasing a Frame never frees the
			// shared source Mat. Focus and glare are measured on the full image at scale 1.
			return new Frame(image.clone(), preview, ImageUtils.measureFocus(image, 1f), ImageUtils.measureGlare(image, 1f, 1, 0), 1);
		}

		private void save(Mat cropped, String kind) {
			// Every callback writes the same crop.png, so only the latest crop remains.
			File file = new File(out, "crop.png");
			Imgcodecs.imwrite(file.getPath(), cropped);
			System.out.println(kind + ": crop " + cropped.cols() + "x" + cropped.rows() + ", written to " + file);
		}

		public void onDocumentDetected(boolean found) {
			System.out.println("onDocumentDetected " + found);
		}

		public void onFrameReady(Mat cropped, Frame frame) {
			save(cropped, "onFrameReady");
		}

		public void onFinalFrameReady(Mat cropped, Frame frame, boolean last) {
			save(cropped, "onFinalFrameReady (no barcode read)");
			// A final frame ends processing, just as running out of frames does.
			thread.running.set(false);
		}

		/**
		 * The parameters come in the order tl, br, tr, bl, unlike onCornerGlareScores, which uses
		 * tl, tr, bl, br, so each one is assigned by name.
		 */
		public void onCornerStates(boolean tl, boolean br, boolean tr, boolean bl) {
			topLeft = tl;
			bottomRight = br;
			topRight = tr;
			bottomLeft = bl;
		}

		public void onCornerFocusScores(int tl, int br, int tr, int bl) {
			System.out.println("onCornerFocusScores tl " + tl + " br " + br + " tr " + tr + " bl " + bl);
		}

		public void onCornerGlareScores(int tl, int tr, int bl, int br) {
			System.out.println("onCornerGlareScores tl " + tl + " tr " + tr + " bl " + bl + " br " + br);
		}

		public void onFocusGlareStates(boolean badGlare, boolean badFocus) {
			System.out.println("onFocusGlareStates badGlare " + badGlare + " badFocus " + badFocus);
		}
	}
}
