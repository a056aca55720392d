/*
 * Drives FlowTagLayout through a small BaseAdapter that also implements
 * FlowTagLayout.PositionChecker. In order, it checks that the layout adds one child per item only
 * after the adapter notifies a change, and that a child is selected exactly when isEvenPosition is
 * true for its position. Last, it checks that measuring and laying out at a fixed 250 px width
 * wraps the children into rows.
 */
package com.solleza.common.widget.flowtag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Hot keyword tags: reloaded when the adapter's items change, even positions selected, rows wrapping. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FlowTagLayoutTest {

    /**
     * Each item becomes a TextView of fixed 100 px width, so the row arithmetic below depends only
     * on that width and the layout's gap.
     */
    private static class Tags extends BaseAdapter implements FlowTagLayout.PositionChecker {
        final List<String> items = new ArrayList<>();

        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int position) { return items.get(position); }
        @Override public long getItemId(int position) { return position; }
        /**
         * Selects positions 0, 2, 4 and so on; the selection assertions on children 0 to 2 expect
         * this pattern.
         */
        @Override public boolean isEvenPosition(int position) { return position % 2 == 0; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is built on every call and convertView is ignored, so each child is a
            // distinct TextView.
            TextView tag = new TextView(parent.getContext());
            tag.setText(items.get(position));
            tag.setWidth(100);
            return tag;
        }
    }

    @Test
    public void tagsFollowTheAdapterAndWrapIntoRows() {
        FlowTagLayout flow = new FlowTagLayout(RuntimeEnvironment.getApplication());
        Tags tags = new Tags();
        flow.setAdapter(tags);
        assertEquals(0, flow.getChildCount());

        tags.items.addAll(Arrays.asList("apple", "fish", "crab"));
        // setAdapter saw an empty list; the three children appear only after this notify.
        tags.notifyDataSetChanged();

        assertEquals(3, flow.getChildCount());
        assertTrue(flow.getChildAt(0).isSelected());
        assertFalse(flow.getChildAt(1).isSelected());
        assertTrue(flow.getChildAt(2).isSelected());

        // Two 100 px tags and their gap fit in 250 px; the third starts a new row.
        flow.measure(MeasureSpec.makeMeasureSpec(250, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // layout has to follow measure, or getTop and getLeft would not hold the positions the
        // assertions compare.
        flow.layout(0, 0, 250, flow.getMeasuredHeight());
        assertEquals(flow.getChildAt(0).getTop(), flow.getChildAt(1).getTop());
        assertEquals(0, flow.getChildAt(2).getLeft());
        assertTrue(flow.getChildAt(2).getTop() >= flow.getChildAt(0).getBottom());
        // The measured height ends exactly at the second row's bottom, with no space added below
        // the last row.
        assertEquals(flow.getChildAt(2).getBottom(), flow.getMeasuredHeight());
    }
}
