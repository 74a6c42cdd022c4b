/*
 * Serializable holder of one site_id string, used as IndexModel's store_robot field.
 */
package com.calderio.bdyc.model;

import java.io.Serializable;

public class StoreModel implements Serializable {
    private String site_id; // 站点ID

    public String getSite_id() {
        return site_id;
    }

    public void setSite_id(String site_id) {
        this.site_id = site_id;
    }
}
