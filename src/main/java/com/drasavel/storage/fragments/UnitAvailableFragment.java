/*
 * Lists the units available for the unit type in the registration info. Tapping a row records that
 * unit on the info and opens UnitDetailFragment. The fetched units are kept in a field, so a
 * rebuilt view reuses them without a new request. Each bound row carries its Unit as the view tag,
 * which the shared click handler reads back.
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
import com.drasavel.storage.models.Unit;
import com.drasavel.storage.services.ApiService;

import java.util.ArrayList;

public class UnitAvailableFragment extends ListFragment implements View.OnClickListener {
    private RegistrationInfo mInfo;
    private static final String TAG = "UnitAvailableFragment";
    /**
     * Null until the first successful fetch; setupViews also uses it as the cache check.
     */
    private ArrayList<Unit> units;

    /**
     * Creates proper fragment instance.
     * @param info registration info
     * @return instance of fragment
     */
    public static UnitAvailableFragment getInstance(RegistrationInfo info) {
        UnitAvailableFragment unitAvailableFragment = new UnitAvailableFragment();
        Bundle b = new Bundle();
        b.putParcelable("registration_info", info);
        unitAvailableFragment.setArguments(b);
        return unitAvailableFragment;
    }

    @Override
    protected void setupArgs() {
        mInfo = getArguments().getParcelable("registration_info");
    }

    @Override
    protected void setupViews(View view) {
        if (units != null) {
            mRecyclerView.setAdapter(new UnitAvailableAdapter(units));
        } else {
            // On failure onComplete(false) is called on the list and units stays null, so the next
            // setupViews call requests again.
            ApiService.getAvailableUnits(mInfo.type, (responseUnits, error) -> {
                if (responseUnits != null) {
                    units = responseUnits;
                    mRecyclerView.setAdapter(new UnitAvailableAdapter(units));
                } else {
                    mRecyclerView.onComplete(false);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // The tag was set in onBindViewHolder, so it holds the Unit of the row that was tapped.
        Unit unit = (Unit) v.getTag();
        mInfo.unit = unit;
        activityCallback.setFragment(UnitDetailFragment.getInstance(mInfo), true, TAG);
    }

    @Override
    protected int getTitle() {
        return R.string.available_units;
    }

    public class UnitAvailableHolder extends RecyclerView.ViewHolder {
        final TextView title, price, subtitle;

        public UnitAvailableHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            price = (TextView) view.findViewById(R.id.price);
            subtitle = (TextView) view.findViewById(R.id.summary);
            // Every row sends its clicks to the fragment's single onClick.
            view.setOnClickListener(UnitAvailableFragment.this);
        }
    }

    private class UnitAvailableAdapter extends RecyclerView.Adapter<UnitAvailableHolder> {
        /**
         * The adapter keeps its own copy of the items; a null list gives an empty adapter.
         */
        private ArrayList<Unit> data = new ArrayList<>();

        private UnitAvailableAdapter(ArrayList<Unit> items) {
            if (items != null) {
                data.addAll(items);
            }
        }


        @Override
        public UnitAvailableHolder onCreateViewHolder(ViewGroup viewGroup, int showType) {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout
                    .unit_type_item, viewGroup, false);
            return new UnitAvailableHolder(v);
        }

        @Override
        public void onBindViewHolder(UnitAvailableHolder holder, int position) {
            Unit unit = data.get(position);
            holder.title.setText(getString(R.string.unit_number, unit.id));
            holder.price.setText(unit.getFormattedPrice(2));

            holder.subtitle.setText(unit.description);
            // The tag lets onClick find the Unit without needing the adapter position.
            holder.itemView.setTag(unit);
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

}
