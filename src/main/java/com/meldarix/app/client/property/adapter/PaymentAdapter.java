/*
 * Lists property payments as an expandable list in which each group is a month with its total and
 * a check view, and each child is one charged item with its value. When the caller passes a click
 * listener, it handles taps on the group check views and finds the month through the view's tag.
 * With a null listener, the check views are hidden and the list is display only. The update method
 * copies a month's selected state into the held list and redraws.
 */
package com.meldarix.app.client.property.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.command.PaymentCommand;
import com.meldarix.app.client.property.command.PropertyPaymentCommand;

import java.util.List;

public class PaymentAdapter extends BaseExpandableListAdapter {

    private Activity activity;

    private List<PropertyPaymentCommand> data;

    /**
     * Fixed at construction; nothing here changes it, so the show-or-hide choice made when a row
     * is inflated stays valid when the row is recycled.
     */
    private View.OnClickListener listener;

    public PaymentAdapter(Activity activity, List<PropertyPaymentCommand> data, View.OnClickListener onClickListener) {
        this.data = data;
        this.activity = activity;
        this.listener = onClickListener;
    }

    @Override
    public int getGroupCount() {
        return data.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return data.get(groupPosition).getItems().size();
    }

    @Override
    public PropertyPaymentCommand getGroup(int groupPosition) {
        return data.get(groupPosition);
    }

    @Override
    public PaymentCommand getChild(int groupPosition, int childPosition) {
        return data.get(groupPosition).getItems().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_payment_parent, null);
            viewHolder = new GroupHolder();
            viewHolder.monthView = (TextView) convertView.findViewById(R.id.month);
            viewHolder.valueView = (TextView) convertView.findViewById(R.id.value);
            viewHolder.checkView = convertView.findViewById(R.id.check);
            // Attached only when a row is inflated; the tag set during each bind tells the
            // listener which month was tapped.
            if (listener != null)
                viewHolder.checkView.setOnClickListener(listener);
            else
                viewHolder.checkView.setVisibility(View.GONE);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GroupHolder) convertView.getTag();
        }
        PropertyPaymentCommand propertyPaymentCommand = data.get(groupPosition);
        viewHolder.monthView.setText(propertyPaymentCommand.getMonth());
        viewHolder.valueView.setText(String.valueOf(propertyPaymentCommand.getTotalValue()));

        // The listener reads this tag to find the month; setSelected then draws the check state
        // kept in the data.
        viewHolder.checkView.setTag(propertyPaymentCommand);
        viewHolder.checkView.setSelected(propertyPaymentCommand.isSelected());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder childHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_payment_child, null);
            childHolder = new ChildHolder();
            childHolder.itemView = (TextView) convertView.findViewById(R.id.item);
            childHolder.valueView = (TextView) convertView.findViewById(R.id.value);
            childHolder.bottomDivider = convertView.findViewById(R.id.bottom_divider);
            childHolder.bottomSpace = convertView.findViewById(R.id.bottom_space);
            // Child rows have a check view in their layout but keep no reference to it; it is only
            // hidden when no listener was given.
            if (listener == null)
                convertView.findViewById(R.id.check).setVisibility(View.GONE);
            convertView.setTag(childHolder);
        } else {
            childHolder = (ChildHolder) convertView.getTag();
        }
        PaymentCommand paymentCommand = data.get(groupPosition).getItems().get(childPosition);
        childHolder.itemView.setText(paymentCommand.getItem());
        childHolder.valueView.setText(String.valueOf(paymentCommand.getValue()));

        // Only the last item of a month shows the divider and spacing that close off the group.
        // INVISIBLE keeps the divider's space on other rows, while GONE removes the spacer
        // entirely.
        if(childPosition == data.get(groupPosition).getItems().size() - 1) {
            childHolder.bottomDivider.setVisibility(View.VISIBLE);
            childHolder.bottomSpace.setVisibility(View.VISIBLE);
        }else{
            childHolder.bottomDivider.setVisibility(View.INVISIBLE);
            childHolder.bottomSpace.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * 用户选择订单后更新 UI
     */
    public void update(PropertyPaymentCommand item) {
        // indexOf finds the entry through equals, so item may be a different object equal to one
        // in the list. If nothing matches, indexOf returns -1 and get throws
        // IndexOutOfBoundsException.
        data.get(data.indexOf(item)).setSelected(item.isSelected());
        notifyDataSetChanged();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows are not selectable; selection works only through the group check views.
        return false;
    }

    public List<PropertyPaymentCommand> getData() {
        return data;
    }

    private class GroupHolder {
        TextView monthView;
        TextView valueView;
        View checkView;
    }

    private class ChildHolder {
        TextView itemView;
        TextView valueView;
        View bottomSpace;
        View bottomDivider;
    }
}
