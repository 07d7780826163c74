/*
 * Plain serializable data holder for one radio station; description and stationId default to empty
 * strings rather than null.
 */
package com.bellelor.radiokenya.f;

import java.io.Serializable;

public class Station implements Serializable {
    public String name;
    public String description = "";
    public String streamUrl;
    public String logoUrl;
    public String stationId = "";
    public String genre;
    public boolean enabled = false;
    public int sortOrder =  1;
    public long cacheExpiry = Integer.MAX_VALUE;
}
