/*
 * Lets the user pick what they want the app for and sends each choice to its next step. "Other"
 * opens support, "family" goes on to StartActivity, and "kid" asks which kind of phone the child
 * has. Only the first option in that dialog continues, through the system contact picker. The
 * picked contact's number is stored under "kid.phone" and handed to AddContactTask. Only when that
 * task succeeds does the flow move to KidActivateActivity and close this screen.
 */
package ru.priveza.ui.activity.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.AppUpdateHelper;
import ru.priveza.R;
import ru.priveza.asynctask.contact.AddContactTask;
import ru.priveza.asynctask.listener.TaskResultListener;
import ru.priveza.dao.Settings;
import ru.priveza.model.ContactInfo;
import ru.priveza.phone.PhoneDataMgr;
import ru.priveza.ui.activity.StartActivity;
import ru.priveza.utils.FontUtils;
import ru.priveza.utils.GA;

public class GoalActivity extends Activity
{

	protected static final Logger logger = LoggerFactory.getLogger("GS.GoalActivity");

	/**
	 * Request code for the contact picker. Results return only to the activity that started them,
	 * so sharing the value 3 with KidChooseActivity does not mix them up.
	 */
	public static final int REQUEST_CODE = 3;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goal_chooser);
		
		final AppUpdateHelper helper = AppUpdateHelper.getInstance(this);
		helper.checkForUpdate();
		
		GA.Unregistered.sendView("Goal");
		FontUtils.setupRobotoFont(this);

		findViewById(R.id.otherButton).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				GA.Main.sendEvent("wizard", "goal_pressed", "other");
				App.openSupport(GoalActivity.this, "goal");
				// The goal is marked viewed after support has been opened, and this screen is not
				// finished here.
				Settings.getInstance().setGoalViewed();
			}
		});
		
		findViewById(R.id.familyButton).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				GA.Main.sendEvent("wizard", "goal_pressed", "family");
				Settings.getInstance().setGoalViewed();
				// GoalActivity is not finished after starting StartActivity, so it stays on the
				// back stack.
				startActivity(new Intent(GoalActivity.this, StartActivity.class));
			}
		});
		
		findViewById(R.id.kidButton).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				GA.Main.sendEvent("wizard", "goal_pressed", "kid");
				// The goal is not marked viewed yet; that happens only when the first option is
				// chosen in the dialog.
				openPhoneDialog();
			}
		});
	}
	
	public void openPhoneDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);  
		builder.setTitle("Телефон ребенка")
	           .setItems(R.array.kid_phone, new DialogInterface.OnClickListener() 
	           {
	               public void onClick(DialogInterface dialog, int which) 
	               {
	            	   // which is the index of the tapped entry in R.array.kid_phone. Index 0
	            	   // starts the contact picker, and every other index opens support, so more
	            	   // entries need no change to this branch.
	            	   if (which == 0)
	            	   {
		            	   	Settings.getInstance().setGoalViewed();
		            	   	GA.Main.sendEvent("wizard", "kid_phone", "android");
		            	   	Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
		            	   	intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);  //restrict search only to phones - not SMSes
		            	   	startActivityForResult(intent, REQUEST_CODE);    //launch the contact picker
	            	   }
	            	   else
	            	   {
	            		   GA.Main.sendEvent("wizard", "kid_phone", "other");
	            		   App.openSupport(GoalActivity.this, "kid_other_phone");
	            	   }
	               }
	           });
	    builder.create().show();
	}

	//***********************************************************************************
	// Activity Results 
    //***********************************************************************************
    
	@Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) 
	{
		super.onActivityResult(reqCode, resultCode, data);
		switch (reqCode)
		{
			case REQUEST_CODE:
				if (resultCode == Activity.RESULT_OK)
				{
					// data is read only after RESULT_OK. A null ContactInfo shows a generic error,
					// and the break skips both storing the number and adding the contact.
					final ContactInfo contactInfo = PhoneDataMgr.getInstance(getApplicationContext()).getPhoneContactByUri(data.getData());
					if (contactInfo == null)
					{
						Toast.makeText(this, getString(R.string.error_common), Toast.LENGTH_LONG).show();
						break;
					}
					logger.debug("choose contact: "+contactInfo);
					// The number is stored before the task runs, so it stays saved even if
					// AddContactTask later reports an error.
					Settings.getInstance().putString("kid.phone", contactInfo.getMsisdn());
					// The pair carries the number first and the display name second.
					new AddContactTask(this, new TaskResultListener<List<ContactInfo>>() 
					{
						@Override
						public void onSuccess(List<ContactInfo> contacts) 
						{
							final Intent intent = new Intent(GoalActivity.this, KidActivateActivity.class);
							startActivity(intent);
							// Finishing here means Back from the activation screen does not return
							// to the goal chooser.
							GoalActivity.this.finish();
						}

						@Override
						public void onCancel() {}

						@Override
						public void onError(String errorMessage) 
						{
							// On failure this activity stays open, so the user can choose the kid
							// option and pick a contact again.
							Toast.makeText(GoalActivity.this, getString(R.string.error_io), Toast.LENGTH_LONG).show();
						}
					}).execute(new Pair<String, String>(contactInfo.getMsisdn(), contactInfo.getName()));
				}
				break;
		}
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
	}

}
