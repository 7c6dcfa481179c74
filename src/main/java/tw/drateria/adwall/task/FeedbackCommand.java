/*
 * Posts user feedback to the server as a multipart request, with topic, content and type. It can
 * also attach a zipped log folder and any images listed as content Uris, each re-encoded as PNG.
 * run() builds requestParams first; attachLogFile and then attachImages add files to it, both
 * writing into one temp directory held in tempDir. The HTTP callback reports success only for
 * response code 1111. It clears the temp directory's files after either outcome. Attachment errors
 * are swallowed, so a missing log or an unreadable image simply leaves that part out.
 */
package tw.drateria.adwall.task;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;

import tw.drateria.adwall.SdkConfig;
import tw.drateria.adwall.activeandroid.query.Select;
import tw.drateria.adwall.comm.RequestParamsBuilder;
import tw.drateria.adwall.comm.UrlStore;
import tw.drateria.adwall.data.MissionState;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import tw.drateria.adwall.util.AppUtils;
import tw.drateria.adwall.util.BitmapUtil;
import tw.drateria.adwall.util.HttpClient;
import tw.drateria.adwall.util.JsonResponse;
import tw.drateria.adwall.util.ZipUtil;

/**
 * Deal with user feedback, with image and log attached.
 *
 */
public class FeedbackCommand extends Command {

	private RequestParams requestParams;
	private File tempDir;
	
	private void attachLogFile() {
		// The log is attached only when upLog equals 1; a missing key or any other value skips it.
		int upload = getParams().getInt("upLog", 0);
		if (upload == 1) {
			try {
				// The zip name is stamped to the hour (yyyyMMddHH), so two calls within the same
				// hour write the same file name.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH", Locale.TAIWAN);
				String currentDate = sdf.format(new Date());
				String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + SdkConfig.sdkName
							+ File.separator + SdkConfig.logDirName;
				String tempPath = Environment.getExternalStorageDirectory() + File.separator + SdkConfig.sdkName + File.separator + SdkConfig.tempDirName;
				tempDir = new File(tempPath);
				String destFile = tempPath + File.separator + "log_" + currentDate + ".zip";		
				if (!tempDir.exists()) {
					tempDir.mkdirs();
				}
				
				if (tempDir.exists()) {
					String state = Environment.getExternalStorageState();
					List<MissionState> missionStates = new Select().from(MissionState.class).execute();
					StringBuffer buff = new StringBuffer();
					for (MissionState missionState : missionStates) {
						buff.append(missionState.packageName + "," + missionState.obtained + "," + missionState.installed + "," + missionState.completed + "; ");
					}
					// Zipping runs only on mounted, writable storage with a non-empty log path.
					// The attach step below checks only that the zip exists, so a zip from an
					// earlier call in the same hour can still be sent.
					if (Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
						
						File file = new File(filePath);		
						if (file.exists()) {
							if (file.length() > 0) {
								ZipUtil.zip(filePath, destFile);
							}
						}
					}
					
					File zippedFile = new File(destFile);
					if (zippedFile.exists()) {
						requestParams.put("logFile", zippedFile, "application/zip");
					}
				}
			}
			catch (Exception e) {
				
			}
		}
	}
	
	private void attachImages() {
		if (getParams().get("imageList") != null) {
			String state = Environment.getExternalStorageState();
			@SuppressWarnings("unchecked")
			ArrayList<Uri> images = (ArrayList<Uri>) (getParams().get("imageList"));
			// An empty or missing list returns before any storage work.
			if (images == null || images.size() == 0) {
				return;
			}
			if (Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				String tempPath = Environment.getExternalStorageDirectory() + File.separator + SdkConfig.sdkName + File.separator + SdkConfig.tempDirName;
				tempDir = new File(tempPath);
				if (!tempDir.exists()) {
					tempDir.mkdirs();
				}
				
				if (tempDir.exists()) {
					File file;
					Bitmap bitmap;
					FileOutputStream fos;
					ContentResolver cr = SdkConfig.getContext().getContentResolver();
					int counter = 0;
					for (Uri u : images) {
						try {
							// The name is an md5 of the Uri plus a random number, so the same Uri
							// picked twice gets two distinct files.
							file = new File(tempPath, AppUtils.md5(u.toString() + (Math.random() * 999)) + ".png");
							// Passes 600 by 600 to BitmapUtil.decodeSampledBitmap, then writes the
							// bitmap as PNG at quality 100.
							bitmap =   BitmapUtil.decodeSampledBitmap(cr.openInputStream(u), 600, 600);
							fos = new FileOutputStream(file);
							try {
								bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
								fos.flush();
							} finally {
								// Closing in finally releases the stream even if compress or flush
								// throws.
								fos.close();
							}
							// counter rises only after a successful write, so part names stay
							// images[0], images[1] and so on without gaps when one Uri fails.
							requestParams.put("images[" + counter + "]", file, "image/x-png");
							counter++;
						}
						catch (Exception e) {
							
						}
					}
				}
			}
			
		}
	}
	
	/**
	 * Deletes the direct children of tempDir, which both attach methods share. tempDir stays null
	 * when neither attach step reached its directory setup.
	 */
	private void deleteTempFiles() {
		if (tempDir != null) {
			if (tempDir.length() > 0) {
				File[] files = tempDir.listFiles();
				for (File f : files) {
					f.delete();
				}
			}
		}
	}
	
	@Override
	public void run() {
		if (getParams() != null) {

			RequestParamsBuilder paramsBuilder = new RequestParamsBuilder();
			paramsBuilder.put("topic", getParams().getString("topic", ""));
			paramsBuilder.put("content", getParams().getString("content", ""));
			// Type defaults to q when the caller gives none.
			paramsBuilder.put("type", getParams().getString("type", "q"));
			requestParams = paramsBuilder.build();
			attachLogFile();
			attachImages();
			AsyncHttpResponseHandler res = new AsyncHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable error) {
					deleteTempFiles();
					notifyFailure();
				}

				@Override
				public void onSuccess(int statusCode, String response) {

					JsonResponse jr = new JsonResponse(response);
					getResult().setCode(jr.getCode());
					getResult().put("message", jr.getString("message"));
					// The server's code and message go into the Result whichever way this
					// branches; only 1111 counts as success.
					if (jr.getCode() == 1111) {
						notifySuccess();
					}
					else {
						notifyFailure();
					}

	                // Temp files are removed after the notify calls, on the success and failure
	                // branches alike.
	                deleteTempFiles();
				}
				
			};
			HttpClient.getClient().post(UrlStore.getInstance().getUrl(1008), requestParams, res);
		}
	}

}
