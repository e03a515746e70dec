/*
 * Shows the effect picker as a bottom sheet that opens fully expanded and lists the names from the
 * fx_list_array resource. Tapping a row reports its list position to the OnFxListListener as the
 * effect to add, or, when locking is on and the position is a paid one, asks the listener to
 * unlock effects instead; the sheet is dismissed after either. The same isPaidEffect rule drives
 * both the lock icon drawn by FxListAdapter and the click outcome, so the two stay in step. The
 * listener must be set through setOnFxListListener before a row is tapped.
 */
package com.dalratix.fx.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.dalratix.fx.R;

import java.util.Arrays;
import java.util.List;

public class FxListDialogFragment extends BottomSheetDialogFragment {

    OnFxListListener mOnFxListListener;
    /**
     * Defaults to true; getInstance sets it only in this field, not in the arguments bundle, so an
     * instance the system re-creates through the empty constructor shows locks again.
     */
    boolean mShowLock = true;


    public FxListDialogFragment() {}

    public static FxListDialogFragment getInstance(boolean showLock) {
        FxListDialogFragment fxListDialogFragment = new FxListDialogFragment();
        fxListDialogFragment.mShowLock = showLock;
        return fxListDialogFragment;
    }

    /**
     * Positions 0, 1, 2, 5, 6 and 7 are free and every other position is paid: 3 gives true, 5
     * gives false. Positions index fx_list_array, so reordering that array changes which effects
     * are locked.
     */
    static boolean isPaidEffect(int position) {
        return position != 0 && position != 1 && position != 2 && position != 5 && position != 6 && position != 7;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the style is in place before onCreateDialog builds the dialog.
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.FxListSheetDialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // The sheet view is looked up once the dialog is shown; it is then expanded, and skipping
        // the collapsed state means dragging it down hides it outright.
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setSkipCollapsed(true);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        });

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fx_bottom_sheet, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        RecyclerView mRecyclerView = view.findViewById(R.id.fx_recycler_view);
        Context context = mRecyclerView.getContext();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        String[] fxList = getResources().getStringArray(R.array.fx_list_array);
        View.OnClickListener onClickListener = v -> {
            // The row's layout position is the index into fx_list_array and is passed on unchanged
            // as the effect id.
            int position = mRecyclerView.getChildLayoutPosition(v);

            if (mShowLock && isPaidEffect(position)) {
                mOnFxListListener.onUnlockEffects();
            } else {
                mOnFxListListener.onAddEffect(position);
            }

            dismiss();
        };

        // One click listener is shared by every row, and the adapter receives mShowLock so its
        // icons follow the same rule as the clicks.
        FxListAdapter adapter = new FxListAdapter(Arrays.asList(fxList), android.R.layout.simple_list_item_1,  onClickListener, mShowLock);
        mRecyclerView.setAdapter(adapter);
    }

    public FxListDialogFragment setOnFxListListener(OnFxListListener onFxListListener) {
        mOnFxListListener = onFxListListener;
        return this;
    }

    public interface OnFxListListener {
        void onAddEffect(int effectId);
        void onUnlockEffects();
    }

    public static final class FxListAdapter extends RecyclerView.Adapter<FxListAdapter.ItemHolder> {

        List<String> items;
        View.OnClickListener onClickListener;
        int resourceId;
        boolean showLock;

        FxListAdapter(List<String> items, int resourceId, View.OnClickListener onClickListener, boolean showLock) {
            this.items = items;
            this.onClickListener = onClickListener;
            this.showLock = showLock;
            this.resourceId = resourceId;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            // Same rule as the click handler; the lock goes in the right-hand compound drawable
            // slot.
            if (showLock && isPaidEffect(position)) {
                holder.text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_lock_outline_black_24dp, 0);
            } else {
                // recycled holders may still carry the lock icon
                holder.text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            holder.text.setText(items.get(position));
        }

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(resourceId, parent, false);
            // Attached once per created view, not per bind, because the shared listener looks up
            // the position itself at click time.
            view.setOnClickListener(onClickListener);
            return new ItemHolder(view);
        }

        static final class ItemHolder extends RecyclerView.ViewHolder {
            TextView text;

            ItemHolder(View view) {
                super(view);
                // text1 is the TextView id inside android.R.layout.simple_list_item_1, the layout
                // this adapter is given.
                text = view.findViewById(android.R.id.text1);
            }
        }
    }
}
