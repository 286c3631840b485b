/*
 * Loads the device's phone contacts on a background thread, cleans and filters their numbers, then
 * does one of two things. It either lists every contact sorted by name, or it posts the numbers to
 * the contact-match endpoint and lists only the users that come back. The match flag, read once in
 * onCreate, decides which path runs after loading and what a tap does: open a user's profile, or
 * start an SMS invite that carries an invite code. contactList is written by the loader thread and
 * read only later on the UI thread, so runOnUiThread is what orders the two. The progress dialog
 * shown when loading starts stays up until showContacts or handle dismisses it.
 */
package com.meldarix.app.client.property.activity;

import com.meldarix.app.client.property.https.Urls;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.command.UserCommand;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.utils.InviteCodeFactory;
import com.meldarix.app.client.property.utils.ListUtils;
import com.meldarix.app.client.property.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 本地通讯录通讯录
 * <p>
 * Shows the device's phone contacts. In match mode the numbers are sent to the server and only
 * matched users are listed, and tapping one opens their profile. Otherwise every contact is
 * listed, and tapping one opens an SMS invite.
 */
public class MobileContactsActivity extends BaseActivity implements SubmissionTask.OnResponse<UserCommand.ListResult>, AdapterView.OnItemClickListener {

    /**
     * Renders UserCommand rows in both modes; showContacts wraps plain contacts into UserCommand
     * objects so one adapter serves both.
     */
    private ContactAdapter adapter;
    /**
     * Filled on the loader thread; each entry has a non-empty name and a number that passed
     * StringUtils.checkPhoneNo.
     */
    private List<Contact> contactList;
    /**
     * Read once from the intent in onCreate and never changed; it selects match or invite
     * behaviour for loading, taps and row labels.
     */
    private boolean match;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        setTitleBar(R.string.activity_title_mobile_contacts);
        ListView listView = (ListView) findViewById(R.id.list_view);
        adapter = new ContactAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // The flag is a boolean extra keyed by Boolean's class name; a missing extra means invite
        // mode.
        match = getIntent().getBooleanExtra(Boolean.class.getName(), false);
        getContacts();
    }

    /**
     * 提取通讯录, 过滤
     */
    private void getContacts() {
        progressDialog.show();
        // The contacts provider is queried off the UI thread, and the next step is posted back
        // with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                contactList = new ArrayList<Contact>();
                // Only the id, display name and number columns are fetched, with no selection or
                // sort order, so a contact with several numbers yields one row per number.
                Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{
                        ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
                // A null cursor or an empty result skips the loop and leaves contactList empty.
                if (phones != null && phones.moveToFirst()) {
                    while (true) {
                        String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        String phone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // Strips hyphens, plus signs and spaces, so "+1 555-0100" becomes
                        // "15550100" before validation and before it is sent for matching.
                        phone = phone.replaceAll("-|[+]| ", "");
                        Contact contact = new Contact(name, phone);
                        // Contact.equals compares names only, so a later row with a name already
                        // seen is dropped even if its number differs; of two numbers under one
                        // name, the first row the cursor returns is kept. Rows with an empty name
                        // or a number rejected by checkPhoneNo are skipped as well.
                        if (!contactList.contains(contact) && !TextUtils.isEmpty(name) && StringUtils.checkPhoneNo(phone)) {
                            contactList.add(contact);
                        }
                        if (!phones.moveToNext()) {
                            break;
                        }
                    }
                }
                if (phones != null) {
                    phones.close();
                }
                // By this point contactList is complete; the adapter update or the network request
                // then starts on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (match) {
                            matchContacts();
                        } else {
                            showContacts();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Each contact becomes a UserCommand with contact name and mobile set, so the adapter shows it
     * the same way as a matched user.
     */
    private void showContacts() {
        progressDialog.dismiss();
        List<UserCommand> userCommandList = new ArrayList<UserCommand>();
        // The sort cannot meet a null name because the loader kept only non-empty names;
        // String.compareTo orders by character values, not by locale.
        Collections.sort(contactList, new Comparator<Contact>() {
            @Override
            public int compare(Contact t0, Contact t1) {
                return t0.name.compareTo(t1.name);
            }
        });
        for (Contact contact : contactList) {
            UserCommand userCommand = new UserCommand();
            userCommand.setContactName(contact.name);
            userCommand.setMobile(contact.phone);
            userCommandList.add(userCommand);
        }
        adapter.setData(userCommandList);
    }

    /**
     * Sends all filtered numbers in a single request; the progress dialog stays up until handle
     * runs.
     */
    private void matchContacts() {
        StringBuilder sb = new StringBuilder();
        // The numbers are joined into a bracketed comma list: two contacts give
        // "[15550100,15550111]", and none gives "[]".
        sb.append("[");
        String splitter = "";
        for (Contact contact : contactList) {
            sb.append(splitter).append(contact.phone);
            splitter = ",";
        }
        sb.append("]");
        String contactsStr = sb.toString();

        // Responses arrive through handle on this activity, and the request is built with a token
        // required.
        new SubmissionTask.Builder<UserCommand.ListResult>(this)
                .setClass(UserCommand.ListResult.class)
                .setParams("mobiles", contactsStr)
                .setUrl(Urls.CONTACT_MATCH)
                .setOnResponse(this)
                .setNeedToken(true)
                .build()
                .execute();
    }

    @Override
    public void handle(UserCommand.ListResult listResult) {
        // Dismissed first, so the dialog closes on both success and error.
        progressDialog.dismiss();
        if (listResult.isOK()) {
            List<UserCommand> userCommandList = listResult.getData();
            // An OK response with no users leaves the adapter as it was, which after a fresh load
            // is empty.
            if (!ListUtils.isEmpty(userCommandList)) {
                for (UserCommand userCommand : userCommandList) {
                    // Each returned user takes the name of the local contact whose number equals
                    // its mobile; if several contacts share a number, the last one in contactList
                    // wins. Users with no matching contact keep whatever contact name the server
                    // sent, and getView falls back to the nickname when that name is empty.
                    for (Contact contact : contactList) {
                        if (contact.phone.equals(userCommand.getMobile())) {
                            userCommand.setContactName(contact.name);
                        }
                    }
                }
                adapter.setData(userCommandList);
            }
        } else {
            toast(listResult.getMessage());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position indexes straight into the adapter data because no header views are added to
        // this list.
        UserCommand userCommand = adapter.getItem(position);
        if (match) {
            // 查看好友
            userDetail(userCommand);
        } else {
            // 邀请
            invite(userCommand);
        }
    }

    private void invite(UserCommand userCommand) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + userCommand.getMobile()));
        // The current user's id must parse as a long; InviteCodeFactory turns it into the code
        // placed in the message.
        long userId = Long.parseLong(PropertyApplication.currentUser.getId());
        String code = InviteCodeFactory.code(userId);
        // text_invite is formatted with the app name, the download address string and the invite
        // code, in that order.
        String text = getString(R.string.text_invite, getString(R.string.app_name), getString(R.string.apk_address), code);
        // sms_body pre-fills the message in the SMS app opened by the sms: URI.
        intent.putExtra("sms_body", text);
        startActivity(intent);
    }

    private void userDetail(UserCommand userCommand) {
        Intent intent = new Intent(this, UserDetailActivity.class);
        // Only the user id is passed, keyed by UserCommand's class name.
        intent.putExtra(UserCommand.class.getName(), userCommand.getId());
        startActivity(intent);
    }

    class ContactAdapter extends BaseAdapter {
        private List<UserCommand> data = new ArrayList<UserCommand>();

        public ContactAdapter() {
        }

        public void setData(List<UserCommand> data) {
            // Keeps the caller's list itself, not a copy, as the adapter's data.
            this.data = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public UserCommand getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions; nothing here relies on stable ids.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_mobile_contact, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) view.findViewById(R.id.name);
                // The action label is set only when a row is inflated, and recycled rows keep it;
                // this holds because match never changes after onCreate.
                if (match) {
                    ((TextView) view.findViewById(R.id.action)).setText(R.string.button_add);
                } else {
                    ((TextView) view.findViewById(R.id.action)).setText(R.string.button_invite);
                }
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            final UserCommand userCommand = getItem(position);
            String name = userCommand.getContactName();
            // The local contact name takes precedence; the server nickname is shown only when no
            // contact name is set.
            if (!TextUtils.isEmpty(name)) {
                holder.nameView.setText(name);
            } else {
                holder.nameView.setText(userCommand.getNickname());
            }
            return view;
        }

        class ViewHolder {
            TextView nameView;
        }
    }

    class Contact {
        String name;
        String phone;

        public Contact(String name, String phone) {
            this.name = name;
            this.phone = phone;
        }

        /**
         * Equality and hashCode use only the name, which is what lets contains() in the loader
         * drop repeated names.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Contact)) {
                return false;
            }

            Contact contact = (Contact) o;

            if (name != null ? !name.equals(contact.name) : contact.name != null) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            return name != null ? name.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "Contact{" +
                    "name='" + name + '\'' +
                    ", phone='" + phone + '\'' +
                    '}';
        }
    }
}
