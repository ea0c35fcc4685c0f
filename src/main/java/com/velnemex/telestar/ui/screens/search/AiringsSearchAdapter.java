/*
 * Each TVProgramAiring in the adapter's list becomes a ProgramCellView in a TwoWay grid. A cell is
 * created only when no recycled view is passed in. The size given at construction is applied to
 * every cell, new or recycled, and the airing at the position is bound last. Both sides of the
 * tablet check create the cell with the same three display options.
 */
package com.velnemex.telestar.ui.screens.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.ui.components.ProgramCellView;
import com.jess.ui.TwoWayAbsListView;

import java.util.EnumSet;

/*
 * Adapter showing program airings found by a search as program cells of a fixed size.
 */
public class AiringsSearchAdapter extends ArrayAdapter<TVProgramAiring> {

    /**
     * Cell width and height, set once by the constructor and applied to every cell as
     * TwoWayAbsListView layout params; SearchScreenFragment derives them from the grid's measured
     * height.
     */
    private int mItemW;
    private int mItemH;

    public AiringsSearchAdapter(Context context, int width, int height) {
        // getView never inflates this layout; it builds ProgramCellView instances itself.
        super(context, R.layout.view_program_phone);

        mItemW = width;
        mItemH = height;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = convertView;
        ProgramCellView programCellView;

        if (this.getContext().getResources().getBoolean(R.bool.is_tablet)) {
            // A non-null convertView is reused as is, so it must be a ProgramCellView from an
            // earlier call, or the cast below fails.
            if (convertView == null) {
                result = ProgramCellView.createInstance(getContext(), false,
                        EnumSet.of(ProgramCellView.Options.DISPLAY_FOOTER_TYPE,
                                ProgramCellView.Options.DISPLAY_FOOTER_CHANNEL_AND_TIME,
                                ProgramCellView.Options.DISPLAY_HEADER_TTT));
            }
            // Params are set on every call, not only on creation, so recycled cells also take this
            // adapter's size.
            result.setLayoutParams(new TwoWayAbsListView.LayoutParams(mItemW, mItemH));
            programCellView = (ProgramCellView) result;
        } else {
            if (convertView == null) {
                result = ProgramCellView.createInstance(getContext(), false,
                        EnumSet.of(ProgramCellView.Options.DISPLAY_FOOTER_TYPE,
                                ProgramCellView.Options.DISPLAY_FOOTER_CHANNEL_AND_TIME,
                                ProgramCellView.Options.DISPLAY_HEADER_TTT));
            }
            result.setLayoutParams(new TwoWayAbsListView.LayoutParams(mItemW, mItemH));
            programCellView = (ProgramCellView) result;
        }

        // Binding the airing at this position replaces whatever a recycled cell showed before.
        programCellView.setProgramAiring(getItem(position));

        return (result);
    }
}
