/*
 * Wraps a WebCustomer under the same "web-customers" reference; getObject hands over the wrapped
 * customer, which stays null until setCustomer, instead of the wrapper.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseObject;

public class WebCustomerWrapper extends FirebaseObject<WebCustomer> {

    /**
     * Null until setCustomer is called, so getObject returns null before then.
     */
    private WebCustomer customer;

    public void setCustomer(WebCustomer customer) {
        this.customer = customer;
    }

    public WebCustomer getCustomer() {
        return customer;
    }

    @Override
    public Object getObject() {
        return getCustomer();
    }

    @Override
    protected void updateFromFirebase(WebCustomer obj) {

    }

    @Override
    public void onObjectInserted(String id, DatabaseReference ref) {

    }

    @Override
    public DatabaseReference retrieveFirebaseReference() {
        return Firebase.getReference("web-customers");
    }
}
