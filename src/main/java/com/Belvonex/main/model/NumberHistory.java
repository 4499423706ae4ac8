package com.Belvonex.main.model;

/**
 * A number the customer bought, read by Gson from the "data" of NUMBERS_HISTORY.
 */
public class NumberHistory {

    /**
     * Gson fills these fields by their names, and there are no setters, so renaming a field stops
     * it being read from the reply.
     */
    private String phone;
    // 1 while the number is active
    private int status;
    // 1 when the number receives SMS, and calls
    private int sms;
    private int calls;
    // UTC, "yyyy-MM-dd HH:mm:ss"
    private String dateBought;
    private String numberType;

    public String getPhone() {
        return phone;
    }

    public int getStatus() {
        return status;
    }

    public int getSms() {
        return sms;
    }

    public int getCalls() {
        return calls;
    }

    public String getDateBought() {
        return dateBought;
    }

    public String getNumberType() {
        return numberType;
    }
}
