/*
 * Shows the shares the user has liked, taken from the first page of Urls.SHARE_LIKES, in a list
 * backed by LikedShareAdapter. onCreate sets up the image loader, the empty-state view and the
 * list, and then prepareData() requests page 1. A successful reply either fills the adapter or
 * swaps the list for the empty view. A failed reply shows the server's message. Tapping a row
 * opens ShareDetailActivity with that share's id.
 */
package com.meldarix.app.client.property.activity;

import com.meldarix.app.client.property.https.Urls;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.adapter.LikedShareAdapter;
import com.meldarix.app.client.property.command.LikedShareCommand;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class LikesActivity extends BaseActivity implements AdapterView.OnItemClickListener{

    private View empty;
    private View empty_img;
    private TextView empty_text;
    private ListView listView;
    private LikedShareAdapter adapter;
    private ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create global configuration and initialize ImageLoader with this configuration
        imageLoader = ImageLoader.getInstance();
        // The shared loader is initialised here with the library's default configuration before
        // the adapter receives it.
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));

        setContentView(R.layout.likes_activity);
        setTitleBar(R.string.activity_title_likes);

        empty = findViewById(R.id.empty);
        // The empty view stays hidden until a reply shows there are no likes.
        empty.setVisibility(View.GONE);
        empty_text = (TextView) findViewById(R.id.empty_text);
        // The empty-state text and image are set in code, not in the layout.
        empty_text.setText("还没有喜欢任何分享哦");
        empty_img = findViewById(R.id.empty_img);
        empty_img.setBackgroundResource(R.drawable.empty_likes);

        listView = (ListView) findViewById(R.id.list_view);
        adapter = new LikedShareAdapter(this, imageLoader);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        prepareData();
    }

    /**
     * 准备数据
     */
    private void prepareData() {

        List<BasicNameValuePair> basicNameValuePairs = new ArrayList<BasicNameValuePair>();
        // Only page 1 is ever requested. No further pages are loaded.
        basicNameValuePairs.add(new BasicNameValuePair(
                "page", String.valueOf(1)));
        SubmissionTask<LikedShareCommand.ListResult> task =
                new SubmissionTask<LikedShareCommand.ListResult>(this,
                        Urls.SHARE_LIKES, LikedShareCommand.ListResult.class,
                        basicNameValuePairs, null,
                        new SubmissionTask.OnResponse<LikedShareCommand.ListResult>() {
                            @Override
                            public void handle(LikedShareCommand.ListResult result) {
                                // On failure only the server's message is toasted, and both the
                                // list and the empty view keep their current visibility.
                                if(result.isOK()){
                                    List<LikedShareCommand> shares = result.getData();
                                    // A null or empty list hides the list and shows the empty
                                    // view. Any non-empty list replaces the adapter's data.
                                    if (shares != null && shares.size() > 0) {
                                        adapter.setData(shares);
                                        listView.setVisibility(View.VISIBLE);
                                        empty.setVisibility(View.GONE);
                                    } else {
                                        listView.setVisibility(View.GONE);
                                        empty.setVisibility(View.VISIBLE);
                                    }
                                }else{
                                    toast(result.getMessage());
                                }
                            }
                        }, true);
        task.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's item comes from the adapter, and only its share id is passed on, under
        // Constant.Send.SHARE_ID.
        LikedShareCommand share = adapter.getItem(position);
        Intent intent = new Intent(this, ShareDetailActivity.class);
        intent.putExtra(Constant.Send.SHARE_ID, share.getShareId());
        startActivity(intent);
    }
}
