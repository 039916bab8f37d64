package com.soldato.whocalled.viewmodels;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Holds the number typed on the dialpad, shared by the screens of one activity.
 */
public class SharedDialViewModel extends ViewModel {
    private final MutableLiveData<String> number = new MutableLiveData<>();

    public void setNumber(String number) {
        this.number.setValue(number);
    }
}
