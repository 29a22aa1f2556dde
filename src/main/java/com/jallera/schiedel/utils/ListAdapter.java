/*
 * Draws a list of ListItem rows in a RecyclerView, choosing a row layout from each item's type.
 * getItemViewType reads the type, onCreateViewHolder inflates the matching layout and makes a
 * ListViewHolder, and onBindViewHolder has the holder fill whichever views that layout has and
 * attach the item's listeners. The list is the caller's own object, so rows appear or change only
 * after the caller edits it and notifies the adapter.
 */
package com.jallera.schiedel.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jallera.schiedel.R;
import com.jallera.schiedel.models.ListItem;

import java.util.ArrayList;
import java.util.List;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ListViewHolder> {
    private Context mContext;
    /**
     * Replaced by the constructor with the caller's list, so both share one list object.
     */
    private List<ListItem> mListItems = new ArrayList<>();

    public ListAdapter(Context context, List<ListItem> listItems) {
        mContext = context;
        mListItems = listItems;
    }

    /**
     * A null item falls back to SIMPLE_ITEM, which gets the simple layout.
     */
    @Override
    public int getItemViewType(int position) {
        ListItem listItem = mListItems.get(position);
        if (listItem != null) {
            return listItem.getItemType();
        }

        return ListItem.SIMPLE_ITEM;
    }

    @NonNull
    @Override
    public ListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout;
        // SIMPLE_ITEM and any unknown type use simple_list_item.
        switch (viewType) {
            case ListItem.DESCRIPTION_ITEM:
                layout = R.layout.description_list_item;
                break;
            case ListItem.PROGRESS_ITEM:
                layout = R.layout.progress_list_item;
                break;
            case ListItem.SWITCH_ITEM:
                layout = R.layout.switch_list_item;
                break;
            case ListItem.NUMBER_ITEM:
                layout = R.layout.numbered_list_item;
                break;
            case ListItem.NUMBER_DESCRIPTION_ITEM:
                layout = R.layout.numbered_description_list_item;
                break;
            case ListItem.STATISTICS_ITEM:
                layout = R.layout.statistics_list_item;
                break;
            case ListItem.STATISTICS_HEADER:
                layout = R.layout.statistics_list_item_header;
                break;
            case ListItem.PROGRESS_MOTOR_ITEM:
                layout = R.layout.motor_progress_list_item;
                break;
            case ListItem.MOTOR_POSITION_ITEM:
                layout = R.layout.motor_position_list_item;
                break;
            default:
                layout = R.layout.simple_list_item;
        }

        // Inflated with attachToRoot false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        // The type is kept in the holder; which views the holder finds depends on the layout
        // inflated for it.
        return new ListViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull final ListViewHolder holder, int position) {
        // Null entries are passed through; bindListItem handles them.
        ListItem listItem = mListItems.get(position);
        holder.bindListItem(listItem);
    }

    @Override
    public int getItemCount() {
        // Null entries count too, so each takes a row.
        return mListItems.size();
    }

    /**
     * Holds the views of one row and the item last bound to it; RecyclerView reuses the same
     * holder for other items of the same view type as the list scrolls.
     */
    public class ListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ListItem mListItem;
        public View mItemView;
        public int mViewType;

        public TextView mNumberText;
        public TextView mMainText;
        public TextView mDescriptionText;
        public ImageView mMainIcon;
        public SeekBar mSeekBar;
        public SwitchCompat mSwitchCompat;


        public ListViewHolder(@NonNull View itemView, int viewType) {
            super(itemView);
            mItemView = itemView;
            mViewType = viewType;

            // findViewById returns null for ids the inflated layout lacks, so any of these fields
            // may be null and bindListItem checks each before use.
            mNumberText = itemView.findViewById(R.id.numberText);
            mMainText = itemView.findViewById(R.id.mainText);
            mDescriptionText = itemView.findViewById(R.id.descriptionText);
            mMainIcon = itemView.findViewById(R.id.mainIcon);
            mSeekBar = itemView.findViewById(R.id.seekBar);
            mSwitchCompat = itemView.findViewById(R.id.switchCompat);

            // Set once per holder; onClick reads the current item, so the listener stays correct
            // after rebinding.
            itemView.setOnClickListener(this);
        }

        public void bindListItem(ListItem listItem) {
            mListItem = listItem;
            // A null item, drawn with the simple layout, has nothing to show.
            if (listItem == null) {
                return;
            }
            // Gives the item the row view that now shows it.
            mListItem.setView(mItemView);

            // getNumber, getMainText and getDescription must not be null. An empty value clears
            // the text the recycled view showed.
            if (mNumberText != null) {
                mNumberText.setText(listItem.getNumber());
            }

            if (mMainText != null) {
                mMainText.setText(listItem.getMainText());
            }

            if (mDescriptionText != null) {
                mDescriptionText.setText(listItem.getDescription());
            }

            // Only set when the item has an icon, so a reused view keeps the drawable of the item
            // it showed before if this one has none.
            if (listItem.getMainIcon() != null && mMainIcon != null) {
                mMainIcon.setImageDrawable(listItem.getMainIcon());
            }

            SeekBar.OnSeekBarChangeListener seekBarListener = listItem.getOnSeekBarChangeListener();
            // A null listener removes the one of the item the holder showed before.
            if (mSeekBar != null) {
                mSeekBar.setOnSeekBarChangeListener(seekBarListener);
            }

            CompoundButton.OnCheckedChangeListener switchListener = listItem.getOnCheckedChangeListener();
            if (mSwitchCompat != null) {
                // The main text also becomes the switch label, and the switch listener is replaced
                // on each bind, a null one clearing the previous.
                mSwitchCompat.setText(listItem.getMainText());
                mSwitchCompat.setOnCheckedChangeListener(switchListener);
            }
        }

        @Override
        public void onClick(View view) {
            // Uses the item from the most recent bind; a null item takes no click.
            if (mListItem == null) {
                return;
            }
            // A click does nothing when the item has no listener.
            OnListClickListener listener = mListItem.getOnListClickListener();
            if (listener != null) {
                listener.onClick(mListItem);
            }
        }
    }
}
