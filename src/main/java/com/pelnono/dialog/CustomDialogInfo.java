/*
 * Carries the text and check box settings from the launcher to CustomDialog inside an intent
 * bundle, as a Parcelable. The parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, so adding or moving a field must change both together. Button
 * callbacks cannot travel in a parcel, so they live in static fields that every instance shares
 * and that must be set before the dialog starts.
 */
package com.pelnono.dialog;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.io.Serializable;

public class CustomDialogInfo implements Parcelable,Serializable{

    private CustomDialogInfo(Parcel in) {
        setMsg(in.readString());
        setPosiText(in.readString());
        setNegaText(in.readString());
        setCheckBoxText(in.readString());
        // readValue pairs with writeValue so that a null checkBoxEnabled, its value when nobody
        // sets it, stays null after the round trip.
        setCheckBoxEnabled((Boolean)in.readValue(Boolean.class.getClassLoader()));
    }

    /**
     * DialogUtil stores under this exact key and CustomDialog reads with it, so the two must
     * match.
     */
    public static final String BUNDLE_KEY = "cuttomDialogInfo";

    private static final long serialVersionUID = -2438151368873258417L;


    private String msg;
    private String posiText;
    private String negaText;
    private String checkBoxText;
    private Boolean checkBoxEnabled;


    public CustomDialogInfo(){

    }


    /**
     * The platform finds this field by the name CREATOR when it rebuilds instances from a parcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public CustomDialogInfo createFromParcel(Parcel in) {
            return new CustomDialogInfo(in);
        }

        @Override
        public CustomDialogInfo[] newArray(int size) {
            return new CustomDialogInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getMsg());
        dest.writeString(getPosiText());
        dest.writeString(getNegaText());
        dest.writeString(getCheckBoxText());
        dest.writeValue(getCheckBoxEnabled());
    }

    public String getMsg(){
        return msg;
    }

    public void setMsg(String msg){
        this.msg = msg;
    }

    public String getPosiText(){
        return posiText;
    }
    public void setPosiText(String posiText){
        this.posiText = posiText;
    }

    public String getNegaText(){
        return negaText;
    }

    public void setNegaText(String negaText){
        this.negaText = negaText;
    }

    public String getCheckBoxText(){
         return checkBoxText;
    }

    public void setCheckBoxText(String checkBoxText){
        this.checkBoxText = checkBoxText;
    }

    public Boolean getCheckBoxEnabled(){
        return checkBoxEnabled;
    }

    public  void setCheckBoxEnabled(Boolean checkBoxEnabled){
        this.checkBoxEnabled = checkBoxEnabled;
    }


    /**inner Class **/
    public interface OnPositiveButtonClickListener {

        public void onPositiveButtonClick(android.view.View view);

    }

    public interface OnNegativeButtonClickListener {

        public void onNegativeButtonClick(android.view.View view);
    }

    public interface OnCheckboxClickListener {
        public void onCheckboxClick(android.view.View view);
    }

    /**
     * Being static, only one listener of each kind exists at a time, so a second dialog launched
     * before the first closes replaces the first one's callback. These fields are not written to
     * the parcel.
     */
    public static transient OnPositiveButtonClickListener mOnPositiveButtonClickListener;
    public static transient OnNegativeButtonClickListener mOnNegativeButtonClickListener;
    public static transient OnCheckboxClickListener mOnCheckboxClickListener;
}
