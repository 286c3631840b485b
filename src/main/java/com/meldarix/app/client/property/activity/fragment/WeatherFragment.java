/*
 * Shows a weather panel for the current user's community: today's condition, icons and temperature
 * ranges for the next two days, four index hints, and air-quality readings. Each onResume starts
 * three independent loads. The forecast and the index loads first show a cached JSON copy from
 * shared preferences. They fetch again on a background thread, over HttpURLConnection, when that
 * copy is missing, unparseable or stale, and they write the new copy back before showing it. The
 * air-quality figures are requested through a SubmissionTask on every resume, with no cache. Every
 * view update is posted to the retained root view so it runs on the UI thread, which means root
 * must be inflated before any load completes.
 */
package com.meldarix.app.client.property.activity.fragment;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.https.Urls;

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
import com.meldarix.app.client.property.https.HttpModel;
import com.meldarix.app.client.property.https.task.AsyncTask;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.widget.PH25MarksView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class WeatherFragment extends BaseFragment {

	private ImageView tomorrow_icon;
	private TextView tomorrow_temperature;

	private ImageView after_tomorrow_icon;
	private TextView after_tomorrow_temperature;

	private TextView city;
	private TextView weather_desc;

	private TextView pm10, pm2_5, pm_rank, rank_desc;

	private TextView ct, cl, co, gm;

	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat M_dd = new SimpleDateFormat("M月d日");
	private SimpleDateFormat yyyyMMddHH = new SimpleDateFormat("yyyyMMddHH");

	private PH25MarksView ph25_circle;

	/**
	 * Kept across onCreateView calls so the same inflated view and the widget references found in
	 * it are reused instead of inflated again.
	 */
	private View root;

	public static WeatherFragment newInstance() {
		return new WeatherFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A reused root may still be attached to the container from an earlier view; it is
		// detached here, because returning a view that already has a parent makes the fragment
		// manager throw when it adds it again.
		if (root != null) {
			ViewGroup parent = (ViewGroup) root.getParent();
			if (parent != null) {
				parent.removeView(root);
			}
		} else {
			root = inflater.inflate(R.layout.fragment_weahter, container, false);

			city = (TextView) root.findViewById(R.id.city);
			weather_desc = (TextView) root.findViewById(R.id.weather_desc);

			tomorrow_icon = (ImageView) root.findViewById(R.id.tomorrow_icon);
			tomorrow_temperature = (TextView) root.findViewById(R.id.tomorrow_temperature);

			after_tomorrow_icon = (ImageView) root.findViewById(R.id.after_tomorrow_icon);
			after_tomorrow_temperature = (TextView) root.findViewById(R.id.after_tomorrow_temperature);

			ct = (TextView) root.findViewById(R.id.ct);
			cl = (TextView) root.findViewById(R.id.cl);
			co = (TextView) root.findViewById(R.id.co);
			gm = (TextView) root.findViewById(R.id.gm);

			ph25_circle = (PH25MarksView) root.findViewById(R.id.ph25_circle);
			pm_rank = (TextView) root.findViewById(R.id.pm_rank);
			rank_desc = (TextView) root.findViewById(R.id.rank_desc);
			pm2_5 = (TextView) root.findViewById(R.id.pm2_5);
			pm10 = (TextView) root.findViewById(R.id.pm10);

		}

		return root;
	}

	@Override
	protected void refresh() {

	}

	@Override
	public void onResume() {
		super.onResume();

		// The three loads run in parallel and do not wait for one another, so the sections of the
		// panel can fill in any order.
		loadWeather();

		loadWeahterIndex();

		loadWeahterPm();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void loadWeahterPm() {
		String city = PropertyApplication.instance.getCurrentUser().getCommunity().getCity();
		loadRemoteWeatherPM(city);
	}

	/**
	 * Sends the city name as the only form parameter. The result is shown only when isOK reports
	 * success and data is non-null; otherwise the PM views keep their previous text.
	 */
	private void loadRemoteWeatherPM(String city) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("city", city));
		SubmissionTask<PMCommandResult> task = new SubmissionTask<PMCommandResult>(activity,
				Urls.WEATHER_PM25, PMCommandResult.class, params, null, new SubmissionTask.OnResponse<PMCommandResult>() {
					@Override
					public void handle(final PMCommandResult result) {
						if (result.isOK()) {
							if (result.getData() != null) {
								root.post(new Runnable() {
									@Override
									public void run() {
										PMCommand pm = result.getData();
										displayWeatherPM(pm);
									}
								});
							}
						}
					}
				}, true);
		task.execute();
	}

	/**
	 * aqi must be a decimal integer string: each parseInt call throws NumberFormatException on
	 * anything else, and that would happen inside the posted Runnable on the UI thread. The same
	 * parsed number drives the circle, the description and both text colours.
	 */
	private void displayWeatherPM(PMCommand pm) {
		ph25_circle.setPH25(Integer.parseInt(pm.aqi));
		pm2_5.setText(pm.pm2_5);
		pm10.setText(pm.pm10);
		pm_rank.setText(pm.aqi);
		rank_desc.setText(PH25MarksView.getPH25Desc(Integer.parseInt(pm.aqi)));
		pm_rank.setTextColor(PH25MarksView.getPH25Color(Integer.parseInt(pm.aqi)));
		rank_desc.setTextColor(PH25MarksView.getPH25Color(Integer.parseInt(pm.aqi)));
	}

	private void loadWeahterIndex() {
		String strWeatherIndex = PropertyApplication.preferences.getString(Constant.Pref.WEATHER_INDEX_CACHE, null);
		if (strWeatherIndex == null || strWeatherIndex.trim().length() <= 0) {
			loadRemoteWeatherIndex();
		} else {
			// Falls back to a network fetch when the cached JSON maps to null. Either way, the
			// cached hints are shown at once, before any refresh.
			WeatherIndex weatherIndex = JSONObject.parseObject(strWeatherIndex, WeatherIndex.class);
			if (weatherIndex == null) {
				loadRemoteWeatherIndex();
			} else {
				String strDate = weatherIndex.date;
				Date date = new Date(0);
				try {
					// If the stored date cannot be parsed, date stays at the epoch. Its year then
					// differs from now, so the check below always refreshes.
					date = yyyyMMddHH.parse(strDate);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 12小时更新一次
				Calendar now = Calendar.getInstance();
				Calendar last = Calendar.getInstance();
				last.setTime(date);
				// This is stale when the calendar day differs, or when the hours differ by more
				// than 12 on the same day. For example, a copy from 08 read at 21 gives 13 and
				// refetches, while one from 09 read at 20 gives 11 and is kept.
				if (now.get(Calendar.YEAR) != last.get(Calendar.YEAR) || (now.get(Calendar.MONTH) != last.get(Calendar.MONTH))
						|| (now.get(Calendar.DAY_OF_MONTH) != last.get(Calendar.DAY_OF_MONTH)) || Math.abs(now.get(Calendar.HOUR_OF_DAY) - last.get(Calendar.HOUR_OF_DAY)) > 12) {
					displayWeahterIndex(weatherIndex);
					loadRemoteWeatherIndex();
				} else {
					displayWeahterIndex(weatherIndex);
				}
			}
		}
	}

	private void loadRemoteWeatherIndex() {
		// The index endpoint is keyed by the community's numeric air code, not by the city name
		// that the forecast and PM requests use.
		final long cityCode = PropertyApplication.currentUser.getCommunity().getAirCode();
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				final WeatherIndex weatherIndex = getRemoteWeatherIndex(cityCode + "");
				if (weatherIndex != null) {
					// commit() writes synchronously, which is acceptable here because this runs on
					// the worker thread. The cache is updated only on a successful parse, so a
					// failed fetch leaves the old copy in place.
					PropertyApplication.preferences.edit().putString(Constant.Pref.WEATHER_INDEX_CACHE, JSON.toJSONString(weatherIndex)).commit();
					// The display is posted to root, on the UI thread, because the views may only
					// be touched there.
					root.post(new Runnable() {
						@Override
						public void run() {
							displayWeahterIndex(weatherIndex);
						}
					});
				}
			}
		});
	}

	@SuppressWarnings("deprecation")
	private void displayWeahterIndex(final WeatherIndex weatherIndex) {
		if (weatherIndex != null) {
			// Posting here lets this method be called from the worker thread as well as the UI
			// thread. A null index is silently ignored.
			root.post(new Runnable() {
				@Override
				public void run() {
					ct.setText(weatherIndex.ct_hint);
					cl.setText(weatherIndex.cl_hint);
					co.setText(weatherIndex.co_hint);
					gm.setText(weatherIndex.gm_hint);
				}
			});
		}
	}

	private WeatherIndex getRemoteWeatherIndex(String cityCode) {
		HttpURLConnection conn = null;
		WeatherIndex weatherIndex = null;
		try {
			// The code is URL-encoded and wrapped between the base URL and a fixed ".html" suffix.
			// Connect and read timeouts of 10 s each bound how long the worker thread can block.
			URL url = new URL(Urls.WEATHER_INDEX_URL + URLEncoder.encode(cityCode, "utf-8") + ".html");
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(10 * 1000);
			conn.setRequestMethod("GET");
			conn.connect();

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = conn.getInputStream();
				BufferedReader bf = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = bf.readLine()) != null) {
					sb.append(line);
				}
				String jsonString = sb.toString().replace("\n", "\\n").replace("\r", "\\r");
				// Everything before the first '{' is dropped so only the JSON body is parsed. If
				// there is no brace, indexOf returns -1, substring throws, and the catch returns
				// null.
				String jsonStr = jsonString.substring(jsonString.indexOf("{"), jsonString.length());
				org.json.JSONObject indexJSONObject = new org.json.JSONObject(jsonStr);
				// The body is parsed with org.json only to pull out the nested "zs" object. That
				// object is serialised back to text and mapped onto WeatherIndex by fastjson, so
				// unmatched keys are not carried over.
				weatherIndex = JSONObject.parseObject(indexJSONObject.getJSONObject("zs").toString(), WeatherIndex.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return weatherIndex;
	}

	private void loadWeather() {
		String strWeather = PropertyApplication.preferences.getString(Constant.Pref.WEATHER_CACHE, null);
		if (strWeather == null || strWeather.trim().length() <= 0) {
			loadRemoteWeather();
		} else {
			Weather weather = JSONObject.parseObject(strWeather, Weather.class);
			if (weather == null) {
				loadRemoteWeather();
			} else {
				// The staleness check uses only the first item's addTime. The cached result must
				// therefore have a non-empty itemList, or this line throws before anything is
				// shown.
				String addTimeStr = weather.result.itemList.get(0).addTime;
				Date addTime = new Date(0);
				try {
					// addTime must match yyyy-MM-dd HH:mm:ss. On a parse failure it stays at the
					// epoch, which forces a refetch under the same 12-hour rule as the index.
					addTime = sdf.parse(addTimeStr);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 12小时更新一次
				Calendar now = Calendar.getInstance();
				Calendar last = Calendar.getInstance();
				last.setTime(addTime);
				if (now.get(Calendar.YEAR) != last.get(Calendar.YEAR) || (now.get(Calendar.MONTH) != last.get(Calendar.MONTH))
						|| (now.get(Calendar.DAY_OF_MONTH) != last.get(Calendar.DAY_OF_MONTH)) || Math.abs(now.get(Calendar.HOUR_OF_DAY) - last.get(Calendar.HOUR_OF_DAY)) > 12) {
					displayWeahter(weather);
					loadRemoteWeather();
				} else {
					displayWeahter(weather);
				}
			}
		}
	}

	private void loadRemoteWeather() {
		// The city is read on the calling thread and captured as final, so the background request
		// uses the value that was current when the load started.
		final String city = PropertyApplication.instance.getCurrentUser().getCommunity().getCity();
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				final Weather weather = getRemoteWeather(city);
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

	@SuppressWarnings("deprecation")
	private void displayWeahter(final Weather weather) {
		if (weather != null) {
			root.post(new Runnable() {
				@Override
				public void run() {

					// itemList needs at least three entries: index 0 is today, 1 is tomorrow, and
					// 2 is the day after. A shorter list throws IndexOutOfBoundsException inside
					// this posted Runnable. The city label comes from the current user, not from
					// the response.
					Weather.Result.Item today = weather.result.itemList.get(0);
					String cityStr = PropertyApplication.instance.getCurrentUser().getCommunity().getCity();
					city.setText(cityStr);
					weather_desc.setText(today.weather);

					Weather.Result.Item tomorrow = weather.result.itemList.get(1);
					tomorrow_icon.setImageResource(getWeahterDrawable(tomorrow.weather));
					// The low value comes before the high value, and each value is inserted as the
					// raw string. For example, "3" and "12" give "3°C/12°C".
					String desc = String.format("%s°C/%s°C", tomorrow.lowTemperature, tomorrow.highTemperature);
					tomorrow_temperature.setText(desc);

					Weather.Result.Item after_tomorrow = weather.result.itemList.get(2);
					after_tomorrow_icon.setImageResource(getWeahterDrawable(after_tomorrow.weather));
					desc = String.format("%s°C/%s°C", after_tomorrow.lowTemperature, after_tomorrow.highTemperature);
					after_tomorrow_temperature.setText(desc);
				}
			});
		}
	}

	/**
	 * The branches are tested in order and the first match wins. For that reason, the exact-match
	 * checks and the checks for snow, fog and thunder take priority over the rain checks, and
	 * anything unmatched gets weather_c_9. A null description throws NullPointerException.
	 */
	public static int getWeahterDrawable(String weatherDesc) {
		int res;
		if (weatherDesc.equals("晴")) {
			res = R.drawable.weather_c_1;
		} else if (weatherDesc.contains("雪")) {
			res = R.drawable.weather_c_7;
		} else if (weatherDesc.contains("雾") || weatherDesc.contains("霾")) { // 雾
			res = R.drawable.weather_c_8;
		} else if (weatherDesc.contains("雷")) { // 雷
			res = R.drawable.weather_c_6;
		} else if (weatherDesc.equals("阴") || weatherDesc.equals("多云") || weatherDesc.equals("多云转阴") || weatherDesc.equals("阴转多云")) { // 多云
			res = R.drawable.weather_c_3;
		} else if (weatherDesc.equals("晴转多云") || weatherDesc.equals("多云转晴") || weatherDesc.equals("晴转阴") || weatherDesc.equals("阴转晴")) { // 晴转多云
			res = R.drawable.weather_c_2;
		} else if (weatherDesc.contains("暴雨") || weatherDesc.contains("大雨") && !weatherDesc.contains("中到大雨")) { // 暴雨
			res = R.drawable.weather_c_5;
		} else if (weatherDesc.contains("小雨") || weatherDesc.contains("中雨") || weatherDesc.contains("阵雨") || weatherDesc.contains("中到大雨")) { // 中到大
																									// 小雨
			res = R.drawable.weather_c_4;
		} else {
			res = R.drawable.weather_c_9;
		}
		return res;
	}

	private Weather getRemoteWeather(String city) {
		HttpURLConnection conn = null;
		Weather weather = null;
		try {
			// The city name is URL-encoded as UTF-8 and appended directly to the base URL, with no
			// suffix. The timeouts and the brace trimming match the index fetch.
			URL url = new URL(Urls.WEATHER_URL + URLEncoder.encode(city, "utf-8"));
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(10 * 1000);
			conn.setRequestMethod("GET");
			conn.connect();

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = conn.getInputStream();
				BufferedReader bf = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = bf.readLine()) != null) {
					sb.append(line);
				}
				String jsonString = sb.toString().replace("\n", "\\n").replace("\r", "\\r");
				String jsonStr = jsonString.substring(jsonString.indexOf("{"), jsonString.length());
				// The whole trimmed body is mapped onto Weather. Any failure in the connection,
				// the read or the mapping is caught, and the method returns null, so callers skip
				// caching and display.
				weather = JSONObject.parseObject(jsonStr, Weather.class);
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

	/**
	 * Holds the fields read from the forecast response and is also serialised as the cached copy.
	 * All values stay strings, so temperatures are shown without conversion.
	 */
	public static class Weather {
		public String success;
		public Result result;

		public static class Result {
			public String count;
			public List<Item> itemList;

			public static class Item {
				public String seqnum;
				public String cname;
				public String provid;
				public String cityid;
				public String temperature;
				public String windpower;
				public String weatdate;
				public String weathervane;
				public String addTime;
				public String cdate;
				public String lowTemperature;
				public String highTemperature;
				public String weather;
			}
		}
	}

	/**
	 * Binds the PM payload type to HttpModel, so SubmissionTask can map the response onto it and
	 * getData returns a PMCommand.
	 */
	public static class PMCommandResult extends HttpModel<PMCommand> {

	}

	public static class PMCommand implements Serializable {
		public String aqi;
		public String pm10;
		public String pm2_5;
	}

	/**
	 * Holds the stale-check timestamp, which is expected in yyyyMMddHH form, and the four hint
	 * strings shown in ct, cl, co and gm.
	 */
	private static class WeatherIndex {
		public String date;
		public String ct_hint;
		public String cl_hint;
		public String co_hint;
		public String gm_hint;
	}

}
