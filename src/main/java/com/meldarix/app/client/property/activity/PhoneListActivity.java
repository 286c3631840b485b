/*
 * Shows a community's phone directory as a grouped list and lets the user open, call or add an
 * entry. onCreate sets up the ListView and adapter, then requests the list once for the current
 * user's community, with forward false and timestamp 0. The response handler appends the returned
 * page to the shared data list and flags the first entry of each group name so the adapter draws a
 * header. It also switches between the list and the placeholder view. One shared click listener
 * routes row taps, call buttons and both add controls by view id, reading the bound entry from the
 * view's tag.
 */
package com.meldarix.app.client.property.activity;

import com.meldarix.app.client.property.https.Urls;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.command.PhoneCommand;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.utils.ListUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 有用电话 - 列表
 */
public class PhoneListActivity extends BaseActivity {

	private View placeholder;
    private PhoneAdapter adapter;
    /**
     * Backing list read by PhoneAdapter; only the fetch handler adds to it.
     */
    private List<PhoneCommand> data;
    private ListView listView;
		
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_list);
		setTitleBar(false, R.string.activity_title_phone_list, RightAction.ICON, R.drawable.ui_icon_action_add, onClickListener);
		listView = (ListView) findViewById(R.id.list_view);
		listView.setVerticalScrollBarEnabled(false);
		listView.setHorizontalScrollBarEnabled(false);
		listView.setSelector(R.drawable.bg_list);
		listView.setDivider(getResources().getDrawable(R.color.ui_divider_bg));
		listView.setDividerHeight(dpToPx(R.dimen.ui_size_one_dp));
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		data = new ArrayList<PhoneCommand>();
		adapter = new PhoneAdapter();
		listView.setAdapter(adapter);
		placeholder = findViewById(R.id.holder);
		
		findViewById(R.id.add_shop).setOnClickListener(onClickListener);
		// Single initial load; nothing else in the activity calls fetchData again.
		fetchData(false, 0L);
	}
	
	@Override protected void onResume() {
		super.onResume();
	}
	
	private void fetchData(boolean forward, long timestamp) {
		
		List<BasicNameValuePair> formParams = new ArrayList<BasicNameValuePair>();
		// Needs currentUser and its community to be set, otherwise this throws before any request
		// is built.
		Integer communityId = PropertyApplication.currentUser
				.getCommunity().getCommunityId();
		formParams.add(new BasicNameValuePair("communityId", String.valueOf(communityId)));
		formParams.add(new BasicNameValuePair("forward", String.valueOf(forward)));
		formParams.add(new BasicNameValuePair("timestamp", String.valueOf(timestamp)));
		// The dialog is dismissed first thing in handle, before the result is checked, so it
		// closes for both OK and failed responses.
		showProgressDialog();
		SubmissionTask<PhoneCommand.ListResult> task = new SubmissionTask<PhoneCommand.ListResult>(this, 
				Urls.PHONE_LIST, PhoneCommand.ListResult.class, formParams, null, new SubmissionTask.OnResponse<PhoneCommand.ListResult>() {
				@Override public void handle(PhoneCommand.ListResult result) {
					dismissProgressDialog();
					if(result.isOK()){
						final List<PhoneCommand> pageData = result.getData();
						if (!ListUtils.isEmpty(pageData)){
							placeholder.setVisibility(View.INVISIBLE);
							listView.setVisibility(View.VISIBLE);
							// mark the first entry of each group so its header is shown
							List<String> headers = new ArrayList<String>();
							// The headers list is local to this response, so the check spans only
							// the current page. Example: groups A, A, B give flags true, false,
							// true.
							for (PhoneCommand phoneCommand : pageData) {
								String groupName = phoneCommand.getGroupName();
								if (!headers.contains(groupName)){
									headers.add(groupName);
									phoneCommand.setShowGroup(true);
								}else{
									phoneCommand.setShowGroup(false);
								}
							}
							// Appends rather than replaces, so entries from earlier responses stay
							// in the list.
							data.addAll(pageData);
							adapter.notifyDataSetChanged();
						}else{
							// An empty page hides the list even if data already holds entries from
							// before.
							placeholder.setVisibility(View.VISIBLE);
							listView.setVisibility(View.INVISIBLE);
						}
					}else{
						toast(result.getMessage());
					}
				}
		}, true);
		task.execute();
	}
	/**
	 * Declared below onCreate, but as an instance field initializer it is assigned during
	 * construction, so it is already set when onCreate passes it to the title bar.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			if (R.id.container_phone == v.getId()){
				// The tag here is the PhoneCommand that getView stored on the row and call views.
				toPhoneDetail((PhoneCommand)v.getTag());
			}else if (R.id.call == v.getId()){
				call((PhoneCommand)v.getTag());
			}else if (R.id.title_bar_icon_action == v.getId()
					|| R.id.add_shop == v.getId()){
				// The title bar action icon and the add_shop view both open the same add screen.
				addPhone();
			}
		}
	};
	private void addPhone(){
		Intent intent = new Intent(this, PhoneAddActivity.class);
		startActivity(intent);
	}
	private void call(PhoneCommand phoneCommand){
		String id = phoneCommand.getId();
		// Passes the enum constant's name string, not the constant, to the three-argument call.
		String type = CallType.CONVENIENCE_PHONE.name();
		String phoneNumber = phoneCommand.getMobile();
		call(id, type, phoneNumber);
	}
	private void toPhoneDetail(PhoneCommand phoneCommand){
		Intent intent = new Intent(this, PhoneDetailActivity.class);
		intent.putExtra(PhoneCommand.class.getName(), phoneCommand);
		startActivity(intent);
	}
	private class PhoneAdapter extends BaseAdapter{
		
		@Override public int getCount() {
			return data.size();
		}

		@Override public PhoneCommand getItem(int position) {
			return data.get(position);
		}

		@Override public long getItemId(int position) {
			// Ids are list positions, so an id matches an entry only while the list order is
			// unchanged.
			return position;
		}

		@Override public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Listeners are attached only when a view is first inflated; the tags below are reset
			// on every bind, so a recycled view reports its current item.
			if (convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.item_phone, null);
				holder = new ViewHolder();
				holder.containerView = convertView.findViewById(R.id.container_phone);
				holder.groupView = (TextView)convertView.findViewById(R.id.group);
				holder.nameView = (TextView)convertView.findViewById(R.id.name);
				holder.phoneView = (TextView)convertView.findViewById(R.id.phone);
				holder.callView = convertView.findViewById(R.id.call);
				holder.containerView.setOnClickListener(onClickListener);
				holder.callView.setOnClickListener(onClickListener);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			PhoneCommand item = getItem(position);
			if (item.isShowGroup()){
				holder.groupView.setText(item.getGroupName());
				holder.groupView.setVisibility(View.VISIBLE);
			}else{
				// GONE so that non-first rows reserve no header space; this branch is needed
				// because a recycled view may still show a header.
				holder.groupView.setVisibility(View.GONE);
			}
			holder.containerView.setTag(item);
			holder.callView.setTag(item);
			holder.nameView.setText(item.getName());
			holder.phoneView.setText(item.getMobile());
			return convertView;
		}
	}
	/**
	 * Cached in the row view's tag so that rebinding skips the findViewById lookups.
	 */
	private class ViewHolder{
		View containerView;
		View callView;
		TextView groupView;
		TextView nameView;
		TextView phoneView;
	}
}
