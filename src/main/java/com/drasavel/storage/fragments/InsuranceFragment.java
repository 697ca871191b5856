/*
 * Lets the user pick an insurance policy during a rental. The registration info comes in through
 * the arguments, the header shows the location's policy text, and the list is filled either from
 * the cached mPolicies or from ApiService.getInsurances. Tapping a row hands that policy to the
 * target UnitDetailFragment and pops this fragment off the back stack.
 */
package com.drasavel.storage.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.drasavel.storage.R;
import com.drasavel.storage.models.Insurance;
import com.drasavel.storage.models.RegistrationInfo;
import com.drasavel.storage.services.ApiService;

import java.util.ArrayList;
import java.util.List;

public class InsuranceFragment extends ListFragment {

    /**
     * The list is cached once loaded, so setupViews reuses it instead of requesting again. If a
     * decline row was inserted, the cached list keeps it.
     */
    public List<Insurance> mPolicies;
    private RegistrationInfo mInfo;

    public static InsuranceFragment getInstance(UnitDetailFragment target, RegistrationInfo info) {
        InsuranceFragment fragment = new InsuranceFragment();
        // The target is read back in the row click handler, which casts it to UnitDetailFragment.
        // The request code 1234 is not read anywhere in this class.
        fragment.setTargetFragment(target, 1234);
        Bundle args = new Bundle();
        args.putParcelable("registration_info", info);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getTitle() {
        return R.string.insurance_fragment_title;
    }

    @Override
    protected void setupArgs() {
        mInfo = getArguments().getParcelable("registration_info");
    }

    @Override
    protected void setupViews(View view) {
        setHeaderData(getString(R.string.insurance_fragment_sub_title), mInfo.location.insurancePolicy);
        if (mPolicies != null) {
            mRecyclerView.setAdapter(new InsuranceAdapter(mPolicies));
        } else {
            ApiService.getInsurances((insurances, error) -> {
                if (insurances != null) {
                    mPolicies = insurances;
                    // When the location does not require insurance, a decline row with zero
                    // premium is inserted at index 0, so it appears at the top of the list.
                    if (!mInfo.location.requireInsurance) {
                        Insurance decline = new Insurance();
                        decline.coverage = "Decline Protection";
                        decline.description = "0";
                        decline.premium = 0d;
                        mPolicies.add(0, decline);
                    }
                    mRecyclerView.setAdapter(new InsuranceAdapter(mPolicies));
                } else {
                    // On failure, mRecyclerView.onComplete is called with false and no adapter is
                    // set.
                    mRecyclerView.onComplete(false);
                }
            });
        }
    }

    public class InsuranceHolder extends RecyclerView.ViewHolder {

        final TextView mTitle;
        final TextView mSummary;
        final TextView mPrice;

        public InsuranceHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.title);
            mSummary = itemView.findViewById(R.id.summary);
            mPrice = itemView.findViewById(R.id.price);
        }
    }

    private class InsuranceAdapter extends RecyclerView.Adapter<InsuranceHolder> {

        private List<Insurance> data = new ArrayList<>();

        private InsuranceAdapter(List<Insurance> insurances) {
            // The adapter copies the entries into its own list, so later additions to mPolicies do
            // not reach it.
            if (insurances != null) {
                data.addAll(insurances);
            }
        }

        @Override
        public InsuranceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new InsuranceHolder(LayoutInflater.from(getActivity()).inflate(R.layout.unit_type_item, parent, false));
        }

        @Override
        public void onBindViewHolder(InsuranceHolder holder, int position) {
            final Insurance insurance = data.get(position);
            // Rows with id 0 show only the coverage text, in red, with no summary or price. The
            // decline row is built without setting an id.
            if (insurance.id == 0) {
                holder.mTitle.setText(insurance.coverage);
                holder.mSummary.setText(null);
                holder.mPrice.setText(null);
                holder.mTitle.setTextColor(ResourcesCompat.getColor(getResources(), R.color.red, getActivity().getTheme()));

            } else {
                // Other rows must hold a numeric coverage string, because it is parsed with
                // Double.parseDouble before being formatted through covers_up_to.
                holder.mTitle.setText(getString(R.string.covers_up_to, Double.parseDouble(insurance.coverage)));
                holder.mSummary.setText(insurance.description);
                holder.mPrice.setText(getString(R.string.rate, insurance.premium));
                holder.mTitle.setTextColor(ResourcesCompat.getColor(getResources(), R.color.dull_blue, getActivity().getTheme()));
            }
            // View holders are reused, so the tag and click listener are replaced on every bind to
            // match the current row.
            holder.itemView.setTag(insurance);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((UnitDetailFragment) getTargetFragment()).setInsurancePolicy(insurance);
                    // Once the choice is stored on the target, popping the back stack returns to
                    // the screen that opened the list.
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }
}
