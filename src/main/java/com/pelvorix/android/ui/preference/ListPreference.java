/*
 * Lets the user pick one string from a fixed list in a single-choice dialog and persists it as the
 * preference value. Display labels (entries) and stored strings (entryValues) are read from XML as
 * parallel arrays, so the same index links a label to its value. showDialog finds the index of the
 * current value. A tap stores the new index and dismisses the dialog, and the close callback
 * passes that value through the change listener to setValue, which persists it. When the
 * preference is not persistent, SavedState carries the value across recreation instead.
 */
package com.pelvorix.android.ui.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;

import com.pelvorix.android.ui.ignore.CommonDialog;

public class ListPreference extends DialogPreference {
    private int selectedIndex;
    private CharSequence[] entries;
    private CharSequence[] entryValues;
    private String value;

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Index 0 of the returned array holds android:entries and index 1 holds
        // android:entryValues, matching the order of entryAttrs.
        TypedArray a = context.obtainStyledAttributes(attrs, entryAttrs, 0, 0);

        this.entries = a.getTextArray(0);
        this.entryValues = a.getTextArray(1);

        a.recycle();
    }

    private int getValueIndex() {
        return this.findIndexOfValue(this.value);
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
        persistString(value);
    }

    /**
     * Scans from the last element down, so with duplicate values the highest matching index wins;
     * for example, "b" in {"a","b","b"} gives 2. Returns -1 when value or entryValues is null or
     * nothing matches.
     */
    public int findIndexOfValue(String value) {
        if (value != null && this.entryValues != null) {
            for (int i = this.entryValues.length - 1; i >= 0; --i) {
                if (this.entryValues[i].equals(value)) {
                    return i;
                }
            }
        }

        return -1;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // selectedIndex is -1 when the current value was not in entryValues and nothing was
        // tapped, so that case leaves the value unchanged. A false result from callChangeListener
        // also keeps the old value.
        if (positiveResult && this.selectedIndex >= 0 && this.entryValues != null) {
            String value = this.entryValues[this.selectedIndex].toString();
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // This is an exact class check. Any other state type, including null, is passed to the
        // superclass untouched.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        setValue(myState.value);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // A persistent preference restores its value from storage, so only the superclass state is
        // saved.
        if (isPersistent()) {
            return superState;
        }
        SavedState myState = new SavedState(superState);
        myState.value = getValue();
        return myState;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the stored string is read with the current field as the fallback.
        // Otherwise the String default from onGetDefaultValue is used and persisted.
        setValue(restoreValue ? getPersistedString(this.value) : (String) defaultValue);
    }

    @Override
    protected void showDialog(Bundle state) {
        if (this.entries == null || this.entryValues == null) {
            throw new IllegalStateException("ListPreference requires an entries array and an entryValues array.");
        }
        this.selectedIndex = getValueIndex();
        CommonDialog dialog = new CommonDialog(getContext());
        dialog.setTitle(getDialogTitle());
        dialog.setShowRadio(true);
        // A tap records the chosen index and reports a positive click before dismissing. The
        // dismiss listener is this preference, so it sees a positive result and onDialogClosed
        // applies the choice. The saved dialog state argument is not used.
        dialog.setChoiceItems(this.entries, this.selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ListPreference.this.selectedIndex = which;
                ListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    private static class SavedState extends Preference.BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
        String value;

        public SavedState(Parcel source) {
            super(source);
            this.value = source.readString();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Field order must match the Parcel constructor: superclass data first, then value.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(this.value);
        }
    }

    public static final int[] entryAttrs = {android.R.attr.entries, android.R.attr.entryValues};
}
