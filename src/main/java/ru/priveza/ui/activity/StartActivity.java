/*
 * Picks the first real screen from stored Settings state, launches it and finishes itself, so it
 * has no screen of its own. Authenticated users go to profile entry when their name is missing,
 * otherwise to the main screen with a contact id or to the push wizard. Other users go to code
 * entry, phone entry or the welcome screen.
 */
package ru.priveza.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.dao.Settings;
import ru.priveza.model.ContactInfo;
import ru.priveza.ui.activity.start.WizardPushActivity;

public class StartActivity extends Activity
{
	protected static final Logger logger = LoggerFactory.getLogger("GS.StartActivity");

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		startActivity(createIntent());
		finish();
	}

	private Intent createIntent()
	{
		Intent intent;
		if (Settings.getInstance().isAuthenticated())
		{
			// A signed-in user whose name is still null must fill in the profile first.
			if(Settings.getInstance().getCurrentUser() != null && Settings.getInstance().getCurrentUser().getName() == null)
			{
				intent = new Intent(this, UserInfoActivity.class);
			}
			else
			{
				int firstContactId = Settings.getInstance().getLastContactId();
				logger.debug("last contactId = " + firstContactId);

				// The wizard opens only for users who completed welcome, have not completed the
				// wizard and have no remembered contact.
				if (Settings.getInstance().isWizardCompleted() || firstContactId > 0 || !Settings.getInstance().isWelcomeCompleted())
				{
					// Falls back to the first cached contact; with none, the non-positive id is
					// passed on unchanged.
					if(firstContactId <= 0)
					{
						List<ContactInfo> contacts = App.getAppCache(this).getContacts();
						if(contacts != null && !contacts.isEmpty())
						{
							firstContactId = contacts.get(0).getId();
						}
						logger.debug("getFirstContactId from list:" + firstContactId);
					}
					intent = new Intent(this, MainActivity.class);
					intent.putExtra("contactId", firstContactId);
				}
				else
				{
					intent = new Intent(this, WizardPushActivity.class);
				}
			}
		}
		else
		{
			// A pending registration code takes precedence over the welcome state.
			if (Settings.getInstance().isWaitingRegistrationCode())
			{
				intent = new Intent(this, EnterCodeActivity.class);
			}
			else
			{
				if (Settings.getInstance().isWelcomeCompleted())
				{
					intent = new Intent(this, EnterPhoneActivity.class);
				}
				else
				{
					intent = new Intent(this, WelcomeActivity.class);
				}
			}
		}
		return intent;
	}
}
