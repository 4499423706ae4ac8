package com.Belvonex.main.model;

/**
 * A balance transfer the customer made, read by Gson from the "data" of SHARE_HISTORY.
 */
public class TransferHistory {

    // the number the balance went to
    private String destination;
    // in the app's currency
    private String amount;
    // UTC, "yyyy-MM-dd HH:mm:ss"
    private String dateCreate;

    /**
     * Gson fills the fields by name. amount is a string, so any sum must parse it first.
     */
    public String getDestination() {
        return destination;
    }

    public String getAmount() {
        return amount;
    }

    public String getDateCreate() {
        return dateCreate;
    }
}
