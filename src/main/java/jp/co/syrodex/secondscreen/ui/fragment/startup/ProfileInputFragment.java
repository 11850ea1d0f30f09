/*
 * Collects a gender, a birth year and an area of residence on a profile screen, then hands them to
 * StartupActivity for confirmation. onCreateView inflates the layout, fills two spinners and wires
 * the listeners. Those listeners and checkGender write each pick into static fields, which
 * onCreate clears and onResume reapplies to the widgets. The submit listener checks those fields
 * and either shows one toast listing every missing choice or passes the labels and codes to
 * showProfileConfirmation. Because the selections are static, every instance of the class shares
 * them, and they outlive any single view.
 */
package jp.co.syrodex.secondscreen.ui.fragment.startup;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.ui.activity.StartupActivity;
import jp.co.syrodex.secondscreen.ui.fragment.base.BaseFragment;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.IgnoreWhen;

@EFragment
public class ProfileInputFragment extends BaseFragment{

	View mRootLayout;
	
	TextView titleText;

	/**
	 * Static so the choice survives the view being rebuilt; onResume reads it to redraw the radio
	 * images. -1 means nothing has been chosen yet.
	 */
	public static int selectGender = -1;	// 1: male, 2: woman, -1: not selected
	public static final int GENDER_MALE = 1;
	public static final int GENDER_WOMAN = 2;
	LinearLayout profile_edit_gender_male;
	LinearLayout profile_edit_gender_woman;
	ImageView profile_edit_gender_male_img;
	ImageView profile_edit_gender_woman_img;
	/**
	 * Label written by checkGender; submit treats null as "gender not chosen" and compares it
	 * against the male label to derive gender_code.
	 */
	public static String selectGender_str;
	
	Spinner profile_edit_year_of_birth_spinner;
	public static String selectYearOfBirth;
	/**
	 * Position in the birth-year spinner. Position 0 is the placeholder, so position p maps to
	 * year 1929 + p.
	 */
	public static int selectYearOfBirth_pos;
	SpinnerAdapter mSpinnerAdapterBirth;
	Spinner profile_edit_address_spinner;
	public static String selectAddress_str;
	/**
	 * Integer parsed from valueList at the same index as the chosen keyList entry.
	 */
	public static int selectAddress_code;
	public static int selectAddress_pos;
	/**
	 * keyList and valueList are parallel arrays: keyList supplies the spinner labels and valueList
	 * the codes at matching indexes. Both resources must therefore have the same length and order.
	 */
	String[] keyList;
	String[] valueList;

	
	ImageView profile_edit_submit_button;
	
	/**
	 * Kept so that a new validation toast can cancel one that is still showing.
	 */
	Toast mToast;
	
 
  	@Override
    public void onCreate(Bundle aSavedInstanceState) {
    	super.onCreate(aSavedInstanceState);
    	// Resets every shared selection whenever a fragment is created, so picks from an earlier
    	// instance don't carry over. onResume then finds no gender to restore.
    	selectGender_str = null;
    	selectGender = -1;
    	selectYearOfBirth = null;
    	selectYearOfBirth_pos = 0;
    	selectAddress_str = null;
    	selectAddress_code = 0;
    	selectAddress_pos = 0;
    }
  	/**
  	 * onCreateView builds new spinners and radio images each time, so the saved picks are pushed
  	 * back into them here. This relies on onCreateView having run first.
  	 */
  	@Override
  	public void onResume(){
  		super.onResume();
  		
  		// restore the previous selections
  		if(selectGender!=-1){
  			checkGender(selectGender);
  		}
  		
  		if(selectYearOfBirth!=null){
  			profile_edit_year_of_birth_spinner.setSelection(selectYearOfBirth_pos);
  		}
  		if(selectAddress_code!=-1){
  			profile_edit_address_spinner.setSelection(selectAddress_pos);
  		}
  		
  	}
  	
	@Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aViewGroup,
        Bundle aSavedInstanceState) {


		mRootLayout = aInflater.inflate(R.layout.setup_app_profile_edit, aViewGroup, false);

		// title bar
		titleText = (TextView) mRootLayout.findViewById(R.id.titlebar_txt_title);
		// The title bar's back button is hidden on this screen.
		ImageButton backButton = (ImageButton) mRootLayout.findViewById(R.id.titlebar_btn_back);
		backButton.setVisibility(View.GONE);
		titleText.setText("\u30d7\u30ed\u30d5\u30a3\u30fc\u30eb\u767b\u9332");
		
		profile_edit_gender_male = (LinearLayout) mRootLayout.findViewById(R.id.profile_edit_gender_male);
		profile_edit_gender_male_img = (ImageView)mRootLayout.findViewById(R.id.profile_edit_gender_male_img);
		profile_edit_gender_woman = (LinearLayout) mRootLayout.findViewById(R.id.profile_edit_gender_woman);
		profile_edit_gender_woman_img = (ImageView)mRootLayout.findViewById(R.id.profile_edit_gender_woman_img);
		

		profile_edit_year_of_birth_spinner = (Spinner)mRootLayout.findViewById(R.id.profile_edit_year_of_birth_spinner);
		profile_edit_address_spinner = (Spinner)mRootLayout.findViewById(R.id.profile_edit_address_spinner);
		
		profile_edit_submit_button = (ImageView) mRootLayout.findViewById(R.id.profile_edit_submit_button);
    	
		// address spinner
	    keyList = getResources().getStringArray(R.array.prefectures_str);
	    valueList = getResources().getStringArray(R.array.prefectures_value);
  
        SpinnerAdapter adapter = new SpinnerAdapter(getActivity(), R.layout.spinner, keyList);
        adapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
        profile_edit_address_spinner.setAdapter(adapter);  
        
        // birth year spinner: a placeholder entry followed by 1930 to the current year
        Calendar cal = Calendar.getInstance();
        // The year list is built from the device clock whenever the view is created. If nowYear
        // were 1935, the list would hold 7 entries: the placeholder plus 1930 through 1935.
        int nowYear = cal.get(Calendar.YEAR);
        List<String> birthYearNameList = new ArrayList<String>();
        birthYearNameList.add("\u9078\u629e\u3057\u3066\u304f\u3060\u3055\u3044");
        for(int y=1930;y<=nowYear;y++){
        	birthYearNameList.add(Integer.toString(y)+"\u5e74");
        }
	    
  		SpinnerAdapter birthAdapter = new SpinnerAdapter(getActivity(), R.layout.spinner, birthYearNameList);
  		birthAdapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
  		profile_edit_year_of_birth_spinner.setAdapter(birthAdapter);
  		
  		
        // click listeners
    	profile_edit_gender_male.setOnClickListener(genderClickListener);
    	profile_edit_gender_woman.setOnClickListener(genderClickListener);
        // Stores both the label and its position; submit and onResume use the position rather than
        // the label.
        profile_edit_year_of_birth_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	 
            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
            	selectYearOfBirth = (String)parent.getItemAtPosition(position);
            	selectYearOfBirth_pos = position;
            }
 
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
 
            }
        });
        profile_edit_address_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
       	 
            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
				selectAddress_str = (String)parent.getItemAtPosition(position);
				// Looks up the code at the same index in valueList. Each entry must parse as an
				// integer, or Integer.valueOf throws NumberFormatException inside this callback.
				selectAddress_code = Integer.valueOf(valueList[position]);
				selectAddress_pos = position;
            }
 
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
 
            }
        });
       	
       	profile_edit_submit_button.setOnClickListener(new View.OnClickListener(){
       		@Override
       		public void onClick(View v) {
       			// Each missing field appends its message followed by a newline, so several
       			// problems appear together in one toast.
       			String toastmsg="";
       			if(selectGender_str == null){toastmsg+="\u300c\u6027\u5225\u300d\u3092\u9078\u629e\u3057\u3066\u304f\u3060\u3055\u3044\n";}
       			String gender_code = "";
       			
       			String year_of_birth = null;
       			int birth_code = -1;
       			
       			String address_code = null;

       			// Any value other than the male label yields "1". When no gender is chosen, the
       			// toast path runs, so gender_code is not passed on.
       			if("\u7537\u6027".equals(selectGender_str)){gender_code = "0";}
       			else {gender_code = "1";}
       			
       			// position 0 is the placeholder entry
       			if(selectYearOfBirth_pos == 0){
       				toastmsg += "\u300c\u751f\u307e\u308c\u305f\u5e74\u300d\u3092\u9078\u629e\u3057\u3066\u304f\u3060\u3055\u3044\n";
       			} else {
       				// Undoes the placeholder offset. For example, position 1 gives birth_pos 0 and
       				// year 1930, and position 5 gives 1934.
       				int birth_pos = selectYearOfBirth_pos - 1;
       				birth_code = 1930+birth_pos;
       				year_of_birth = birth_code+"";
       				
       			}
       			
       			// Position 0 counts as unselected, so the first entry of the area resources acts
       			// as a placeholder and is never submitted.
       			if(selectAddress_pos == 0){
       				toastmsg += "\u300c\u304a\u4f4f\u307e\u3044\u306e\u5730\u57df\u300d\u3092\u9078\u629e\u3057\u3066\u304f\u3060\u3055\u3044\n";
       			}else{
       				address_code = String.valueOf(selectAddress_code);
       			}	

       			Log.d("",""+selectGender_str);
       			Log.d("",""+gender_code);
       			Log.d("",""+selectYearOfBirth);
       			Log.d("",""+year_of_birth);
       			Log.d("",""+selectAddress_str);
       			Log.d("",""+address_code);
       			
       			// An empty message means every field passed and the values go to StartupActivity.
       			// Otherwise any earlier toast is cancelled so that messages don't queue up.
       			if(toastmsg.length() > 0){
       				if(mToast != null){
       					mToast.cancel();
       				}
       				// The substring drops the trailing newline left by the last appended message.
       				mToast = Toast.makeText(getActivity(), toastmsg.substring(0, toastmsg.length()-1), Toast.LENGTH_SHORT);
       				mToast.show();
       			}else {
       				((StartupActivity)getActivity()).showProfileConfirmation(selectGender_str,gender_code,selectYearOfBirth,year_of_birth,selectAddress_str,address_code);
       			}
       			
       		}
       	});
		
        
        return mRootLayout;

	}

    /**
     * Shared by both gender rows; it picks the constant from the clicked view's id, and any other
     * id does nothing.
     */
    View.OnClickListener genderClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
        	switch (v.getId()) {
        	case R.id.profile_edit_gender_male:
        		checkGender(GENDER_MALE);
        		break;
        	case R.id.profile_edit_gender_woman:
        		checkGender(GENDER_WOMAN);
        		break;
        	}
        }};
	
        /**
         * Swaps the two radio images and records both the label and the numeric constant. Any
         * aType other than GENDER_MALE selects woman. The subclass returns early while no view
         * exists, because this touches the image views.
         */
        @IgnoreWhen(value = IgnoreWhen.State.VIEW_DESTROYED)
        protected void checkGender(int aType){
        	if(aType==GENDER_MALE){
        	    profile_edit_gender_male_img.setImageResource(R.drawable.profile_btn_radio_on);
        	    profile_edit_gender_woman_img.setImageResource(R.drawable.profile_btn_radio_off);
        	    selectGender_str = "\u7537\u6027"; 
        	    selectGender = GENDER_MALE; 
        	}else {
        		profile_edit_gender_male_img.setImageResource(R.drawable.profile_btn_radio_off);
        	    profile_edit_gender_woman_img.setImageResource(R.drawable.profile_btn_radio_on);
        	    selectGender_str = "\u5973\u6027";
        	    selectGender = GENDER_WOMAN; 
        	}
        	
        }

		
}
