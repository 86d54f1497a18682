/*
 * Computes, for a gas mix the user types, the deepest depth at which oxygen stays within the
 * partial-pressure limit from the pref_max_pressure preference, and the equivalent air depth
 * there. onActivityCreated reads the limit once and wires up two controls. The gas spinner fills
 * in 21 and hides the oxygen field for air. The button handler parses the oxygen percentage, runs
 * calcMaxDepth then calcEAD, and writes both whole numbers into the result views. Bad input turns
 * the field red and shows a warning dialog instead.
 */
package org.android.easydiver;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

public class CalcDives extends Fragment {
    private EditText mOxygenPercent;
    private Spinner mGasType;
    /**
     * Oxygen partial-pressure limit, read once in onActivityCreated, so a changed preference only
     * takes effect when the fragment is set up again.
     */
    private float mMaxPressure;
    // the number of moles of nitrogen in air is 0.79–0.80
    private final int NITROGEN_PORTION = 79;
    /**
     * Last spinner position; only compared against DivePad.TYPE_AIR inside the listener.
     */
    private int mGasTypePosition;


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflated without attaching, because the fragment framework adds the returned view to
        // container itself.
        View v = inflater.inflate(R.layout.calc_dives, container, false);

        return v;
    }

    /**
     * Sets up the gas type selector and the calculation button.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restore preferences
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The preference is stored as a string; a non-numeric value or any other failure while
            // reading it falls back to 1.6 in the catch.
            mMaxPressure = Float.parseFloat(settings.getString("pref_max_pressure", "1.6"));
        } catch (Exception e) {
            mMaxPressure = 1.6f;
        }

        mOxygenPercent = (EditText) getView().findViewById(R.id.calc_oxygen_percent);
        mGasType = (Spinner) getView().findViewById(R.id.calc_gas_type);

        // ArrayAdapter from Resources
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.gas_mix_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mGasType.setAdapter(adapter);

        // Listener
        mGasType.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                mGasTypePosition = pos;

                View oxygenLabel = getActivity().findViewById(R.id.label_oxygen_percent);
                // Air is fixed at 21 percent, so the field is filled and then hidden; the text
                // must be set because onClick always parses this field.
                if (mGasTypePosition == DivePad.TYPE_AIR) {
                    mOxygenPercent.setText("21");
                    oxygenLabel.setVisibility(View.GONE);
                    mOxygenPercent.setVisibility(View.GONE);
                } else {
                    mOxygenPercent.setVisibility(View.VISIBLE);
                    oxygenLabel.setVisibility(View.VISIBLE);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Listener
        Button resB = (Button) getView().findViewById(R.id.calc_view_result);
        resB.setOnClickListener(new OnClickListener() {

            private int calcMaxDepth (int fraction) {
                // The limit times 1000, over the integer percent, gives the absolute depth plus
                // the surface, which the minus 10 removes; for example 1.6 and 32 give 1600 / 32 -
                // 10 = 40. The cast truncates toward zero.
                return (int) (mMaxPressure * 1000F / fraction - 10f);
            }

            private int calcEAD (int fraction, int maxDepth) {
                // Scales the absolute depth (maxDepth + 10) by the mix's nitrogen share over
                // NITROGEN_PORTION, with truncating integer division. For 32 percent at 40 this is
                // 68 * 50 / 79 = 43, minus 10 gives 33; for 21 percent it returns maxDepth
                // unchanged.
                return ((100 - fraction) * (maxDepth + 10) / NITROGEN_PORTION - 10);
            }

            @Override
            public void onClick(View v) {
                try {
                    // An empty or non-numeric field throws NumberFormatException, a subclass of
                    // IllegalArgumentException, which sends it to the warning branch.
                    int fraction = Integer.parseInt(mOxygenPercent.getText().toString());
                    // With 0 percent the float division yields infinity, which the cast turns into
                    // Integer.MAX_VALUE; no exception occurs until the range check below.
                    int maxDepth = calcMaxDepth(fraction);
                    int maxEAD = calcEAD(fraction, maxDepth);

                    // The checks run after both values are computed. A non-positive depth or a
                    // fraction outside 1..100 is reported the same way as unparsable input.
                    if ((maxDepth <= 0) || (fraction > 100) || (fraction <= 0)) {
                        throw new IllegalArgumentException();
                    } else {
                        // Clears the red colour left by an earlier failed attempt.
                        mOxygenPercent.setTextColor(Color.BLACK);
                    }

                    TextView textViewer = (TextView) getView().findViewById(R.id.max_mod);
                    textViewer.setText(Integer.toString(maxDepth));

                    textViewer = (TextView) getView().findViewById(R.id.max_ead);
                    textViewer.setText(Integer.toString(maxEAD));
                } catch (IllegalArgumentException e) {
                    mOxygenPercent.setTextColor(Color.RED);
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.string_warn)
                            .setTitle(R.string.app_name)
                            .setIcon(R.drawable.ic_launcher)
                            .setPositiveButton(getString(android.R.string.ok), null).show();
                } catch (Exception e) {
                    // Other failures are ignored
                }

            }
        });

    }
}
