/*
 * Shows one chosen storage unit before move-in, with its id, size, rent and description, then
 * fetches the move-in charges and lists them with a total. The RegistrationInfo from the arguments
 * is shared state: this screen writes the insurance id, the start and end dates, the move-in total
 * and the license photo URI into it, then hands it to the next fragment. Charges are requested
 * through setInsurancePolicy, sometimes after fetching insurance plans first. When costs arrive,
 * setMoveInCostData totals them and builds ChargesAdapter. The rent button then routes to
 * registration, terms, or license capture.
 */
package com.drasavel.storage.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.drasavel.storage.R;
import com.drasavel.storage.license.LicenseManager;
import com.drasavel.storage.models.Insurance;
import com.drasavel.storage.models.MoveInCost;
import com.drasavel.storage.models.RegistrationInfo;
import com.drasavel.storage.services.ApiService;
import com.drasavel.storage.views.CustomButton;
import com.drasavel.storage.views.FontUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnitDetailFragment extends BaseFragment implements LicenseManager.LicenseManagerCallback {
    /**
     * Passed as the tag on every setFragment call this screen makes.
     */
    private static final String TAG = "MoveInFragment";
    /**
     * Year-month-day pattern for the move_in_date option sent with the cost request.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private RecyclerView mCharges;
    private TextView mSize;
    private TextView mSqrFoot;
    private TextView mPrice;
    private TextView mMonthlyRent;
    private TextView mDescription;
    /**
     * Read from the arguments in onCreate and then filled in further here before it is passed to
     * each following fragment.
     */
    private RegistrationInfo mInfo;
    private TextView mTotal;
    /**
     * Null until a cost request succeeds. Because the instance is retained, a rebuilt view finds
     * it set and skips the request.
     */
    private List<MoveInCost> mMoveInCosts;
    /**
     * Bound only when the unit type is not excluded from insurance and the location offers it;
     * otherwise it stays null.
     */
    private CustomButton insuranceButton;
    LicenseManager licenseManager;
    private TextView unitText;


    /**
     * Stores the registration info under the key that onCreate reads back.
     */
    public static UnitDetailFragment getInstance(RegistrationInfo unitData) {
        UnitDetailFragment fragment = new UnitDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable("registration_info", unitData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInfo = getArguments().getParcelable("registration_info");
        licenseManager = new LicenseManager();
        // Retaining the instance keeps mInfo and mMoveInCosts across configuration changes, which
        // onCreateView relies on to avoid fetching the costs again.
        setRetainInstance(true);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.move_in_fragment, container, false);

        activityCallback.setActionBarTitle(R.string.move_in, true);

        // The rent-space view is shown only when service data is already stored.
        if (prefsHelper.hasServiceData()) {
            view.findViewById(R.id.rent_space).setVisibility(View.VISIBLE);
        }

        // Insurance is offered only when the type is not excluded and a location is present that
        // has insurance.
        if ( !mInfo.type.excludeFromInsurance
                && (mInfo.location != null && mInfo.location.haveInsurance) ) {

            insuranceButton = view.findViewById(R.id.insurance);
            insuranceButton.setVisibility(View.VISIBLE);
            insuranceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The insurance screen receives this fragment together with the shared
                    // registration info.
                    activityCallback.setFragment(InsuranceFragment.getInstance(UnitDetailFragment.this, mInfo),
                            true, TAG);
                }
            });
        }

        View rentButton = view.findViewById(R.id.rent);
        // The listener is attached only when a location exists, so mInfo.location is non-null
        // inside it.
        if(mInfo.location != null && mInfo.location.allowRentals){
            rentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dates come from the first move-in cost, so a tap does nothing until the
                    // cost list is loaded and non-empty.
                    if (mMoveInCosts == null || mMoveInCosts.isEmpty()) {
                        return;
                    }
                    mInfo.setStartDate(mMoveInCosts.get(0).startDate);
                    mInfo.setEndDate(mMoveInCosts.get(0).endDate);
                    // Red-lock locations must confirm a warning first; cancelling leaves the user
                    // here with the dates already copied into mInfo.
                    if(mInfo.location.redLock){
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                         builder.setTitle(R.string.app_name)
                                .setMessage(R.string.red_lock_message)
                                .setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        moveToNextFragment();
                                    }
                                }).show();
                    }else {
                        moveToNextFragment();
                    }
                }
            });
        }else {
            // INVISIBLE rather than GONE, so the button keeps its space in the layout.
            rentButton.setVisibility(View.INVISIBLE);
        }

        mCharges = (RecyclerView) view.findViewById(R.id.recycler_view);
        mSize = (TextView) view.findViewById(R.id.size);
        mSqrFoot = (TextView) view.findViewById(R.id.sqr_foot);
        mPrice = (TextView) view.findViewById(R.id.price);
        unitText = (TextView) view.findViewById(R.id.unit);
        mDescription = (TextView) view.findViewById(R.id.description);
        mTotal = (TextView) view.findViewById(R.id.total);
        mMonthlyRent = (TextView) view.findViewById(R.id.monthly_rent);

        // Builds a bold "unit" label followed by the unit id in the regular font, joined by a
        // space.
        SpannableString spannedUnit = FontUtils.setStyleSpan(getActivity(), getString(R.string.unit), 0, getString(R.string.unit).length(), R.font.metropolis_bold, 16, Typeface.BOLD);
        SpannableString spannedUnitId = FontUtils.setStyleSpan(getActivity(), mInfo.unit.unitId, 0, mInfo.unit.unitId.length(), R.font.metropolis_regular, 16, Typeface.NORMAL);
        CharSequence cs = TextUtils.concat(spannedUnit, " ", spannedUnitId);

        unitText.setText(cs);
        mDescription.setText(mInfo.type.description);


        // The rent is stored as a string and must parse as a number here, or parseDouble throws.
        double unit_price = Double.parseDouble(mInfo.unit.rent);
        mPrice.setText(getString(R.string.price, unit_price));

        SpannableString spannedRent = FontUtils.setStyleSpan(getActivity(), getString(R.string.price, unit_price), 0, getString(R.string.price, unit_price).length(), R.font.metropolis_bold, 16, Typeface.BOLD);
        SpannableString spannedMonthlyRent = FontUtils.setStyleSpan(getActivity(), getString(R.string.monthly_rent), 0, getString(R.string.monthly_rent).length(), R.font.metropolis_regular, 16, Typeface.NORMAL);
        CharSequence csRent = TextUtils.concat(spannedRent, " ", spannedMonthlyRent);

        mMonthlyRent.setText(csRent);

        setUnitTypeData();

        // Three cases: costs already loaded are redrawn at once, an insurance-eligible unit
        // fetches plans first, and any other unit requests costs with no plan.
        if (mMoveInCosts != null) {
            setMoveInCostData();
        } else if ( !mInfo.type.excludeFromInsurance
                && (mInfo.location != null && mInfo.location.haveInsurance) ) {

            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.loading));
            dialog.show();

            ApiService.getInsurances((insurances, error) -> {
                dialog.dismiss();
                // The user may have left the screen before the plans arrived.
                if (getActivity() == null) {
                    return;
                }
                if (insurances != null) {
                    // The first plan in the returned list becomes the selected one.
                    setInsurancePolicy(insurances.get(0));
                } else {
                    setInsurancePolicy(null);
                }
            });
        } else {
            setInsurancePolicy(null);
        }


        return view;
    }

    /**
     * Routes the user onward: without a stored user to registration, with e-sign at the location
     * to license capture, and otherwise to the terms screen.
     */
    public void moveToNextFragment(){
        if (!prefsHelper.hasUser()) {
            activityCallback.setFragment(RegisterFragment.getInstance(mInfo), true, TAG);
        } else {
            if(mInfo.location.hasEsign){
                // User logged in.
                licenseManager.attemptGetLicense(this);
            }else {
                activityCallback.setFragment(TermsFragment.getInstance(mInfo), true, TAG);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful image capture continues; a cancelled capture or any other request code
        // is ignored.
        if (requestCode == LicenseManager.REQUEST_IMAGE_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                licenseManager.onPictureTaken(getActivity(), this);
            }
        }
    }

    @Override
    public void openCreditCardFragment(String licensePhotoUri) {
        // The photo URI is kept in mInfo so the rent screen receives it with the rest of the
        // registration.
        mInfo.licensePhotoUri = licensePhotoUri;
        activityCallback.setFragment(RentUnitFragment.getInstance(mInfo), true, TAG);
    }

    /**
     * A null plan leaves mInfo.insuranceId as it was, so a previously chosen id is still sent with
     * the request.
     */
    public void setInsurancePolicy(Insurance insurance) {
        if (insurance != null) {
            mInfo.insuranceId = String.valueOf(insurance.id);
        }

        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.loading));
        dialog.show();

        // The move-in date is always today, in the device's default time zone.
        String moveInDate = FORMAT.format(new Date());
        HashMap<String, String> options = new HashMap<>();
        options.put("unit_type_id" , String.valueOf(mInfo.type.id));
        options.put("move_in_date" , moveInDate);
        options.put("unit_id" , mInfo.unit.id);

        // insurance_id is added only when an id is set; an empty or null id sends no insurance
        // option.
        if(!TextUtils.isEmpty(mInfo.insuranceId)) {
            options.put("insurance_id" , mInfo.insuranceId);
        }

        ApiService.getMoveInCosts(mInfo.unit, options, (moveInCosts, error) -> {
            dialog.dismiss();
            // On failure the dialog closes and the earlier cost list, if any, stays in place.
            if (moveInCosts != null) {
                mMoveInCosts = moveInCosts;
                setMoveInCostData();

                // A plan with id 0 counts as no plan. Its coverage string is parsed as a number
                // before it is formatted for the button.
                if(insurance != null && insurance.id != 0) {
                    insuranceButton.setText( String.format("Covers up to %s", MoveInCost.formatAmount(Double.parseDouble(insurance.coverage), 2)) );
                }
                else {
                    // The null check covers units where the insurance button was never bound.
                    if(insuranceButton != null) insuranceButton.setText(R.string.change_insurance_plan);
                }
            }
        });
    }

    private void setMoveInCostData() {
        // moveInTotal keeps the float sum rounded to cents, while the screen shows two decimals.
        // For example, 50 + 9.5 is stored as 59.5 and shown as 59.50.
        float total = 0;
        for (MoveInCost moveInCost : mMoveInCosts) {
            total += moveInCost.amount;
        }
        mInfo.moveInTotal = String.valueOf(Math.round(total * 100) / 100.0);
        // The currency code follows the location: CAD for Canadian locations, USD otherwise.
        String country = prefsHelper.isCanadianLocation() ? "CAD" : "USD";
        // The screen shows the unrounded float sum, formatted to two decimals.
        mTotal.setText(MoveInCost.formatAmount( total, 2, country));
        mCharges.setAdapter(new ChargesAdapter(mMoveInCosts));
    }

    private void setUnitTypeData() {
        mSize.setText(getString(R.string.size, mInfo.unit.width, mInfo.unit.length));
        mSqrFoot.setText(getString(R.string.sqr_foot, mInfo.unit.getSqrFoot()));
    }

    /**
     * Lists one row per charge, then two summary rows after them.
     */
    private class ChargesAdapter extends RecyclerView.Adapter<ChargesHolder> {


        /**
         * Rows come from this copy of the given list. A null list yields no charge rows, but the
         * summary rows remain.
         */
        private List<MoveInCost> data = new ArrayList<>();
        /**
         * These sums are taken once over all charges here. The summary rows read them.
         */
        private Double totalTax=0.0, totalDiscount=0.0;


        private ChargesAdapter(List<MoveInCost> data) {
            if (data != null) {
                this.data.addAll(data);
            }
            for (MoveInCost moveInCost : this.data) {
                totalTax += moveInCost.tax;
                totalDiscount += moveInCost.discount;
            }
        }

        @Override
        public UnitDetailFragment.ChargesHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.move_in_item, parent, false);
            return new ChargesHolder(itemView);
        }

        @Override
        public void onBindViewHolder(UnitDetailFragment.ChargesHolder holder, int position) {
            // Positions at or past the charge count are summary rows. With 3 charges, tax 5 and
            // discount 2, row 3 shows tax and row 4 shows the negated discount. With tax 0 and
            // discount 2, row 3 shows the discount and row 4 is blank. With tax 5 and discount 0,
            // row 3 shows tax and row 4 is blank.
            if(position >= data.size()) {
                String leftHand = "";
                String rightHand = "";

                if(totalTax > 0 && position == data.size()) {
                    leftHand = prefsHelper.isCanadianLocation() ? "GST Included:" : "Tax Included:" ;
                    rightHand = MoveInCost.formatAmount(totalTax, 2);
                } else if(totalTax == 0 && totalDiscount > 0 && position == data.size()) {
                    leftHand = "Total includes discount:" ;
                    // Discounts are shown as negative amounts.
                    rightHand = MoveInCost.formatAmount(-totalDiscount, 2);
                } else if(totalTax > 0 && totalDiscount > 0) {
                    leftHand = "Total includes discount:" ;
                    rightHand = MoveInCost.formatAmount(-totalDiscount, 2);
                }

                SpannableString left = FontUtils.setStyleSpan(getActivity(), leftHand, 0, leftHand.length(), R.font.metropolis_bold, 16, Typeface.BOLD);
                SpannableString right = FontUtils.setStyleSpan(getActivity(), rightHand, 0, rightHand.length(), R.font.metropolis_regular, 16, Typeface.NORMAL);
                CharSequence cs = TextUtils.concat(left, " ", right);

                holder.mTitle.setText(cs);
                return;
            }

            // Regular rows pair the charge description in bold with its amount formatted to two
            // decimals.
            MoveInCost moveInCost = data.get(position);

            String desc = getString(R.string.description, moveInCost.description);
            String amount = moveInCost.formattedAmount(2);

            SpannableString leftHand = FontUtils.setStyleSpan(getActivity(), desc, 0, desc.length(), R.font.metropolis_bold, 16, Typeface.BOLD);
            SpannableString rightHand = FontUtils.setStyleSpan(getActivity(), amount, 0, amount.length(), R.font.metropolis_regular, 16, Typeface.NORMAL);
            CharSequence cs = TextUtils.concat(leftHand, " ", rightHand);

            holder.mTitle.setText(cs);
        }

        @Override
        public int getItemCount() {
            // Two extra rows for the tax and discount summaries.
            return data.size() + 2;
        }
    }

    /**
     * Holds the single text view that shows each charge or summary row.
     */
    public class ChargesHolder extends RecyclerView.ViewHolder {
        final TextView mTitle;

        public ChargesHolder(View itemView) {
            super(itemView);
            mTitle = (TextView) itemView.findViewById(R.id.title);
        }
    }
}
