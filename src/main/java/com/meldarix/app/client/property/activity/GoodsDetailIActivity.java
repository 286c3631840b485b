/*
 * Loads one goods order from the server by the order id passed in the launching intent and shows
 * its picture, goods name, price, buyer, phone, shipping and address fields. onCreate binds the
 * views and starts load(), and load() posts the id through SubmissionTask. The response handler
 * hands the returned command to display(), which fills the bound views. If the intent carries no
 * order id, no request is made and the screen keeps the layout's own contents.
 */
package com.meldarix.app.client.property.activity;

import com.meldarix.app.client.property.https.Urls;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.command.GoodsDetailCommand;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.utils.Tst;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 商品详情
 */
public class GoodsDetailIActivity extends BaseActivity {

    /**
     * Taken from the base activity in onCreate and used only by display() for the order picture.
     */
    private ImageLoader imageLoader;

    /**
     * Display options for the order picture, taken from the base activity's default picture
     * options.
     */
    private DisplayImageOptions imageOptions;
    private ImageView pic;

    private TextView goodsName;
    private TextView price;

    private TextView name;
    private TextView phone;

    private TextView logisticsNo;
    private TextView logisticsCompany;

    private TextView type;

    private TextView postCode;
    private TextView address;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_detail);

        imageLoader = getImageLoader();
        imageOptions = getDefaultPictureOptions();
        setTitleBar(false, "订单详情", RightAction.NONE, 0, null);


        pic = (ImageView) findViewById(R.id.pic);
        goodsName = (TextView) findViewById(R.id.goodsName);
        price = (TextView) findViewById(R.id.price);
        name = (TextView) findViewById(R.id.name);

        phone = (TextView) findViewById(R.id.phone);
        logisticsNo = (TextView) findViewById(R.id.logisticsNo);
        logisticsCompany = (TextView) findViewById(R.id.logisticsCompany);
        type = (TextView) findViewById(R.id.type);

        postCode = (TextView) findViewById(R.id.postCode);
        address = (TextView) findViewById(R.id.address);



        // Without an "orderId" extra nothing is fetched and every view keeps its layout text.
        if(getIntent().getStringExtra("orderId")!=null){
            load(getIntent().getStringExtra("orderId"));
        }
    }


    /**
     * 加载页面
     */
    private void load(String orderId) {


        // The dialog opened here is closed in the response handler on both the success and the
        // failure branch.
        showProgressDialog();
        // The order id read from the intent's "orderId" extra is sent as the "ordersId" request
        // parameter, and the reply is parsed as GoodsDetailCommand.ItemResult.
        SubmissionTask task = new SubmissionTask
                .Builder<GoodsDetailCommand.ItemResult>(this)
                .setClass(GoodsDetailCommand.ItemResult.class)
                .setUrl(Urls.GOODS_DETAIL_INFO)
                .setParams("ordersId", orderId)
                .setOnResponse(new SubmissionTask.OnResponse<GoodsDetailCommand.ItemResult>() {
                    @Override
                    public void handle(GoodsDetailCommand.ItemResult result) {
                        dismissProgressDialog();
                        // When no data comes back, only a "获取失败" toast is shown and the views are
                        // left unchanged.
                        if (result.isDataReturned()) {
                            display(result.getData());
                        } else {
                            Tst.show(context,"获取失败");
                        }
                    }
                }).build();
        task.execute();
    }

    /**
     * Each view is written only when its field is non-null, so a missing value keeps whatever the
     * layout or an earlier display already showed.
     */
    private void display(GoodsDetailCommand command) {


        if (command.picturePath != null) {
            // picturePath is relative and is joined to Urls.IMAGE_PREFIX to form the full image
            // URL.
            imageLoader.displayImage(Urls.IMAGE_PREFIX + command.picturePath, pic,
                    imageOptions);
        }
        if (command.goodsName != null) {
            goodsName.setText(command.goodsName);
        }
        if (command.price != null) {
            price.setText(command.price);
        }
        if (command.userName != null) {
            name.setText(command.userName);
        }

        if (command.userPhone != null) {
            phone.setText(command.userPhone);
        }
        if (command.logisticsNo != null) {
            logisticsNo.setText(command.logisticsNo);
        }
        if (command.logisticsCompany != null) {
            logisticsCompany.setText(command.logisticsCompany);
        }
        if (command.type != null) {

            // Only the codes DELIVERY, WAIT and SIGN are turned into labels. Any other non-null
            // code leaves the type view as it was.
            if("DELIVERY".equals(command.type)){
                type.setText("已发货");
            }else if("WAIT".equals(command.type)){
                type.setText("等待发货");
            }else if("SIGN".equals(command.type)){
                type.setText("签收");
            }

        }
        if (command.zipCode != null) {
            postCode.setText(command.zipCode);
        }
        if (command.address != null) {
            address.setText(command.address);
        }

    }


}
