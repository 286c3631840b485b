/*
 * Shows a community's help requests in two pull-to-refresh lists, unsolved and resolved, switched
 * by two tab buttons over one shared empty view. A pull-down on either list posts a request to the
 * server, which answers with a comma-separated string: the first element is a query time and the
 * rest are property ids. Unsolved ids replace the whole list on every refresh. Resolved ids are
 * fetched only since a saved timestamp, stored through ORMLite, and put at the head of the list,
 * so resolved items build up across sessions. A title-bar icon opens a dialog that starts the
 * other property-service screens.
 */
package com.meldarix.app.client.property.activity.fragment;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.https.Urls;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.activity.BaseActivity;
import com.meldarix.app.client.property.activity.HelpActivity;
import com.meldarix.app.client.property.activity.MainActivity;
import com.meldarix.app.client.property.activity.NoticeActivity;
import com.meldarix.app.client.property.activity.PayActivity;
import com.meldarix.app.client.property.activity.PropertyDetailActivity;
import com.meldarix.app.client.property.activity.RepairActivity;
import com.meldarix.app.client.property.adapter.PropertySolvedListAdapter;
import com.meldarix.app.client.property.adapter.PropertyUnsolvedListAdapter;
import com.meldarix.app.client.property.command.CommunityCommand;
import com.meldarix.app.client.property.command.PropertySolvedCommand;
import com.meldarix.app.client.property.command.PropertyUnsolvedCommand;
import com.meldarix.app.client.property.command.StringCommand;
import com.meldarix.app.client.property.command.TimeStampCommand;
import com.meldarix.app.client.property.https.task.AsyncTask;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.support.orm.DatabaseHelper;
import com.meldarix.app.client.property.support.pullrefresh.PullToRefreshBase;
import com.meldarix.app.client.property.support.pullrefresh.PullToRefreshListView;
import com.meldarix.app.client.property.utils.CM;
import com.meldarix.app.client.property.widget.dialog.NoTitleListViewDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class PropertyFragmentEx extends BaseFragment implements View.OnClickListener {

	private MainActivity mMainActivity;
	private TextView button_resolved;
	private TextView button_not_resolved;
	private View empty;
	private TextView empty_text;
	private View empty_img;
	/**
	 * Both lists are final and handed to the adapters, so every update clears or edits them in
	 * place and then calls notifyDataSetChanged instead of replacing them.
	 */
	private final LinkedList<PropertySolvedCommand> solvedData = CM
			.getLinkedList();
	private final LinkedList<PropertyUnsolvedCommand> unsolvedData = CM
			.getLinkedList();
	private PullToRefreshListView list_view_resolved;
	private PullToRefreshListView list_view_not_resolved;
	private PropertySolvedListAdapter solvedAdapter;
	private PropertyUnsolvedListAdapter unsolvedAdapter;
	private DatabaseHelper databaseHelper;
	/**
	 * Set only inside getLocalPropertySolvedCommand; handleDetailsSovledList writes through it, so
	 * the local read has to run before resolved rows are stored.
	 */
	private Dao<PropertySolvedCommand, Integer> solvedDao;
	private Dao<PropertyUnsolvedCommand, Integer> unsolvedDao;
	private NoTitleListViewDialog servicesDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The inflated layout is kept across view re-creation; it is detached from its old parent
		// and returned as is, so lists, adapters and listeners are built only once.
		if (layout != null) {
			ViewGroup parent = (ViewGroup) layout.getParent();
			if (parent != null) {
				parent.removeView(layout);
			}

			return layout;
		}

		// The helper is fetched before the adapters are built because they receive the
		// databaseHelper field directly, which is still null until getHelper runs.
		getHelper();

		layout = inflater.inflate(R.layout.fragment_perporty_content_ext,
				container, false);

		String titile = "";
		if (PropertyApplication.instance != null
				&& PropertyApplication.currentUser != null) {
			titile = PropertyApplication.currentUser.getCommunity().getName();
		}

		// Passing this makes onClick receive the title-bar icon tap, which it tells apart by the
		// R.id.title_bar_icon_action id.
		setTitleBar(titile, BaseActivity.RightAction.ICON,
				R.drawable.icon_action_share_list, this);

		list_view_resolved = (PullToRefreshListView) layout
				.findViewById(R.id.list_view_resolved);
		list_view_resolved.setPullLoadEnabled(false);
		list_view_resolved.setScrollLoadEnabled(false);
		// The resolved list starts hidden and the unsolved one visible; onResume reads this
		// visibility to pick the tab it refreshes first.
		list_view_resolved.setVisibility(View.GONE);
		ListView solvedList = list_view_resolved.getRefreshableView();
		solvedList.setVerticalScrollBarEnabled(false);
		solvedList.setHorizontalScrollBarEnabled(false);
		solvedList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Each row's tag carries its property id; the adapter's stored comment
						// count for that id is dropped before the detail screen opens with the
						// same id.
						solvedAdapter.removeLoadedCommentCountByPropertyId(view
								.getTag().toString());
						Intent intent = new Intent(mMainActivity,
								PropertyDetailActivity.class);
						intent.putExtra(
								Constant.Send.PROPERTY_ID,
								view.getTag().toString());
						startActivity(intent);
					}
				});
		solvedList.setSelector(R.drawable.bg_list);
		solvedList.setDividerHeight(0);

		empty = findViewById(R.id.empty);
		empty.setVisibility(View.GONE);
		empty_text = (TextView) findViewById(R.id.empty_text);
		empty_text.setText("当前还没有任何求助哦");
		empty_img = findViewById(R.id.empty_img);
		empty_img.setBackgroundResource(R.drawable.empty_property);

		list_view_not_resolved = (PullToRefreshListView) layout
				.findViewById(R.id.list_view_not_resolved);
		list_view_not_resolved.setPullLoadEnabled(false);
		list_view_not_resolved.setScrollLoadEnabled(false);
		list_view_not_resolved.setVisibility(View.VISIBLE);
		ListView unsolvedList = list_view_not_resolved.getRefreshableView();
		unsolvedList.setVerticalScrollBarEnabled(false);
		unsolvedList.setHorizontalScrollBarEnabled(false);
		unsolvedList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						unsolvedAdapter.removeLoadedCommentCountByPropertyId(view
								.getTag().toString());
						Intent intent = new Intent(mMainActivity,
								PropertyDetailActivity.class);
						intent.putExtra(
								Constant.Send.PROPERTY_ID,
								view.getTag().toString());
						startActivity(intent);
					}
				});
		unsolvedList.setSelector(R.drawable.bg_list);
		unsolvedList.setDividerHeight(0);

		button_resolved = (TextView) layout.findViewById(R.id.button_resolved);
		button_resolved.setOnClickListener(this);

		button_not_resolved = (TextView) layout
				.findViewById(R.id.button_not_resolved);
		button_not_resolved.setOnClickListener(this);

		// Must be set before initUnsolvedList and initSolvedList, which pass mMainActivity and its
		// image loader to the adapters.
		mMainActivity = (MainActivity) getActivity();

		initUnsolvedList();
		initSolvedList();

		return layout;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_bar_icon_action) {
			showServices();
			return;
		}

		if (v == button_not_resolved) {
			selectNotResolved();
		} else if (v == button_resolved) {
			selectResolved();
		}
	}

	/**
	 * Lists the property services; a pick opens its screen, the screens in the order of
	 * property_services.
	 */
	private void showServices() {
		if (servicesDialog == null) {
			// Each position in this array must match the same position in
			// R.array.property_services; a tap at position 2 starts RepairActivity, whatever label
			// the array holds there.
			final Class<?>[] screens = {NoticeActivity.class, HelpActivity.class, RepairActivity.class, PayActivity.class};
			// Built once on first use and kept, so later taps show the same dialog again.
			servicesDialog = new NoTitleListViewDialog.Builder(mMainActivity).setOnItemSelected(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					servicesDialog.dismiss();
					startActivity(new Intent(mMainActivity, screens[position]));
				}
			}).setWrapContent(true).setTitle(R.string.dialog_title_property_services).setAdapter(new ArrayAdapter<>(mMainActivity,
					R.layout.item_list_dialog, getResources().getStringArray(R.array.property_services))).create();
		}
		servicesDialog.show();
	}

	/**
	 * Switches to the unsolved tab and starts a pull-down refresh after a 100 ms delay; posting it
	 * waits until the list has been laid out as visible.
	 */
	private void selectNotResolved() {
		// The empty view is hidden at every switch; the response handler shows it again only if
		// the newly loaded list turns out empty.
		empty.setVisibility(View.GONE);
		button_resolved.setSelected(false);
		button_not_resolved.setSelected(true);
		list_view_resolved.setVisibility(View.GONE);
		list_view_not_resolved.setVisibility(View.VISIBLE);
		list_view_not_resolved.post(new Runnable() {

			@Override
			public void run() {
				list_view_not_resolved.doPullRefreshing(true, 100);
			}

		});
	}

	private void selectResolved() {
		empty.setVisibility(View.GONE);
		button_resolved.setSelected(true);
		button_not_resolved.setSelected(false);
		list_view_resolved.setVisibility(View.VISIBLE);
		list_view_not_resolved.setVisibility(View.GONE);
		list_view_resolved.post(new Runnable() {

			@Override
			public void run() {
				list_view_resolved.doPullRefreshing(true, 100);
			}

		});
	}

	/**
	 * Re-selecting the visible tab starts a refresh each time the fragment resumes, the first
	 * display included, so data is reloaded whenever the user comes back.
	 */
	@Override
	public void onResume() {
		if (list_view_not_resolved.getVisibility() == View.VISIBLE) {
			selectNotResolved();
		} else {
			selectResolved();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Sets the title to the new community and clears both in-memory lists; the stored resolved
	 * rows and timestamp are left as they are.
	 */
	public void onCommunityChanged(CommunityCommand communityCommand) {
		((TextView) findViewById(R.id.text_title)).setText(communityCommand
				.getName());
		solvedData.clear();
		unsolvedData.clear();
		solvedAdapter.notifyDataSetChanged();
		unsolvedAdapter.notifyDataSetChanged();
	}

	@Override
	protected void refresh() {

	}

	@Override
	public void onDestroyView() {
		// The null checks cover a view destroyed before onCreateView got as far as building the
		// adapters.
		if (solvedAdapter != null) {
			solvedAdapter.cancelAllTask();
		}

		if (unsolvedAdapter != null) {
			unsolvedAdapter.cancelAllTask();
		}

		super.onDestroyView();
	}

	/**
	 * Reads the single timestamp row with id 1; when there is none, a fresh TimeStampCommand is
	 * returned so callers always get an object to read or update.
	 */
	private TimeStampCommand getCurTimestamp() {
		try {
			Dao<TimeStampCommand, Integer> dao = getHelper().getDao(TimeStampCommand.class);
			TimeStampCommand timestamp = dao.queryForId(1);
			return timestamp == null ? new TimeStampCommand() : timestamp;
		} catch (SQLException e) {
			// Database failures are rethrown unchecked, which ends the calling thread, including
			// the background threads used for the resolved list.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Lazily gets the shared ORMLite helper for this activity and caches it in databaseHelper for
	 * later calls.
	 */
	public DatabaseHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(getActivity(),
					DatabaseHelper.class);
		}

		return databaseHelper;
	}

	private void initUnsolvedList() {
		unsolvedData.clear();

		unsolvedAdapter = new PropertyUnsolvedListAdapter(mMainActivity,
				mMainActivity.getImageLoader(), null, unsolvedData,
				list_view_not_resolved.getRefreshableView(), databaseHelper);
		list_view_not_resolved.getRefreshableView().setAdapter(unsolvedAdapter);

		// Only pull-down is handled; pull-up and scroll loading are turned off in onCreateView, so
		// the empty pull-up callback is not expected to run.
		list_view_not_resolved
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						fetchUnsovledData();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {

					}

				});

	}

	/**
	 * The saved query time from the last resolved response, sent as lastQueryDate so the server
	 * returns only newer ids.
	 */
	private long initTimestamp() {
		return getCurTimestamp().getPropertySolvedTimestamp();
	}

	private void fetchUnsovledData() {
		List<BasicNameValuePair> basicNameValuePairs = new ArrayList<BasicNameValuePair>();
		// lastQueryDate is always 0 here, so the full unsolved list is requested each time, and
		// handleDetailsUnsovledList clears the old list before filling it.
		basicNameValuePairs.add(new BasicNameValuePair("lastQueryDate", String
				.valueOf(0)));

		SubmissionTask<StringCommand.ItemResult> task = new SubmissionTask<StringCommand.ItemResult>(
				activity,
				Urls.DEMAND_UNSOLVED_LIST,
				StringCommand.ItemResult.class,
				basicNameValuePairs,
				null,
				new SubmissionTask.OnResponse<StringCommand.ItemResult>() {

					@Override
					public void handle(
							StringCommand.ItemResult result) {
						// Both refresh indicators are stopped before the result is read, so the
						// spinner ends whether the response is OK or an error.
						list_view_not_resolved.onPullDownRefreshComplete();
						list_view_not_resolved.onPullUpRefreshComplete();
						handleUnsovledList(result);
					}
				}, true);
		task.execute();
	}

	private void fetchSovledData(long timeStamp) {
		List<BasicNameValuePair> basicNameValuePairs = new ArrayList<BasicNameValuePair>();
		basicNameValuePairs.add(new BasicNameValuePair("lastQueryDate", String
				.valueOf(timeStamp)));

		SubmissionTask<StringCommand.ItemResult> task = new SubmissionTask<StringCommand.ItemResult>(
				activity,
				Urls.DEMAND_SOLVED_LIST,
				StringCommand.ItemResult.class,
				basicNameValuePairs,
				null,
				new SubmissionTask.OnResponse<StringCommand.ItemResult>() {

					@Override
					public void handle(
							StringCommand.ItemResult result) {
						list_view_resolved.onPullDownRefreshComplete();
						list_view_resolved.onPullUpRefreshComplete();
						handleSovledList(result);
					}
				}, true);
		task.execute();
	}

	/**
	 * An OK result goes on to parsing, an error result is shown as a toast, and a result that is
	 * neither is ignored.
	 */
	private void handleSovledList(StringCommand.ItemResult result) {
		if (result.isOK()) {
			String properties = result.getData();
			handleDetailsSovledList(properties);
		} else if (result.isError()) {
			mMainActivity.toast(result.getMessage());
		}
	}

	private void handleDetailsSovledList(final String properties) {
		// For data "T,a,b,c", ids is [T,a,b,c]: T is the new timestamp and a, b, c are property
		// ids.
		final String[] ids = properties.split(",");
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				final LinkedList<PropertySolvedCommand> tempData = CM
						.getLinkedList();
				// A single element (a time with no ids) adds no rows and keeps the saved
				// timestamp, yet the empty-view check still runs below.
				if (ids != null && ids.length > 1) {
					// ids[0] is the server's query time, the next lastQueryDate; the rows are
					// stored oldest first, as getLocalPropertySolvedCommand reads them.
					try {
						// Looping from the end stores c, b, a in that order, and addFirst leaves
						// tempData as [a, b, c].
						for (int i = ids.length - 1; i >= 1; i--) {
							PropertySolvedCommand property = new PropertySolvedCommand();
							property.setId(ids[i]);
							property.setLoadCompleted(false);
							solvedDao.create(property);
							tempData.addFirst(property);
						}
					} catch (SQLException e) {
						throw new RuntimeException(e);
					}
					// The timestamp is saved only after every row was created; an SQLException
					// above stops the thread before this line, so the next fetch asks again from
					// the old time.
					updateSolvedTimestamp(Long.parseLong(ids[0]));
				}
				list_view_resolved.post(new Runnable() {
					@Override
					public void run() {
						// Walking tempData backwards and adding each at the head keeps its order
						// in front of the old rows: [a, b, c] plus old [x] gives [a, b, c, x].
						for (int i = tempData.size() - 1; i >= 0; i--) {
							solvedData.addFirst(tempData.get(i));
						}
						if (solvedData.isEmpty()) {
							list_view_resolved.setVisibility(View.GONE);
							empty.setVisibility(View.VISIBLE);
						} else {
							list_view_resolved.setVisibility(View.VISIBLE);
							empty.setVisibility(View.GONE);
						}
						solvedAdapter.notifyDataSetChanged();
					}
				});
			}
		});
	}

	private void handleUnsovledList(StringCommand.ItemResult result) {
		if (result.isOK()) {
			String properties = result.getData();
			handleDetailsUnsovledList(properties);
		} else if (result.isError()) {
			mMainActivity.toast(result.getMessage());
		}
	}

	private void handleDetailsUnsovledList(final String properties) {
		final String[] ids = properties.split(",");
		// The background task only posts back to the list, so all parsing and list changes below
		// run on the UI thread and nothing is written to the database.
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				list_view_not_resolved.post(new Runnable() {
					@Override
					public void run() {
						// The list is rebuilt from scratch on each response; an id left out by the
						// server drops out of the list.
						unsolvedData.clear();
						if (ids != null && ids.length > 1) {
							// The reverse loop with addFirst keeps server order: ids [T,a,b] give
							// unsolvedData [a, b].
							for (int i = ids.length - 1; i >= 1; i--) {
								PropertyUnsolvedCommand property = new PropertyUnsolvedCommand();
								property.setId(ids[i]);
								property.setLoadCompleted(false);
								unsolvedData.addFirst(property);
							}
						}
						if (unsolvedData.isEmpty()) {
							list_view_not_resolved.setVisibility(View.GONE);
							empty.setVisibility(View.VISIBLE);
						} else {
							list_view_not_resolved.setVisibility(View.VISIBLE);
							empty.setVisibility(View.GONE);
						}
						unsolvedAdapter.notifyDataSetChanged();
					}
				});
			}
		});
	}

	private void initSolvedList() {
		solvedData.clear();

		solvedAdapter = new PropertySolvedListAdapter(mMainActivity,
				mMainActivity.getImageLoader(), null, solvedData,
				list_view_resolved.getRefreshableView(), databaseHelper);
		list_view_resolved.getRefreshableView().setAdapter(solvedAdapter);

		list_view_resolved
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// With data already shown, the server is asked directly. Otherwise the
						// local rows are read on a background thread first, and the fetch is
						// issued from the UI thread after they are added.
						if (!solvedData.isEmpty()) {
							fetchSovledData(initTimestamp());
						} else {
							// getLocalPropertySolvedCommand runs on a background thread; the fetch
							// is posted to the UI thread only after the local rows are added, so
							// new ids land in front of them rather than being overwritten.
							AsyncTask.execute(new Runnable() {

								@Override
								public void run() {
									final List<PropertySolvedCommand> localPSCs = getLocalPropertySolvedCommand();
									// If the query returns null, nothing is posted, so no server
									// fetch happens on this pull and the refresh indicator is not
									// completed here.
									if (localPSCs != null) {
										final LinkedList<PropertySolvedCommand> tempData = CM
												.getLinkedList();
										// The query is in ascending pkId, and addFirst reverses it
										// so the row with the highest pkId comes first.
										for (PropertySolvedCommand item : localPSCs) {
											tempData.addFirst(item);
										}
										list_view_resolved
												.post(new Runnable() {

													@Override
													public void run() {
														if (tempData.size() > 0) {
															solvedData
																	.addAll(tempData);
														}
														solvedAdapter
																.notifyDataSetChanged();
														// The stored timestamp is read only now, after the
														// local rows are shown, so the server returns only
														// ids newer than those rows.
														fetchSovledData(initTimestamp());
													}
												});
									}
								}

							});
						}
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {

					}

				});
	}

	/**
	 * Also assigns solvedDao, which handleDetailsSovledList needs before it can store new resolved
	 * rows.
	 */
	private List<PropertySolvedCommand> getLocalPropertySolvedCommand() {
		try {
			solvedDao = getHelper().getDao(PropertySolvedCommand.class);
			return solvedDao.queryBuilder().orderBy("pkId", true).query();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads the current row and changes only the resolved timestamp; createOrUpdate inserts the
	 * row the first time and updates it afterwards, so any other fields in it are kept.
	 */
	private void updateSolvedTimestamp(final long timestamp) {
		TimeStampCommand current = getCurTimestamp();
		current.setPropertySolvedTimestamp(timestamp);
		try {
			getHelper().getDao(TimeStampCommand.class).createOrUpdate(current);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

}
