/*
 * Adapts a list of FloorInfo to rows that show each floor's name. The name is blue when the floor
 * number equals userFloor and orange otherwise. The inner container is 45 dp square when the floor
 * number equals selectedFloor and 40 dp otherwise. Rows are reused through a ViewHolder kept in
 * each view's tag, and getItem and getCount read the list passed in at construction.
 */
package com.syronix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syronix.R;
import com.syronix.common.Utils;
import com.syronix.models.FloorInfo;

import java.util.ArrayList;

public class SyronixFloorListAddapter extends ArrayAdapter<FloorInfo> {

    private ArrayList<FloorInfo> data;
    private int selectedFloor;
    private int userFloor;
    private Context context;

    public SyronixFloorListAddapter(Context context, int resource) {
        // Starts with an empty list and floor 0 as both the selected and the user floor, so a
        // floor numbered 0 would get both highlights.
        this(context, resource, new ArrayList<FloorInfo>(), 0, 0);
    }

    public SyronixFloorListAddapter(Context context, int resource, ArrayList<FloorInfo> items, int selectedFloor, int userFloor) {
        super(context, resource, items);
        // Keeps a reference to the list also handed to the superclass; getItem and getCount read
        // this field directly.
        data = items;
        this.selectedFloor = selectedFloor;
        this.userFloor = userFloor;
        this.context = context;
    }


    @Override
    public FloorInfo getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        ViewHolder viewHolder;
        // A new row is inflated only when no reusable view is supplied; a reused view already
        // carries its ViewHolder in its tag.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null root, the layout params declared on the layout's root are not applied
            // from the parent.
            v = vi.inflate(R.layout.syronix_floor_list_item_layout, null);
            viewHolder = new ViewHolder();
            viewHolder.floorNumber = (TextView) v.findViewById(R.id.floorNumber);
            viewHolder.floorNumberContainer = (RelativeLayout) v.findViewById(R.id.floorNumberContainer);
            viewHolder.innerFloorContainer = (RelativeLayout) v.findViewById(R.id.innerFloorContainer);
            viewHolder.separator = v.findViewById(R.id.separator);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        String s = data.get(position).getName();
        // For example, with userFloor 2 the floor numbered 2 shows its name in blue and floor 3
        // shows its name in orange.
        if(data.get(position).getFloorNumber() == userFloor) {

            viewHolder.floorNumber.setText(s);
            viewHolder.floorNumber.setTextColor(getContext().getResources().getColor(R.color.syronix_blue_color));

        } else {
            viewHolder.floorNumber.setText(s);
            viewHolder.floorNumber.setTextColor(getContext().getResources().getColor(R.color.syronix_orange_text_color));

        }



        // Both branches always set the params, because a reused row may still have the other size
        // from the position it showed before.
        if(data.get(position).getFloorNumber() == selectedFloor) {
            // The selected floor's inner container gets 45 dp per side, converted to pixels for
            // this context, against 40 dp for the others.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utils.dpToPx(context,45), Utils.dpToPx(context,45));
            viewHolder.innerFloorContainer.setLayoutParams(params);

        } else {

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utils.dpToPx(context,40), Utils.dpToPx(context,40));
            viewHolder.innerFloorContainer.setLayoutParams(params);

        }




        // Stores the floor number on the holder, so code that reads the row's tag can tell which
        // floor the row shows.
        viewHolder.viewData = data.get(position).getFloorNumber();
        return v;

    }


    /**
     * Holds child views found once per inflated row, so reused rows skip the findViewById lookups.
     */
    public static class ViewHolder {
        public int viewData;
        public View separator;
        public RelativeLayout innerFloorContainer;
        public RelativeLayout floorNumberContainer;
        public TextView floorNumber;
    }




}
