/*
 * Compares the server's version code with the installed one, blocks or unblocks the app through a
 * preferences flag, and drives the update dialogs by sending message codes to an
 * UpdateDialogHandler. downloadUpdate first opens the store page through a market URI. Only if
 * that fails does it download the APK on a background thread into external storage, check its
 * package name and signatures against the installed app, and launch the installer. The volatile
 * update flag is shared by that thread and by cancel and downloadUpdate. getInstance must be
 * called with the current Activity before other methods, since it rebinds the context and handler.
 */
package ru.priveza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;

import ru.priveza.utils.AndroidUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.dao.Settings;
import ru.priveza.ui.UpdateDialogHandler;

public class AppUpdateHelper {

	protected static final Logger logger = LoggerFactory.getLogger(App.TAG + ".AppUpdateHelper");

	// Путь к скачиваемому файлу
	public final String PATH_TO_UPDATE = "/Android/data/ru.priveza/update/" + App.NAME + "/";

	// Название обновления
	public final String UPDATE_NAME = App.NAME + ".apk";
	
	/**
	 * Key of the flag in the "gs" preferences: true while blocked, removed rather than set to
	 * false when unblocked.
	 */
	public String APP_BLOCKED_KEY = "blocked";

	/**
	 * Kept from construction and reused by blockApplication and unblockApplication; commit writes
	 * synchronously.
	 */
	private SharedPreferences.Editor editor;
	
	// Объект класса
	private static AppUpdateHelper updateHelper;

	// Флаг означающий что процесс закачки идёт
	private volatile boolean update = false;
	
	// Контекст
	private Context context;

	// Обработчик
	private UpdateDialogHandler handler;

    private AppUpdateHelper(Context context, UpdateDialogHandler handler) {
		this.context = context;
		this.handler = handler;
		handler.setParent(this);
		 
		// The "blocked" flag lives in the private "gs" preferences file.
		SharedPreferences preferences = context.getSharedPreferences("gs", Context.MODE_PRIVATE);
		editor = preferences.edit();
	}

	// Вернём экземпляр класса
	public static synchronized AppUpdateHelper getInstance(Activity context) {
		// The first call builds the helper with a handler for this activity. Later calls only
		// rebind both to the given activity, so dialogs and startActivity use the newest screen;
		// the singleton holds that activity until the next call.
		if (updateHelper == null) {
			
			updateHelper = new AppUpdateHelper(context, new UpdateDialogHandler(context));
		} else {
			updateHelper.context = context;
			updateHelper.handler.setContext(context);
		}

		return updateHelper;
	}

	
	// Установка обновления
	public void installUpdate() {
		// Установка приложения
		Intent intent = new Intent(Intent.ACTION_VIEW);

		// Same location as PATH_TO_UPDATE plus UPDATE_NAME under external storage; the
		// package-archive MIME type sends the file URI to the system installer.
		intent.setDataAndType(Uri.fromFile(new File(Environment
				.getExternalStorageDirectory()
				+ "/Android/data/ru.priveza/update/" + App.NAME + "/"
				+ App.NAME + ".apk")),
				"application/vnd.android.package-archive");

		context.startActivity(intent);
	}

	// Логика прекращения закачки
	public void cancel() {
		// The download loop tests the flag after each read, so clearing it stops the transfer and
		// skips the install.
		update = false;
	}

	public boolean checkForUpdate() {
		// Only a positive server code above the installed one blocks the app and opens the dialog;
		// anything else unblocks. Example: server 12 and installed 10 blocks, server 0 unblocks.
		// The return value is always false.
		int serverVersionCode = Settings.getInstance().getServerVersionCode();
		int currentVersionCode = AndroidUtils.getAppVersionCode(context);
		
		logger.debug("serverVersion/currentVersion: " + serverVersionCode + "/" + currentVersionCode);
				
		if ((serverVersionCode > 0) && (serverVersionCode > currentVersionCode)) {
			logger.debug("has new version:" + serverVersionCode);
			updateHelper.blockApplication();
			updateHelper.openUpdateDialog();
		} else {
			unblockApplication();
		}
		
		return false;
	}
	
	// Скачивание обновления
	public void downloadUpdate() {
		try {
			// Store first: the direct download below runs only when startActivity throws, for
			// example when no activity handles the market URI.
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=ru.priveza")));
		} catch (Exception anfe) {
			logger.debug("no market installed" + anfe.getMessage());
			// Only one download thread runs at a time; a second request shows SHOW_ALREADY_STARTED instead.
			if (update) {
				// Проверим идёт закаачка
				handler.sendEmptyMessage(UpdateDialogHandler.SHOW_ALREADY_STARTED);
			} else if (AndroidUtils.hasInternetConnection(context)) {
				if (AndroidUtils.hasMountedSD()) {
					// Set on the caller's thread before the thread starts, so a call arriving
					// during the download already sees it.
					update = true;
					
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							handler.sendEmptyMessage(UpdateDialogHandler.SHOW_DOWNLOAD_START);
							
							logger.debug("Download started");

							String link = Settings.getInstance().getServerAppLink();
							try {
								// Покажем диалог
								handler.showProgressDialog(999);
								// The current-time query parameter makes every request URL
								// distinct, so an intermediate cache cannot serve an older APK.
								URL url = new URL(link + "?v" + System.currentTimeMillis());
								HttpURLConnection urlConnection = (HttpURLConnection) url
										.openConnection();
								urlConnection.setRequestMethod("GET");
								urlConnection.connect();

								String path = Environment
										.getExternalStorageDirectory()
										+ PATH_TO_UPDATE;
								File folder = new File(path);
								folder.mkdirs();

								File file = new File(folder, UPDATE_NAME);
								if (file.exists()) {
									file.delete();
								}
								logger.debug("UpdateHelper", "getResponseCode: " + urlConnection.getResponseCode());
								logger.debug("getContentLength: " + urlConnection.getContentLength());
								// Max is in whole kilobytes by integer division, e.g. 2,500,000
								// bytes gives 2441, and an unknown length of -1 gives 0; the bar
								// then advances one step per read call.
								handler.getProgressDialog().setMax(
										urlConnection.getContentLength() / 1024);

								FileOutputStream fileOutput = new FileOutputStream(
										file);

								// Получаем входящий поток
								InputStream inputStream = urlConnection
										.getInputStream();

								// Этот параметр содержит размер файла который уже был загружен в приложение
								int downloadedSize = 0;

								// Этот параметр содержит в себе размер
								// считанных данных
								int bufferLength = 0;

								// Создаём буфер на 1 килобайт
								byte[] buffer = new byte[1024];

								// Всё это находится в цикле пока все данные не
								// будут получены
								while ((bufferLength = inputStream.read(buffer)) > 0 && update) {
									// The loop ends at end of stream or once cancel clears update;
									// each read fills at most the 1024-byte buffer.
									handler.incrementProgressBy(1);
									// Добавляем к downloadedSize считанные данные
									
									downloadedSize = downloadedSize + bufferLength;
									// Отправляем считанные данные
									fileOutput.write(buffer, 0, bufferLength);
								}
								
								// Закрывает файл
								fileOutput.close();
								inputStream.close();
								urlConnection.disconnect();
								
								// Спрячем диалог
								handler.sendEmptyMessage(UpdateDialogHandler.CLOSE_PROGRESS_DIALOG);
								
								// Если закачка всё ещё происходит, то
								if (update) {
									// Checked only after the file is complete; a mismatch throws
									// into the catch below, which deletes the file and shows the
									// download error.
									if (!hasSameSignatureAsApp(file)) {
										throw new Exception("Downloaded APK does not match the application package or signature");
									}
									// Запускаем установку	
									installUpdate();
								}
								
								// Флаг
								update = false;
							} catch (Exception e) {
								// Clears the flag so a later downloadUpdate can start again; the
								// cleanup path is App.APP_UPDATE_DIR plus the name, which equals
								// PATH_TO_UPDATE plus UPDATE_NAME.
								logger.error("Error loading and storing new APK version", e);
								update = false;
								// Скроем прогресс диалоговое окно
								handler.sendEmptyMessage(UpdateDialogHandler.CLOSE_PROGRESS_DIALOG);
								
								// выведем сообщение об ошибке загрузке обновления
								handler.sendEmptyMessage(UpdateDialogHandler.SHOW_DOWNLOAD_ERROR);

								// Удаляем файл обновления если он существует
								File file = new File(
										Environment.getExternalStorageDirectory()
												+ App.APP_UPDATE_DIR + "/"
												+ App.NAME + "/" + App.NAME + ".apk");
								if (file.exists()) {
									try {
										file.delete();
									} catch (Exception ex) {
										
									}
								}
							}	
						}
					}).start();
												
				} else {
					// выведем сообщение об ошибке чтении/записи SD на устройстве
					handler.sendEmptyMessage(UpdateDialogHandler.SHOW_NO_SD_CARD);
				}
			} else {
				// ошибка доступа к интернет. сообщим пользователю об этом
				handler.sendEmptyMessage(UpdateDialogHandler.SHOW_NO_CONNECTION);
			}
		}
	}
	
	/**
	 * True only when the archive parses, carries signatures, has this app's package name and has a
	 * signer set equal to the installed app's. Sets make the comparison order-insensitive but
	 * exact, so a missing or extra signer fails; any exception yields false.
	 */
	private boolean hasSameSignatureAsApp(File apk) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !context.getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (Exception e) {
			logger.error("Error reading APK signature", e);
			return false;
		}
	}
	
	/**
	 * Called by checkForUpdate when a newer version exists; a null editor skips the write.
	 */
	public void blockApplication() {
		if (editor != null) { 
			editor.putBoolean(APP_BLOCKED_KEY, true);
			editor.commit();
		}
	}
	
	public void unblockApplication() {
		if (editor != null) {
			editor.remove(APP_BLOCKED_KEY);
			editor.commit();
		}
	}			
	
	// Открывает диалогове окно с предложением обновить приложение
	public void openUpdateDialog() {
		logger.debug("open update dialog...");
		handler.sendEmptyMessage(UpdateDialogHandler.SHOW_CONFIRM_DIALOG);
	}	
}
