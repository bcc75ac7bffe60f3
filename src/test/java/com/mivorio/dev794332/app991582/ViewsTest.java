/*
 * Checks the app's custom views under Robolectric by measuring them with exact specs, laying out a
 * RecyclerView, round-tripping saved state through Parcels and reading private fields by
 * reflection. imageView and measure build an AspectRatioImageView around a 200 by 100 bitmap and
 * size it, so every expected size follows from that 2:1 ratio. RowsAdapter supplies 40-pixel rows
 * whose holders tell SelectiveDividerItemDecoration whether to divide.
 */
package com.mivorio.dev794332.app991582;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private AspectRatioImageView imageView(String fit, String heightRatio, int ancestor) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);
        if (heightRatio != null) {
            attrs.addAttribute(R.attr.heightRatio, heightRatio).addAttribute(R.attr.sizeAncestor, "@android:id/" + context.getResources().getResourceEntryName(ancestor));
        }
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        // A 200 by 100 drawable keeps the view's width at twice its height.
        view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static void measure(View view, int width, int height) {
        // Both specs are EXACTLY, so any size other than the given one comes from the view's own
        // measuring.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Test
    public void aspectRatioImageViewSizesFromItsDrawable() {
        AspectRatioImageView width = imageView("width", null, 0);
        // With fit width the height of 999 is ignored: 300 wide gives 300 * 100 / 200 = 150 high.
        measure(width, 300, 999);
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(150, width.getMeasuredHeight());

        AspectRatioImageView height = imageView("height", null, 0);
        // With fit height the width follows the height of 50: 50 * 200 / 100 = 100.
        measure(height, 999, 50);
        assertEquals(100, height.getMeasuredWidth());

        AspectRatioImageView both = imageView("width|height", null, 0);
        // When fitting both to 300 by 300, the width limit is the tighter one: 300 wide needs only
        // 150 high, while 300 high would need 600 wide.
        measure(both, 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsCappedByTheNamedAncestor() {
        int ancestorId = android.R.id.content;
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(ancestorId);
        // The ancestor is never measured, so the 200 it caps with exists only in its layout
        // params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 200));
        AspectRatioImageView view = imageView("width|height", "0.5", ancestorId);
        ancestor.addView(view);
        measure(view, 300, 300);
        // the height is capped at 0.5 x 200, so the 200x100 drawable scales to 200x100
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // an id that no ancestor has walks up to the window's root and leaves the size uncapped
        Activity activity = Robolectric.setupActivity(Activity.class);
        // android.R.id.list is not the id of any view above the orphan in the activity.
        AspectRatioImageView orphan = imageView("width|height", "0.5", android.R.id.list);
        activity.setContentView(orphan);
        measure(orphan, 300, 300);
        // With no cap, the width fit of 300 holds, as in the first test.
        assertEquals(300, orphan.getMeasuredWidth());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RowsAdapter(3, true));
        FrameLayout root = new FrameLayout(activity);
        // The root is attached to the activity's window first, so adding the recycler attaches it
        // and removing it fires the detach that drops the adapter.
        activity.setContentView(root);
        root.addView(recycler);
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void dividerDecorationOffsetsOnlyRowsThatAskForADivider() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // Orientation 1 is accepted here; 2 is rejected at the end of the test.
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, 1);
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        for (boolean divide : new boolean[] {true, false}) {
            // The same decoration is checked once with every row asking for a divider and once
            // with no row asking.
            recycler.setAdapter(new RowsAdapter(4, divide));
            activity.setContentView(recycler);
            recycler.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
            // Four 40-pixel rows fit in 800 pixels, so layout creates all four children that
            // getChildAt reads.
            recycler.layout(0, 0, 480, 800);
            Rect[] offsets = new Rect[4];
            for (int i = 0; i < 4; i++) {
                offsets[i] = new Rect();
                // The State argument is passed as null.
                decoration.getItemOffsets(offsets[i], recycler.getChildAt(i), recycler, null);
            }
            // The first row never gets an offset, in either pass.
            assertEquals(new Rect(0, 0, 0, 0), offsets[0]);
            // For example, with a padding of 16 and a 2-pixel divider, dividing rows give row 1 a
            // top of 34 and row 2 a top of 18; without dividers, row 1 gets 16 and row 2 gets 0.
            int divider = divide ? padding + activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.listDivider}).getDrawable(0).getIntrinsicHeight() : 0;
            assertEquals(padding + divider, offsets[1].top);
            assertEquals(divider, offsets[2].top);
            // Only the last row gets bottom padding, whether or not rows divide.
            assertEquals(padding, offsets[3].bottom);
        }
        try {
            // Orientation 2 must throw IllegalArgumentException; fail runs only if the constructor
            // returns.
            new SelectiveDividerItemDecoration(activity, null, 2);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void slidingPanelReadsItsDurationAndRestoresItsSavedState() throws Exception {
        // duration is private, so it is read by reflection.
        Field duration = SlidingPanel.class.getDeclaredField("duration");
        duration.setAccessible(true);
        // Without panelDuration, the panel falls back to 300.
        assertEquals(300, duration.getInt(new SlidingPanel(context, Robolectric.buildAttributeSet().build())));
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.panelDuration, "120").build();
        assertEquals(120, duration.getInt(new SlidingPanel(context, attrs)));

        Parcel parcel = Parcel.obtain();
        // The parcel is written in the layout SavedState reads: the base state first, then the int
        // that becomes savedValue.
        new View.BaseSavedState(View.BaseSavedState.EMPTY_STATE).writeToParcel(parcel, 0);
        parcel.writeInt(7);
        // Rewinding to 0 is needed before reading; otherwise the creator would start past the
        // written data.
        parcel.setDataPosition(0);
        SlidingPanel.SavedState state = SlidingPanel.SavedState.CREATOR.createFromParcel(parcel);
        Parcel copy = Parcel.obtain();
        // Writing the restored state into a second parcel and reading it back checks that
        // writeToParcel and the creator agree on field order.
        state.writeToParcel(copy, 0);
        copy.setDataPosition(0);
        assertEquals(7, SlidingPanel.SavedState.CREATOR.createFromParcel(copy).savedValue);
    }

    @Test
    public void glideDecodesWithTheConfiguredFormat() throws Exception {
        // Glide.get builds the app-wide instance on its first call.
        Glide glide = Glide.get(context);
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        // assertSame holds because DecodeFormat values are enum constants.
        assertSame(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }

    private static final class RowsAdapter extends RecyclerView.Adapter<RowsAdapter.Holder> {
        private final int count;
        private final boolean divide;

        RowsAdapter(int count, boolean divide) {
            this.count = count;
            this.divide = divide;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = new View(parent.getContext());
            // Each row is 40 pixels high and as wide as the list, which the layout in the divider
            // test relies on.
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
            // Every holder gets the adapter's single divide flag, so all rows agree on whether to
            // divide.
            return new Holder(row, divide);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return count;
        }

        /**
         * The decoration asks each row's holder, through DividerCondition, whether that row wants
         * a divider.
         */
        static final class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerCondition {
            private final boolean divide;

            Holder(View view, boolean divide) {
                super(view);
                this.divide = divide;
            }

            @Override
            public boolean shouldDivide() {
                return divide;
            }
        }
    }
}
