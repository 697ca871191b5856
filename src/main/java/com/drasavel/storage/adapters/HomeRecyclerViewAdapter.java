/*
 * Builds the home screen's action rows once, in the constructor, from the location's flags and the
 * primary unit, storing titles and subtitles as parallel lists. Binding switches on the row's
 * title to fill date and amount details from the Balance and to attach the matching listener
 * callback. Dates are parsed with IN_FORMAT and shown as MM/dd/yyyy, and any parse failure leaves
 * the detail empty. The set of rows does not change after construction.
 */
package com.drasavel.storage.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.drasavel.storage.R;
import com.drasavel.storage.models.Balance;
import com.drasavel.storage.models.Location;
import com.drasavel.storage.models.Unit;
import com.drasavel.storage.viewholders.HomeViewHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HomeRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final SimpleDateFormat IN_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    private static final SimpleDateFormat OUT_FORMAT = new SimpleDateFormat("MM/dd/yyyy");

    private final int VIEW_TYPE_ROW = 100;

    /**
     * titles and subtitles stay index-aligned: every branch in the constructor adds to both lists,
     * one entry each.
     */
    private List<String> titles;
    private List<String> subtitles;
    private OnClickedInteractionListener mListener;
    private Context context;

    /**
     * These strings are both the displayed titles and the switch labels in onBindViewHolder. They
     * are final fields initialised with literals, which makes them constants usable as case
     * labels, so changing one text changes both roles.
     */
    private final String payBillTitle = "Pay Bill";
    private final String moveInTitle = "Rent Unit/Pricing";
    private final String moveOutTitle = "Move Out Notice";
    private final String openGateTitle = "Open Gate";
    private final String openUnitTitle = "Open Unit";
    private final String reportTitle = "Report Issue";
    private final String addUnitTitle = "Add Unit";

    private Balance balance;
    private Unit unit;

    public HomeRecyclerViewAdapter(Location location, Balance balance, Unit primaryUnit, OnClickedInteractionListener listener, Context context) {
        this.mListener = listener;
        this.context = context;
        this.balance = balance;
        this.unit = primaryUnit;

        // Example: with a primary unit and a location allowing rentals, move-out and with a fence,
        // the rows are Pay Bill, Rent Unit/Pricing, Move Out Notice, Open Gate, Report Issue. With
        // no unit and rentals allowed, they are Rent Unit/Pricing and Add Unit.
        boolean hasUnit = primaryUnit != null;
        titles = new ArrayList<>();
        subtitles = new ArrayList<>();

        if (hasUnit) {
            titles.add(payBillTitle);
            subtitles.add("Amount Due");
        }

        if (location.allowRentals) {
            titles.add(moveInTitle);
            subtitles.add("Date moved in");
        }

        // Move-out also requires the unit's primary flag.
        if (hasUnit && location.allowMoveOut && primaryUnit.primary) {
            titles.add(moveOutTitle);
            subtitles.add("Paid through");
        }

        if (location.fencePresent && hasUnit) {
            titles.add(openGateTitle);
            subtitles.add("Access Available");
        }

        // Exactly one of these two rows is always added, so the list holds at least one row.
        if (hasUnit) {
            titles.add(reportTitle);
            subtitles.add("Send pic to management");
        } else {
            titles.add(addUnitTitle);
            subtitles.add("Add a rented unit");
        }
    }

    /**
     * View Methods
     */

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.home_view_holder, parent, false);
        return new HomeViewHolder(view, context);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final HomeViewHolder homeHolder = (HomeViewHolder) holder;

        final String title = titles.get(position);
        String subtitle = subtitles.get(position);
        homeHolder.titleView.setText(title);
        homeHolder.subtitleView.setText(subtitle);

        // A title matching no case is left with only its title and subtitle set and no click
        // listener.
        switch (title) {
            case payBillTitle:
                homeHolder.topDetailView.setText(dueDate());
                homeHolder.bottomDetailView.setText(amountDue());

                homeHolder.mView.setOnClickListener(view -> mListener.onPayBilLClicked());
                break;

            case moveInTitle:
                // Without a move-in date the row's subtitle is reworded as an offer to rent.
                if (balance.moveInDate != null) {
                    homeHolder.bottomDetailView.setText(movedInDate());
                } else {
                    homeHolder.subtitleView.setText("Rent a new Storage Unit");
                }

                homeHolder.mView.setOnClickListener(view -> mListener.onMoveInClicked());
                break;

            case moveOutTitle:
                homeHolder.bottomDetailView.setText(moveOutDate());

                homeHolder.mView.setOnClickListener(view -> mListener.onMoveOutClicked());
                break;

            case openGateTitle:
                try {
                    // The row counts as past due only when the current time is after the
                    // paid-through instant and the balance is positive. A null or unparsable date
                    // throws and is swallowed, leaving the colours and checkmark as the layout
                    // sets them.
                    long paidThroughTime = IN_FORMAT.parse(balance.paidThroughDate).getTime();
                    if (System.currentTimeMillis() > paidThroughTime && balance.totalBalance > 0) {
                        // past due
                        homeHolder.subtitleView.setText("Account past due");
                        homeHolder.subtitleView.setTextColor(Color.RED);
                        homeHolder.titleView.setTextColor(Color.RED);
                        homeHolder.checkmarkView.setVisibility(View.GONE);
                    } else if (unit.accessCode != null) {
                        // access available
                        homeHolder.subtitleView.setText(context.getString(R.string.access_available, unit.accessCode));
                        homeHolder.subtitleView.setTextColor(Color.WHITE);
                        homeHolder.titleView.setTextColor(Color.WHITE);
                        homeHolder.checkmarkView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    // nothing
                }

                homeHolder.mView.setOnClickListener(view -> mListener.onOpenGateClicked());
                break;

            case reportTitle:
                homeHolder.mView.setOnClickListener(view -> mListener.onReportIssueClicked());
                break;

            case addUnitTitle:
                homeHolder.mView.setOnClickListener(view -> mListener.onAddUnitClicked());
                break;
        }
    }

    @Override
    public int getItemCount() {
        return titles.size();
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_ROW;
    }

    /**
     * Generate text
     */

    private String movedInDate() {
        try {
            Date date = IN_FORMAT.parse(balance.moveInDate);
            return OUT_FORMAT.format(date);
        } catch (Exception e) {
            return "";
        }
    }

    private String dueDate() {
        try {
            Date date = IN_FORMAT.parse(balance.paidThroughDate);
            // One day is 86,400,000 ms, so the due date shown is the day after the paid-through
            // instant, formatted in the default time zone.
            Date dueDate = new Date(date.getTime() + TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));
            return String.format("Due %s", OUT_FORMAT.format(dueDate));
        } catch (Exception e) {
            return "";
        }
    }

    private String moveOutDate() {
        try {
            Date date = IN_FORMAT.parse(balance.paidThroughDate);
            return OUT_FORMAT.format(date);
        } catch (Exception e) {
            return "";
        }
    }

    private String amountDue() {
        double amount;

        // A null advancePayment counts as false, so only an explicit true shows 0.
        if (balance.advancePayment == null || !balance.advancePayment) {
            amount = balance.totalBalance;
        } else {
            // advance payment: nothing due
            amount = 0;
        }

        // The amount is formatted through the R.string.price resource, which receives the double
        // as its format argument.
        return context.getString(R.string.price, amount);
    }

    /**
     * Interface
     */

    public interface OnClickedInteractionListener {
        void onPayBilLClicked();
        void onMoveInClicked();
        void onMoveOutClicked();
        void onOpenGateClicked();
        void onReportIssueClicked();
        void onAddUnitClicked();
    }
}
