/*
 * Shows the user's task achievements in a list, filled by one request to Urls.TASK_WALL_URL. The
 * response appends its items to the shared data list, and the anonymous adapter draws from that
 * list. Each row shows a picture, a coin and an experience value, a name, and a badge that is
 * visible only for completed items.
 */
package com.meldarix.app.client.property.activity;

import com.meldarix.app.client.property.https.Urls;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.command.TaskWallCommand;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.utils.CM;

import java.util.List;

/**
 * 成就墙
 */
public class TaskWallActivity extends BaseActivity {

    private ListView list;

    /**
     * Holds the rows the adapter reads. It is only appended to, never cleared, in this class.
     */
    private final List<TaskWallCommand> data = CM.getArrayList();

    private LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_wall);
        setTitleBar(false, "成就墙", RightAction.NONE, 0, null);
        inflater = getLayoutInflater();
        list = (ListView)findViewById(R.id.list);
        list.setAdapter(adapter);
        // Posting to the list delays the request until the view has been attached and laid out,
        // after onCreate returns.
        list.post(new Runnable() {
            @Override
            public void run() {
                load();
            }
        });
    }

    private void load(){
        progressDialog.show();
        new SubmissionTask.Builder<TaskWallCommand.ListResult>(this)
                .setClass(TaskWallCommand.ListResult.class)
                .setUrl(Urls.TASK_WALL_URL)
                .setOnResponse(new SubmissionTask.OnResponse<TaskWallCommand.ListResult>() {
                    @Override
                    public void handle(TaskWallCommand.ListResult listResult) {
                        progressDialog.dismiss();
                        // Without returned data the dialog is closed and the list stays as it was,
                        // with no message shown.
                        if(listResult.isDataReturned()){
                            data.addAll(listResult.getData());
                            adapter.notifyDataSetChanged();
                        }
                    }
                })
                .build()
                .execute()
        ;
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        ImageView pic;
        ImageView achievement;
        TextView coin;
        TextView exp;
        TextView name;
    }

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            // The list is only drawn through getView, which reads data directly, so getItem and
            // getItemId return placeholders.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A null convertView means no row is available for reuse, so a new one is inflated and
            // its holder attached; otherwise the stored holder is reused.
            if(convertView == null){
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_task_wall, null);
                holder.pic = (ImageView) convertView.findViewById(R.id.pic);
                holder.achievement = (ImageView) convertView.findViewById(R.id.achievement);
                holder.coin = (TextView) convertView.findViewById(R.id.coin);
                holder.exp = (TextView) convertView.findViewById(R.id.exp);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }
            TaskWallCommand item = data.get(position);
            // The picture URL is built by prefixing the item's picture path with
            // Urls.IMAGE_PREFIX.
            imageLoader.displayImage(Urls.IMAGE_PREFIX + item.picture
                    , holder.pic);

            holder.coin.setText(item.integral);
            holder.exp.setText(item.experience);

            if(item.complete){
                holder.achievement.setVisibility(View.VISIBLE);
            }else {
                // INVISIBLE rather than GONE keeps the badge's space, so rows line up whether or
                // not the task is complete.
                holder.achievement.setVisibility(View.INVISIBLE);
            }

            holder.name.setText(item.name);

            return convertView;
        }
    };
}
