/*
 * Shows a community's activity feed in a pull-to-refresh list. A pull-down clears the rows and
 * requests with timestamp 0 and forward=true. A pull-up requests with the last row's dateCreated
 * and forward=false. Each response replaces or extends the shared LinkedList that the adapter
 * reads, and a forward load also saves up to 20 entries as JSON in preferences. The adapter
 * chooses one of four row layouts by event type, parses each entry's JSON detail, and tags views
 * with ids so that two click listeners can open user or share detail screens.
 */
package com.meldarix.app.client.property.activity;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.https.Urls;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.command.DynamicCommand;
import com.meldarix.app.client.property.command.UserCommand;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.support.pullrefresh.PullToRefreshBase;
import com.meldarix.app.client.property.support.pullrefresh.PullToRefreshListView;
import com.meldarix.app.client.property.utils.CM;
import com.meldarix.app.client.property.utils.StringUtils;
import com.meldarix.app.client.property.utils.TimeUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * The first load is started from onCreate after the list is laid out, and all later loads come
 * from the refresh listener.
 */
public class DynamicActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	// UI Objects
	private PullToRefreshListView list;
	// Domain Objects
	private final LinkedList<DynamicCommand> data = CM.getLinkedList();
	// Event Listeners
	private final PullToRefreshBase.OnRefreshListener refreshListener = new PullToRefreshBase.OnRefreshListener() {
		public void onPullDownToRefresh(final PullToRefreshBase refreshView) {
			// The rows are cleared before the request so old entries disappear while the new page
			// loads.
			data.clear();
			adapter.notifyDataSetChanged();
			loadMore(true, 0);
		}

		public void onPullUpToRefresh(final PullToRefreshBase refreshView) {
			// With no rows there is no cursor to page from, and getLast() would throw on an empty
			// LinkedList, so only the pull-up animation is ended.
			if (data.size() == 0) {
				list.onPullUpRefreshComplete();
			} else {
				// The dateCreated of the last loaded entry is the cursor for the next page.
				loadMore(false, data.getLast().dateCreated);
			}
		}
	};
	private final BaseAdapter adapter = new BaseAdapter() {
		public int getCount() {
			return data.size();
		}

		public Object getItem(final int position) {
			return data.get(position);
		}

		public long getItemId(final int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// This must equal the number of distinct values getItemViewType returns (0 to 3), or
			// recycled views could be handed to the wrong layout.
			return 4;
		}

		public int getItemViewType(final int position) {
			String type = data.get(position).dynamicEventType;
			// KNOCK maps to 0, OPEN to 1 and SHARE to 2. Any other value, including null, maps to
			// 3 and uses the comment layout.
			return "KNOCK".equals(type) ? 0 : ("OPEN".equals(type) ? 1 : (("SHARE".equals(type) ? 2 : 3)));
		}

		public View getView(final int position, View convertView, final ViewGroup parent) {
			final int type = getItemViewType(position);
			// A layout is inflated only when the ListView has no recycled view of this type.
			// Because types are kept separate, a recycled view always carries the holder class
			// that is cast below.
			if (convertView == null) {
				switch (type) {
				case 0:
					convertView = getLayoutInflater().inflate(R.layout.item_activity_knock, null);
					final KNOCKViewHolder knock = new KNOCKViewHolder();
					knock.author = (TextView) convertView.findViewById(R.id.author);
					knock.avatar = (ImageView) convertView.findViewById(R.id.avatar);
					knock.timeInterval = (TextView) convertView.findViewById(R.id.timeInterval);
					knock.desc = (TextView) convertView.findViewById(R.id.desc);
					knock.obj1 = (ImageView) convertView.findViewById(R.id.obj1);
					knock.obj2 = (ImageView) convertView.findViewById(R.id.obj2);
					knock.obj3 = (ImageView) convertView.findViewById(R.id.obj3);
					knock.obj4 = (ImageView) convertView.findViewById(R.id.obj4);
					// The person listener reads the view's tag, which is set in the bind step, so
					// one listener serves every row.
					knock.author.setOnClickListener(person);
					knock.avatar.setOnClickListener(person);
					convertView.setTag(knock);
					break;
				case 1:
					convertView = getLayoutInflater().inflate(R.layout.item_activity_open_door, null);
					final OPENViewHolder open = new OPENViewHolder();
					open.author = (TextView) convertView.findViewById(R.id.author);
					open.avatar = (ImageView) convertView.findViewById(R.id.avatar);
					open.timeInterval = (TextView) convertView.findViewById(R.id.timeInterval);
					open.obj1 = (ImageView) convertView.findViewById(R.id.obj1);
					open.obj1Name = (TextView) convertView.findViewById(R.id.obj1Name);
					open.desc = (TextView) convertView.findViewById(R.id.desc);
					open.author.setOnClickListener(person);
					open.avatar.setOnClickListener(person);
					convertView.setTag(open);
					break;
				case 2:
					convertView = getLayoutInflater().inflate(R.layout.item_activity_share, null);
					final SHAREViewHolder shareHolder = new SHAREViewHolder();
					shareHolder.author = (TextView) convertView.findViewById(R.id.author);
					shareHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
					shareHolder.timeInterval = (TextView) convertView.findViewById(R.id.timeInterval);
					shareHolder.desc = (TextView) convertView.findViewById(R.id.desc);
					shareHolder.author.setOnClickListener(person);
					shareHolder.avatar.setOnClickListener(person);
					convertView.setTag(shareHolder);
					break;
				case 3:
					convertView = getLayoutInflater().inflate(R.layout.item_activity_comment, null);
					final COMMENTViewHolder commentHolder = new COMMENTViewHolder();
					commentHolder.author = (TextView) convertView.findViewById(R.id.author);
					commentHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
					commentHolder.timeInterval = (TextView) convertView.findViewById(R.id.timeInterval);
					commentHolder.desc = (TextView) convertView.findViewById(R.id.desc);
					commentHolder.author.setOnClickListener(person);
					commentHolder.avatar.setOnClickListener(person);
					convertView.setTag(commentHolder);
					break;
				}
			}
			// The binding below runs for both new and recycled views, so every field that varies
			// per entry has to be set here.
			final DynamicCommand activity = data.get(position);
			switch (type) {
			case 0:
				final KNOCKViewHolder knock = (KNOCKViewHolder) convertView.getTag();
				loadAvatar(activity.authorAvatarPath, knock.avatar);
				knock.author.setText(activity.nickname);
				knock.author.setTag(activity.userId);
				knock.avatar.setTag(activity.userId);
				knock.timeInterval.setText(getTimeDesc(activity.dateCreated, 0));
				// The entry's t field holds a JSON detail whose shape depends on the event type.
				// If the parse yields null, the detail views keep whatever a recycled row last
				// showed.
				final DynamicCommand.KNOCK knockDetail = JSONObject.parseObject(activity.t, DynamicCommand.KNOCK.class);
				if (knockDetail != null) {
					knock.desc.setText("的门");
					// All four target images are hidden and then obj1 alone is shown, so each
					// knock row displays exactly one target avatar.
					knock.obj1.setVisibility(View.GONE);
					knock.obj2.setVisibility(View.GONE);
					knock.obj3.setVisibility(View.GONE);
					knock.obj4.setVisibility(View.GONE);
					knock.obj1.setVisibility(View.VISIBLE);
					loadAvatar(knockDetail.avatarPath, knock.obj1);
					// Tagging the target image with the detail id lets the person listener open
					// that user's page.
					knock.obj1.setTag(knockDetail.id);
					knock.obj1.setOnClickListener(person);
				}
				break;
			case 1:
				final OPENViewHolder open = (OPENViewHolder) convertView.getTag();
				loadAvatar(activity.authorAvatarPath, open.avatar);
				open.author.setText(activity.nickname);
				open.author.setTag(activity.userId);
				open.avatar.setTag(activity.userId);
				open.timeInterval.setText(getTimeDesc(activity.dateCreated, 1));
				final DynamicCommand.OPEN openDetail = JSONObject.parseObject(activity.t, DynamicCommand.OPEN.class);
				if (openDetail != null) {
					// Open-door rows show the target's nickname and avatar, and only the name is
					// clickable.
					open.obj1Name.setText(openDetail.nickname);
					loadAvatar(openDetail.avatarPath, open.obj1);
					open.obj1Name.setTag(openDetail.id);
					open.obj1Name.setOnClickListener(person);
				}
				break;
			case 2:
				final SHAREViewHolder shareHolder = (SHAREViewHolder) convertView.getTag();
				loadAvatar(activity.authorAvatarPath, shareHolder.avatar);
				shareHolder.author.setText(activity.nickname);
				shareHolder.author.setTag(activity.userId);
				shareHolder.avatar.setTag(activity.userId);
				shareHolder.timeInterval.setText(getTimeDesc(activity.dateCreated, 2));
				final DynamicCommand.SHARE shareDetail = JSONObject.parseObject(activity.t, DynamicCommand.SHARE.class);
				if (shareDetail != null) {
					shareHolder.desc.setText(shareDetail.content);
					shareHolder.desc.setTag(shareDetail.id);
					// A tap on the share text opens ShareDetailActivity with the tagged id.
					shareHolder.desc.setOnClickListener(share);
				}
				break;
			case 3:
				final COMMENTViewHolder commentHolder = (COMMENTViewHolder) convertView.getTag();
				loadAvatar(activity.authorAvatarPath, commentHolder.avatar);
				commentHolder.author.setText(activity.nickname);
				commentHolder.timeInterval.setText(getTimeDesc(activity.dateCreated, 3));
				commentHolder.author.setTag(activity.userId);
				commentHolder.avatar.setTag(activity.userId);
				final DynamicCommand.COMMENT commentDetail = JSONObject.parseObject(activity.t, DynamicCommand.COMMENT.class);
				if (commentDetail != null) {
					commentHolder.desc.setText(commentDetail.content);
					commentHolder.desc.setTag(commentDetail.id);
					// Comment rows use the share listener too, so the comment detail's id is
					// passed as the share id.
					commentHolder.desc.setOnClickListener(share);
				}
				break;
			}
			return convertView;
		}
	};
	private View.OnClickListener person = new View.OnClickListener() {
		public void onClick(final View v) {
			// Views without a tag are ignored. Otherwise the tag's string form is sent under the
			// UserCommand class name as the extra key.
			if (v.getTag() != null) {
				final Intent intent = new Intent(DynamicActivity.this, UserDetailActivity.class);
				intent.putExtra(UserCommand.class.getName(), v.getTag().toString());
				startActivity(intent);
			}
		}
	};
	private View.OnClickListener share = new View.OnClickListener() {
		public void onClick(final View v) {
			if (v.getTag() != null) {
				final Intent intent = new Intent(DynamicActivity.this, ShareDetailActivity.class);
				intent.putExtra(Constant.Send.SHARE_ID, v.getTag().toString());
				startActivity(intent);
			}
		}
	};

	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dynamics);
		setTitleBar(getString(R.string.activity_title_dynamics));
		list = (PullToRefreshListView) findViewById(R.id.list);
		// This enables pull-up loading, which routes to onPullUpToRefresh.
		list.setPullLoadEnabled(true);
		list.setOnRefreshListener(refreshListener);
		final ListView listView = list.getRefreshableView();
		listView.setHorizontalScrollBarEnabled(false);
		listView.setVerticalScrollBarEnabled(false);
		listView.setDividerHeight(0);
		listView.setAdapter(adapter);
		// Posting defers the initial pull-down refresh until the list view has been attached and
		// laid out.
		listView.post(new Runnable() {
			public void run() {
				list.doPullRefreshing(true, 100);
			}
		});
	}

	/**
	 * Rows handle taps through the per-view listeners, so this callback does nothing.
	 */
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
	}

	public void loadMore(final boolean forward, final long timestamp) {
		// This requires currentUser and its community to be set, because the community id is read
		// without a null check.
		final String communityId = "" + PropertyApplication.currentUser.getCommunity().getCommunityId();
		List<BasicNameValuePair> basicNameValuePairs = new ArrayList<BasicNameValuePair>();
		basicNameValuePairs.add(new BasicNameValuePair("timestamp", String.valueOf(timestamp)));
		basicNameValuePairs.add(new BasicNameValuePair("forward", String.valueOf(forward)));
		basicNameValuePairs.add(new BasicNameValuePair("communityId", communityId));
		SubmissionTask<DynamicCommand.ActivityCommandResult> task = new SubmissionTask<DynamicCommand.ActivityCommandResult>(
				DynamicActivity.this, Urls.ACTIVITY_URL,
				DynamicCommand.ActivityCommandResult.class, basicNameValuePairs, null,
				new SubmissionTask.OnResponse<DynamicCommand.ActivityCommandResult>() {
					@Override
					public void handle(DynamicCommand.ActivityCommandResult command) {
						// The matching pull animation is ended before the result is checked, so
						// the spinner stops even when the response is not OK.
						if (forward) {
							list.onPullDownRefreshComplete();
						} else {
							list.onPullUpRefreshComplete();
						}
						// When the response is not OK, the data and the cache are left unchanged.
						if (command.isOK()) {
							final List<DynamicCommand> activities = command.getData();
							if (forward) {
								// Forward results replace the whole list.
								data.clear();
								data.addAll(activities);
								// only the first 20 entries are cached
								if (data.size() <= 20) {
									PropertyApplication.preferences.edit().putString(Constant.Pref.ACTIVITY_CACHE, JSON.toJSONString(data)).commit();
								} else {
									List<DynamicCommand> toCache = CM.getArrayList();
									for (int i = 0; i < 20; i++) {
										toCache.add(data.get(i));
									}
									PropertyApplication.preferences.edit().putString(Constant.Pref.ACTIVITY_CACHE, JSON.toJSONString(toCache)).commit();
								}
							} else {
								// Pull-up results are appended after the existing rows without
								// removing duplicates.
								data.addAll(activities);
							}
							adapter.notifyDataSetChanged();
						}
					}
				}, true);
		task.execute();

	}

	private void loadAvatar(final String path, final ImageView imageView) {
		// A path with no text shows the default avatar. Otherwise the path is turned into a URL by
		// getPicturePath and loaded asynchronously with avatarOptions.
		if (!StringUtils.hasText(path)) {
			imageView.setImageResource(R.drawable.pic_default_avatar);
		} else {
			final String url = StringUtils.getPicturePath(path);
			imageLoader.displayImage(url, imageView, avatarOptions);
		}
	}

	private String getTimeDesc(final long time, final int type) {
		// The caller passes its view type, so the formatted time is followed by that event's
		// phrase.
		final String result = TimeUtil.formatTime(DynamicActivity.this, time);
		return result + getDesc(type);
	}

	private String getDesc(final int type) {
		// An unknown type adds an empty string, so only the time is shown.
		String result = "";
		switch (type) {
		case 0:
			result = "敲了";
			break;
		case 1:
			result = "为";
			break;
		case 2:
			result = "创建了分享:";
			break;
		case 3:
			result = "评论了分享:";
			break;
		}
		return result;
	}

	/**
	 * Knock rows cache four target image slots, but the bind step only ever shows obj1.
	 */
	static class KNOCKViewHolder {
		TextView author, desc;
		ImageView avatar;
		TextView timeInterval;
		ImageView obj1, obj2, obj3, obj4;
	}

	/**
	 * Open-door rows add the target's name text next to its avatar image.
	 */
	static class OPENViewHolder {
		TextView author, desc;
		ImageView avatar, obj1;
		TextView obj1Name;
		TextView timeInterval;
	}

	static class SHAREViewHolder {
		TextView author, desc;
		ImageView avatar;
		TextView timeInterval;
	}

	static class COMMENTViewHolder {
		TextView author, desc;
		ImageView avatar;
		TextView timeInterval;
	}
}
