/*
 * Operations for updating, toggling and locking a contact list and for opening a contact or the
 * start activity.
 */
package ru.priveza.ui;

public interface MainActivityManager {
	public void updateContactList();
	public void toggleContactList();
	public void lockContactActivity(boolean locked);
	public void openContact(int contactId);
	public void openStartActivity();
}
