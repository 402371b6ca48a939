/*
 * Lets the game pick or capture an image through system activities, reshape it, and either post it
 * to a server as a multipart form or save it to a local file. init must run first: it stores the
 * host Activity, creates the result map and fixes the external-storage temp file URIs that later
 * steps write to. Each public flow stores its settings in static fields and starts an activity,
 * and the host's onActivityResult forwarded here picks the next step by request code. Uploads run
 * on OkHttp's async queue and write an UploadResult into the shared map, which getUploadStatus and
 * getUploadResult read under the same lock.
 */
package org.cocos2dx.lib.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@SuppressLint({ "DefaultLocale", "UseSparseArrays" })
public class UploadHelper {
	public static final String TAG = UploadHelper.class.getSimpleName(); 
	
	// Status codes read by pollers: -1 failed, 0 pending, 1 succeeded; chooseAndUploadImage also
	// returns -1 in place of a key for a bad source, which cannot clash because keys start at 1.
	public static final int UPRESULT_FAIL = -1;
	public static final int UPRESULT_PENDING = 0;
	public static final int UPRESULT_SUCCESS = 1;
	
	// Set only by init; used to start activities, read the screen size and reach the content
	// resolver, so every flow needs init first.
	static Activity sActivity;
	// Maps upload key to its final result; a key has an entry only once its upload has ended, and
	// nothing in this class removes entries.
	static Map<Integer, UploadResult> sResultMap;
	// One client is shared by every upload, so all requests go through its connection pool and
	// dispatcher.
	static OkHttpClient cli = new OkHttpClient();
	
	// Last issued key, changed only inside genUploadKey under the class lock.
	static int sLastUploadKey = 0;
	
	// Settings of the current choose-and-upload flow; a second chooseAndUploadImage before the
	// first activity returns overwrites them, so the first picture is uploaded under the newer
	// key.
	static String sUploadImageUrl;
	static String sUploadImageSessionKey;
	static int sUploadImageKey;
	static int sUploadImageMaxBytes;
	
	// Source values accepted by chooseAndUploadImage and getAndCompressImage; any other value is
	// rejected.
	public static final int IMAGE_BY_CAMERA = 1;
	public static final int IMAGE_FROM_STORAGE = 2;
	
	//bitmap 压缩质量
	private static final int IMAGE_COMPRESS_QUALITY = 75;
	
	// The request codes run from BASE_REQUEST_CODE to BASE_REQUEST_CODE+6, for example camera
	// upload is 8448+1 = 8449; onActivityResult matches them exactly, so the host must forward
	// codes unchanged.
	public static final int BASE_REQUEST_CODE = 8448;
	//照片来源于相册
	private static final int REQUEST_CODE_GETIMAGE_BYSDCARD = BASE_REQUEST_CODE;
	//照片来源于照相机
	private static final int REQUEST_CODE_GETIMAGE_BYCAMERA = BASE_REQUEST_CODE+IMAGE_BY_CAMERA;
	//来源于相册并裁剪保存
	private static final int REQUEST_CODE_GET_AND_SOLVE_IMAGE = BASE_REQUEST_CODE+2;
	//裁剪并保存图片
	private static final int REQUEST_CODE_CROP_AND_SOLVE_IMAGE = BASE_REQUEST_CODE+3;
	//来源于相册并缩放保存
	private static final int REQUEST_CODE_GET_AND_SCALE_IMAGE = BASE_REQUEST_CODE+4;
	//来源于相册并压缩保存
	private static final int REQUEST_CODE_GET_AND_COMPRESS_IMAGE_STORAGE = BASE_REQUEST_CODE+5;
	//来源于相机并压缩保存
	private static final int REQUEST_CODE_GET_AND_COMPRESS_IMAGE_CAMERA = BASE_REQUEST_CODE+6;
	
	// Camera output for the upload flow, and also the file a gallery pick is re-encoded into
	// before upload.
	static Uri sCaptureUri;
	// Camera output for the compress flow, kept apart from sCaptureUri.
	static Uri sCaptureUriToCompress;
	// Crop destination, set by getAndSolveImage before the pick starts.
	static Uri sCropImageUri;
	// Destination of the compress flow, set by getAndCompressImage.
	static String compressImagePath;
	static Uri sScaleImageUri;
	// File that doUploadBitmap writes a shrunk JPEG into before uploading it.
	static Uri sCompressedImageUri;
	// Crop output size and JPEG quality; these defaults hold until getAndSolveImage replaces them.
	static int cropImageWidth =500;
	static int cropImageHeight =500;
	static int cropImageRate =100;
	// Scale target and JPEG quality; scaleImageFromPath also reads scaleImageRate, so it uses
	// whatever the last getAndScaleImage set.
	static int scaleImageWidth =500;
	static int scaleImageHeight =500;
	static int scaleImageRate =100;
	// Size limit for the compress flow in units of 1000 bytes; 100 means 100000 bytes.
	static int compressImageSize =100;
	
	// Immutable pair of status and text, where text is the server body on success or an error
	// message on failure.
	public static class UploadResult {
		public final int status;
		public final String result;
		
		public UploadResult(int status, String result) {
			this.status = status;
			this.result = result;
		}
		
		@Override
		public String toString() {
			return String.format("<UploadResult %d:%s>", status, result);
		}
	}
	
	// Also replaces the result map, so results from before a second init are lost; the fixed file
	// names mean each run overwrites the previous temp files.
	public static void init(Activity activity) {
		sActivity = activity;
		sResultMap = new HashMap<>();
		sCaptureUriToCompress =  Uri.fromFile(new File(Environment
				.getExternalStorageDirectory(), "badam_compress_temp.jpg"));
		sCaptureUri = Uri.fromFile(new File(Environment
				.getExternalStorageDirectory(), "badam_hall_temp.jpg"));

		sCompressedImageUri = Uri.fromFile(new File(Environment
				.getExternalStorageDirectory(), "badam_hall_temp2.jpg"));
	}
	
	// Synchronized on the class, the same lock as the five-argument upload; the first call returns
	// 1, then 2, and so on.
	private static synchronized int genUploadKey() {
		sLastUploadKey++;
		return sLastUploadKey;
	}
	
	// Returns as soon as the request is queued; the caller polls getUploadStatus with the key
	// until it is no longer pending.
	public static int upload(String filepath, String mediaType, String uploadUrl,
			String sessionKey) {
		final int uploadKey = genUploadKey();
		upload(filepath, mediaType, uploadUrl, sessionKey, uploadKey);
		return uploadKey;
	}
	
	// Stores under the map lock so readers never see a half-made entry; a later call for the same
	// key replaces the earlier result, and the returned object is only used for logging.
	private static UploadResult setUploadResult(int uploadKey, boolean success, String result) {
		int status = success ? UPRESULT_SUCCESS : UPRESULT_FAIL;
		UploadResult r = new UploadResult(status, result);
		synchronized (sResultMap) {
			sResultMap.put(uploadKey, r);	
		}
		return r;
	}

	// Builds a form with the session in field "s" and the file in field "img", then enqueues it;
	// the lock covers only building and queueing, not the transfer, and the callbacks run on an
	// OkHttp thread.
	public static synchronized void upload(String filepath, String mediaType,
			String uploadUrl, String sessionKey, final int uploadKey) {
		final File imgFile = new File(filepath);
		RequestBody fileBody = RequestBody.create(MediaType.parse(mediaType), imgFile);
		MultipartBody body = new MultipartBody.Builder()
			.setType(MultipartBody.FORM)
			.addFormDataPart("s", sessionKey)
			.addFormDataPart("img", imgFile.getName(), fileBody)
			.build();
		
		Request req = new Request.Builder()
			.url(uploadUrl)
			.post(body)
			.build();
		
		cli.newCall(req).enqueue(new Callback() {
			
			@Override
			public void onFailure(Call call, IOException e) {
				Log.e(TAG, "upload head image fail: " + e.getMessage(), e);
				// setUploadResult takes the same monitor again, which Java allows because monitors
				// are reentrant.
				synchronized (sResultMap) {
					setUploadResult(uploadKey, false, e.getMessage());	
				}
				
			}
			
			@Override
			public void onResponse(Call call, final Response response) throws IOException {
				UploadResult result = null;
				
				// Only HTTP 200 counts as success, and its whole body becomes the result text; any
				// other code stores the reason phrase as a failure.
				if(response.code() == 200) {
					// string() reads the full body and closes it, releasing the connection.
					String imgUrl = response.body().string();
					result = setUploadResult(uploadKey, true, imgUrl);
				}
				else {
					result = setUploadResult(uploadKey, false, response.message());
					// Closing here releases the connection on the path where the body is never
					// read.
					response.close();
				}
				
				if(result != null) {
					Log.i(TAG, String.format("upload avatar status %d result %s",
							result.status, result.result));
				}
			}
		});
		
		Log.d(TAG, String.format("Starting upload task %d", uploadKey));
	}
	
	// Reads under the map lock, so the answer is -1, 0 or 1 with no partial entry visible.
	public static int getUploadStatus(int uploadKey) {
		synchronized (sResultMap) {
			UploadResult r = sResultMap.get(uploadKey);
			Log.d(TAG, String.format("getUploadStatus key %d result %s", uploadKey, 
					r == null ? "null" : r.toString()));
			// No entry reads as pending, so an unfinished upload and an unknown key look the same.
			return r == null ? UPRESULT_PENDING : r.status;	
		}
	}
	
	// Returns the server body after success, the error text after failure, and an empty string
	// while pending or for an unknown key.
	public static String getUploadResult(int uploadKey) {
		synchronized (sResultMap) {
			UploadResult r = sResultMap.get(uploadKey);
			Log.d(TAG, String.format("getUploadResult key %d result %s", uploadKey, 
					r == null ? "null" : r.toString()));
			return r == null ? "" : r.result;
		}
	}
	
	// A bad source returns -1 before any state changes; otherwise a key is issued before the
	// activity starts, and its result only appears after onActivityResult runs and the upload
	// ends. A maxBytes of zero or less turns off shrinking in doUploadImage.
	public static int chooseAndUploadImage(int source, String uploadUrl, String sessionKey, int maxBytes) {
		Intent i;
		int reqCode;
		if(source == IMAGE_FROM_STORAGE) {
			i = new Intent(Intent.ACTION_PICK, null);
			i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			reqCode = REQUEST_CODE_GETIMAGE_BYSDCARD;
		}
		else if(source == IMAGE_BY_CAMERA) {
			i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes the full picture to sCaptureUri, which is why the camera branch of
			// onActivityResult never reads the result intent.
			i.putExtra(MediaStore.EXTRA_OUTPUT, sCaptureUri);
			reqCode = REQUEST_CODE_GETIMAGE_BYCAMERA;
		}
		else {
			Log.e(TAG, "invalid source " + String.valueOf(source));
			return UPRESULT_FAIL;
		}
		sUploadImageUrl = uploadUrl;
		sUploadImageSessionKey = sessionKey;
		sUploadImageKey = genUploadKey();
		sUploadImageMaxBytes = maxBytes;
		// Returns at once; the picked or captured image arrives later through onActivityResult.
		sActivity.startActivityForResult(i, reqCode);
		return sUploadImageKey;
	}
	
	// Codes outside the seven defined ones are ignored. Only the two upload branches record
	// results under sUploadImageKey; the crop, scale and compress branches just write files and
	// report nothing.
	public static void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		if (requestCode == REQUEST_CODE_GETIMAGE_BYSDCARD) {
			// 用户从媒体库或文件管理器中选择头像
			if (resultCode == Activity.RESULT_OK) {
				Uri selectedImage = data.getData();
				if (selectedImage != null) {
					Log.d(TAG, "selectedImage: " + selectedImage.toString());
					// Turns the picked content URI into a file path through the media DATA column;
					// a null path makes getAdjustedBitmap return null, which leads to the failure
					// below.
					String selectedImagePath = getRealFilePath(sActivity,
							selectedImage);
					Bitmap selectedBitmap = getAdjustedBitmap(selectedImagePath);
					if (selectedBitmap == null) {
						Log.e(TAG, "load image failed");
						setUploadResult(sUploadImageKey, false, "load image failed");
						return;
					}
					// The picked image is decoded at screen size and re-encoded at quality 100
					// into the camera temp file, so both sources upload from one JPEG path that
					// doUploadImage can size-check.
					File compressedFile = new File(sCaptureUri.getPath());
					FileOutputStream fos = null;
					try {
						compressedFile.createNewFile();
						fos = new FileOutputStream(compressedFile, false);
						selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					} catch (Exception e) {
						Log.e(TAG, "save selected image fail", e);
						setUploadResult(sUploadImageKey, false, e.getMessage());
						return;
					}
					finally {
						if(fos != null) {
							try {
								fos.close();
							}
							catch(IOException e) {
								Log.e(TAG, "close file output stream fail", e);
							}
						}
					}
					String imgPath = compressedFile.getPath();
					if(imgPath == null) {
						setUploadResult(sUploadImageKey, false, "no image path"); 
						return;
					}
					// Error is caught as well, since decoding and scaling large bitmaps can throw
					// OutOfMemoryError; either way a failure is stored so the poller stops
					// waiting.
					try {
						doUploadImage(imgPath, "image/jpeg");	
					}
					catch(Exception e) {
						setUploadResult(sUploadImageKey, false, "has an exception when uploading");
						e.printStackTrace();
					}
					catch(Error e) {
						setUploadResult(sUploadImageKey, false, "has an error when uploading");
						e.printStackTrace();
					}
				}
			} else {
				// A cancelled pick stores a failure with empty text, so the key leaves the pending
				// state.
				setUploadResult(sUploadImageKey, false, "");
			}
		} else if (requestCode == REQUEST_CODE_GETIMAGE_BYCAMERA) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					doUploadImage(sCaptureUri.getPath(), "image/jpeg");
				}
				catch(Exception e) {
					setUploadResult(sUploadImageKey, false, "has an exception when uploading");
					e.printStackTrace();
				}
				catch(Error e) {
					setUploadResult(sUploadImageKey, false, "has an error when uploading");
					e.printStackTrace();
				}
			}
			else {
				setUploadResult(sUploadImageKey, false, "");
			}
		} else if(requestCode == REQUEST_CODE_GET_AND_SOLVE_IMAGE){
			//来源于相册并裁剪保存
			if(data != null){
				// A picked image chains straight into the crop activity; its result comes back
				// under REQUEST_CODE_CROP_AND_SOLVE_IMAGE.
				cropImageFromUri(data.getData());
			}
		} else if(requestCode == REQUEST_CODE_CROP_AND_SOLVE_IMAGE){
			//裁剪并保存图片
			try{
				// The crop activity wrote to sCropImageUri; the file is decoded and written back
				// over itself at cropImageRate quality, and failures are only printed.
				Bitmap bitmap = getAdjustedBitmap(sCropImageUri.getPath());
				if (bitmap == null) {
					return;
				}
				
				FileOutputStream fileOutputStream = new FileOutputStream(sCropImageUri.getPath());
				bitmap.compress(Bitmap.CompressFormat.JPEG, cropImageRate, fileOutputStream);
				fileOutputStream.flush();
				fileOutputStream.close();
			}catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == REQUEST_CODE_GET_AND_SCALE_IMAGE) {
			//来源于相册并缩放保存
			if (data != null) {
				// Scaling runs synchronously on the calling thread and writes to sScaleImageUri.
				scaleImageFromUri(data.getData());
			}
		}else if(requestCode == REQUEST_CODE_GET_AND_COMPRESS_IMAGE_STORAGE){
			//来源于相册并压缩保存
			if(data != null){
				String fromAbsolutePath = getRealFilePath(sActivity, data.getData());
				compressImageFromPath(fromAbsolutePath, compressImageSize, compressImagePath);
			}
		}else if(requestCode == REQUEST_CODE_GET_AND_COMPRESS_IMAGE_CAMERA){
			//来源于相机并压缩保存
			if(resultCode == Activity.RESULT_OK){
				// sCaptureUriToCompress is a file URI, so getRealFilePath returns its path without
				// a query.
				String fromAbsolutePath = getRealFilePath(sActivity, sCaptureUriToCompress);
				compressImageFromPath(fromAbsolutePath, compressImageSize, compressImagePath);
			}
		}
	}
	
	// Files within sUploadImageMaxBytes, or any file when the limit is zero or less, are uploaded
	// as they are. Larger ones are decoded, re-encoded at quality 75, and shrunk until the
	// encoding fits before upload.
	private static void doUploadImage(String imgPath, String mediaType) throws Exception, Error {
		File imgFile = new File(imgPath);
		if (!imgFile.exists()) {
			Log.e(TAG, "image not exists: " + imgPath);
			// A missing file is recorded as a failure here and returns normally rather than
			// throwing.
			setUploadResult(sUploadImageKey, false, "image path invalid");
			return;
		}
		
		if(sUploadImageMaxBytes > 0 && imgFile.length() > sUploadImageMaxBytes) {
			Bitmap bitmap = getAdjustedBitmap(imgPath);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_COMPRESS_QUALITY, baos);
			if(baos.size() <= sUploadImageMaxBytes) {
				// Re-encoding at the compress quality is enough
				doUploadBitmap(bitmap);
				return;
			}
			
			// Compress bitmap according to the ratio of length expected and maxBytes
			float ratio = (float)Math.sqrt(sUploadImageMaxBytes*1.0f/baos.size());
			
			Matrix matrix = new Matrix();

			matrix.setScale(ratio, ratio);
			Bitmap resultBitmap = Bitmap.createBitmap(bitmap, 0, 0,
					bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			// Reset so the size check counts only the new encoding, not the previous one too.
			baos.reset();
			resultBitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_COMPRESS_QUALITY, baos);
			
			// Compress until length <= maxBytes
			while (baos.size() > sUploadImageMaxBytes) {
				matrix.setScale(0.9f, 0.9f);
				resultBitmap = Bitmap.createBitmap(resultBitmap, 0, 0, resultBitmap.getWidth(), 
						resultBitmap.getHeight(), matrix, true);
				baos.reset();
				resultBitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_COMPRESS_QUALITY, baos);
			}
			// The bitmap is encoded again into a file at the same quality the size check measured.
			doUploadBitmap(resultBitmap);
			return;
			
		}
		else {
			// The unchanged file is uploaded under the key of the current flow.
			upload(imgPath, mediaType, sUploadImageUrl,
					sUploadImageSessionKey, sUploadImageKey);	
		}
	}
	
	// Overwrites the shared compressed temp file (append is false) and uploads it; if the file
	// can't be created or opened, a failure is stored and no upload starts.
	private static void doUploadBitmap(Bitmap bitmap) {
		File compressedFile = new File(sCompressedImageUri.getPath());
		FileOutputStream fos = null;
		try {
			compressedFile.createNewFile();
		}
		catch(IOException e) {
			setUploadResult(sUploadImageKey, false, e.getMessage());
			return;
		}
		try {
			fos = new FileOutputStream(compressedFile, false);
			bitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_COMPRESS_QUALITY, fos);
		}
		catch(FileNotFoundException e) {
			setUploadResult(sUploadImageKey, false, e.getMessage());
			return;
		}
		finally {
			if(fos != null) {
				try {
					fos.close();
				}
				catch(IOException e) {
					Log.e(TAG, "close compressed image file fail", e);
				}
			}
		}
		upload(compressedFile.getPath(), "image/jpeg", sUploadImageUrl, sUploadImageSessionKey,
				sUploadImageKey);
	}
	
	// Decodes in two passes: bounds only, then pixels with a power-of-two inSampleSize at least
	// the larger image-to-screen ratio. A 4000x3000 image on a 1080x1920 screen gives rateX 3.70
	// and rateY 1.56, so the sample goes 1, 2, 4 and decodes about 1000x750. Images within the
	// screen keep sample 1, and a file that can't be decoded yields null.
	private static Bitmap getAdjustedBitmap(String imgPath) {
		if(imgPath == null || imgPath == "") {
			return null;
		}
		
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imgPath, opt);
		int picWidth = opt.outWidth;
		int picHeight = opt.outHeight;
		
		// Obtain screen size
		WindowManager windowManager = sActivity.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		
		// Calculate scale ratio
		opt.inSampleSize = 1;
		float rateX = (float)picWidth/(float)screenWidth;
		float rateY = (float)picHeight/(float)screenHeight;
		float rate = 1.0f;
		if (rateX > 1.0f || rateY > 1.0f){
			rate = rateX > rateY ? rateX : rateY;
		}

		// Doubling keeps inSampleSize a power of two; any non-integer rate rounds up to the next
		// one.
		while(rate > opt.inSampleSize) {
			opt.inSampleSize *= 2;
		}

		opt.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(imgPath, opt);
	}
	
	// Asks the system crop activity for a cropImageWidth by cropImageHeight result with the same
	// aspect, written to sCropImageUri instead of returned in the intent; if no activity handles
	// the action, the exception is only printed.
	private static void cropImageFromUri(Uri uri) {
		try{
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", cropImageWidth);
			intent.putExtra("aspectY", cropImageHeight);
			intent.putExtra("outputX", cropImageWidth);
			intent.putExtra("outputY", cropImageHeight);
			intent.putExtra("noFaceDetection", true);
			intent.putExtra("return-data", false);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, sCropImageUri);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			
			
			sActivity.startActivityForResult(intent,REQUEST_CODE_CROP_AND_SOLVE_IMAGE);
		}catch (Exception e) {
			e.printStackTrace();
		}  catch (Error e) {
			e.printStackTrace();
		}
	}
	
	// Starts the pick, crop and save chain; the path is relative to the app's internal files
	// directory. Parent folders are created and an old output is deleted, so the file only exists
	// again once the crop has been saved, and no key or result is reported.
	public static void getAndSolveImage(int outPutWidth,int outPutHeight,int rate,String absolutePath) {
		try {
			File outputFile = new File(sActivity.getFilesDir()
					.getAbsolutePath(), absolutePath);
			File fileParent = new File(outputFile.getParent());
			if(!fileParent.exists()){
				fileParent.mkdirs();
			}
			if (outputFile.exists()) {
				outputFile.delete();
			}
			sCropImageUri = Uri.fromFile(outputFile);
			Intent i = new Intent(Intent.ACTION_PICK, null);
			i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			cropImageWidth = outPutWidth;
			cropImageHeight = outPutHeight;
			cropImageRate = rate;
			sActivity.startActivityForResult(i, REQUEST_CODE_GET_AND_SOLVE_IMAGE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Picks one uniform factor only when the target is smaller than the screen in both sides: if
	// the image exceeds the target in both sides it takes the larger ratio, else the smaller. A
	// 500x500 target with a decoded 1000x750 image gives 0.5 and 0.667, takes 0.667 and writes
	// 667x500; a decoded 400x300 image gives 1.25 and 1.667, takes 1.25 and writes 500x375.
	private static void scaleImageFromUri(Uri uri) {
		String selectedImagePath = getRealFilePath(sActivity, uri);
		try {
			Bitmap bitmap = getAdjustedBitmap(selectedImagePath);
			int picWidth = bitmap.getWidth();
			int picHeight = bitmap.getHeight();
			// Obtain screen size
			WindowManager windowManager = sActivity.getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			int screenWidth = display.getWidth();
			int screenHeight = display.getHeight();
			
			float rate = 1.0f;
			if(scaleImageWidth<screenWidth && scaleImageHeight<screenHeight){
				float rateX = (float) scaleImageWidth / (float) picWidth;
				float rateY = (float) scaleImageHeight / (float) picHeight;
				if(scaleImageWidth < picWidth && scaleImageHeight < picHeight){
					rate = rateX>=rateY ? rateX : rateY;
				}else{
					rate = rateX <= rateY ? rateX : rateY;
				}
			}
			Matrix matrix = new Matrix();
			matrix.postScale(rate, rate);
			// Filter is false, so pixels are not smoothed while resizing.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0,picWidth,picHeight, matrix,false);
			FileOutputStream fileOutputStream = new FileOutputStream(sScaleImageUri.getPath());
			bitmap.compress(Bitmap.CompressFormat.JPEG, scaleImageRate, fileOutputStream);
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}
	
	// Same setup as getAndSolveImage but for the scale chain; output goes to a path relative to
	// the internal files directory at scaleImageRate quality.
	public static void getAndScaleImage(int outPutWidth,int outPutHeight,int rate,String absolutePath){
		try {
			File outputFile = new File(sActivity.getFilesDir()
					.getAbsolutePath(), absolutePath);
			File fileParent = new File(outputFile.getParent());
			if (!fileParent.exists()) {
				fileParent.mkdirs();
			}
			if (outputFile.exists()) {
				outputFile.delete();
			}
			sScaleImageUri = Uri.fromFile(outputFile);
			Intent i = new Intent(Intent.ACTION_PICK, null);
			i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					"image/*");
			scaleImageWidth = outPutWidth;
			scaleImageHeight = outPutHeight;
			scaleImageRate = rate;
			sActivity.startActivityForResult(i, REQUEST_CODE_GET_AND_SCALE_IMAGE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi") 
	public static String getRealFilePath(final Context context, final Uri uri) {
	    if (null == uri) return null;
	    	String data = null;
            String scheme = uri.getScheme();
            if (scheme == null) {
	    		data = uri.getPath();
	    	}else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
	            data = uri.getPath();
	        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme) ) {
	            Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
	            if (null != cursor) {
	                if (cursor.moveToFirst()) {
	                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
	                    if (index > -1) {
	                        data = cursor.getString(index);
	                    }
	                }
	                cursor.close();
	            }
	    }
	    return data;
	}
	
	@SuppressWarnings("unused")
	private Uri getUri(String path) {	
		Uri uri = null;
		if(path != null){
			path = Uri.decode(path);
			Log.d(TAG, "path2 is " + path);
			ContentResolver cr = sActivity.getContentResolver();
			// The path is passed as a bound selection argument, not joined into the selection
			// text.
			StringBuffer buff = new StringBuffer();
			buff.append("(")
			.append(MediaStore.Images.ImageColumns.DATA).append("=")
			.append("?")
			.append(")");
			Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
					new String[] { MediaStore.Images.ImageColumns._ID }, 
					buff.toString(), new String[] { path }, null);
			int index = 0;
			for(cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
				index = cur.getColumnIndex(MediaStore.Images.ImageColumns._ID);
				// set _id value  
				index = cur.getInt(index);  
			}
			// An index of 0 means no row matched, so null is returned.
			if(index != 0){
				Uri tempUri = Uri.parse("content://media/external/images/media/" + index);
				Log.d(TAG, "tempUri is " + tempUri);
				if (tempUri != null) {  
					uri = tempUri; 
				}  					
			}
		}
        return uri;
	}

	//根据函数名获取在本T类中定义的方法其中函数必须是静态函数并且可以public的方法
	public static boolean isMethodStaticAndPublic(String methodName) {
		boolean result = false;
		Method[] methods = UploadHelper.class.getDeclaredMethods();
		for (Method method : methods) {
			boolean isPublicStatic = Modifier.isStatic(method.getModifiers()) && Modifier.isPublic(method.getModifiers());  
			if (isPublicStatic && method.getName().equals(methodName)) {
				result = true;
			}
		}
		return result;
	}

	// Unlike the crop and scale flows, toAbsolutePath is used as given, not joined to the files
	// directory. An unknown source returns silently without starting an activity, and
	// onActivityResult later calls compressImageFromPath with the stored size and path.
	public static void getAndCompressImage(int source,
			final int size, final String toAbsolutePath) {
		try {
			File outputFile = new File(toAbsolutePath);
			File fileParent = new File(outputFile.getParent());
			if(!fileParent.exists()){
				fileParent.mkdirs();
			}
			if (outputFile.exists()) {
				outputFile.delete();
			}
			int activityRequestCode = 0;
			Intent intent = null;
			if(source == IMAGE_FROM_STORAGE){
				//来源于相册
				activityRequestCode = REQUEST_CODE_GET_AND_COMPRESS_IMAGE_STORAGE;
				intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			}else if(source == IMAGE_BY_CAMERA){
				//来源于相机
				activityRequestCode = REQUEST_CODE_GET_AND_COMPRESS_IMAGE_CAMERA;
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, sCaptureUriToCompress);
			}else{
				return;
			}
			compressImagePath = toAbsolutePath;
			compressImageSize = size;
			sActivity.startActivityForResult(intent, activityRequestCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Size is in units of 1000 bytes, so 200 means 200000. A size of zero or less, or a file
	// already within the limit, is just decoded and saved at quality 100; otherwise it is shrunk
	// like an upload, with the square-root ratio first and then 90 percent steps.
	public static void compressImageFromPath(String fromAbsolutePath, int size,
			String toAbsolutePath) {
		try {
			File file = new File(fromAbsolutePath);
			if (!file.exists()) {
				return;
			}
			File outputFile = new File(toAbsolutePath);
			Bitmap bitmap = getAdjustedBitmap(fromAbsolutePath);
			
			// The test uses the file's length on disk, before any decoding or re-encoding.
			if(size <= 0 || file.length() <= size*1000){
				//不需要压缩
				saveBitmapToFile(bitmap, toAbsolutePath);
				return;
			}
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			if (baos.size() <= size*1000) {
				//保存到文件
				saveBitmapToFile(bitmap, toAbsolutePath);
				return;
			}
			
			// Compress bitmap according to the ratio of length expected and maxBytes
			float ratio = (float)Math.sqrt(size*1000*1.0f/baos.size());
			Matrix matrix = new Matrix();
			matrix.setScale(ratio, ratio);
			Bitmap resultBitmap = Bitmap.createBitmap(bitmap, 0, 0,
					bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			
			baos.reset();
			resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			// Compress until length <= maxBytes
			while (baos.size() > size*1000) {
				matrix.setScale(0.9f, 0.9f);
				resultBitmap = Bitmap.createBitmap(resultBitmap, 0, 0, resultBitmap.getWidth(), 
						resultBitmap.getHeight(), matrix, true);
				baos.reset();
				resultBitmap.compress(Bitmap.CompressFormat.JPEG, 99, baos);
			}
			//保存文件
			saveBitmapToFile(resultBitmap, toAbsolutePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

	// Creates missing parent folders, replaces any old file, and writes at quality 100; any
	// exception is printed and returns false.
	private static boolean saveBitmapToFile(Bitmap bitmap, String toAbsolutePath) {
		try {
			File outputFile = new File(toAbsolutePath);
			File fileParent = new File(outputFile.getParent());
			if(!fileParent.exists()){
				fileParent.mkdirs();
			}
			if (outputFile.exists()) {
				outputFile.delete();
			}
			
			FileOutputStream fileOutputStream = new FileOutputStream(toAbsolutePath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	// Like scaleImageFromUri but always fits inside the target and takes explicit paths: a 300x300
	// target on a decoded 600x400 image gives 0.5 and 0.75, takes 0.5 and writes 300x200. A target
	// not smaller than the screen keeps the decoded size.
	public static void scaleImageFromPath(String fromAbsolutePath, int outPutWidth,
			int outPutHeight, String toAbsolutePath) {
		try {
			File outputFile = new File(toAbsolutePath);
			File fileParent = new File(outputFile.getParent());
			if (!fileParent.exists()) {
				fileParent.mkdirs();
			}
			if (outputFile.exists()) {
				outputFile.delete();
			}
			
			Bitmap bitmap = getAdjustedBitmap(fromAbsolutePath);
			int picWidth = bitmap.getWidth();
			int picHeight = bitmap.getHeight();
			// Obtain screen size
			WindowManager windowManager = sActivity.getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			int screenWidth = display.getWidth();
			int screenHeight = display.getHeight();
			
			float rate = 1.0f;
			if(outPutWidth<screenWidth && outPutHeight<screenHeight){
				float rateX = (float) outPutWidth / (float) picWidth;
				float rateY = (float) outPutHeight / (float) picHeight;
				rate = rateX <= rateY ? rateX : rateY;
			}
			Matrix matrix = new Matrix();
			matrix.postScale(rate, rate);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0,picWidth,picHeight, matrix,false);
			FileOutputStream fileOutputStream = new FileOutputStream(toAbsolutePath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, scaleImageRate, fileOutputStream);
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}
}
