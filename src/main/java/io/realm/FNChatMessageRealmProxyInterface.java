/*
 * Declares paired Realm getters and setters for a chat message record. Its fields are mostly
 * strings, plus a long date, a long sender id, and int status and type values. Realm's generated
 * proxy implements them to route field access to the stored object.
 */
package io.realm;

public interface FNChatMessageRealmProxyInterface {
    public String realmGet$attachment();
    public String realmGet$body();
    public long realmGet$date();
    public String realmGet$dialogId();
    public String realmGet$id();
    /**
     * The coordinates lat and lon are declared as strings, not numbers.
     */
    public String realmGet$lat();
    public String realmGet$lon();
    public long realmGet$senderId();
    public String realmGet$senderName();
    public int realmGet$status();
    public int realmGet$type();
    public void realmSet$attachment(String value);
    public void realmSet$body(String value);
    public void realmSet$date(long value);
    public void realmSet$dialogId(String value);
    public void realmSet$id(String value);
    public void realmSet$lat(String value);
    public void realmSet$lon(String value);
    public void realmSet$senderId(long value);
    public void realmSet$senderName(String value);
    public void realmSet$status(int value);
    public void realmSet$type(int value);
}
