/*
 * Plain serializable data holder for one reminder: its station, time, weekday list, title, note
 * and priority.
 */
package com.bellelor.radiokenya.f;

import java.io.Serializable;
import java.util.ArrayList;

public class Reminder implements Serializable {
    public ArrayList<String> days = new ArrayList<>();
    public String title;
    public int priority = 0;
    public Station station;
    public String stationId;
    public String time;
    public String note;
}
