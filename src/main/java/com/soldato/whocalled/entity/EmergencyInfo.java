package com.soldato.whocalled.entity;

import java.util.ArrayList;

/**
 * The server's answer for a country's emergency numbers; status "1" means the list is there,
 * otherwise msg says why not.
 */
public class EmergencyInfo {
    private String status;
    private String msg;
    private ArrayList<EmergencyNumber> emergencyInfos;

    public String getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public ArrayList<EmergencyNumber> getEmergencyInfos() {
        return emergencyInfos;
    }
}
