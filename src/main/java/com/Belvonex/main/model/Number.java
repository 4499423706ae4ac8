package com.Belvonex.main.model;

/**
 * A number on sale, read by Gson from GET_NUMBERS "data.numbers".
 */
public class Number {

    /**
     * Gson fills these by name. A missing key leaves a string null, and sms or calls 0.
     */
    private String phone;
    // "0" for a free number
    private String price;
    // How long the number is kept, as the server words it.
    private String velocity;
    // 1 when the number receives SMS, and calls
    private int sms;
    private int calls;
    private String numberType;

    public String getPhone() {
        return phone;
    }

    public String getPrice() {
        return price;
    }

    public String getVelocity() {
        return velocity;
    }

    public int getSms() {
        return sms;
    }

    public int getCalls() {
        return calls;
    }

    public String getNumberType() {
        return numberType;
    }
}
