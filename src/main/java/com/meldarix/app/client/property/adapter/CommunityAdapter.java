/*
 * Backs a list of communities, binding each row's name and address directly and its user count
 * through a detail request made per community id. getView reuses rows through a ViewHolder kept as
 * the row's tag, then passes the holder to loadPopulation. loadPopulation checks two maps keyed by
 * the id as a string: loadedCommunities holds results already received, and taskCollections holds
 * requests still waiting. A row whose count is in neither map starts a SubmissionTask, whose
 * callback moves the id from the waiting map to the result map and shows the count. The list
 * passed in is changed in place by addData and clear, so the caller sees those changes.
 */
package com.meldarix.app.client.property.adapter;

import com.meldarix.app.client.property.https.Urls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.activity.BaseActivity;
import com.meldarix.app.client.property.command.CommunityCommand;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.utils.CM;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class CommunityAdapter extends BaseAdapter {

	/**
	 * Holds the row's child views so a recycled row skips the findViewById lookups; it is stored
	 * as the row view's tag.
	 */
	class ViewHolder {
		TextView nameTextView;
		TextView populationTextView;
		TextView addressTextView;
		View iconView;
	}

	private BaseActivity activity;
	private List<CommunityCommand> data;

	/**
	 * Requests still waiting for a response, keyed by community id string; an entry here stops a
	 * second request for the same id while rows rebind.
	 */
	private final Map<String, SubmissionTask<CommunityCommand.ItemResult>> taskCollections;
	/**
	 * Detail results already received, keyed by the same id string; entries are never removed, so
	 * a successful result is reused for the adapter's lifetime.
	 */
	private final Map<String, CommunityCommand> loadedCommunities;

	public CommunityAdapter(BaseActivity context, List<CommunityCommand> data) {
		this.activity = context;
		this.data = data;
		this.taskCollections = CM.getHashMap();
		this.loadedCommunities = CM.getHashMap();
	}

	/**
	 * Appends to the current list in place; counts already loaded stay cached because the maps are
	 * keyed by id, not by position.
	 */
	public void addData(List<CommunityCommand> list) {
		this.data.addAll(list);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.data.size();
	}

	@Override
	public CommunityCommand getItem(int position) {
		return this.data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Swaps in a new list without clearing either map, so ids seen before show their cached counts
	 * at once.
	 */
	public void setData(List<CommunityCommand> data) {
		this.data = data;
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder viewHolder;
		CommunityCommand communityCommand = this.data.get(position);
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) this.activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.item_community, null);
			viewHolder = new ViewHolder();
			viewHolder.nameTextView = (TextView) view.findViewById(R.id.name);
			viewHolder.populationTextView = (TextView) view
					.findViewById(R.id.population);
			viewHolder.addressTextView = (TextView) view
					.findViewById(R.id.address);
			viewHolder.iconView = view.findViewById(R.id.icon);
			view.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		viewHolder.nameTextView.setText(communityCommand.getName());
		viewHolder.addressTextView.setText(communityCommand.getAddress());
		// The count is bound last because it may hide the count views or start a network request.
		loadPopulation(viewHolder, communityCommand);
		return view;
	}

	private void loadPopulation(final ViewHolder viewHolder,
			final CommunityCommand communityCommand) {
		final String communityId = String.valueOf(communityCommand
				.getCommunityId());
		// Three cases: a cached result shows the count at once; no request yet hides the count and
		// starts one; a request already waiting leaves the row's count views as they were.
		if (this.loadedCommunities.containsKey(communityId)) {
			showPopulation(viewHolder, true);
			viewHolder.populationTextView.setText(String.valueOf(this.loadedCommunities
					.get(communityId).getUsersCount()));
		} else if (!this.taskCollections.containsKey(communityId)) {
			showPopulation(viewHolder, false);
			List<BasicNameValuePair> basicNameValuePairs = new ArrayList<BasicNameValuePair>();
			basicNameValuePairs.add(new BasicNameValuePair("communityId",
					communityId));
			SubmissionTask<CommunityCommand.ItemResult> task = new SubmissionTask<CommunityCommand.ItemResult>(
					this.activity,
					Urls.COMMUNITY_DETAIL,
					CommunityCommand.ItemResult.class, basicNameValuePairs,
					null,
					new SubmissionTask.OnResponse<CommunityCommand.ItemResult>() {
						@Override
						public void handle(CommunityCommand.ItemResult result) {
							// Removed before the result is checked, so after a failed response a
							// later bind can request this id again.
							taskCollections.remove(communityId);
							if (result.isOK()) {
								CommunityCommand community = result.getData();
								CommunityAdapter.this.loadedCommunities.put(communityId,
										community);
								showPopulation(viewHolder, true);
								if (communityCommand != null) {
									// Also copies the count into the list item itself, not only
									// into the result map.
									communityCommand.setUsersCount(community.getUsersCount());
								}

								viewHolder.populationTextView.setText(String.valueOf(CommunityAdapter.this.loadedCommunities
												.get(communityId).getUsersCount()));
							}
						}
					}, true);
			// Registered before execute, so a rebind during the request finds the id and does not
			// start a duplicate.
			this.taskCollections.put(communityId, task);
			task.execute();
		}
	}

	/**
	 * Toggles the icon and the count together; INVISIBLE keeps their space, so the row height
	 * stays the same while the count loads.
	 */
	private void showPopulation(ViewHolder viewHolder, boolean on) {
		viewHolder.iconView.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
		viewHolder.populationTextView
				.setVisibility(!on ? View.INVISIBLE : View.VISIBLE);
	}

	public void clear() {
		this.data.clear();
		this.notifyDataSetChanged();
	}
}
