/*
 * Binds one RecyclerView row that shows either a storage unit or a keypad, reusing the same four
 * text views for both. The constructor looks the views up once; setupUnit or setupKeypad is then
 * called for each bind, and each blanks the texts it does not fill so a recycled row keeps no text
 * from its previous item.
 */
package com.drasavel.storage.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.drasavel.storage.R;
import com.drasavel.storage.models.Keypad;
import com.drasavel.storage.models.Unit;

public class GatesHomeViewHolder extends RecyclerView.ViewHolder {


    public final TextView titleView, subtitleView;
    public final TextView topDetailView, subtitleDetailView;
    public final View mView;
    private final ConstraintLayout constraintLayout;
    private Context context;


    public GatesHomeViewHolder(View view, Context context) {
        super(view);
        mView = view;
        // Kept to load the background drawables in setupUnit.
        this.context = context;
        titleView = view.findViewById(R.id.title_text_view);
        subtitleView = view.findViewById(R.id.subtitle);
        topDetailView = (TextView) view.findViewById(R.id.top_detail);
        subtitleDetailView = view.findViewById(R.id.subtitle_detail_view);
        constraintLayout = view.findViewById(R.id.background);

    }

    public void setupUnit(Unit unit) {
        // For example, a unitName of "12" shows "Unit 12".
        titleView.setText(String.format("Unit %s", unit.unitName));
        subtitleView.setText("");
        subtitleDetailView.setText("");

        // A past-due unit gets "Pay Now", a red background and its balance after "Due: $" in
        // string form; otherwise the row turns green with no detail text.
        if (unit.isPastDue()) {
            topDetailView.setText("Pay Now");
            subtitleDetailView.setText(String.format("Due: $%s", unit.balance));
            constraintLayout.setBackground(context.getResources().getDrawable(R.drawable.red_button));
        } else {
            topDetailView.setText("");
            constraintLayout.setBackground(context.getResources().getDrawable(R.drawable.green_button));
        }
    }

    public void setupKeypad(Keypad keypad) {
        titleView.setText(keypad.name);
        // The access code is shown as the subtitle.
        subtitleView.setText(keypad.accessCode);
        topDetailView.setText("");
        subtitleDetailView.setText("");
    }


}
