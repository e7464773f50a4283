/*
 * Lays out a contact list inside a ViewGroup in two sections: contacts that have a device type go
 * under an "active" separator, and the rest go under an "invited" separator. updateContacts
 * rebuilds every row from scratch. It splits the list with separateList, inflates one row per
 * contact, and passes each row to updateView. updateView fills in the name, unread marker,
 * selection highlight, picture, service icon, click handler and context menu. The Activity
 * constructor finds listView in the activity. The Fragment constructor then replaces it with the
 * fragment's own listView and sends taps through MainActivityManager.
 */
package ru.priveza.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.priveza.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.dao.AppCache;
import ru.priveza.model.ContactInfo;
import ru.priveza.ui.MainActivityManager;
import ru.priveza.ui.activity.MainActivity;

public class ContactListAdapter {
    
    protected static Logger logger = LoggerFactory.getLogger("GS.ContactsAdapter");
    
    /**
     * Holds the adapter's own copy of the last list. separateList rebuilds the two section lists
     * from it and keeps the original order.
     */
    private List<ContactInfo> contacts = new ArrayList<ContactInfo>();
    private List<ContactInfo> activeContacts = new ArrayList<ContactInfo>();
    private List<ContactInfo> invitedContacts = new ArrayList<ContactInfo>();
    private LayoutInflater inflater;
    private ViewGroup rootView;
    private Activity activity;
    private Fragment fragment;
    private AppCache appCache;
    /**
     * Compared against each contact id to highlight one row; if no contact has this id, no row is
     * highlighted.
     */
    private int selectedId;

    /**
     * The activity's layout must contain R.id.listView, because rootView is cast from it before
     * any rows are drawn.
     */
    public ContactListAdapter(Activity activity, int selectedId) {
        this.activity = activity;
        this.inflater = activity.getLayoutInflater();
        this.rootView = (ViewGroup) activity.findViewById(R.id.listView);
        this.selectedId = selectedId;
        this.appCache = App.getAppCache(activity);
    }

    /**
     * The list of the main screen's side panel: rows are drawn into the fragment's listView, a tap
     * opens the contact page and the context menu goes to the fragment.
     */
    public ContactListAdapter(Fragment fragment, int selectedId) {
        this(fragment.getActivity(), selectedId);
        this.fragment = fragment;
        this.rootView = (ViewGroup) fragment.getView().findViewById(R.id.listView);
    }

    
    /**
     * A null list is ignored and the rows already drawn stay. An empty list removes all rows and
     * draws neither separator.
     */
    public void updateContacts(List<ContactInfo> contacts){
        if(contacts != null) {
            // Copying into the adapter's own list means later changes to the caller's list do not
            // alter the sections.
            this.contacts.clear();
            this.contacts.addAll(contacts);
            separateList();
            long startTime = System.currentTimeMillis();
            rootView.removeAllViews();
            
            if(!activeContacts.isEmpty()){
                rootView.addView(createSeparator(activity.getString(R.string.contacts_separator_active)));
                for(int i = 0; i < activeContacts.size(); i++) {
                    // Inflating with attachToRoot false takes layout params from rootView, while
                    // the row is added only after it is bound.
                    View view = inflater.inflate(R.layout.contact_list_item, rootView, false);
                    // The index is counted within its section, so showHideSeparator sees where
                    // each section ends. With 3 active contacts, row 0 hides its top line and row
                    // 2 drops its bottom line.
                    updateView(i, activeContacts, view);
                    rootView.addView(view);
                }
            }
            
            if(!invitedContacts.isEmpty()){
                rootView.addView(createSeparator(activity.getString(R.string.contacts_separator_invited)));
                for(int i = 0; i < invitedContacts.size(); i++) {
                    View view = inflater.inflate(R.layout.contact_list_item, rootView, false);
                    updateView(i, invitedContacts, view);
                    rootView.addView(view);
                }
            }
            
            logger.debug("contacts render : "+(System.currentTimeMillis() - startTime)+" ms");
        }
    }
    
    private void separateList(){
        activeContacts.clear();
        invitedContacts.clear();
        for(ContactInfo contact : contacts) {
            // Any non-null device type counts as active, including values that get no service
            // icon. A null device type means the contact is only invited.
            if(contact.getDeviceType() != null) {
                activeContacts.add(contact);
            }
            else {
                invitedContacts.add(contact);
            }
        }
    }
    
    private View createSeparator(String text){
        View view = inflater.inflate(R.layout.contact_list_separator, rootView, false);
        ((TextView) view.findViewById(R.id.separator)).setText(text);
        
        return view;
    }
    
    /**
     * If any setter throws, the error is logged and null is returned instead of the row.
     */
    private View updateView(int index, List<ContactInfo> contacts, View view){
        try {
            ContactInfo contact = contacts.get(index);
            view.setTag(contact);
            setName(view, contact);
            setViewed(view, contact);
            setSelected(view, contact);
            setContactImage(view, contact);
            setServiceIco(view, contact);
            setOnClickListener(view);
            showHideSeparator(index, view, contacts);
            // Fragment and Activity both implement the context-menu callback, so the menu goes to
            // whichever one owns this adapter.
            view.setOnCreateContextMenuListener(fragment != null ? fragment : activity);
        } catch (Exception e) {
            logger.error("", e);
            view = null;
        }
        return view;
    }

    private void setViewed(View view, ContactInfo contact) {
        view.findViewById(R.id.unreadIcon).setVisibility(contact.isViewed()?View.GONE:View.VISIBLE);
    }

    private void setSelected(View view, ContactInfo contact) {
        // Only the matching row is recoloured. Rows are freshly inflated on each update, so there
        // is no earlier highlight to reset.
        if(contact.getId() == selectedId) {
            view.setBackgroundResource(R.color.contact_list_selected_item_background_color);
            ((ImageView) view.findViewById(R.id.topSep)).setImageResource(R.color.contact_list_selected_item_sep_color);
            ((ImageView) view.findViewById(R.id.bottomSep)).setImageResource(R.color.contact_list_selected_item_sep_color);
        }
    }

    private void setName(View view, ContactInfo contact) {
        TextView nameField = ((TextView) view.findViewById(R.id.name));
        nameField.setText(contact.getName());
        nameField.setTextAppearance(activity, 
                contact.isViewed() ? R.style.ContactListContactTextStyle : R.style.ContactListUnreadContactTextStyle);
    }

    /**
     * The placeholder is set first so the row shows it until the download, if any, replaces it.
     */
    private void setContactImage(View view, ContactInfo contact) {
        ImageView imageView = (ImageView) view.findViewById(R.id.icon);
        imageView.setImageResource(R.drawable.nouserpic);
        if(!Utils.isEmpty(contact.getPicture())) {
            App.getImageDownloader().download(contact.getPicture(), imageView);
        }
    }

    private void setServiceIco(View view, ContactInfo contact) {
        ImageView imageView = (ImageView) view.findViewById(R.id.serviceIco);
        imageView.setVisibility(View.GONE);
        // The two checks ignore case and match different full strings, so at most one icon is set.
        // Any other device type leaves the icon hidden.
        if("external".equalsIgnoreCase(contact.getDeviceType())) {
            imageView.setImageResource(R.drawable.pm_service_ico);
            imageView.setVisibility(View.VISIBLE);
        }
        if("external.vk".equalsIgnoreCase(contact.getDeviceType())) {
            imageView.setImageResource(R.drawable.vk_service_ico);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    private void setOnClickListener(View view){
        view.setClickable(true);
        view.setOnClickListener(new View.OnClickListener() {           
            @Override
            public void onClick(View v) {
                // The tag was set to the row's contact in updateView.
                ContactInfo contact = (ContactInfo)v.getTag();
                // In fragment mode the host activity must implement MainActivityManager. Otherwise
                // MainActivity is restarted with a contactId extra and the current activity
                // finishes.
                if (fragment != null) {
                    ((MainActivityManager) activity).openContact(contact.getId());
                    return;
                }
                Intent intent = new Intent(activity, MainActivity.class);
                intent.putExtra("contactId", contact.getId());
                activity.startActivity(intent);
                activity.finish();
            }
        });
    }
    
    /**
     * The cache returns 0 for a contact with no recorded invite, which maps to null. Any other
     * value is read as epoch milliseconds.
     */
    public Date getLastInviteTime(int contactId){
        long timeMs = appCache.getContactInviteTime(contactId);
        return (timeMs == 0) ? null : new Date(timeMs);
    }

    /**
     * In a one-item section, row 0 both hides its top line and drops its bottom line.
     */
    private void showHideSeparator(int index, View view, List<ContactInfo> contacts) {
        if(index == contacts.size() - 1) { 
            view.findViewById(R.id.bottomSep).setVisibility(View.GONE);
        }
        if(index == 0) {
            view.findViewById(R.id.topSep).setVisibility(View.INVISIBLE);
        }
    }

}
