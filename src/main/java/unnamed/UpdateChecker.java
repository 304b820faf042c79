/*
 * Checks for a newer plugin jar, at most once per calendar day and only over Wi-Fi. It fetches
 * JSON with a version, a download url and a base64-encoded MD5 sign, then downloads the jar. Only
 * when the computed MD5 matches is the jar written to app storage and recorded in VersionPrefs,
 * after which an alarm is set to end the process, or the process is killed at once when there is
 * no context. Any exception stops the check and is only logged.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

import com.obretor.push.AppRegistry;
import com.obretor.push.IntentFactory;

public final class UpdateChecker {
	public static void checkUpdate() {
		try {
			boolean needCheck = false;
			Logger.log("update_sdk", "checkUpdate force=false");
			NetworkType networkType = NetworkUtils.getNetworkType(AppRegistry.getContext());
			if (NetworkType.WIFI_CONNECTED != networkType) {
				Logger.log("update_sdk", "needCheckUpdate net type="
						+ networkType.name() + " need't check");
			} else {
				Calendar latest = VersionPrefs.getLastCheckTime();
				if (latest == null) {
					Logger.log("update_sdk",
							"needCheckUpdate latest=null need check");
					needCheck = true;
				} else {
					Calendar now = Calendar.getInstance();
					// only check once per calendar day
					needCheck = !(latest.get(Calendar.YEAR) == now.get(Calendar.YEAR)
							&& latest.get(Calendar.MONTH) == now
									.get(Calendar.MONTH)
							&& latest.get(Calendar.DATE) == now.get(Calendar.DATE));
					Logger.log("update_sdk",
							"needCheckUpdate latest=" + formatTime(latest)
									+ " now=" + formatTime(now) + " needCheck="
									+ needCheck);
				}
			}
			if (needCheck) {
				// The check time is saved before the request, so a failed or malformed response
				// does not cause another attempt until the next day.
				VersionPrefs.saveCheckTime();
				String checkUrl = "https://update.pushservice.example:8095/update/check_update.php?token="
						+ AppRegistry.getToken();
				Logger.log("update_sdk", "check update url="
						+ checkUrl);
				URL url = new URL(checkUrl);
				URLConnection connection = url.openConnection();
				String info = new String(readStream(connection));
				Logger.log("update_sdk", "update version json = "
						+ info);
				JSONObject json = new JSONObject(info);
				// getInt and getString throw if a key is missing, and the outer catch ends the
				// check.
				int newVersion = json.getInt("version");
				int version = VersionPrefs.getVersion();
				Logger.log("update_sdk", "checkUpdate newVersion="
						+ newVersion + "\tversion=" + version);
				if (newVersion > version) {
					String updateUrl = json.getString("url");
					// The sign decodes to raw digest bytes, and hex-encoding them gives a string
					// comparable to the one computed below, ignoring case.
					String newMd5 = HexUtils.toHex(Base64.decode(
							json.getString("sign"), Base64.DEFAULT));

					URL jarUrl = new URL(updateUrl);
					URLConnection jarConnection = jarUrl.openConnection();

					String fileName = null;
					String disposition = jarConnection
							.getHeaderField("Content-Disposition");
					if (disposition != null) {
						// Whitespace and the literal "attachment;" and "filename=" are removed, so
						// "attachment; filename=p.jar" becomes "p.jar".
						fileName = disposition.replaceAll(
								"\\s|attachment;|filename=",
								"");
					}
					if (fileName == null || fileName.length() == 0) {
						fileName = "obretor_plugin_vx.jar";
					}
					byte[] data = readStream(jarConnection);
					MessageDigest algorithm = MessageDigest.getInstance("MD5");
					algorithm.update(data);
					// %032x left-pads with zeros, so a digest with leading zero bytes still
					// produces 32 hex digits like the expected value.
					String md5 = String.format("%032x", new BigInteger(1, algorithm.digest()));
					if (newMd5.equalsIgnoreCase(md5)) {
						// getFileStreamPath places the file in the app's private files directory,
						// and an existing file with the same name is overwritten.
						File file = AppRegistry.getContext()
								.getFileStreamPath(fileName);
						try (BufferedOutputStream bw = new BufferedOutputStream(
								new FileOutputStream(file))) {
							bw.write(data);
						}
						VersionPrefs
								.saveVersion(newVersion, file.getAbsolutePath());
						Logger.log("update_sdk",
								"download jar and check success");
						Context context = AppRegistry.getContext();
						if (context == null) {
							Logger.log("update_sdk",
									"context is null, killProcess now");
							Process.killProcess(Process.myPid());
						} else {
							Intent intent = IntentFactory.createIntent(context, "com.obretor.action.KILL_ALARM");
							PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent,
									PendingIntent.FLAG_CANCEL_CURRENT);
							// The returned value is used as an absolute wall-clock time for the
							// RTC_WAKEUP alarm below.
							long triggerTime = ComponentHelper.nextRunTime(4);
							Calendar killAt = Calendar.getInstance();
							killAt.setTimeInMillis(triggerTime);
							Logger.log("update_sdk",
									"Process will be killed at "
											+ formatTime(killAt));
							AlarmManager alarmManager = (AlarmManager) context
									.getSystemService(Context.ALARM_SERVICE);
							// Cancelling first replaces any earlier kill alarm built from the same
							// intent.
							alarmManager.cancel(operation);
							alarmManager.set(AlarmManager.RTC_WAKEUP,
									triggerTime, operation);
						}
					} else {
						Logger.log("update_sdk", "md5 check fail.");
					}
				}
			}
		} catch (Exception e) {
			Logger.log("update_sdk",
					"checkUpdate exception:" + e.getMessage());
		}
	}

	/**
	 * Calendar.MONTH counts from 0, so one is added to print the calendar month.
	 */
	private static String formatTime(Calendar time) {
		return String.format(Locale.CHINA, "%d-%02d-%02d %02d:%02d:%02d",
				time.get(Calendar.YEAR), time.get(Calendar.MONTH) + 1,
				time.get(Calendar.DAY_OF_MONTH),
				time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE),
				time.get(Calendar.SECOND));
	}

	/**
	 * Buffers the whole response in memory. The loop stops at end of stream (-1), and a 0 from
	 * read would also end it.
	 */
	private static byte[] readStream(URLConnection conn) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (BufferedInputStream bis = new BufferedInputStream(conn.getInputStream())) {
			byte[] buffer = new byte[20480];// 20KB
			int len = -1;
			while ((len = bis.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
		}
		out.flush();
		return out.toByteArray();
	}

}
