/*
 * Serializable, read-only entry for one function: its title, icon address and page address, each a
 * String behind a getter.
 */
package com.calderio.bdyc.model;

import java.io.Serializable;

public class ServiceModel implements Serializable {
    private String title;// 功能名称
    private String imageurl;// 图标地址
    private String url;// 功能页面地址

    public String getTitle() {
        return title;
    }

    public String getImageurl() {
        return imageurl;
    }

    public String getUrl() {
        return url;
    }
}
