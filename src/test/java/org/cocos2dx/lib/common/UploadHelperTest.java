/*
 * Exercises UploadHelper against a local MockWebServer, with the activity started by Robolectric.
 * Pickers, the camera and the crop screen are answered through the activity's shadow, which sends
 * the result back through AppActivity.onActivityResult. A 1000x800 noisy JPEG is written before
 * each test. The tests check the upload status codes, the multipart body the server receives, and
 * the size and dimensions of the pictures that are saved.
 */
package org.cocos2dx.lib.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

import org.cocos2dx.lua.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

// The screen is larger than every picture here, so pictures are decoded at full size.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h1280dp")
public class UploadHelperTest {
	private MockWebServer server;
	private String url;
	private AppActivity activity;
	private File picture;

	@Before
	public void setUp() throws Exception {
		server = new MockWebServer();
		server.start();
		url = server.url("/upload").toString();
		// setup() runs onCreate, which is what calls UploadHelper.init with this activity.
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		picture = new File(activity.getCacheDir(), "picture.jpg");
		writePicture(picture, 1000, 800);
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	@Test
	public void uploadIsPendingUntilTheServerAnswers() throws Exception {
		final CountDownLatch answer = new CountDownLatch(1);
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
				// Holds the response for up to 10 seconds, so the upload stays pending while the
				// first assertions run.
				answer.await(10, TimeUnit.SECONDS);
				return new MockResponse().setBody("http://files/picture.jpg");
			}
		});
		int key = UploadHelper.upload(picture.getPath(), "image/jpeg", url, "session1");
		// Status 0 is pending, with an empty result; 1 is success and -1 is failure, as the later
		// assertions show.
		assertEquals(0, UploadHelper.getUploadStatus(key));
		assertEquals("", UploadHelper.getUploadResult(key));
		answer.countDown();
		awaitResult(key);
		assertEquals(1, UploadHelper.getUploadStatus(key));
		assertEquals("http://files/picture.jpg", UploadHelper.getUploadResult(key));
		String body = server.takeRequest().getBody().readUtf8();
		// The session goes in a part named "s"; its length of 8 is the length of "session1".
		assertTrue(body.contains("name=\"s\"\r\nContent-Length: 8\r\n\r\nsession1"));
		// A direct upload sends the file unchanged, so the part length equals the file size.
		assertEquals(picture.length(), imagePartLength(body));

		// Switching back to the queue dispatcher makes the enqueued 500 response the next answer.
		server.setDispatcher(new QueueDispatcher());
		server.enqueue(new MockResponse().setResponseCode(500));
		key = UploadHelper.upload(picture.getPath(), "image/jpeg", url, "session1");
		awaitResult(key);
		assertEquals(-1, UploadHelper.getUploadStatus(key));
		// On failure the result carries the HTTP reason phrase, which MockWebServer sets to
		// "Server Error" for a 500.
		assertEquals("Server Error", UploadHelper.getUploadResult(key));
	}

	@Test
	public void pickedPictureIsUploaded() throws Exception {
		server.enqueue(new MockResponse().setBody("ok"));
		// With a limit of 0 the picked picture stays large: its part is asserted above 50000
		// bytes.
		int key = UploadHelper.chooseAndUploadImage(UploadHelper.IMAGE_FROM_STORAGE, url, "session1", 0);
		answer(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Activity.RESULT_OK, Uri.fromFile(picture));
		awaitResult(key);
		assertEquals(1, UploadHelper.getUploadStatus(key));
		String body = server.takeRequest().getBody().readUtf8();
		assertTrue(imagePartLength(body) > 50000);
		assertTrue(body.contains("Content-Type: image/jpeg\r\n"));
	}

	@Test
	public void cameraPictureIsShrunkToMaxBytes() throws Exception {
		server.enqueue(new MockResponse().setBody("ok"));
		int key = UploadHelper.chooseAndUploadImage(UploadHelper.IMAGE_BY_CAMERA, url, "session1", 20000);
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		// The camera is started with an EXTRA_OUTPUT file, and the picture is written there as a
		// camera would before the result is delivered.
		writePicture(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 1000, 800);
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		awaitResult(key);
		assertEquals(1, UploadHelper.getUploadStatus(key));
		long uploaded = imagePartLength(server.takeRequest().getBody().readUtf8());
		assertTrue(uploaded > 0 && uploaded <= 20000);
	}

	@Test
	public void invalidSourceAndCancelledPickFail() {
		// 3 is neither storage nor camera, so the call returns -1 without starting anything.
		assertEquals(-1, UploadHelper.chooseAndUploadImage(3, url, "session1", 0));
		int key = UploadHelper.chooseAndUploadImage(UploadHelper.IMAGE_FROM_STORAGE, url, "session1", 0);
		answer(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Activity.RESULT_CANCELED, null);
		// A cancelled pick fails the upload key with an empty result, and nothing is sent.
		assertEquals(-1, UploadHelper.getUploadStatus(key));
		assertEquals("", UploadHelper.getUploadResult(key));
	}

	@Test
	public void pickedPictureIsCroppedAndSavedAtRate() throws Exception {
		UploadHelper.getAndSolveImage(300, 200, 30, "crop/out.jpg");
		answer(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Activity.RESULT_OK, Uri.fromFile(picture));
		ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(Uri.fromFile(picture), crop.intent.getData());
		assertEquals(300, crop.intent.getIntExtra("outputX", 0));
		assertEquals(200, crop.intent.getIntExtra("outputY", 0));
		File out = new File(activity.getFilesDir(), "crop/out.jpg");
		assertEquals(Uri.fromFile(out), crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// Acts as the crop screen: a 300x200 picture at quality 100 is written to the output file.
		writePicture(out, 300, 200);
		long cropped = out.length();
		shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		// After the result, the file is saved again at quality 30, so it shrinks to less than half
		// while keeping its width.
		assertTrue(out.length() < cropped / 2);
		assertEquals(300, decodeBounds(out).outWidth);
	}

	@Test
	public void scaledPicturesHaveTheSizeTheRulesGive() throws Exception {
		// Picked: larger than 500x500 on both sides, so the larger ratio (0.625) keeps both at or above it.
		UploadHelper.getAndScaleImage(500, 500, 90, "scaled/picked.jpg");
		answer(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Activity.RESULT_OK, Uri.fromFile(picture));
		BitmapFactory.Options picked = decodeBounds(new File(activity.getFilesDir(), "scaled/picked.jpg"));
		// 500/800 = 0.625 against 500/1000 = 0.5; the larger ratio gives 1000x800 → 625x500.
		assertEquals(625, picked.outWidth);
		assertEquals(500, picked.outHeight);

		// From a path: the smaller ratio (0.5), so the whole picture fits.
		File out = new File(activity.getFilesDir(), "scaled/path.jpg");
		UploadHelper.scaleImageFromPath(picture.getPath(), 500, 500, out.getPath());
		// At 0.5, 1000x800 becomes 500x400.
		assertEquals(500, decodeBounds(out).outWidth);
		assertEquals(400, decodeBounds(out).outHeight);
	}

	@Test
	public void compressedPicturesFitTheSize() throws Exception {
		File fromGallery = new File(activity.getFilesDir(), "compressed/gallery.jpg");
		UploadHelper.getAndCompressImage(UploadHelper.IMAGE_FROM_STORAGE, 50, fromGallery.getPath());
		answer(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Activity.RESULT_OK, Uri.fromFile(picture));
		// The size argument is in thousands of bytes here: 50 caps the file at 50000 bytes.
		assertTrue(fromGallery.length() > 0 && fromGallery.length() <= 50000);

		File fromCamera = new File(activity.getFilesDir(), "compressed/camera.jpg");
		UploadHelper.getAndCompressImage(UploadHelper.IMAGE_BY_CAMERA, 50, fromCamera.getPath());
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		writePicture(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 1000, 800);
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		assertTrue(fromCamera.length() > 0 && fromCamera.length() <= 50000);

		File fromPath = new File(activity.getFilesDir(), "compressed/path.jpg");
		UploadHelper.compressImageFromPath(picture.getPath(), 30, fromPath.getPath());
		assertTrue(fromPath.length() > 0 && fromPath.length() <= 30000);

		UploadHelper.getAndCompressImage(3, 50, new File(activity.getFilesDir(), "compressed/none.jpg").getPath());
		// An unknown source starts no picker or camera.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	// The picker answers the last pick that was started, as Android would.
	private void answer(Uri expectedPick, int resultCode, Uri picked) {
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(expectedPick, pick.intent.getData());
		// A null picked Uri sends a null data intent, as a cancelled picker does.
		shadowOf(activity).receiveResult(pick.intent, resultCode, picked == null ? null : new Intent().setData(picked));
	}

	private static void awaitResult(int key) throws InterruptedException {
		// Polls every 20 ms while the status is pending, for at most 500 rounds (10 seconds).
		for (int i = 0; i < 500 && UploadHelper.getUploadStatus(key) == 0; i++)
			Thread.sleep(20);
	}

	// The length okhttp gives the multipart "img" part.
	private static long imagePartLength(String body) {
		// Reads the Content-Length that okhttp writes into the headers of the "img" part.
		Matcher m = Pattern.compile("name=\"img\"; filename=\"[^\"]+\"\r\nContent-Type: [^\r]+\r\nContent-Length: (\\d+)").matcher(body);
		assertTrue(m.find());
		return Long.parseLong(m.group(1));
	}

	private static BitmapFactory.Options decodeBounds(File file) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Only the size is read; no pixels are decoded.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), opt);
		return opt;
	}

	// A noisy picture, so its JPEG size falls with quality and scale as a photo's would.
	private static void writePicture(File file, int width, int height) throws Exception {
		int[] pixels = new int[width * height];
		// Seeded with the width, so pictures of the same size are the same in every run.
		Random random = new Random(width);
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = 0xff000000 | random.nextInt(0x1000000);
		// Creates missing folders such as "crop" under the files directory.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// Quality 100 leaves room for the shrinking tests to show a drop in size.
		Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
	}
}
