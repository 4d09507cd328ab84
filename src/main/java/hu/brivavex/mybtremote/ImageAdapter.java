/*
 * Supplies a grid with one ImageView for each entry of a fixed array of 18 drawables. A position
 * indexes that array for both getItem and getView, and getItemId returns the position itself.
 */
package hu.brivavex.mybtremote;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

// The shortcut icons: each cell is an ImageView, and getItem gives the icon's drawable id.
public class ImageAdapter extends BaseAdapter {
    private final Context mContext;
    private final Integer[] mThumbIds = {
            R.drawable.icon_0, R.drawable.icon_1, R.drawable.icon_2, R.drawable.icon_3,
            R.drawable.icon_4, R.drawable.icon_5, R.drawable.icon_6, R.drawable.icon_7,
            R.drawable.icon_8, R.drawable.icon_9, R.drawable.icon_10, R.drawable.icon_11,
            R.drawable.icon_12, R.drawable.icon_13, R.drawable.icon_14, R.drawable.icon_15,
            R.drawable.icon_16, R.drawable.icon_17
    };

    public ImageAdapter(Context c) {
        mContext = c;
    }

    @Override
    public int getCount() {
        return mThumbIds.length;
    }

    @Override
    public Integer getItem(int position) {
        // A position outside 0–17 throws ArrayIndexOutOfBoundsException. The boxed array lets the
        // element be returned as it is.
        return mThumbIds[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // Only a new view gets the 8-pixel padding, since a recycled one already has it. The image
        // is still reset on a recycled view because it last showed another position's icon.
        if (convertView == null) {
            imageView = new ImageView(mContext);
            imageView.setPadding(8, 8, 8, 8);
        } else {
            imageView = (ImageView) convertView;
        }
        imageView.setImageResource(mThumbIds[position]);
        return imageView;
    }
}
