/*
 * Looks up a customer by a location code, either typed and confirmed with the keyboard's Done
 * action or passed in through showCustomerId. getCustomer sends the code to ApiService. Its
 * callback can do one of three things: show a forced-update dialog, store the customer in
 * prefsHelper and in the field, or show an invalid-code alert.
 */
package com.drasavel.storage.fragments;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.drasavel.storage.R;
import com.drasavel.storage.models.Customer;
import com.drasavel.storage.services.ApiService;

public class AggregatorCodeFragment extends BaseFragment {

    private EditText codeField;
    private Button locationCodeButton;

    private Customer customer;

    public static AggregatorCodeFragment getInstance() {
        return new AggregatorCodeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_aggregator_code, container, false);
        codeField = (EditText) view.findViewById(R.id.code_field);
        // Done looks up the typed code.
        codeField.setOnEditorActionListener((v, actionId, event) -> {
            // Only Done triggers the lookup, but returning true consumes every editor action,
            // including non-Done ones.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                getCustomer(v.getText().toString());
            }
            return true;
        });

        return view;
    }

    /**
     * The code is shown in the field and looked up right away, with no Done action needed.
     */
    public void showCustomerId(String qr) {
        codeField.setText(qr);
        getCustomer(qr);
    }

    private void getCustomer(String aggregatorCode) {
        ApiService.getCustomer(aggregatorCode, (customer, error, updateRequired) -> {
            // The update check comes first and ends the callback, so even a returned customer is
            // ignored when an update is required.
            if (updateRequired) {
                showForceUpdate();
                return;
            }

            if (customer != null) {
                prefsHelper.setCustomer(customer);
                this.customer = customer;
                prefsHelper.hasLocation();
            } else {
                showAlertDialog("Location code is in-valid.");
            }
        });
    }

    private void showForceUpdate() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle("Update Required");
        alertDialog.setMessage("There is a new update that needs to be installed before you can continue.");

        alertDialog.setPositiveButton("Update Now",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String packageName = getActivity().getPackageName();
                        try {
                            // The market scheme opens the store app. If no app can handle it,
                            // ActivityNotFoundException falls back to the store's web page for the
                            // same package name.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException ex) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }
                    }
                });

        AlertDialog alert = alertDialog.create();
        alert.show();
    }
}
