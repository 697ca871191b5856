/*
 * Shows either a list of units or a list of keypads with one layout and one view holder, never
 * both at once. addUnits and addKeypads switch the mode by clearing and nulling the other list,
 * then redraw everything. Binding and counting both test units first, so a non-null unit list
 * always takes precedence. A tapped row passes its bound Unit or Keypad to the listener.
 */
package com.drasavel.storage.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.drasavel.storage.R;
import com.drasavel.storage.models.Keypad;
import com.drasavel.storage.models.Unit;
import com.drasavel.storage.viewholders.GatesHomeViewHolder;

import java.util.List;

public class GatesHomeRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The only view type getItemViewType returns, because units and keypads share the same row
     * layout.
     */
    private final int UNIT = 0;
    private List<Keypad> keypads;
    private List<Unit> units;

    private OnUnitInteractionListener mListener;
    private Context context;

    /**
     * The context is handed on to every GatesHomeViewHolder created in onCreateViewHolder.
     */
    public GatesHomeRecyclerViewAdapter(OnUnitInteractionListener listener, Context context) {
        mListener = listener;
        this.context = context;
    }

    /**
     * View Methods
     */

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gates_home_viewholder, parent, false);
        return new GatesHomeViewHolder(view, context);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final GatesHomeViewHolder gatesHolder = (GatesHomeViewHolder) holder;

        // A non-null unit list selects unit mode. The keypad branch is only reached with keypads
        // set, since getItemCount returns 0 when both lists are null and so no row is bound.
        if (units != null) {
            final Unit unit = units.get(position);
            gatesHolder.setupUnit(unit);
            // The listener captures the item bound at this position and is replaced on every
            // rebind, so a recycled row always reports its current item.
            gatesHolder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onUnitInteraction(unit);
                }
            });
        } else {
            final Keypad keypad = keypads.get(position);
            gatesHolder.setupKeypad(keypad);
            gatesHolder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onKeypadInteraction(keypad);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Uses the same units-then-keypads order as onBindViewHolder, so the count always matches
        // the list being bound.
        if (units != null) {
            return units.size();
        } else if (keypads != null) {
            return keypads.size();
        }

        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return UNIT;
    }

    /**
     * Interface
     */

    public interface OnUnitInteractionListener {
        void onUnitInteraction(Unit unit);
        void onKeypadInteraction(Keypad keypad);
    }

    /**
     * Management
     */

    public void addUnits(List<Unit> units) {
        // clear() empties the list object previously passed in, so any other code still holding
        // that list sees it empty too.
        if (this.units != null) {
            this.units.clear();
        }

        // Nulling keypads switches getItemCount and onBindViewHolder into unit mode.
        if (keypads != null) {
            keypads.clear();
            keypads = null;
        }

        this.units = units;
        notifyDataSetChanged();
    }

    public void addKeypads(List<Keypad> keypads) {
        // Mirror of addUnits: nulling units is what makes the keypad branch reachable.
        if (this.units != null) {
            units.clear();
            units = null;
        }

        if (this.keypads != null) {
            this.keypads.clear();
        }

        this.keypads = keypads;
        notifyDataSetChanged();
    }
}
