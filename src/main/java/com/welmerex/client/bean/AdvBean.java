/*
 * Holds one advert as Gson parses it; dates are numeric strings compared against epoch
 * milliseconds.
 */
package com.welmerex.client.bean;

import java.io.Serializable;

public class AdvBean implements Serializable {

    public String endDate;
    public String imageLink;
    public String imageSrc;
    public String startDate;
}
