/*
 * Lets the user choose between two media players and stores the choice as the int "Player" in
 * preferences. Opening the dialog already writes 1, so the value resets to 1 each time, even if
 * the dialog is closed without pressing the button. The button writes 1 for the first radio button
 * and 2 for any other state.
 */
package com.cyvelin.max.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;

import com.cyvelin.max.R;

/**
 * DialogFragment letting the user pick the media player to use.
 */
public class PlayerOptionDialogFragment extends DialogFragment {

	public Dialog pDialog;
	public Button btnInstall;
	public RadioGroup mRadioGroup;
	public ProgressDialog pg;
	
    public PlayerOptionDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

    	pg = new ProgressDialog(getActivity());
    	
        pDialog = new Dialog(getActivity());
        pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pDialog.setContentView(R.layout.fragment_option_dialog);

        btnInstall = (Button) pDialog.findViewById(R.id.btn_install);
        mRadioGroup = (RadioGroup) pDialog.findViewById(R.id.radio_group);
        
        SharedPreferences pref = getActivity().getSharedPreferences("MyPrefsFile18",
				Context.MODE_PRIVATE);
        
        // Kept final so the click listener reuses the same editor for its write.
        final SharedPreferences.Editor editor = pref.edit();
        editor.putInt("Player", 1);
		editor.commit();
        
        btnInstall.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Any other checked id, including no selection (-1), stores 2.
				if (mRadioGroup.getCheckedRadioButtonId() == R.id.radio_media1) {
					editor.putInt("Player", 1);
				}
				else {
					editor.putInt("Player", 2);
				}
				editor.commit();
				// The choice is committed before the dialog closes, so it is saved even though
				// nothing is returned to the caller.
				pDialog.dismiss();
			}
		});
        
        return pDialog;
    }
    
    
}
