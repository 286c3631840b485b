/*
 * Shows the latest community announcement and today's weather on one screen. Each is read first
 * from a JSON cache in the app preferences, then from the network when that cache is missing or
 * incomplete. onResume starts both loads and registers a receiver whose dynamic push messages
 * trigger an announcement reload; onPause unregisters it, so the two calls must stay paired.
 * Announcement fetches go through SubmissionTask and write the chosen item back to the cache
 * before showing it. Weather is fetched with HttpURLConnection off the main thread, cached, and
 * applied to the views through posts on the root view.
 */
package com.meldarix.app.client.property.activity.fragment;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.https.Urls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.activity.AnnouncementDetailActivity;
import com.meldarix.app.client.property.command.AnnouncementCommand;
import com.meldarix.app.client.property.command.PushMessage;
import com.meldarix.app.client.property.command.PushMessageType;
import com.meldarix.app.client.property.https.task.AsyncTask;
import com.meldarix.app.client.property.https.task.SubmissionTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AnnonunceFragment extends BaseFragment{

	private View announcement;
	private TextView announcement_title;
	private TextView announcement_author;
	private TextView announcement_date;

	private View root;
	private IntentFilter intentFilter;
    /**
     * Parses the addTime stamp of cached weather items when judging how old the cache is.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Formats today's date for the weather header with Chinese month and day markers; m_d2 gives
     * the plain "M-d" form used for announcement dates, so March 5 becomes "3-5".
     */
    private SimpleDateFormat m_d = new SimpleDateFormat("M月d日");
	private SimpleDateFormat m_d2 = new SimpleDateFormat("M-d");
    private ImageView weather_icon;
    private TextView weather_temperature;
    private TextView weather_date;
    private TextView weather_details;

	/**
	 * Registered for both share and dynamic actions, but only dynamic messages cause a reload; the
	 * message is read from the extra keyed by PushMessage's class name.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			PushMessage msg = (PushMessage) intent.getSerializableExtra(PushMessage.class.getName());
			PushMessageType type = msg.getPushMessageType();
			if (type == PushMessageType.dynamic) {
				loadAnnouncement();
			}
		}
	};

	@Override
	protected void refresh() {

	}



	public AnnonunceFragment() {
	}

	public static AnnonunceFragment newInstance() {
		return new AnnonunceFragment();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view hierarchy is built once and kept in root. On later calls root is detached from
		// its previous parent before it is returned, because a view that still has a parent cannot
		// be added to a new container.
		if (root != null) {
			ViewGroup viewGroup = (ViewGroup) root.getParent();
			if (viewGroup != null) {
				viewGroup.removeView(root);
			}
			return root;
		}
		root = inflater.inflate(R.layout.fragment_more_functions, container, false);
		announcement_title = (TextView) root.findViewById(R.id.announcement_title);
		announcement_title.setText("暂无");
		announcement_author = (TextView) root.findViewById(R.id.announcement_author);
		announcement_date = (TextView) root.findViewById(R.id.announcement_date);
		announcement = root.findViewById(R.id.announcement_container);
		announcement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag stays null until displayAnnouncement stores an AnnouncementCommand, so
				// taps before any announcement has loaded do nothing.
				if(v.getTag() != null) {
					Intent intent = new Intent(getActivity(), AnnouncementDetailActivity.class);
					intent.putExtra(Constant.Send.ANNOUNCEMENT, (AnnouncementCommand) v.getTag());
					intent.putExtra(Constant.Send.ANNOUNCEMENT_LATEST, true);
					startActivity(intent);
				}
			}
		});

		weather_icon = (ImageView) root.findViewById(R.id.weather_icon);
		weather_temperature = (TextView)root.findViewById(R.id.weather_temperature);
		weather_date = (TextView)root.findViewById(R.id.weather_date);
		weather_details = (TextView)root.findViewById(R.id.weather_details);

		return root;
	}



	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		loadWeather();
		loadAnnouncement();
		if (intentFilter == null) {
			intentFilter = new IntentFilter();
			intentFilter.addAction(PushMessageType.share.name());
			intentFilter.addAction(PushMessageType.dynamic.name());
		}
		// Registered on every resume and unregistered in onPause, so each registration has one
		// matching unregistration.
		getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * There are three outcomes. With no cached JSON, the list is fetched from the server; cached
	 * JSON with a title is shown directly; cached JSON without a title is completed by fetching
	 * that id's detail. A cache entry that parses to null leaves the views unchanged.
	 */
	private void loadAnnouncement() {
			String json = PropertyApplication.preferences.getString(Constant.Pref.ANNOUNCEMENT_LATEST_CACHE, null);
			if (json != null) {
				AnnouncementCommand ac = JSONObject.parseObject(json, AnnouncementCommand.class);
				if (ac != null) {
					if (ac.title != null) {
						displayAnnouncement(ac);
					} else {
						loadRemoteAnnouncementById(""+ac.id);
					}
				}
			} else {
				loadRemoteAnnouncement();
			}

	}

	/**
	 * Fetches one announcement by id, replaces the cache entry with the full item and displays it;
	 * a failed response or a null item leaves the cache and the views untouched.
	 */
	private void loadRemoteAnnouncementById(String id) {
		new SubmissionTask.Builder<AnnouncementCommand.ListResult>(activity)
				.setParams("id", id)
				.setUrl(Urls.ANNOUNCEMENT_DETAIL_URL)
				.setClass(AnnouncementCommand.ListResult.class)
				.setOnResponse(new SubmissionTask.OnResponse<AnnouncementCommand.ListResult>() {
					@Override
					public void handle(AnnouncementCommand.ListResult command) {
						if(command.isOK()) {
							AnnouncementCommand item = command.getData();
							if(item != null) {
								PropertyApplication.preferences.edit().putString(Constant.Pref.ANNOUNCEMENT_LATEST_CACHE, JSONObject.toJSONString(item)).commit();
								displayAnnouncement(item);
							}
						}
					}
				})
				.build().execute();
	}

	/**
	 * Requests the community's announcement list with timestamp 0 and forward true, then treats
	 * the first entry as the latest, caches it and displays it; an empty or null list changes
	 * nothing.
	 */
	private void loadRemoteAnnouncement() {
		new SubmissionTask.Builder<AnnouncementCommand.ItemResult>(activity).setParams("timestamp","0").setParams("forward","true")
				.setParams("communityId",""+PropertyApplication.instance.getCurrentUser().getCommunity().getCommunityId())
				.setUrl(Urls.ANNOUNCEMENT_URL)
				.setClass(AnnouncementCommand.ItemResult.class)
				.setOnResponse(new SubmissionTask.OnResponse<AnnouncementCommand.ItemResult>() {
					@Override
					public void handle(AnnouncementCommand.ItemResult command) {
						if(command.isOK()) {
							List<AnnouncementCommand> announcements = command.getData();
							if(announcements != null && announcements.size() > 0) {
								AnnouncementCommand latest = announcements.get(0);
								PropertyApplication.preferences.edit().putString(Constant.Pref.ANNOUNCEMENT_LATEST_CACHE, JSONObject.toJSONString(latest)).commit();
								displayAnnouncement(latest);
							}
						}
					}
				})
				.build().execute();
	}

	/**
	 * Stores the command as the container's tag so the click handler can pass it to the detail
	 * screen; dateCreated is read as epoch milliseconds.
	 */
	private void displayAnnouncement(AnnouncementCommand ac) {
		announcement.setTag(ac);
		announcement_title.setText(ac.title);
		announcement_author.setText("发布人:"+ac.author);
		announcement_date.setText(m_d2.format(new Date(ac.dateCreated)));
	}



	/**
	 * Cached weather is shown whenever it parses. It counts as fresh only if its first item's
	 * addTime falls on today's date and its hour is within 12 of the current hour; otherwise a
	 * remote fetch follows. For example, a cache from 08:00 checked at 19:00 the same day gives a
	 * difference of 11, so there is no fetch, while at 21:00 the difference is 13 and a fetch
	 * runs. A blank cache goes straight to the network.
	 */
	private void loadWeather() {
		String strWeather = PropertyApplication.preferences.getString(Constant.Pref.WEATHER_CACHE, null);
		if (strWeather != null && strWeather.trim().length() > 0) {
			WeatherFragment.Weather weather =  JSONObject.parseObject(strWeather, WeatherFragment.Weather.class);
			if (weather == null) {
				loadRemoteWeather();
			} else {
				String addTimeStr = weather.result.itemList.get(0).addTime;
				// If the stamp fails to parse, addTime stays at the epoch, which never matches
				// today's date, so the stale branch refreshes.
				Date addTime = new Date(0);
				try {
					addTime = sdf.parse(addTimeStr);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 判断时间
				Calendar now = Calendar.getInstance();
				Calendar last = Calendar.getInstance();
				last.setTime(addTime);
				// 1.判断时间差
				if (now.get(Calendar.YEAR) == last.get(Calendar.YEAR)
						&& now.get(Calendar.MONTH) == last.get(Calendar.MONTH)
						&& now.get(Calendar.DAY_OF_MONTH) == last.get(Calendar.DAY_OF_MONTH)
						&& Math.abs(now.get(Calendar.HOUR_OF_DAY) - last.get(Calendar.HOUR_OF_DAY))
						<= 12

						) {
					// 如果时间在请求的时间间隔内，直接展示
					displayWeahter(weather);
				} else {
					// 如果时间不在请求的时间间隔内，先展示缓存，再更新
					displayWeahter(weather);
					loadRemoteWeather();
				}
			}

		} else {
			loadRemoteWeather();
		}
	}


	/**
	 * The city is read on the calling thread before the background work starts. The result is
	 * cached as JSON and applied through root.post so the views are touched on the UI thread; a
	 * null result leaves the cache and the views as they were.
	 */
	private void loadRemoteWeather() {
		final String city = PropertyApplication.instance.getCurrentUser().getCommunity().getCity();
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				final WeatherFragment.Weather weather = getRemoteWeather(city);
				if (weather != null) {
					PropertyApplication.preferences.edit().putString(Constant.Pref.WEATHER_CACHE, JSON.toJSONString(weather)).commit();
					root.post(new Runnable() {
						@Override
						public void run() {
							displayWeahter(weather);
						}
					});
				}
			}
		});
	}

	/**
	 * Posts to the root view, so it may be called from any thread. Only the first item of the
	 * result list is shown, with the user's city and the low-to-high temperature range, and the
	 * date line shows today rather than the item's own date.
	 */
	private void displayWeahter(final WeatherFragment.Weather weather) {
		if (weather != null) {
			root.post(new Runnable() {
				@Override
				public void run() {
					WeatherFragment.Weather.Result.Item item = weather.result.itemList.get(0);
					weather_icon.setImageResource(WeatherFragment.getWeahterDrawable(item.weather));
					String city = PropertyApplication.instance.getCurrentUser().getCommunity().getCity();
					String temperature = String.format("%s   %s°C~%s°C",city, item.lowTemperature, item.highTemperature);
					weather_temperature.setText(temperature);
					weather_date.setText(m_d.format(new Date()));
					weather_details.setText(item.weather);
				}
			});
		}
	}

	/**
	 * Sends a GET for the URL-encoded city with 10-second connect and read timeouts. It returns
	 * null on a non-200 status or any exception, and the connection is disconnected in finally
	 * whenever one was opened.
	 */
	private WeatherFragment.Weather getRemoteWeather(String city) {
		HttpURLConnection conn = null;
		WeatherFragment.Weather weather = null;
		try {
			URL url = new URL(Urls.WEATHER_URL +
					URLEncoder.encode(city, "utf-8"));
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("GET");
			conn.connect();
			int rc = conn.getResponseCode();
			if (rc == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();
				BufferedReader bf = new BufferedReader(new InputStreamReader(in));
				String line = null;
				StringBuilder sb = new StringBuilder();
				while ((line = bf.readLine()) != null) {
					sb.append(line);
				}
				String jsonString = sb.toString().replace("\n", "\\n").replace("\r", "\\r");
				// Drops anything before the first "{" so parsing starts at the JSON object; if
				// there is no "{", substring throws and the method returns null.
				String jsonStr = jsonString.substring(jsonString.indexOf("{"), jsonString.length());
				weather = JSONObject.parseObject(jsonStr, WeatherFragment.Weather.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return weather;
	}
}
