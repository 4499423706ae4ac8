/*
 * Keeps one Realm instance in a singleton that is created as soon as the class loads, and serves
 * the app's local storage through it. Stored data covers recent call entries, call-rate items,
 * skin and general key/value properties, server settings, chat dialogs and messages, and IM users.
 * Writes run either through executeTransaction or through explicit begin/commit pairs on the
 * shared realm field. Reads copy RealmResults into plain Java collections whose elements are still
 * live Realm objects. addRate and update() replace the realm field, so every later call on the
 * singleton uses whichever instance was set last.
 */
package com.Belvonex.main.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.Belvonex.main.Const;
import com.Belvonex.main.FNApplication;
import com.Belvonex.main.model.ContactItem;
import com.Belvonex.main.model.FNChatMessage;
import com.Belvonex.main.model.FNDialog;
import com.Belvonex.main.model.FNInterfaceSettings;
import com.Belvonex.main.model.FNRateItem;
import com.Belvonex.main.model.GeneralProperty;
import com.Belvonex.main.model.IMUser;
import com.Belvonex.main.model.InterfaceProperty;
import com.Belvonex.main.model.RealmServSettings;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.exceptions.RealmMigrationNeededException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

public class DBController {
    /**
     * Built when the class is first loaded, so the Realm is opened on whichever thread first
     * touches DBController. Realm instances are confined to the thread that opened them, so calls
     * on this singleton are bound to that thread until the field is replaced.
     */
    private static DBController ourInstance = new DBController();
    private Realm realm ;

    public static DBController getInstance() {
        return ourInstance;
    }

    private DBController() {

      // Default configuration. update() builds the same configuration, and both must match so they
      // open the same database.
      RealmConfiguration config = new RealmConfiguration.Builder().build() ;
       try {
           realm = Realm.getInstance(config) ;
       }catch (RealmMigrationNeededException e){
           // Schema changed: wipe the database and preferences, then reopen
           try {
               // Deletes the database files for this configuration, discarding every stored row.
               // The default SharedPreferences are then cleared as well, so no saved preference
               // outlives the data before the database is reopened.
               Realm.deleteRealm(config);
               SharedPreferences shrd = PreferenceManager
                       .getDefaultSharedPreferences(FNApplication.getAppContext());
               shrd.edit().clear().commit();
               realm = Realm.getInstance(config) ;
           } catch (Exception ex){
               // A failure during the reset is rethrown, so the static initializer fails and the
               // DBController class cannot be initialised.
               throw ex;
           }
       }
    }

    /**
     * Stamps the contact with its direction, its call mode and the current time in milliseconds,
     * then inserts it as a new row. Each call adds another entry, so repeated calls to one number
     * show up as separate rows in getRecent and are counted by getRecentCount.
     */
    public void addToRecent(final ContactItem contact, final boolean isIncome, final int mode) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                contact.setIncome(isIncome);
                contact.setCallMode(mode);
                contact.setCallTime(new Date().getTime());
                realm.insert(contact);
            }
        });
    }

    /**
     * Same as the three-argument form, but it also records the DSD value that getRecentWithDSD
     * looks for and clearDSD resets.
     */
    public void addToRecent(final ContactItem contact, final boolean isIncome, final int mode, final String dsd) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                contact.setIncome(isIncome);
                contact.setCallMode(mode);
                contact.setDSD(dsd);
                contact.setCallTime(new Date().getTime());
                realm.insert(contact);
            }
        });
    }

    public ArrayList<ContactItem> getRecent() {
        ArrayList<ContactItem> result = new ArrayList<ContactItem>();
        RealmResults<ContactItem> rreult = realm.where(ContactItem.class).findAll();
        for (int i = 0; i < rreult.size(); i++) {
            result.add(rreult.get(i));
        }
        // The list is reversed relative to the order that findAll returned.
        Collections.reverse(result);
        return result;
    }

    /**
     * Returns the first entry for this phone whose DSD field is set, or null when there is none.
     */
    public ContactItem getRecentWithDSD(String phone) {
        return realm.where(ContactItem.class).equalTo("phone", phone).isNotNull("DSD").findFirst();
    }
    /**
     * Returns null when the phone has no recent entry.
     */
    public ContactItem getRecentByNumber(String phone) {
        return realm.where(ContactItem.class).equalTo("phone", phone).findFirst();
    }

    /**
     * Same rows as getRecent(), but deduplicated by ContactItem equality and in no defined
     * order.
     */
    public HashSet<ContactItem> getRecentSet() {
        HashSet<ContactItem> result = new HashSet<ContactItem>();
        RealmResults<ContactItem> rreult = realm.where(ContactItem.class).findAll();
        // HashSet.add keeps an element already present, so of two equal entries the one later in
        // the results is the one kept.
        for (int i = rreult.size() - 1; i >= 0; i--) {
            result.add(rreult.get(i));
        }
        return result;
    }

    /**
     * Counts recent entries per combination of phone, call mode and direction. The key is the
     * three values concatenated, and each count is capped at 10.
     */
    public HashMap<String, Integer> getRecentCount() {
        ArrayList<ContactItem> tmpResult = new ArrayList<>();
        HashMap<String,Integer> result = new HashMap<String, Integer>() ;
        RealmResults<ContactItem> rreult = realm.where(ContactItem.class).findAll();
        for (int i = 0; i < rreult.size(); i++) {
           tmpResult.add(rreult.get(i));
        }
      // Sorting places rows with equal phone, mode and direction next to each other, so the scan
      // below can count runs. Ties on phone fall to call mode, then to isIncome, with false before
      // true.
      Collections.sort(tmpResult, new Comparator<ContactItem>() {
          @Override
          public int compare(ContactItem lhs, ContactItem rhs) {
              return (lhs.getPhone().compareTo(rhs.getPhone())) == 0
                      ? (lhs.getCallMode() == rhs.getCallMode())
                        ? Boolean.valueOf(lhs.isIncome()).compareTo(Boolean.valueOf(rhs.isIncome()))
                        : Integer.valueOf(lhs.getCallMode()).compareTo(Integer.valueOf(rhs.getCallMode()))
                       : lhs.getPhone().compareTo(rhs.getPhone()) ;
          }
      });
        String hash1;
        String hash2 = "" ;
        if (tmpResult.size() > 1){
            int count = 1;
            // Example: sorted rows A/1/true, A/1/true, B/2/false. At i=0 the keys match, so count
            // becomes 2. At i=1 they differ, so "A1true"→2 is stored and count resets to 1.
            for (int i = 0; i < tmpResult.size() - 1; i++){
                hash1 = tmpResult.get(i).getPhone() + tmpResult.get(i).getCallMode() + tmpResult.get(i).isIncome() ;
                hash2 = tmpResult.get(i + 1).getPhone() + tmpResult.get(i + 1).getCallMode() + tmpResult.get(i + 1).isIncome() ;
                if (hash1.equals(hash2)){
                    count ++ ;
                }else {
                    // Cap applied at the end of each run: a run of 15 identical entries is stored
                    // as 10.
                    count = (count > 10)? 10 : count ;
                    result.put(hash1, count);
                    count = 1 ;
                }
            }
            // hash2 still holds the key of the last element, so this closes the final run, which
            // the loop itself never writes; in the example "B2false"→1.
            count = (count > 10)? 10 : count ;
            result.put(hash2, count);
        }else if (tmpResult.size() == 1) {
            hash1 = tmpResult.get(0).getPhone() + tmpResult.get(0).getCallMode() + tmpResult.get(0).isIncome() ;
            result.put(hash1, 1);
        }
        return result;
    }

    public void saveRates(final ArrayList<FNRateItem> rates) {
        // Writes every item with insertOrUpdate, in its own transaction, before the lookup loop
        // below opens another transaction.
        updateRates(rates);
        realm.beginTransaction();
        FNRateItem rate;
        for (int i = 0; i < rates.size(); i++) {
            rate = realm.where(FNRateItem.class).equalTo("prefix", rates.get(i).getPrefix()).findFirst();
            if (rate == null) {
                rate = realm.createObject(FNRateItem.class);
                rate = rates.get(i);
            } else {
                rate = rates.get(i);
            }
        }
        realm.commitTransaction();
    }
    /**
     * Plain insert for each item. An item that throws is logged and skipped, while the others are
     * still inserted in the same transaction.
     */
    public void addRates(final ArrayList<FNRateItem> rates) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                for (FNRateItem r:rates) {
                    try {
                        realm.insert(r);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    /**
     * Deletes every FNRateItem row. The in-memory Const.rates list is left as it is.
     */
    public void clearRates() {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.delete(FNRateItem.class);
            }
        });
    }
    /**
     * Adds the rate to Const.rates and to the database only if no entry in that list has the same
     * prefix. Only the list is checked for duplicates, not the database.
     */
    public void addRate(final FNRateItem rate) { //update arr
        boolean hasRate = false ;
        // Fills the in-memory list from the database on first use.
        if (Const.rates == null){
            Const.rates = DBController.getInstance().getRates();
        }
        for(int i = 0; i < Const.rates.size(); i ++) {
            try {
                if (Const.rates.get(i).getPrefix().equals(rate.getPrefix())){
                    hasRate = true ;
                    break;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        if (!hasRate) {
           try {
               Const.rates.add(rate);
               // Replaces the shared realm field with the default instance, so every later method
               // on this singleton uses that instance.
               realm = Realm.getDefaultInstance();
               realm.executeTransaction(new Realm.Transaction() {
                   @Override
                   public void execute(Realm realm) {
                       realm.insertOrUpdate(rate);
                   }
               });
           }catch (Exception e){
               e.printStackTrace();
           }
       }
    }
    /**
     * Upserts each item. A failing item is logged and skipped without aborting the transaction.
     */
    public void updateRates(final ArrayList<FNRateItem> rates) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                for (FNRateItem r:rates) {
                    try {
                        realm.insertOrUpdate(r);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    /**
     * The list is reversed relative to the order that findAll returned.
     */
    public ArrayList<FNRateItem> getRates() {
        ArrayList<FNRateItem> result = new ArrayList<FNRateItem>();
        RealmResults<FNRateItem> rreult = realm.where(FNRateItem.class).findAll();
        for (int i = 0; i < rreult.size(); i++) {
            result.add(rreult.get(i));
        }
        Collections.reverse(result);
        return result;
    }

    /**
     * Replaces the stored interface settings: every existing FNInterfaceSettings row is deleted,
     * then the given object is inserted, within one transaction.
     */
    public void saveInterfaceSettings(final FNInterfaceSettings interfaceSettings) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.delete(FNInterfaceSettings.class);
                realm.insert(interfaceSettings);
            }
        });
    }

    /**
     * Upserts a skin property keyed by cls plus property. A matching row only has its value
     * replaced; otherwise a new row gets all three fields.
     */
    public void saveSkin(final InterfaceProperty property) {

    // The lookup runs before the transaction opens. The returned object is live, so setting its
    // value inside the transaction updates the stored row.
    InterfaceProperty interfaceProperty = realm.where(InterfaceProperty.class)
        .equalTo("cls", property.getCls())
        .equalTo("property", property.getProperty())
        .findFirst();
      realm.beginTransaction();
      if (interfaceProperty == null) {
          interfaceProperty =  realm.createObject(InterfaceProperty.class);
          interfaceProperty.setCls(property.getCls());
          interfaceProperty.setProperty(property.getProperty());
          interfaceProperty.setValue(property.getValue());
      }
      else {
          interfaceProperty.setValue(property.getValue());
      }
        realm.commitTransaction();
    }

    public ArrayList<InterfaceProperty> loadSkin () {
        ArrayList<InterfaceProperty> result = new ArrayList<InterfaceProperty>();
        RealmResults<InterfaceProperty> rreult = realm.where(InterfaceProperty.class).findAll();
        for (int i = 0; i < rreult.size(); i++) {
            result.add(rreult.get(i));
        }
        Collections.reverse(result);
        return result ;
    }

    /**
     * Returns an empty string when no row matches. FNImageLoader uses the result as the download
     * URL of a skin image.
     */
    public String getSkinProperty(String cls, String property) {
        InterfaceProperty rreult = realm.where(InterfaceProperty.class).equalTo("cls", cls).equalTo("property", property).findFirst();
        return (rreult == null) ? "" : rreult.getValue();
    }

    /**
     * Upserts a general property keyed by its name alone, on the same pattern as saveSkin.
     */
    public void saveSettings(final GeneralProperty property) {
        GeneralProperty generalProperty = realm.where(GeneralProperty.class)
                .equalTo("property", property.getProperty())
                .findFirst();
        realm.beginTransaction();
        if (generalProperty == null) {
            generalProperty = realm.createObject(GeneralProperty.class);
            generalProperty.setProperty(property.getProperty());
            generalProperty.setValue(property.getValue());
        }
        else {
            generalProperty.setValue(property.getValue());
        }
        realm.commitTransaction();
    }

    public ArrayList<GeneralProperty> loadSettings () {
        ArrayList<GeneralProperty> result = new ArrayList<GeneralProperty>();
        RealmResults<GeneralProperty> rreult = realm.where(GeneralProperty.class).findAll();
        for (int i = 0; i < rreult.size(); i++) {
            result.add(rreult.get(i));
        }
        // The list is reversed relative to the order that findAll returned.
        Collections.reverse(result);
        return result ;
    }

    public String getGeneralProperty(String property) {
        GeneralProperty rreult = realm.where(GeneralProperty.class).equalTo("property", property).findFirst();
        return (rreult == null) ? "" : rreult.getValue();
    }
    /**
     * Customer properties are general properties stored under a "c_" prefix, so
     * getCustomerProperty("x") reads the row named "c_x".
     */
    public String getCustomerProperty(String property) {
        GeneralProperty rreult = realm.where(GeneralProperty.class).equalTo("property", "c_" + property).findFirst();
        return (rreult == null) ? "" : rreult.getValue();
    }

    public void clearRecent() {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.delete(ContactItem.class);
            }
        });
    }

    /**
     * Sets DSD to null on every entry that has one and keeps the entries themselves. Afterwards
     * getRecentWithDSD returns null for every phone.
     */
    public void clearDSD() {
        RealmResults<ContactItem> rresult = realm.where(ContactItem.class).isNotNull("DSD").findAll();
        realm.beginTransaction();
        for (int i = 0; i < rresult.size(); i++) {
            rresult.get(i).setDSD(null);
        }
        realm.commitTransaction();
    }

    /**
     * Returns the current shared instance. addRate and update() can replace the field, so a
     * reference held by a caller may differ from it after those calls.
     */
    public Realm getRealm() {
        return realm ;
    }

    /**
     * Upserts a server setting keyed by cls plus property, on the same pattern as saveSkin.
     */
    public void saveSetting(final RealmServSettings property) {
        RealmServSettings realmProperty = realm.where(RealmServSettings.class)
                .equalTo("cls", property.getCls())
                .equalTo("property", property.getProperty())
                .findFirst();
        realm.beginTransaction();
        if (realmProperty == null) {
            realmProperty = realm.createObject(RealmServSettings.class);
            realmProperty.setCls(property.getCls());
            realmProperty.setProperty(property.getProperty());
            realmProperty.setValue(property.getValue());
        }
        else {
            realmProperty.setValue(property.getValue());
        }
        realm.commitTransaction();
    }

    public String getSettingProperty(String cls, String property) {
        RealmServSettings rreult = realm.where(RealmServSettings.class).equalTo("cls", cls).equalTo("property", property).findFirst();
        return (rreult == null) ? "" : rreult.getValue();
    }

    public void saveDialog(final FNDialog dialog) {
       realm.beginTransaction();
       realm.insertOrUpdate(dialog);
       realm.commitTransaction();
    }

    /**
     * Newest date first. The LinkedHashMap keeps that order; a repeated id keeps its first
     * position but takes the later row as its value.
     */
    public LinkedHashMap<String, FNDialog> loadDialogs () {
        LinkedHashMap<String,FNDialog> result = new LinkedHashMap<String, FNDialog>();
        RealmResults<FNDialog> rreult = realm.where(FNDialog.class).findAll().sort("date", Sort.DESCENDING);
        for (int i = 0; i < rreult.size(); i++) {
            result.put(rreult.get(i).getId(), rreult.get(i));
        }
        return result ;
    }

    public void clearDialogs() {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.delete(FNDialog.class);
            }
        });
    }

    /**
     * Deletes all dialogs with this id. The dialog's messages stay until removeChat is called with
     * the same id.
     */
    public void removeDialog(final String dialogId) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<FNDialog> result = realm.where(FNDialog.class).equalTo("id",  dialogId).findAll();
                result.deleteAllFromRealm();
            }
        });
    }

    public void removeChat(final String dialogId) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<FNChatMessage> result = realm.where(FNChatMessage.class).equalTo("dialogId",  dialogId).findAll();
                result.deleteAllFromRealm();
            }
        });
    }

    public ArrayList<FNChatMessage> loadChat(String dialogid) {
        ArrayList<FNChatMessage> result = new ArrayList<FNChatMessage>();
        // Returns the messages of one dialog in ascending date order.
        RealmResults<FNChatMessage> rreult = realm.where(FNChatMessage.class).equalTo("dialogId",  dialogid).findAllSorted("date");
        for (int i = 0; i < rreult.size(); i++) {
            result.add(rreult.get(i));
        }
        return result ;
    }

    /**
     * Unordered. Messages that are equal by FNChatMessage equality collapse into one element.
     */
    public HashSet<FNChatMessage> loadChatSet(String dialogid) {
        HashSet<FNChatMessage> result = new HashSet<FNChatMessage>();
        RealmResults<FNChatMessage> rreult = realm.where(FNChatMessage.class).equalTo("dialogId",  dialogid).findAll();
        for (int i = 0; i < rreult.size(); i++) {
            result.add(rreult.get(i));
        }
        return result ;
    }

    public void clearChat() {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.delete(FNChatMessage.class);
            }
        });
    }

    public void saveMessage(final FNChatMessage msg) {
        realm.beginTransaction();
        realm.insertOrUpdate(msg);
        realm.commitTransaction();
    }

    /**
     * Sets the new status unless the stored status is already 1, which is never overwritten. A
     * missing id makes findFirst return null; the resulting exception is logged and the
     * transaction is still committed.
     */
    public void updateMessageStatus(final String id, final int status) {
        realm.beginTransaction();
        FNChatMessage msg;

            try {
        msg = realm.where(FNChatMessage.class).equalTo("id", id).findFirst();
                if (msg.getStatus() != 1) {
         msg.setStatus(status);
                }
        } catch (Exception e){
            e.printStackTrace();
        }
        realm.commitTransaction();
    }

    /**
     * Upserts each user. A failing user is logged and skipped without aborting the transaction.
     */
    public void updateIMUsers(final ArrayList<IMUser> users ){
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                for (IMUser u:users) {
                    try {
                        realm.insertOrUpdate(u);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    /**
     * Maps each user's id to their login. If two rows share an id, the later one wins.
     */
    public HashMap<Integer, String> getIMUsers(){
        HashMap<Integer, String> result = new HashMap<Integer, String>();
        RealmResults<IMUser> rreult = realm.where(IMUser.class).findAll();
        for (int i = 0; i < rreult.size(); i++) {
            result.put(rreult.get(i).getId(), rreult.get(i).getLogin());
        }
        return result;
    }
    public IMUser getIMUserById(int id){
        return realm.where(IMUser.class).equalTo("id", id  ).findFirst();
    }

    public void dropIMUsers(){
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.delete(IMUser.class);
            }
        });
    }

    public FNDialog getDialogById(String dialogId) {
        return realm.where(FNDialog.class).equalTo("id", dialogId).findFirst();
    }

    /**
     * Opens a new instance with the default configuration and replaces the shared field. Later
     * calls then run on an instance opened by the thread that called update().
     */
    public void update() {
        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder().build();
        realm = Realm.getInstance(realmConfiguration);
    }
}
