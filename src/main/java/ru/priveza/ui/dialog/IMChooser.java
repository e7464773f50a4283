/*
 * Lets the user pick which app sends a text to a phone number, remembers that choice per number,
 * and reopens that app later. create asks the PackageManager for activities that handle an SMSTO
 * intent, sorts them by a fixed rank, drops skipped packages and lays the rest out in two columns.
 * Tapping an item stores the package in Settings under "im." plus the number, sends an analytics
 * event, dismisses the dialog and launches the app. getDefaultIM and openDefaultIM read that
 * stored package back, so they return or open nothing until a choice has been made. The dialog
 * field is set by create and read by the click listeners it builds.
 */
package ru.priveza.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.R;
import ru.priveza.dao.Settings;
import ru.priveza.utils.GA;

public class IMChooser {
	
	protected static final Logger logger = LoggerFactory.getLogger("GS");
			
	/**
	 * Maps known packages to short names, used as analytics labels (lowercased) and as
	 * getDefaultIM's result.
	 */
	private static final Map<String, String> APP_NAMES = new HashMap<String, String>(){{
		put("com.android.mms", "SMS");
		put("com.whatsapp", "WhatsApp");
		put("com.skype.raider", "Skype");
		put("com.viber.voip", "Viber");
		put("com.google.android.talk", "Hangouts");
	}};
	
	/**
	 * Sort rank where lower comes first; gm and skype share rank 8, so the stable Collections.sort
	 * keeps their query order.
	 */
	private static final Map<String, Integer> ORDER_APPS = new HashMap<String, Integer>(){{
		put("com.google.android.apps.plus", 2);
		put("com.vkontakte.android", 3);
		put("com.facebook.katana", 4);
		put("com.android.mms", 5);
		put("com.whatsapp", 6);
		put("com.android.email", 7);
		put("com.google.android.gm", 8);
		
		put("com.skype.raider", 8);
	}};

	/**
	 * Packages never shown in the chooser, matched by exact package name.
	 */
	static final private List<String> SKIP_APPS = new ArrayList<String>(){{
		add("com.sec.android.app.FileTransferClient");
		add("com.sec.android.app.FileShareClient");
		add("com.keramidas.TitaniumBackup");
		add("com.sec.android.socialhub");
		add("com.sec.android.app.memo");
		add("com.android.bluetooth");
		add("la.droid.qr");
		add("com.google.android.googlequicksearchbox");
		add("com.glympse.android.glympse");
	}};
	
	Activity context;
	AlertDialog dialog;

	public IMChooser(Activity context){
		this.context = context;
	}

	/**
	 * Returns the short name of the stored package, for example "com.whatsapp" gives "WhatsApp"; a
	 * stored package missing from APP_NAMES gives the open_dialog string, and no stored choice
	 * gives null.
	 */
	public String getDefaultIM(String msisdn){
		String im = Settings.getInstance().getString("im."+msisdn);
		String appName = im == null ? null : APP_NAMES.get(im);
		return appName == null && im != null ? context.getString(R.string.open_dialog) : appName;
	}

	private String getDefaultIMPackage(String msisdn){
		return Settings.getInstance().getString("im."+msisdn);
	}
	
	/**
	 * Does nothing when no package is stored for msisdn; the event label is the lowercased short
	 * name when known, else the package name.
	 */
	public void openDefaultIM(String msisdn){
		String packageName = getDefaultIMPackage(msisdn);
		if(packageName != null){
			String label = APP_NAMES.get(packageName) == null ? null : APP_NAMES.get(packageName).toLowerCase();
			if(label != null)
				packageName = label;
			GA.Main.sendEvent("activity", "open_im", packageName);
			// Reads the saved package again because packageName may have been replaced by the label
			// above.
			openIMDialog(getDefaultIMPackage(msisdn), msisdn);
		}
	}
	
	/**
	 * The query uses the bare msisdn, while openIMDialog prefixes "+"; the dialog is returned
	 * unshown, so the caller must show it.
	 */
	public AlertDialog create(String msisdn){
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.putExtra("address", msisdn);
		intent.setData(Uri.parse("smsto:"+msisdn));
		List<ResolveInfo> channelList = pm.queryIntentActivities(intent, 0);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View content = context.getLayoutInflater().inflate(R.layout.choose_dialog, null);
		
		// A sort failure is only logged, so the chooser is still built.
		try{
			Collections.sort(channelList, createComparator());
		}catch(Exception e){
			logger.error("", e);
		}
		
		ViewGroup left = (ViewGroup) content.findViewById(R.id.leftColumn);
		ViewGroup right = (ViewGroup) content.findViewById(R.id.rightColumn);
		
		int count = 0;
		for(ResolveInfo resolve : channelList){
			// Appending "" turns a null package name into "null", so contains never receives null.
			if(SKIP_APPS.contains(resolve.activityInfo.packageName+""))
				continue;
			
			count++;
			// count is incremented first, so the first app goes to the right column, the second to
			// the left, and so on.
			ViewGroup parent = count%2 == 0 ? left : right;
			
			View itemView = context.getLayoutInflater().inflate(R.layout.choose_dialog_item, null);
			
			((TextView)itemView.findViewById(R.id.label)).setText(resolve.loadLabel(pm));
			((ImageView)itemView.findViewById(R.id.ico)).setImageDrawable(resolve.loadIcon(pm));
			itemView.setOnClickListener(createOnClickListener(resolve, msisdn));
			
			parent.addView(itemView);
		}
		
		builder.setTitle("Отправить через");
		builder.setView(content);
		builder.setCancelable(true);
		dialog = builder.create();
		return dialog;
	}

	private View.OnClickListener createOnClickListener(final ResolveInfo resolve, final String msisdn) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityInfo activity = resolve.activityInfo;
				String packageName = activity.applicationInfo.packageName;
				logger.debug("selected: " + packageName + "/ " + activity.name);

				// The choice is saved before launching, so openDefaultIM reuses it even if the
				// launch fails.
				Settings.getInstance().putString("im."+msisdn, packageName);
				
				GA.Main.sendEvent("settings", "choose_im", (APP_NAMES.get(packageName) == null ? 
						packageName : APP_NAMES.get(packageName).toLowerCase()));
				
				if(dialog != null)
					dialog.dismiss();
				openIMDialog(packageName, msisdn);

			}

		};
	}

	/**
	 * setPackage limits the intent to the chosen app; the address gets a "+" prefix, so "123"
	 * becomes "smsto:+123"; launch errors are logged and reported, not thrown.
	 */
	private void openIMDialog(String packageName, String msisdn) {
		try{
			Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
			String address = "+" + msisdn; 
			logger.debug("open dialog [" + address + "] via " + packageName);
			sendIntent.putExtra("address", address);
			sendIntent.setData(Uri.parse("smsto:" + address));
			sendIntent.setPackage(packageName);
			context.startActivity(sendIntent);
		}
		catch (Exception e) {
			logger.error("", e);
			GA.Main.sendException(e);
		}
	}
	
	private Comparator<ResolveInfo> createComparator() {
		return new Comparator<ResolveInfo>() {

			@Override
			public int compare(ResolveInfo lhs, ResolveInfo rhs) {
				Integer l = ORDER_APPS.get(lhs.activityInfo.packageName+"");
				Integer r = ORDER_APPS.get(rhs.activityInfo.packageName+"");
				// Ranked apps sort before unranked ones: whatsapp (6) against an unranked app
				// gives -1, and two unranked apps compare as equal, keeping their query order.
				return l == null ? (r == null ? 0 : 1) : r == null ? -1 : l.compareTo(r);
			}
			
		};
	}
	
}
