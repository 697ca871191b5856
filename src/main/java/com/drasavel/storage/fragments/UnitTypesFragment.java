/*
 * Shows the rental unit types for a move-in. Tapping one stores it in the registration info and
 * opens the availability screen for it. Types are fetched once and kept in unitTypes, so later
 * view setups reuse them without another request. Each row shows the title, the description and a
 * starting price in CAD or USD, depending on the location.
 */
package com.drasavel.storage.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drasavel.storage.R;
import com.drasavel.storage.models.RegistrationInfo;
import com.drasavel.storage.models.UnitType;
import com.drasavel.storage.services.ApiService;

import java.util.ArrayList;

public class UnitTypesFragment extends ListFragment implements View.OnClickListener {
    public static final String TAG = "UnitTypesFragment";
    private RegistrationInfo mInfo;

    /**
     * Null until the first fetch succeeds; after that it is reused whenever the views are set up
     * again.
     */
    public ArrayList<UnitType> unitTypes;

    public static UnitTypesFragment getInstance(RegistrationInfo unitData) {
        UnitTypesFragment fragment = new UnitTypesFragment();
        Bundle args = new Bundle();
        args.putParcelable("registration_info", unitData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void setupArgs() {
        mInfo = getArguments().getParcelable("registration_info");
    }

    @Override
    protected void setupViews(View view) {
        setHeaderData(getString(R.string.available_rental_unit),
                getString(R.string.only_one_unit));

        if (unitTypes != null) {
            mRecyclerView.setAdapter(new UnitTypeAdapter(unitTypes));
        } else {
            // On success the list is marked complete with data, and on failure it is marked
            // complete without data.
            ApiService.getUnitTypes((data, error) -> {
                if (data != null) {
                    unitTypes = data;
                    mRecyclerView.setAdapter(new UnitTypeAdapter(unitTypes));
                    mRecyclerView.onComplete(true);
                } else {
                    mRecyclerView.onComplete(false);
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        // The tag is the unit type bound to that row; it replaces any type already in mInfo.
        UnitType unitType = (UnitType) view.getTag();
        mInfo.type = unitType;
        activityCallback.setFragment(UnitAvailableFragment.getInstance(mInfo), true, TAG);
    }

    @Override
    protected int getTitle() {
        return R.string.move_in;
    }

    private class UnitTypeAdapter extends RecyclerView.Adapter<UnitTypeHolder> {

        private ArrayList<UnitType> unitTypes = new ArrayList<>();

        private UnitTypeAdapter(ArrayList<UnitType> unitTypes) {
           // The adapter keeps the given list itself rather than a copy.
           this.unitTypes = unitTypes;
        }

        @Override
        public UnitTypeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.unit_type_item, parent, false);
            return new UnitTypeHolder(itemView);
        }

        @Override
        public void onBindViewHolder(UnitTypeHolder holder, int position) {
            UnitType unitType = unitTypes.get(position);
            holder.mTitle.setText(unitType.getTitle());
            holder.mSummary.setText(unitType.description);
            // The starting price is formatted with no decimal places.
            String price = unitType.formattedPrice(0, prefsHelper.isCanadianLocation() ? "CAD" : "USD" );
            holder.mPrice.setText(getString(R.string.from_price, price));
            holder.itemView.setTag(unitType);
        }

        @Override
        public int getItemCount() {
            return unitTypes.size();
        }
    }

    public class UnitTypeHolder extends RecyclerView.ViewHolder {
        final TextView mTitle;
        final TextView mSummary;
        final TextView mPrice;

        public UnitTypeHolder(View itemView) {
            super(itemView);
            mTitle = (TextView) itemView.findViewById(R.id.title);
            mSummary = (TextView) itemView.findViewById(R.id.summary);
            mPrice = (TextView) itemView.findViewById(R.id.price);
            itemView.setOnClickListener(UnitTypesFragment.this);
        }
    }
}
