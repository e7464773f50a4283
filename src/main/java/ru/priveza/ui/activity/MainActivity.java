/*
 * Hosts a two-page pager with the contact list on page 0 and the contact view on page 1, starting
 * on the contact page. It implements MainActivityManager so the fragments can ask it to switch
 * pages, open a contact, refresh the list, lock swiping or go back to StartActivity. Fragments are
 * found again through the tag FragmentPagerAdapter gives them, so a lookup returns null until the
 * pager has created that page. Back presses, activity results and new intents are passed on to
 * whichever fragment handles them, and Flurry sessions follow onStart and onStop.
 */
package ru.priveza.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.R;
import ru.priveza.dao.AutoReplyMgr;
import ru.priveza.dao.Settings;
import ru.priveza.model.Position;
import ru.priveza.tracking.LocationMgr;
import ru.priveza.ui.MainActivityManager;
import ru.priveza.ui.fragments.ContactFragment;
import ru.priveza.ui.fragments.ContactListFragment;
import ru.priveza.ui.view.CustomViewPager;
import ru.priveza.utils.AndroidUtils;

public class MainActivity extends FragmentActivity implements MainActivityManager {

	protected static Logger logger = LoggerFactory.getLogger("GS.MainActivity");

	/**
	 * Page indexes used by the adapter, the page listener and the tag lookups, so all of them must
	 * agree on this order.
	 */
	public static final int CONTACT_LIST = 0;
	public static final int CONTACT = 1;

	/**
	 * Used as both the adapter's page count and the offscreen limit, so both fragments stay
	 * attached and the tag lookups can find either one.
	 */
	public static final int NUM_PAGES = 2;

	public final static String EXTRA_CONTACT_ID = "contactId";

	private CustomViewPager viewPager;

	private AutoReplyMgr autoReplyMgr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		autoReplyMgr = new AutoReplyMgr(this);

		viewPager = (CustomViewPager) findViewById(R.id.viewPager);
		viewPager.setAdapter(new MainActivityPagerAdapter(getSupportFragmentManager()));
		viewPager.setCurrentItem(CONTACT, true);
		viewPager.setOffscreenPageLimit(NUM_PAGES);
		viewPager.setAnimationCacheEnabled(true);

		// Set after the first setCurrentItem, so that initial selection does not reach this
		// listener; later selections show the mask over the contact page while the list is open
		// and hide it on the contact page.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				switch (position) {
				case CONTACT_LIST:
					onContactListOpened();
					break;
				case CONTACT:
					onContactOpened();
					break;
				}

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		// Runs on every start, not only on first creation, so the stored open time follows each
		// return to the app.
		Settings.getInstance().updateAppOpenTime();
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A checkin intent goes straight to the contact fragment and leaves the activity's intent
		// as it was; any other intent replaces it, so later getIntent calls see its extras.
		boolean isFromCheckin = intent.getBooleanExtra("fromCheckin", false);
		if (isFromCheckin) {
			ContactFragment contactFragment = getContactFragment();
			if (contactFragment != null) {
				contactFragment.sendCheckin(intent);
			}
		} else {
			setIntent(intent);
		}
	}

	@Override
	public void onBackPressed() {
		// On the list page, back returns to the contact page instead of closing; on the contact
		// page the activity closes only when the fragment did not handle the press.
		boolean close = true;

		if (viewPager.getCurrentItem() == CONTACT_LIST) {
			viewPager.setCurrentItem(CONTACT, true);
		} else {
			ContactFragment contactFragment = getContactFragment();
			if (contactFragment != null) {
				// the fragment returns true when it has handled the back press itself
				close = !contactFragment.onBackPressed();
			}
			if (close) {
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ContactListFragment.PICK_CONTACT:
			ContactListFragment contactListFragment = getContactListFragment();
			if (contactListFragment != null) {
				contactListFragment.onActivityResult(requestCode, resultCode, data);
			}
			break;
		// The place chooser sends its Position back as JSON in the "position" extra; any result
		// other than RESULT_OK clears the auto-reply position with null.
		case AutoReplyActivity.CHOOSE_PLACE_REQ_CODE:
			if (resultCode == Activity.RESULT_OK) {
				String json = data.getStringExtra("position");
				Position position = new Gson().fromJson(json, Position.class);
				getContactListFragment().getAutoReplyControl().setPosition(position);
			} else {
				getContactListFragment().getAutoReplyControl().setPosition(null);
			}
			break;
		}
	}

	protected void onContactOpened() {
		findViewById(R.id.contactMaskView).setVisibility(View.GONE);
	}

	protected void onContactListOpened() {
		findViewById(R.id.contactMaskView).setVisibility(View.VISIBLE);
	}

	private ContactListFragment getContactListFragment() {
		return (ContactListFragment) getViewPagerFragment(CONTACT_LIST);
	}

	private ContactFragment getContactFragment() {
		return (ContactFragment) getViewPagerFragment(CONTACT);
	}

	/**
	 * Builds the tag FragmentPagerAdapter gives its fragments, for example
	 * "android:switcher:<pager id>:1" for the contact page.
	 */
	private Fragment getViewPagerFragment(int position) {
		return getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.viewPager + ":" + position);
	}

	/**
	 * Sends an invite for the contact currently shown on the contact page, and does nothing if
	 * that page has not been created.
	 */
	public void sendSmsInvite(View v) {
		ContactFragment contactFragment = getContactFragment();
		if (contactFragment != null) {
			AndroidUtils.sendSmsInvite(this, contactFragment.getContact());
		}
	}

	@Override
	public void toggleContactList() {
		// Flips between the two pages: from CONTACT (1) it goes to CONTACT_LIST (0), and from any
		// other page it goes to CONTACT.
		viewPager.setCurrentItem(viewPager.getCurrentItem() == CONTACT ? CONTACT_LIST : CONTACT, true);
	}

	@Override
	public void openContact(int id) {
		// The chosen id is stored in the current intent before the pager switches pages; the
		// contact page stores it in Settings once it sees the contact changed.
		getIntent().putExtra(EXTRA_CONTACT_ID, id);
		viewPager.setCurrentItem(CONTACT, true);
		ContactFragment contactFragment = getContactFragment();
		if (contactFragment != null) {
			contactFragment.showContact(id);
		}
	}

	@Override
	public void updateContactList() {
		ContactListFragment contactListFragment = getContactListFragment();
		if (contactListFragment != null) {
			contactListFragment.updateContactList();
		}
	}

	@Override
	public void openStartActivity() {
		startActivity(new Intent(getApplicationContext(), StartActivity.class));
		finish();
	}

	@Override
	public void lockContactActivity(boolean isLock) {
		// Locking turns swiping off, so the pages then change only through code such as
		// toggleContactList or openContact.
		viewPager.setPagingEnabled(!isLock);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		logger.debug("onDestroy");
		// Stops location observing when the activity is destroyed; null is passed here as the
		// observer argument.
		LocationMgr.getInstance(this).stopObserver(null);
	}

	private class MainActivityPagerAdapter extends FragmentPagerAdapter {

		public MainActivityPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int i) {
			Fragment fragment;
			switch (i) {
			case CONTACT_LIST:
				fragment = new ContactListFragment();
				break;
			// Every position other than CONTACT_LIST, not just CONTACT, produces a ContactFragment.
			default:
				fragment = new ContactFragment();
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}

		@Override
		public float getPageWidth(int position) {
			float width = super.getPageWidth(position);
			if (position == CONTACT_LIST) {
				// leave room for the contact button next to the contact list
				float contactButtonWidthDP = 50;
				// Converts the measured pixel width to dp by dividing by densityDpi/160. For
				// example, 1080 px at 480 dpi gives 360 dp, so the list page takes 1 - 50/360,
				// about 0.86 of the pager width.
				float panelWidthDP = (viewPager.getMeasuredWidth() / (getResources().getDisplayMetrics().densityDpi / 160f));
				width = 1 - contactButtonWidthDP / panelWidthDP;
			}
			return width;
		}
	}
}
