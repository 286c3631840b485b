/*
 * Drives the home screen: the latest community announcement, a row of feature shortcuts, and
 * weather, air quality and lifestyle hints. onCreateView inflates an announcement page and a
 * weather page into a vertical pager, which is the only page of a horizontal pager, and
 * setAnnouncement and setWeather bind their widgets into fields. Each onResume reloads all data.
 * The announcement, weather and index loaders show cached JSON from
 * PropertyApplication.preferences first and fetch when it is missing or stale, while PM data is
 * always fetched. Fetched results refresh the cache and reach widgets through View.post, and a
 * receiver registered between onResume and onPause reloads the announcement on a dynamic push.
 */
package com.meldarix.app.client.property.activity.fragment;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.https.Urls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.activity.AnnouncementActivity;
import com.meldarix.app.client.property.activity.AnnouncementDetailActivity;
import com.meldarix.app.client.property.activity.DoctorActivity;
import com.meldarix.app.client.property.activity.DriverActivity;
import com.meldarix.app.client.property.activity.MainActivity;
import com.meldarix.app.client.property.activity.PhoneListActivity;
import com.meldarix.app.client.property.activity.SecondhandListActivity;
import com.meldarix.app.client.property.activity.ShopListActivity;
import com.meldarix.app.client.property.command.AnnouncementCommand;
import com.meldarix.app.client.property.command.PushMessage;
import com.meldarix.app.client.property.command.PushMessageType;
import com.meldarix.app.client.property.https.HttpModel;
import com.meldarix.app.client.property.https.task.AsyncTask;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.widget.PH25MarksView;
import com.meldarix.app.client.property.widget.vertical.BasePagerAdapter;
import com.meldarix.app.client.property.widget.vertical.VerticalAdapter;
import com.meldarix.app.client.property.widget.vertical.VerticalViewPager;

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

/**
 * Uses the activity field inherited from BaseFragment as the context for the SubmissionTask
 * requests. setAnnouncement fills that field from getActivity() if it is still null.
 */
public class MoreFunctionsFragment extends BaseFragment {
    private ViewPager basePager;
    private BasePagerAdapter baseAdapter;

    /**
     * Pages of the horizontal basePager. onCreateView adds only one page, the view that holds the
     * vertical pager.
     */
    private List<View> pageViews;
    /**
     * Pages of the vertical pager, in order: the announcement page first, then the weather page.
     */
    private List<View> verticalViews;

    private VerticalAdapter verticalAdapter;
    private VerticalViewPager verticalPager;

    private TextView empty_tips;
    private TextView announcement_title;
    private TextView announcement_author;
    private TextView announcement_date;
    private View announcement_container;
    private ImageButton announcement_list;

    private TextView city;
    private TextView weather_desc;
    private ImageView tomorrow_icon;
    private TextView tomorrow_temperature;
    private ImageView after_tomorrow_icon;
    private TextView after_tomorrow_temperature;
    private TextView ct;
    private TextView cl;
    private TextView co;
    private TextView gm;
    private PH25MarksView ph25_circle;
    private TextView pm_rank;
    private TextView rank_desc;
    private TextView pm2_5;
    private TextView pm10;
    private ImageView weather_icon;
    private TextView weather_temperature;
    private TextView weather_date;
    private TextView weather_details;

    /**
     * Parses the addTime of the first cached weather item when loadWeather judges whether
     * WEATHER_CACHE is stale.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Formats today's date for the weather summary on the announcement page, with month and day
     * unpadded, so the fifth day of the third month gives 3月5日.
     */
    private SimpleDateFormat m_d = new SimpleDateFormat("M月d日");
    /**
     * Formats an announcement's creation date as unpadded month-day, so the fifth of March becomes
     * 3-5.
     */
    private SimpleDateFormat m_d2 = new SimpleDateFormat("M-d");
    /**
     * Parses WeatherIndex.date, a ten-digit stamp of year, month, day and hour, when
     * loadWeahterIndex judges whether WEATHER_INDEX_CACHE is stale.
     */
    private SimpleDateFormat yyyyMMddHH = new SimpleDateFormat("yyyyMMddHH");

    /**
     * Root of the weather page. Besides holding widgets, its post queue carries PM and weather
     * index results to the UI thread.
     */
    private View weather;
    /**
     * Root of the announcement page. loadRemoteWeather and displayWeahter post through it because
     * the daily weather summary widgets also live on this page.
     */
    private View announcement;

    private View drive;
    private View shop;

    private TextView timer;
    /**
     * Number shown by the first-launch countdown. It is a field so the anonymous CountDownTimer
     * can decrement it, and only that countdown reads or changes it.
     */
    private int countdown = 3;

    public static MoreFunctionsFragment newInstance() {
        return new MoreFunctionsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root layout holds basePager and the timer label. The two content pages are inflated
        // separately without a parent and added to the pagers below.
        View root = inflater.inflate(R.layout.fragment_more_functions_detail, container, false);

        basePager = (ViewPager) root.findViewById(R.id.basePager);
        pageViews = new ArrayList<>();

        verticalViews = new ArrayList<>();

        //----------------------首页和天气页，作为竖直ViewPager的两页
        announcement = inflater.inflate(R.layout.fragment_more_functions, null);
        setAnnouncement(announcement);
        verticalViews.add(announcement);

        // Inflated after the announcement page so that both views can be passed to setWeather,
        // which binds widgets from each.
        weather = inflater.inflate(R.layout.fragment_weahter, null);
        setWeather(weather, announcement);
        verticalViews.add(weather);
        //--------------------------------------------

        timer = (TextView) root.findViewById(R.id.timer);
        timer.setVisibility(View.GONE);
        // The flag is written as soon as it is found unset, so the countdown label appears on the
        // first creation only, even if the fragment is recreated before the countdown ends.
        boolean noFirst = PropertyApplication.preferences.getBoolean(Constant.Pref.NOT_FIRST_START, false);
        if(!noFirst) {
            PropertyApplication.preferences.edit().putBoolean(Constant.Pref.NOT_FIRST_START, true).commit();
            timer.setVisibility(View.VISIBLE);
            // Shows the label at once but waits one second before starting the countdown.
            timer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Four seconds with one-second ticks. Each tick shows countdown and then
                    // decrements it, starting from 3.
                    CountDownTimer countDownTimer = new CountDownTimer(4000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            timer.setText(String.valueOf(countdown--));
                        }

                        @Override
                        public void onFinish() {
                            timer.setVisibility(View.GONE);
                        }
                    };
                    countDownTimer.start();
                }
            }, 1000);
        }

        // The vertical pager is wrapped in its own inflated layout, and that layout becomes the
        // single page of basePager.
        View view = inflater.inflate(R.layout.vertical_pager, null);
        pageViews.add(view);
        //竖直ViewPager作为一页，加到BasePager(水平的)中
        verticalPager = (VerticalViewPager) view.findViewById(R.id.pager);
        verticalAdapter = new VerticalAdapter(verticalViews);
        verticalPager.setAdapter(verticalAdapter);

        baseAdapter = new BasePagerAdapter(pageViews);
        basePager.setAdapter(baseAdapter);
        return root;
    }


    @Override
    protected void refresh() {

    }

    @Override
    public void onResume() {
        super.onResume();
        loadAnnouncement();
        loadWeather();
        loadWeahterIndex();
        loadWeahterPm();

        // The filter is built once and reused. The receiver is registered on every resume and
        // unregistered in onPause, so the two calls stay paired and broadcasts are only heard
        // while the fragment is resumed.
        if(intentFilter == null){
            intentFilter = new IntentFilter();
            // Both push types are subscribed to, but mBroadcastReceiver acts only on dynamic.
            intentFilter.addAction(PushMessageType.share.name());
            intentFilter.addAction(PushMessageType.dynamic.name());
        }
        getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Binds the announcement page. The announcement text starts hidden behind empty_tips until
     * displayAnnouncement runs, and each shortcut tile gets a click handler that opens its own
     * activity.
     */
    public void setAnnouncement(View announcement) {
        // Filled during onCreateView, before any loader runs, because the SubmissionTask builders
        // take this field as their context.
        if (activity == null) {
            activity = (MainActivity) getActivity();
        }

        empty_tips = (TextView) announcement.findViewById(R.id.empty_tips);
        empty_tips.setVisibility(View.VISIBLE);

        announcement_title = (TextView) announcement.findViewById(R.id.announcement_title);
        announcement_title.setVisibility(View.GONE);

        announcement_author = (TextView) announcement.findViewById(R.id.announcement_author);
        announcement_author.setVisibility(View.GONE);

        announcement_date = (TextView) announcement.findViewById(R.id.announcement_date);
        announcement_date.setVisibility(View.GONE);

        announcement_list = (ImageButton) announcement.findViewById(R.id.announcement_list);
        // Tapping the empty placeholder and tapping the list button both open the full
        // announcement list.
        empty_tips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AnnouncementActivity.class);
                startActivity(intent);
            }
        });
        announcement_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AnnouncementActivity.class);
                startActivity(intent);
            }
        });

        announcement_container = announcement.findViewById(R.id.announcement_container);
        announcement_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is only set by displayAnnouncement, so taps before an announcement has
                // loaded do nothing. Afterwards, the tagged AnnouncementCommand is passed to the
                // detail screen and marked as the latest one.
                if (v.getTag() != null) {
                    Intent intent = new Intent(getActivity(), AnnouncementDetailActivity.class);
                    intent.putExtra(Constant.Send.ANNOUNCEMENT, (AnnouncementCommand) v.getTag());
                    intent.putExtra(Constant.Send.ANNOUNCEMENT_LATEST, true);
                    startActivity(intent);
                }
            }
        });

        drive = announcement.findViewById(R.id.drive);
        // Each tile is set unselected here. Its click handler treats a selected tile as not yet
        // available and shows the toast instead of opening a screen, so with the state set here
        // the tile opens its activity.
        drive.setSelected(false);
        drive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isSelected()) {
                    toast("即将推出，敬请期待！");
                    return;
                }
                Intent intent = new Intent(getActivity(), DriverActivity.class);
                // DriverActivity and DoctorActivity each receive a url extra holding a fixed
                // value. The other tiles start their activity with no extras.
                intent.putExtra("url", "aidaijia");
                startActivity(intent);
            }
        });

        shop = announcement.findViewById(R.id.shop);
        shop.setSelected(false);
        shop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isSelected()) {
                    toast("即将推出，敬请期待！");
                    return;
                }
                Intent intent = new Intent(getActivity(), ShopListActivity.class);
                startActivity(intent);
            }
        });

        View phoneList = announcement.findViewById(R.id.phone_list);
        phoneList.setSelected(false);
        phoneList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isSelected()) {
                    toast("即将推出，敬请期待！");
                    return;
                }
                Intent intent = new Intent(getActivity(), PhoneListActivity.class);
                startActivity(intent);
            }
        });

        View secondhand = announcement.findViewById(R.id.secondhand);
        secondhand.setSelected(false);
        secondhand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isSelected()) {
                    toast("即将推出，敬请期待！");
                    return;
                }
                Intent intent = new Intent(getActivity(), SecondhandListActivity.class);
                startActivity(intent);
            }
        });

        View doctor = announcement.findViewById(R.id.doctor);
        doctor.setSelected(false);
        doctor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isSelected()) {
                    toast("即将推出，敬请期待！");
                    return;
                }

                Intent intent = new Intent(getActivity(), DoctorActivity.class);
                intent.putExtra("url", "doctor");
                startActivity(intent);
            }
        });
    }

    /**
     * Binds widgets from both pages. The city, forecast, index and air quality views come from the
     * weather page, while the four daily summary views at the end come from the announcement page.
     * All of them are kept in fields so the display methods can fill them later.
     */
    public void setWeather(View weather, View announcement) {
        city = (TextView) weather.findViewById(R.id.city);
        weather_desc = (TextView) weather.findViewById(R.id.weather_desc);
        tomorrow_icon = (ImageView) weather.findViewById(R.id.tomorrow_icon);
        tomorrow_temperature = (TextView) weather.findViewById(R.id.tomorrow_temperature);
        after_tomorrow_icon = (ImageView) weather.findViewById(R.id.after_tomorrow_icon);
        after_tomorrow_temperature = (TextView) weather.findViewById(R.id.after_tomorrow_temperature);

        ct = (TextView) weather.findViewById(R.id.ct);
        cl = (TextView) weather.findViewById(R.id.cl);
        co = (TextView) weather.findViewById(R.id.co);
        gm = (TextView) weather.findViewById(R.id.gm);

        ph25_circle = (PH25MarksView) weather.findViewById(R.id.ph25_circle);
        pm_rank = (TextView) weather.findViewById(R.id.pm_rank);
        rank_desc = (TextView) weather.findViewById(R.id.rank_desc);
        pm2_5 = (TextView) weather.findViewById(R.id.pm2_5);
        pm10 = (TextView) weather.findViewById(R.id.pm10);

        weather_icon = (ImageView) announcement.findViewById(R.id.weather_icon);
        weather_temperature = (TextView) announcement.findViewById(R.id.weather_temperature);
        weather_date = (TextView) announcement.findViewById(R.id.weather_date);
        weather_details = (TextView) announcement.findViewById(R.id.weather_details);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Cache first. A cached announcement with a title is shown directly, and one without a title
     * is refreshed from the detail endpoint by its id. With no cache at all, the list endpoint
     * supplies the newest announcement. If the cached JSON parses to null, nothing is shown and
     * nothing is fetched.
     */
    private void loadAnnouncement() {
        String strAnnouncement = PropertyApplication.preferences.getString(Constant.Pref.ANNOUNCEMENT_LATEST_CACHE, null);
        if (strAnnouncement != null) {
            AnnouncementCommand ac = JSONObject.parseObject(strAnnouncement, AnnouncementCommand.class);
            if (ac != null) {
                if (ac.title != null) {
                    displayAnnouncement(ac);
                } else {
                    loadRemoteAnnouncementById("" + ac.id);
                }
            }
        } else {
            loadRemoteAnnouncement();
        }
    }

    private void loadRemoteAnnouncementById(String id) {
        // Fetches a single announcement by id. On success with data, it overwrites the cache, so
        // the next loadAnnouncement can show it without a request, and then displays it. A failed
        // or empty response leaves both the screen and the cache unchanged.
        new SubmissionTask.Builder<AnnouncementCommand.ListResult>(activity)
                .setParams("id", id)
                .setUrl(Urls.ANNOUNCEMENT_DETAIL_URL)
                .setClass(AnnouncementCommand.ListResult.class)
                .setOnResponse(new SubmissionTask.OnResponse<AnnouncementCommand.ListResult>() {
                    @Override
                    public void handle(AnnouncementCommand.ListResult command) {
                        if (command.isOK()) {
                            AnnouncementCommand item = command.getData();
                            if (item != null) {
                                PropertyApplication.preferences.edit().putString(Constant.Pref.ANNOUNCEMENT_LATEST_CACHE, JSONObject.toJSONString(item)).commit();
                                displayAnnouncement(item);
                            }
                        }
                    }
                })
                .build()
                .execute();
    }

    private void loadRemoteAnnouncement() {
        // Asks the list endpoint for the current user's community, with timestamp 0 and forward
        // true, and takes the first entry of the returned list as the latest announcement.
        new SubmissionTask.Builder<AnnouncementCommand.ItemResult>(activity)
                .setParams("timestamp", "0")
                .setParams("forward", "true")
                .setParams("communityId", "" + PropertyApplication.instance.getCurrentUser().getCommunity().getCommunityId())
                .setUrl(Urls.ANNOUNCEMENT_URL)
                .setClass(AnnouncementCommand.ItemResult.class)
                .setOnResponse(new SubmissionTask.OnResponse<AnnouncementCommand.ItemResult>() {
                    @Override
                    public void handle(AnnouncementCommand.ItemResult command) {
                        if (command.isOK()) {
                            List<AnnouncementCommand> announcements = command.getData();
                            // An empty or missing list leaves the cache unset, so the next resume
                            // asks the network again.
                            if (announcements != null && announcements.size() > 0) {
                                AnnouncementCommand latest = announcements.get(0);
                                PropertyApplication.preferences.edit().putString(Constant.Pref.ANNOUNCEMENT_LATEST_CACHE, JSONObject.toJSONString(latest)).commit();
                                displayAnnouncement(latest);
                            }
                        }
                    }
                })
                .build()
                .execute();
    }

    /**
     * Reveals the title, author and date and hides the placeholder. The container's tag is what
     * its click handler passes to the detail screen.
     */
    private void displayAnnouncement(AnnouncementCommand ac) {
        empty_tips.setVisibility(View.GONE);
        announcement_author.setVisibility(View.VISIBLE);
        announcement_title.setVisibility(View.VISIBLE);

        announcement_container.setTag(ac);
        announcement_title.setText(ac.title);
        announcement_author.setText("发布人:"+ac.author);
        announcement_date.setText(m_d2.format(new Date(ac.dateCreated)));
        announcement_date.setVisibility(View.VISIBLE);
    }

    private void loadWeahterPm() {
        String city = PropertyApplication.instance.getCurrentUser().getCommunity().getCity();
        loadRemoteWeatherPM(city);
    }

    /**
     * Requests PM data by city name through SubmissionTask's constructor rather than its builder.
     * No cache is kept, so every resume repeats this request.
     */
    private void loadRemoteWeatherPM(String city) {
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("city", city));
        SubmissionTask<PMCommandResult> task = new SubmissionTask<PMCommandResult>(activity,
                Urls.WEATHER_PM25,
                PMCommandResult.class,
                params,
                null,
                new SubmissionTask.OnResponse<PMCommandResult>() {
                    @Override
                    public void handle(final PMCommandResult result) {
                        // Only a successful response with data is shown, and the update is posted
                        // to the weather view so that it runs on the UI thread.
                        if (result.isOK() && result.getData() != null) {
                            weather.post(new Runnable() {
                                @Override
                                public void run() {
                                    PMCommand pm = result.getData();
                                    displayWeatherPM(pm);
                                }
                            });
                        }
                    }
                },
                true);
        task.execute();
    }

    /**
     * aqi must be a decimal integer string. It is parsed four times, for the circle, the
     * description and the two text colors, and Integer.parseInt throws NumberFormatException on
     * anything else. pm2_5, pm10 and the rank label show the strings unchanged.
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

    /**
     * With an empty or unparsable cache, only the network fetch runs. The cache counts as fresh
     * when its stamp falls on today's calendar date and its hour is within 12 of the current hour.
     * Otherwise, the cached hints are shown first and then replaced by the result of a fetch.
     */
    private void loadWeahterIndex() {
        String strWeatherIndex = PropertyApplication.preferences.getString(Constant.Pref.WEATHER_INDEX_CACHE, null);
        if (strWeatherIndex == null || strWeatherIndex.trim().length() <= 0) {
            loadRemoteWeatherIndex();
        } else {
            WeatherIndex weatherIndex = JSONObject.parseObject(strWeatherIndex, WeatherIndex.class);
            if (weatherIndex == null) {
                loadRemoteWeatherIndex();
            } else {
                String strDate = weatherIndex.date;
                // If the stamp fails to parse, date stays at the epoch, which does not fall on
                // today, so the cache is treated as stale.
                Date date = new Date(0);
                try {
                    date = yyyyMMddHH.parse(strDate);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Calendar now = Calendar.getInstance();
                Calendar last = Calendar.getInstance();
                last.setTime(date);
                // Example: a stamp at hour 8 with the current hour 19 on the same day gives a
                // difference of 11, so only the cache is shown. At hour 21 the difference is 13,
                // so a fetch follows. A stamp from hour 23 of the previous day is stale at hour 0
                // because the day differs.
                if (now.get(Calendar.YEAR) == last.get(Calendar.YEAR)
                        && now.get(Calendar.MONTH) == last.get(Calendar.MONTH)
                        && now.get(Calendar.DAY_OF_MONTH) == last.get(Calendar.DAY_OF_MONTH)
                        && Math.abs(now.get(Calendar.HOUR_OF_DAY) - last.get(Calendar.HOUR_OF_DAY)) <= 12) {
                    displayWeahterIndex(weatherIndex);
                } else {
                    displayWeahterIndex(weatherIndex);
                    loadRemoteWeatherIndex();
                }
            }
        }
    }

    private void loadRemoteWeatherIndex() {
        // The index endpoint is keyed by the community's air code, not by city name. The code is
        // read here, before the task runs.
        final long cityCode = PropertyApplication.instance.getCurrentUser().getCommunity().getAirCode();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final WeatherIndex weatherIndex = getRemoteWeatherIndex("" + cityCode);
                if (weatherIndex != null) {
                    // A null result, which comes from any network or parse failure, leaves the
                    // previous cache and display untouched.
                    PropertyApplication.preferences.edit().putString(Constant.Pref.WEATHER_INDEX_CACHE, JSON.toJSONString(weatherIndex)).commit();
                    weather.post(new Runnable() {
                        @Override
                        public void run() {
                            displayWeahterIndex(weatherIndex);
                        }
                    });
                }
            }
        });
    }

    private void displayWeahterIndex(final WeatherIndex weatherIndex) {
        // Posts through the weather view itself, so callers on any thread can use it. A null index
        // is ignored.
        if (weatherIndex != null) {
            weather.post(new Runnable() {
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

    /**
     * Blocking GET of WEATHER_INDEX_URL plus the URL-encoded code plus .html, with 10-second
     * connect and read timeouts. Returns null on a non-200 status or on any exception, which is
     * printed and swallowed. The connection is disconnected in finally whenever it was opened.
     */
    private WeatherIndex getRemoteWeatherIndex(String cityCode) {
        WeatherIndex weatherIndex = null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(Urls.WEATHER_INDEX_URL + URLEncoder.encode(cityCode, "utf-8") + ".html");
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("GET");
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                BufferedReader bf = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                while (true) {
                    // readLine drops line terminators, so the lines are joined into one string
                    // with nothing between them.
                    String line = bf.readLine();
                    if (line != null) {
                        sb.append(line);
                    } else {
                        String jsonString = sb.toString().replace("\n", "\\n").replace("\r", "\\r");
                        // Drops anything before the first brace, so a body such as x = {...}
                        // leaves {...}. Without any brace, indexOf returns -1, substring throws,
                        // and the catch returns null.
                        String jsonStr = jsonString.substring(jsonString.indexOf("{"), jsonString.length());
                        // The hints live under the zs key. org.json extracts that object and
                        // fastjson maps its fields onto WeatherIndex, so a response without zs
                        // also ends in the catch.
                        weatherIndex = JSONObject.parseObject(new org.json.JSONObject(jsonStr).getJSONObject("zs").toString(), WeatherIndex.class);
                        break;
                    }
                }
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

    /**
     * Same cache policy as loadWeahterIndex, but freshness comes from the addTime of the first
     * forecast item.
     */
    private void loadWeather() {
        String strWeather = PropertyApplication.preferences.getString(Constant.Pref.WEATHER_CACHE, null);
        if (strWeather == null || strWeather.trim().length() <= 0) {
            loadRemoteWeather();
        } else {
            Weather weather = JSONObject.parseObject(strWeather, Weather.class);
            if (weather == null) {
                loadRemoteWeather();
            } else {
                // Requires the cached JSON to have a non-null result whose itemList holds at least
                // one item.
                String addTimeStr = weather.result.itemList.get(0).addTime;
                Date addTime = new Date(0);
                try {
                    addTime = sdf.parse(addTimeStr);
                } catch (Exception e) {
                    // If parsing fails, addTime stays at the epoch, so the cache counts as stale
                    // and is fetched again below.
                    e.printStackTrace();
                }
                Calendar now = Calendar.getInstance();
                Calendar last = Calendar.getInstance();
                last.setTime(addTime);
                if (now.get(Calendar.YEAR) == last.get(Calendar.YEAR)
                        && now.get(Calendar.MONTH) == last.get(Calendar.MONTH)
                        && now.get(Calendar.DAY_OF_MONTH) == last.get(Calendar.DAY_OF_MONTH)
                        && Math.abs(now.get(Calendar.HOUR_OF_DAY) - last.get(Calendar.HOUR_OF_DAY)) <= 12) {
                    displayWeahter(weather);
                } else {
                    displayWeahter(weather);
                    loadRemoteWeather();
                }
            }
        }
    }

    private void loadRemoteWeather() {
        // Weather is requested by the community's city name, which getRemoteWeather URL-encodes.
        final String city = PropertyApplication.instance.getCurrentUser().getCommunity().getCity();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final Weather weather = getRemoteWeather(city);
                if (weather != null) {
                    PropertyApplication.preferences.edit().putString(Constant.Pref.WEATHER_CACHE, JSON.toJSONString(weather)).commit();
                    // Posted on the announcement view because displayWeahter updates widgets on
                    // both pages. displayWeahter also posts the update again itself.
                    announcement.post(new Runnable() {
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
     * Expects itemList to hold at least three entries in order: today, tomorrow and the day after.
     * Because it posts the update, it can be called from any thread.
     */
    private void displayWeahter(final Weather weather) {
        if (weather != null) {
            announcement.post(new Runnable() {
                @Override
                public void run() {
                    Weather.Result.Item today = weather.result.itemList.get(0);
                    String cityStr = PropertyApplication.instance.getCurrentUser().getCommunity().getCity();
                    // Here city is still the TextView field. The local String city declared
                    // further down shadows the field only from that point on.
                    city.setText(cityStr);
                    weather_desc.setText(today.weather);

                    Weather.Result.Item tomorrow = weather.result.itemList.get(1);
                    tomorrow_icon.setImageResource(getWeahterDrawable(tomorrow.weather));
                    // Example: low 5 and high 12 give 5°C/12°C. Both values are strings from the
                    // response and are inserted as they are.
                    String desc = String.format("%s°C/%s°C", tomorrow.lowTemperature, tomorrow.highTemperature);
                    tomorrow_temperature.setText(desc);

                    Weather.Result.Item after_tomorrow = weather.result.itemList.get(2);
                    after_tomorrow_icon.setImageResource(getWeahterDrawable(after_tomorrow.weather));
                    desc = String.format("%s°C/%s°C", after_tomorrow.lowTemperature, after_tomorrow.highTemperature);
                    after_tomorrow_temperature.setText(desc);


                    Weather.Result.Item todayDetail = weather.result.itemList.get(0);
                    // The icon for today comes from WeatherFragment's mapping, while the two
                    // forecast icons use this class's getWeahterDrawable.
                    weather_icon.setImageResource(WeatherFragment.getWeahterDrawable(todayDetail.weather));
                    String city = PropertyApplication.instance.getCurrentUser().getCommunity().getCity();
                    // Example: the city name with low 5 and high 12 gives the name, three spaces,
                    // then 5°C~12°C.
                    desc = String.format("%s   %s°C~%s°C", city, todayDetail.lowTemperature, todayDetail.highTemperature);
                    weather_temperature.setText(desc);
                    // The date shown is the device's current date, not the date of the cached
                    // forecast.
                    weather_date.setText(m_d.format(new Date()));
                    weather_details.setText(todayDetail.weather);
                }
            });
        }
    }

    /**
     * Reads the PushMessage from the extra keyed by the PushMessage class name. Only a dynamic
     * message reloads the announcement, while share messages are received and ignored.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PushMessage pushMessage = (PushMessage) intent.getSerializableExtra(PushMessage.class.getName());
            PushMessageType pushMessageType = pushMessage.getPushMessageType();
            if(pushMessageType == PushMessageType.dynamic){
                loadAnnouncement();
            }
        }
    };

    /**
     * Built on the first onResume and reused for each later registration.
     */
    private IntentFilter intentFilter;

    /**
     * Maps a weather description to a drawable through checks in a fixed order, where the first
     * match wins: exact 晴, then anything containing 雪, then 雾 or 霾, then 雷, then exact cloudy
     * combinations, then exact mixed combinations, then heavy rain, then lighter rain, and
     * otherwise weather_c_9. A null description throws NullPointerException.
     */
    public static int getWeahterDrawable(String weatherDesc) {
        int res;
        if (weatherDesc.equals("晴")) {
            res = R.drawable.weather_c_1;
        } else {
            if (weatherDesc.contains("雪")) {
                res = R.drawable.weather_c_7;
            } else {
                if (weatherDesc.contains("雾") || weatherDesc.contains("霾")) {
                    res = R.drawable.weather_c_8;
                } else {
                    if (weatherDesc.contains("雷")) {
                        res = R.drawable.weather_c_6;
                    } else {
                        // This set and the next one are exact matches, so a variant with extra
                        // text falls through to the rain checks or the default.
                        if (weatherDesc.equals("阴") || weatherDesc.equals("多云") || weatherDesc.equals("多云转阴") || weatherDesc.equals("阴转多云")) {
                            res = R.drawable.weather_c_3;
                        } else {
                            if (weatherDesc.equals("晴转多云") || weatherDesc.equals("多云转晴") || weatherDesc.equals("晴转阴") || weatherDesc.equals("阴转晴")) {
                                res = R.drawable.weather_c_2;
                            } else {
                                // Example: 雷阵雨 already stopped at the 雷 check, before its 阵雨 could
                                // reach the rain rules. 中到大雨 contains 大雨 but is excluded here, so
                                // it lands on weather_c_4, while 大到暴雨 matches 暴雨 and gets
                                // weather_c_5.
                                if (weatherDesc.contains("暴雨") || (weatherDesc.contains("大雨") && !weatherDesc.contains("中到大雨"))) {
                                    res = R.drawable.weather_c_5;
                                } else {
                                    if (weatherDesc.contains("小雨") || weatherDesc.contains("中雨") || weatherDesc.contains("阵雨") || weatherDesc.contains("中到大雨")) {
                                        res = R.drawable.weather_c_4;
                                    } else {
                                        res = R.drawable.weather_c_9;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * Same blocking GET and parsing as getRemoteWeatherIndex, except that the URL is WEATHER_URL
     * plus the encoded city name with no suffix, and the whole JSON object maps onto Weather.
     * Returns null on a non-200 status, a body without a brace, or any parse error.
     */
    private Weather getRemoteWeather(String city) {
        Weather weather = null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(Urls.WEATHER_URL + URLEncoder.encode(city, "utf-8"));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("GET");
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                BufferedReader bf = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                while (true) {
                    String line = bf.readLine();
                    if (line != null) {
                        sb.append(line);
                    } else {
                        String jsonString = sb.toString().replace("\n", "\\n").replace("\r", "\\r");
                        String jsonStr = jsonString.substring(jsonString.indexOf("{"), jsonString.length());
                        weather = JSONObject.parseObject(jsonStr, Weather.class);
                        break;
                    }
                }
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
     * Mirrors the weather response JSON for fastjson, and is also the shape written to and read
     * from WEATHER_CACHE. All values stay strings, including temperatures and dates.
     */
    public static class Weather {
        public String success;
        public Result result;

        public static class Result {
            public String count;
            /**
             * Ordered by day: index 0 is read as today by loadWeather and displayWeahter, and
             * indexes 1 and 2 as the next two days.
             */
            public List<Item> itemList;

            public static class Item {
                public String weatdate;         //天气更新的日期
                public String cdate;            //City Weather的电子简称
                public String weathervane;      //大风的风向
                public String cityid;		    //城市ID，2000+省份ID+城市ID
                public String provid;           //省份ID
                public String addTime;          //天气更新的日期
                public String cname;            //城市的中文名称
                public String temperature;	    //气温
                public String weather;          //天气现象的文字描述
                public String windpower;        //风力信息
                public String highTemperature;  //当前气温即最高气温,单位：°C
                public String lowTemperature;   //最低气温
                public String seqnum;           //序列号
            }
        }
    }

    /**
     * Binds HttpModel to PMCommand so that SubmissionTask can parse the PM response into a typed
     * result with isOK and getData.
     */
    public static class PMCommandResult extends HttpModel<PMCommand> {
    }

    /**
     * All three values are strings as received. aqi is parsed to int only when it is displayed.
     */
    public static class PMCommand implements Serializable {
        public String aqi;
        public String pm2_5;
        public String pm10;
    }

    /**
     * Fields of the zs object from the index response, and also the shape stored in
     * WEATHER_INDEX_CACHE.
     */
    private static class WeatherIndex {
        public String date;         //更新时间
        public String ct_hint;
        public String cl_hint;      //晨练指数
        public String co_hint;
        public String gm_hint;      //感冒指数
    }
}
