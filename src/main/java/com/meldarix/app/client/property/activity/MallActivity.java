/*
 * Runs a points mall: a two-column grid of goods, each with a buy button, and the user's score
 * taken from an intent extra. Once the grid is posted, it shows a progress dialog and requests
 * both the delivery address and the goods list. A buy tap is refused until the address request has
 * reported OK. After that it remembers the item in selectedItem and either opens
 * MallAddressActivity (when any of the four address fields is null) or shows a confirmation
 * dialog. When the buy request succeeds, the item's stock and the shown score are reduced locally.
 * selectedItem and the four address strings are shared by the adapter, the dialog and
 * onActivityResult.
 */
package com.meldarix.app.client.property.activity;

import com.meldarix.app.client.property.https.Urls;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.command.DeliveryAddressCommand;
import com.meldarix.app.client.property.command.GoodsCommand;
import com.meldarix.app.client.property.https.HttpModel;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.utils.CM;
import com.meldarix.app.client.property.utils.Tst;
import com.meldarix.app.client.property.widget.dialog.MallDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MallActivity extends BaseActivity {
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    private LayoutInflater mLayoutInflater;
    private GridView grid;
    private TextView score;
    /**
     * The adapter holds this final list, and loadGoods clears and refills it in place instead of
     * replacing it.
     */
    private final List<GoodsCommand> goods = CM.getArrayList();
    /**
     * Set when buy is tapped, then read by show and buy. It is cleared after any buy response, or
     * when the address screen returns without all four fields.
     */
    private GoodsCommand selectedItem;
    private String name;
    private String address;
    private String phone;
    private String postCode;
    /**
     * Becomes true only when the delivery-address request returns isOK. It gates every buy tap and
     * is never reset.
     */
    private boolean hasGetDeliveryInfo;

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return goods.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_goods, null);
                holder = new ViewHolder();
                holder.pic = (ImageView) convertView.findViewById(R.id.pic);
                holder.buy = (Button) convertView.findViewById(R.id.buy);
                holder.cost = (TextView) convertView.findViewById(R.id.cost);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder); //绑定ViewHolder对象
            } else {
                // Recycled rows reuse the holder stored in the tag, so findViewById runs only when
                // a row is first inflated.
                holder = (ViewHolder) convertView.getTag(); //取出ViewHolder对象
            }
            final GoodsCommand item = goods.get(position);
            // The click handler reads the item from the button tag when the tap happens. Because
            // the tag is reset on every bind, a recycled row always buys the item it currently
            // shows.
            holder.buy.setTag(item);
            holder.buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!hasGetDeliveryInfo) {
                        Tst.show(context, "无法获取收货信息，请稍后再试");
                    } else {
                        selectedItem = (GoodsCommand) view.getTag();
                        // If any field is missing, the user is sent to the address editor first.
                        // onActivityResult then shows the confirmation once all four fields are
                        // set.
                        if (name == null || address == null || postCode == null || phone == null) {
                            editDeliverInfo();
                        } else {
                            show();
                        }
                    }
                }
            });
            // For example, name "Cup" with stock "3" shows as "Cup(3)".
            holder.name.setText(String.format("%s(%s)", item.name, item.stock));
            holder.cost.setText(item.price);
            imageLoader.displayImage(Urls.IMAGE_PREFIX + item.picturePath, holder.pic, imageOptions);
            // stock must be a numeric string here. A null stock or a stock below 1 hides the buy
            // button while keeping its space in the layout.
            if (item.stock == null || Integer.parseInt(item.stock) < 1) {
                holder.buy.setVisibility(View.INVISIBLE);
            } else {
                holder.buy.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    };

    static class ViewHolder {
        public ImageView pic;
        public TextView name;
        public Button buy;
        public TextView cost;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall);
        imageLoader = getImageLoader();
        imageOptions = getDefaultPictureOptions();
        setTitleBar(false, "积分商城", BaseActivity.RightAction.NONE, 0, null);
        score = (TextView) findViewById(R.id.score);
        // The score text is later parsed as an integer in buy, so this extra has to hold a plain
        // number.
        score.setText(getIntent().getStringExtra(Constant.Send.TO_MALL));
        mLayoutInflater = getLayoutInflater();
        grid = (GridView) findViewById(R.id.grid);
        grid.setNumColumns(2);
        grid.setHorizontalSpacing(2);
        grid.setVerticalSpacing(2);
        grid.setAdapter(adapter);
        // Posting puts the work on the grid's message queue, so the dialog and requests start
        // after onCreate returns.
        grid.post(new Runnable() {
            @Override
            public void run() {
                // Only loadGoods dismisses this dialog; getDeliveryInfo runs at the same time and
                // leaves it alone.
                progressDialog.show();
                getDeliveryInfo();
                loadGoods();
            }
        });
    }

    private void loadGoods() {
        new SubmissionTask.Builder<GoodsCommand.ItemResult>(this)
                .setUrl(Urls.MALL_GOODS_URL)
                .setClass(GoodsCommand.ItemResult.class).setOnResponse(new SubmissionTask.OnResponse<GoodsCommand.ItemResult>() {
            @Override
            public void handle(GoodsCommand.ItemResult goodsCommandResult) {
                dismissProgressDialog();
                // When no data comes back, the list keeps its earlier contents and the grid is not
                // refreshed.
                if (goodsCommandResult.isDataReturned()) {
                    goods.clear();
                    goods.addAll(goodsCommandResult.getData());
                    adapter.notifyDataSetChanged();
                }
            }
        }).build().execute();
    }

    private void editDeliverInfo() {
        // The current values are passed even when null, which leaves the matching editor fields
        // blank. onActivityResult does not check the request code 0, so every result lands there.
        Intent intent = new Intent(context, MallAddressActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("address", address);
        intent.putExtra("postCode", postCode);
        intent.putExtra("phone", phone);
        startActivityForResult(intent, 0);
    }

    private void show() {
        // Shows the selected item's name and price together with the address, phone, post code and
        // recipient name that will be used for delivery.
        String text = String.format("兑换%s将消耗%s积分\r\n您的收获地址:%s\r\n您的联系电话:%s\r\n您的邮编:%s\r\n您的收货人姓名:%s\r\n", selectedItem.name, selectedItem.price, address, phone, postCode, name);
        new MallDialog.Builder(context).setText(text).setTitle("积分商城").setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                buy(selectedItem);
            }
        }).setNegativeButton("取消", null).setInfoButton("地址信息", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Reopens the address editor. When it returns, onActivityResult shows this dialog
                // again if selectedItem is still set and all fields are filled.
                editDeliverInfo();
            }
        }).create().show();
    }

    private void buy(final GoodsCommand item) {
        showProgressDialog();
        new SubmissionTask.Builder<HttpModel>(this)
                .setUrl(Urls.MAL_BUY_URL)
                .setParams("goodsId", item.id)
                .setClass(HttpModel.class).setOnResponse(new SubmissionTask.OnResponse<HttpModel>() {
            @Override
            public void handle(HttpModel httpModel) {
                dismissProgressDialog();
                // Cleared on success and on failure alike, so each confirmation sends at most one
                // buy request.
                selectedItem = null;
                if (httpModel.isOK()) {
                    // The grid and score are updated locally without reloading. For example, stock
                    // "5", price "20" and score "100" become stock "4" and score "80".
                    int restCount = Integer.parseInt(item.stock);
                    item.stock = String.valueOf(restCount - 1);
                    adapter.notifyDataSetChanged();
                    int totalScore = Integer.parseInt(score.getText().toString());
                    int spent = Integer.parseInt(item.price);
                    score.setText(String.valueOf(totalScore - spent));
                    Tst.show(context, "兑换成功");
                } else {
                    Tst.show(context, "兑换失败");
                }
            }
        }).build().execute();
    }

    private void getDeliveryInfo() {
        new SubmissionTask.Builder<DeliveryAddressCommand.ItemResult>(this)
                .setUrl(Urls.DELIVERY_ADDRESS)
                .setClass(DeliveryAddressCommand.ItemResult.class).setOnResponse(new SubmissionTask.OnResponse<DeliveryAddressCommand.ItemResult>() {
            @Override
            public void handle(DeliveryAddressCommand.ItemResult result) {
                // isOK and isDataReturned are checked separately. An OK answer without data
                // unlocks buying but leaves name, phone and postCode null, so the first buy opens
                // the editor with only the address filled.
                if (result.isOK()) {
                    hasGetDeliveryInfo = true;
                }
                if (result.isDataReturned()) {
                    name = result.getData().name;
                    address = result.getData().address;
                    postCode = result.getData().zipCode;
                    phone = result.getData().phone;
                } else {
                    // The fallback address comes from the current user's community.
                    address = PropertyApplication.instance.getCurrentUser().getCommunity().getAddress();
                }
            }
        }).build().execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // MallAddressActivity sends the post code back under "zipCode", although this screen sent
        // it as "postCode". A cancelled result leaves the earlier values untouched.
        if (resultCode == RESULT_OK) {
            name = data.getStringExtra("name");
            address = data.getStringExtra("address");
            phone = data.getStringExtra("phone");
            postCode = data.getStringExtra("zipCode");
        }
        // Shows the dialog again only when a buy is pending and every field is set. Otherwise the
        // pending selection is dropped, so the next buy starts over.
        if (selectedItem != null && name != null && address != null && phone != null && postCode != null) {
            show();
        } else {
            selectedItem = null;
        }
    }
}
