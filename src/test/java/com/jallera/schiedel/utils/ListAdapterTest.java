/*
 * Tests ListAdapter's view holders by binding one holder to several items in turn, as happens to a
 * recycled row. What an earlier item put on the row must not remain, and its listeners must not
 * fire on later changes. The adapter is built on the items list the tests fill afterwards. A null
 * item must bind and take a click without failing.
 */
package com.jallera.schiedel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.jallera.schiedel.models.ListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<ListItem> items = new ArrayList<>();
    private final ListAdapter adapter = new ListAdapter(context, items);

    /**
     * Creates one holder of the given view type and binds it to each position in order, so the
     * holder ends up showing the last position.
     */
    private ListAdapter.ListViewHolder holder(int viewType, int... positions) {
        ListAdapter.ListViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), viewType);
        for (int position : positions) adapter.onBindViewHolder(holder, position);
        return holder;
    }

    @Test
    public void aReusedRowShowsAndAnswersOnlyForItsNewItem() {
        ListItem typeItem = new ListItem(ListItem.DESCRIPTION_ITEM);
        typeItem.setMainText("Type 1");
        typeItem.setDescription("Type");
        items.add(typeItem);
        items.add(new ListItem(ListItem.DESCRIPTION_ITEM));
        // A shared array, because the listener lambda and the anonymous class can write to an
        // array element but not to a local variable.
        boolean[] heard = {false, false};
        ListItem relay = new ListItem(ListItem.SWITCH_ITEM);
        relay.setOnCheckedChangeListener((button, checked) -> heard[0] = true);
        items.add(relay);
        items.add(new ListItem(ListItem.SWITCH_ITEM));
        ListItem slider = new ListItem(ListItem.PROGRESS_ITEM);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { heard[1] = true; }
            public void onStartTrackingTouch(SeekBar seekBar) { }
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        items.add(slider);
        items.add(new ListItem(ListItem.PROGRESS_ITEM));

        // Item 0 sets both texts and item 1 sets none, so empty texts after binding item 1 mean
        // the bind cleared them.
        ListAdapter.ListViewHolder texts = holder(ListItem.DESCRIPTION_ITEM, 0, 1);
        assertEquals("", texts.mMainText.getText().toString());
        assertEquals("", texts.mDescriptionText.getText().toString());

        // The switch and the bar are changed after binding the item without listeners; a flag set
        // here would mean the earlier item's listener was still attached.
        holder(ListItem.SWITCH_ITEM, 2, 3).mSwitchCompat.toggle();
        holder(ListItem.PROGRESS_ITEM, 4, 5).mSeekBar.setProgress(40);
        assertFalse(heard[0] || heard[1]);
    }

    @Test
    public void aNullItemIsDrawnEmptyAndTakesNoClick() {
        items.add(null);

        // The test passes as long as binding the null item and clicking its row throw nothing.
        holder(adapter.getItemViewType(0), 0).itemView.performClick();
    }
}
