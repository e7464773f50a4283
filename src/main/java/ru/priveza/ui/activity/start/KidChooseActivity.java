/*
 * Lets the user add a child's phone from the device contacts and then opens the main screen for
 * it. The add button starts the system picker limited to phone numbers. The returned URI is
 * resolved to a ContactInfo through PhoneDataMgr and passed to AddContactTask as number and name.
 * When the task succeeds, MainActivity is started with the id of the first returned contact, and
 * this screen closes.
 */
package ru.priveza.ui.activity.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.AppUpdateHelper;
import ru.priveza.R;
import ru.priveza.asynctask.contact.AddContactTask;
import ru.priveza.asynctask.listener.TaskResultListener;
import ru.priveza.model.ContactInfo;
import ru.priveza.phone.PhoneDataMgr;
import ru.priveza.ui.activity.MainActivity;
import ru.priveza.utils.FontUtils;
import ru.priveza.utils.GA;

public class KidChooseActivity extends Activity
{

	protected static final Logger logger = LoggerFactory.getLogger("GS.KidChooseActivity");

	/**
	 * Matched in onActivityResult; any other request code falls through the switch without effect.
	 */
	public static final int REQUEST_CODE = 3;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kid_choose);
		
		final AppUpdateHelper helper = AppUpdateHelper.getInstance(this);
		helper.checkForUpdate();
		
		GA.Unregistered.sendView("Kid Choose");
		FontUtils.setupRobotoFont(this);

		findViewById(R.id.add).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        	   	intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);  //restrict search only to phones - not SMSes
        	   	startActivityForResult(intent, REQUEST_CODE);    //launch the contact picker
			}
		});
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
					// This is reached only for RESULT_OK, so data is present. A contact that
					// resolves to null shows a generic error, and the break skips the task.
					final ContactInfo contactInfo = PhoneDataMgr.getInstance(getApplicationContext()).getPhoneContactByUri(data.getData());
					if (contactInfo == null)
					{
						Toast.makeText(this, getString(R.string.error_common), Toast.LENGTH_LONG).show();
						break;
					}
					new AddContactTask(this, new TaskResultListener<List<ContactInfo>>() 
					{
						@Override
						public void onSuccess(List<ContactInfo> contacts) 
						{
							final Intent intent = new Intent(KidChooseActivity.this, MainActivity.class);			
							// This relies on the task delivering at least one contact; the first
							// entry's id tells MainActivity which contact to show.
							intent.putExtra("contactId", contacts.get(0).getId());						
							startActivity(intent);
							KidChooseActivity.this.finish();
						}

						@Override
						public void onCancel() {}

						@Override
						public void onError(String errorMessage) 
						{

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
