/*
 * Shows a purchase dialog with two subscription options and passes the chosen sku to the
 * OnClickListener given at construction. Each button shows a price, in roubles at a fixed rate
 * when the device language is Russian and in USD otherwise. Below each button is a month count
 * taken from the digits of its sku, with a noun form picked by Utils.getPlural. The dialog field
 * is assigned at the end of show, and every button handler dismisses it.
 */
package ru.priveza.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.R;
import ru.priveza.utils.FontUtils;
import ru.priveza.utils.Utils;

public class PayDialog {

	protected static Logger logger = LoggerFactory.getLogger("GS.PayDialog");
	/**
	 * Fixed USD to rouble multiplier, for example 2.99 × 32.15 = 96.13, rounded to "96 руб.".
	 */
	public static final double RUB_USD = 32.15;
	
	Activity context;
	AlertDialog dialog;
	OnClickListener listener;
	
	public PayDialog(Activity context, OnClickListener listener){
		this.context = context;
		this.listener = listener;
	}
	
	public void show(String title, String period, final String sku1, final String sku2, double price1, double price2){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View content = context.getLayoutInflater().inflate(R.layout.pay_dialog, null);
		
		((TextView)content.findViewById(R.id.title)).setText(title);
		if(period == null)
			content.findViewById(R.id.more).setVisibility(View.GONE);

		// Every non-digit is stripped from the sku, so "sub_12m" gives 12 and "p1_6m" gives 16;
		// (int)price is passed to Utils.toInt as the fallback.
		final int per1 = Utils.toInt(sku1.replaceAll("\\D", ""), (int)price1);
		final int per2 = Utils.toInt(sku2.replaceAll("\\D", ""), (int)price2);
		
		// Prices are rounded to whole units in both branches, so 2.99 shows as "3 USD".
		if("ru".equalsIgnoreCase(Locale.getDefault().getLanguage())){
			((TextView)content.findViewById(R.id.button1)).setText(Math.round(price1*RUB_USD) +" руб.");
			((TextView)content.findViewById(R.id.button2)).setText(Math.round(price2*RUB_USD) +" руб.");
		}
		else{
			((TextView)content.findViewById(R.id.button1)).setText(Math.round(price1) +" USD");
			((TextView)content.findViewById(R.id.button2)).setText(Math.round(price2) +" USD");
		}
		
		((TextView)content.findViewById(R.id.period1)).setText("на " + per1 + " " + context.getString(
					Utils.getPlural(per1) == 0 ? R.string.months_0 : Utils.getPlural(per1) == 1 ? 
							R.string.months_1 : R.string.months_2));
		((TextView)content.findViewById(R.id.period2)).setText("на " + per2 + " " + context.getString(
					Utils.getPlural(per2) == 0 ? R.string.months_0 : Utils.getPlural(per2) == 1 ? 
							R.string.months_1 : R.string.months_2));
		
		// Close only dismisses; the listener is not called.
		content.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		// The listener gets the sku string unchanged, so it can tell which option was bought.
		content.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				listener.onClick(sku1);
			}
		});
		content.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				listener.onClick(sku2);
			}
		});
		
		FontUtils.setupFont(context, content, "Roboto");
		builder.setCancelable(true).setView(content).setCancelable(true);
		dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Receives the sku of the option the user tapped.
	 */
	public interface OnClickListener {
		public void onClick(String sku);
	}
}
