/*
 * Holds the app's skin state in static fields and picks UI variants from the TEMPLATE value.
 * parseInterfaceSettings saves each class/property pair of a JSON object through DBController and
 * queues every property whose name contains "image" for FNImageLoader. It then calls update, which
 * reads two colors back from the database and parses them from "r,g,b,a" text. Screens read the
 * public color and size fields directly. The factory methods return the fragment variants, the
 * call activity class and the tab icons for the TEMPLATE value at the time of the call.
 */
package com.Belvonex.main.utils;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.Belvonex.main.FNApplication;
import com.Belvonex.main.Interaction;
import com.Belvonex.main.Logger;
import com.Belvonex.main.R;
import com.Belvonex.main.frag.AccountFragment;
import com.Belvonex.main.frag.BaseFrag;
import com.Belvonex.main.frag.CallModesFragment;
import com.Belvonex.main.frag.ContactsFragment;
import com.Belvonex.main.frag.PaymentTabFragment;
import com.Belvonex.main.frag.RecentFragment;
import com.Belvonex.main.frag.ServicesFragment;
import com.Belvonex.main.frag.template1.AccountFragmentT1;
import com.Belvonex.main.frag.template1.CallModesFragmentT1;
import com.Belvonex.main.frag.template1.ContactsFragmentT1;
import com.Belvonex.main.frag.template1.PaymentTabFragmentT1;
import com.Belvonex.main.frag.template1.RecentFragmentT1;
import com.Belvonex.main.frag.template1.ServicesFragmentT1;
import com.Belvonex.main.model.InterfaceProperty;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.app.CallActivity;
import org.pjsip.pjsua2.app.CallActivityT2;

public class FNskin {
    public static final int DEFAULT_SKIN = 1;
    public static final int OLD_SKIN = 2;
    /**
     * Decides which variant each factory method below returns. It starts as OLD_SKIN, and a change
     * affects only objects and icon lists obtained afterwards.
     */
    public static int TEMPLATE = OLD_SKIN;
    public static final int EMPTY_PHOTO_COLOR = Color.argb(255, 200, 200, 200);
    public static int screenWidth, screenHeight;
    public static float screenDensity;
    /**
     * One-shot listener: the image callback in parseInterfaceSettings calls it once and then sets
     * it back to null, so it has to be registered again before each parse that should report.
     */
    public static Interaction.RequestListener onImagesLoaded = null;
    /**
     * Replaced by update with the stored navigationBar background-color, and used as the tint in
     * setColorFilter.
     */
    public static int defaultBGColor = Color.TRANSPARENT;
    public static int headerBGColor = Color.argb(255, 240, 240, 240);
    public static int tabBGColor = Color.argb(255, 240, 240, 240);
    public static float listMainTxtSize = 15;
    public static float listSubTxtSize = 13;
    public static int listMainTxtColor = Color.BLACK;
    public static int listSubTxtColor = Color.GRAY;
    public static int listTxtDecoration = Typeface.NORMAL;
    public static int listSubDecoration = Typeface.NORMAL;

    public static float padMainTxtSize = 25;
    public static float padSubTxtSize = 12;
    public static int padMainTxtColor = Color.BLACK;
    public static int padSubTxtColor = Color.GRAY;
    public static int padTxtDecoration = Typeface.NORMAL;
    public static int padSubDecoration = Typeface.NORMAL;

    public static float hintTxtSize = 18;
    public static int hintTxtColor = Color.DKGRAY;
    public static float mainTxtSize = 20;
    public static int mainTxtColor = Color.DKGRAY;
    private static float captionTxtSize = 25;
    private static int captionTxtColor = Color.BLACK;
    public static int padBGColor = Color.argb(255, 255, 255, 255);
    public static int editTextColor = Color.argb(255, 255, 255, 255);
    public static int callmodeTextColor = Color.WHITE;
    public static int tabInac = Color.argb(255, 180, 180, 180);
    public static int defaultTextColor = Color.WHITE;

    /**
     * Each entry has the form "class property", the same form parseInterfaceSettings builds for
     * the image keys it passes to the loader.
     */
    public static String[] images = new String[]{"support logo-image", "services header-image", "registration background-image",
            "services topup-logo-image","services voucher-logo-image","services paysafe-card-image","services voucher-card-image"};

    /**
     * A null typeface with a style makes TextView use the default font family in that style, so
     * any custom font set earlier is dropped.
     */
    public static void setTextDecoration(TextView name, int mainDecoration) {
        name.setTypeface(null, mainDecoration);
    }

    public static Typeface gFontRegular;
    public static Typeface gFontLight;

    /**
     * Styles the header inside the activity's content root, so the header and caption must be part
     * of the activity's own layout.
     */
    public static void actionBar(Activity activity) {
        actionBar(activity.findViewById(android.R.id.content));
    }

    public static void actionBar(View view) {
        // The header view is required: without R.id.header, findViewById returns null and this
        // line throws. The caption is optional.
        view.findViewById(R.id.header).setBackgroundColor(headerBGColor);

        TextView caption = (TextView) view.findViewById(R.id.caption);
        if (caption != null) {
            caption.setTextSize(captionTxtSize);
            caption.setTextColor(captionTxtColor);
        }

    }

    // Tints the cursor through TextView's private fields; silently does nothing where they are unavailable.
    public static void setCursorDrawableColor(EditText editText, int color) {
        try {
            Field fCursorDrawableRes =
                    TextView.class.getDeclaredField("mCursorDrawableRes");
            fCursorDrawableRes.setAccessible(true);
            // Reads the resource id of the cursor drawable this EditText uses; the tinted copies
            // below are loaded from that same resource.
            int mCursorDrawableRes = fCursorDrawableRes.getInt(editText);
            Field fEditor = TextView.class.getDeclaredField("mEditor");
            fEditor.setAccessible(true);
            Object editor = fEditor.get(editText);
            // mCursorDrawable belongs to the editor object, not to TextView, so it is looked up on
            // the editor's runtime class.
            Field fCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
            fCursorDrawable.setAccessible(true);
            // The field is replaced by a new two-element array whose drawables are each loaded
            // separately and tinted with SRC_IN, so the cursor keeps its shape but takes the given
            // color.
            Drawable[] drawables = new Drawable[2];
            drawables[0] = editText.getContext().getResources().getDrawable(mCursorDrawableRes);
            drawables[1] = editText.getContext().getResources().getDrawable(mCursorDrawableRes);
            drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            fCursorDrawable.set(editor, drawables);
        } catch (Throwable ignored) {
        }

    }

    /**
     * Example: for {"navigationBar": {"background-color": "10,20,30,1", "logo-image": "x"},
     * "count": 3} both navigationBar properties are saved as strings, and "navigationBar
     * logo-image" is queued because its name contains "image". "count" is skipped because its
     * value is not an object.
     */
    public static void parseInterfaceSettings(JSONObject jsonObject){
        Iterator<?> keysCls = jsonObject.keys();
        final ArrayList<String> imagesToLoad = new ArrayList<>();
        while( keysCls.hasNext() ) {
            String key = (String) keysCls.next();
            try {
                if ( jsonObject.get(key) instanceof JSONObject ) {
                    String cls = key;
                    Iterator<?> keysPrp = ( (JSONObject)jsonObject.get(key)).keys();

                    while( keysPrp.hasNext() ) {
                        String property = (String) keysPrp.next();
                        String value = ((JSONObject)jsonObject.get(key)).getString(property);
                        Logger.d(FNskin.class,"     PARSED  " + cls + "  " + property + " = " + value);
                        DBController.getInstance().saveSkin(new InterfaceProperty(cls,property,value));
                        ArrayList<InterfaceProperty> skin = DBController.getInstance().loadSkin();
                        if(property.contains("image")){
                            imagesToLoad.add(cls + " " + property);
                        }
                        Logger.d(FNskin.class," SKIN = "+ skin);
                    }
                }
            } catch (JSONException e) {e.printStackTrace();
            }
        }
        // The queued keys go to the loader in one call even when the list is empty. The callback
        // hands the loader's response on to onImagesLoaded.
        FNImageLoader.getInstance().loadAll(imagesToLoad, new Interaction.RequestListener() {
            @Override
            public void onReceived(JSONObject response) {
                Logger.e("images = "+imagesToLoad);
                if(onImagesLoaded != null){
                    onImagesLoaded.onReceived(response);
                    onImagesLoaded = null;
                }
            }
        });
        // Runs after every property has been saved, so it reads the values just parsed. parseColor
        // throws if either stored color has fewer than four comma-separated parts or a part that
        // is not a number.
        update();
    }
    // Parses "r,g,b,a" where alpha is a fraction between 0 and 1.
    private static int parseColor(String color){
        // Example: "255,0,0,0.5" gives alpha (int)(0.5*255) = 127 and returns argb(127, 255, 0,
        // 0). Parts after the fourth are ignored.
        String[] rgba = color.split(",");
        return Color.argb((int) (Float.parseFloat(rgba[3])*255), Integer.parseInt(rgba[0]), Integer.parseInt(rgba[1]), Integer.parseInt(rgba[2]));
    }
    /**
     * Copies the two stored colors into the static fields that screens read. Until this runs,
     * those fields keep their initial values.
     */
    public static void update(){
        defaultBGColor = getColor("navigationBar", "background-color");
        defaultTextColor = getColor("main", "main-text-color");
    }

    /**
     * Fetches the raw string stored for the class and property name and converts it with
     * parseColor, so the same malformed input throws here.
     */
    public static int getColor(String clas, String name) {
        return parseColor(DBController.getInstance().getSkinProperty(clas,name));
    }


    /**
     * A TEMPLATE value other than the two constants falls back to the top bar color resource.
     */
    public static int getStatusBarColor() {
        int color;
        switch (TEMPLATE) {
            case DEFAULT_SKIN :
                color = FNApplication.getAppContext().getResources().getColor(R.color.statusBarBG);
                break;
            case OLD_SKIN :
                color = FNApplication.getAppContext().getResources().getColor(R.color.statusBarBGT1);
                break;
            default:
                color = FNApplication.getAppContext().getResources().getColor(R.color.topbar_color);
        }
        return color;
    }

    /**
     * Returns ContactsFragmentT1 for OLD_SKIN, and ContactsFragment for DEFAULT_SKIN or any other
     * TEMPLATE value, each built through its newInstance factory.
     */
    public static BaseFrag newContactsFrag() {
        BaseFrag frag;
        switch (TEMPLATE) {
            case DEFAULT_SKIN:
                frag = ContactsFragment.newInstance();
                break;
            case OLD_SKIN:
                frag = ContactsFragmentT1.newInstance();
                break;
            default:
                frag = ContactsFragment.newInstance();
        }
        return frag;
    }
	
	public static BaseFrag newAccountFrag() {
        BaseFrag frag;
        switch (TEMPLATE) {
            case DEFAULT_SKIN:
                frag = AccountFragment.newInstance();
                break;
            case OLD_SKIN:
                frag = AccountFragmentT1.newInstance();
                break;
            default:
                frag = ContactsFragment.newInstance();
        }
        return frag;
    }

    public static BaseFrag newRecentFrag() {
        BaseFrag frag;
        switch (TEMPLATE) {
            case DEFAULT_SKIN:
                frag = RecentFragment.newInstance();
                break;
            case OLD_SKIN:
                frag = RecentFragmentT1.newInstance();
                break;
            default:
                frag = RecentFragment.newInstance();
        }
        return frag;
    }
	
    public static BaseFrag newServicesFrag() {
        BaseFrag frag;
        switch (TEMPLATE) {
            case DEFAULT_SKIN:
                frag = ServicesFragment.newInstance();
                break;
            case OLD_SKIN:
                frag = ServicesFragmentT1.newInstance();
                break;
            default:
                frag = ServicesFragment.newInstance();
        }
        return frag;
    }

	/**
	 * CallModesFragmentT1 is assigned to a CallModesFragment variable, so it is a subclass and
	 * callers can hold either through the base type.
	 */
	public static CallModesFragment newCallModes() {
        CallModesFragment frag;
        switch (TEMPLATE) {
            case DEFAULT_SKIN:
                frag = new CallModesFragment();
                break;
            case OLD_SKIN:
                frag = new CallModesFragmentT1();
                break;
            default:
                frag = new CallModesFragment();
        }
        return frag;
    }

    public static PaymentTabFragment newInterPayment() {
        PaymentTabFragment frag;
        switch (TEMPLATE) {
            case DEFAULT_SKIN:
                frag = new PaymentTabFragment();
                break;
            case OLD_SKIN:
                frag = new PaymentTabFragmentT1();
                break;
            default:
                frag = new PaymentTabFragment();
        }
        return frag;
    }
	
	/**
	 * Returns the call screen class rather than an instance, for building intents.
	 * NotificationManager uses it so that tapping a call notice opens the screen of the current
	 * template.
	 */
	public static Class CallActivityClass() {
        Class cls;
        switch (TEMPLATE) {
            case DEFAULT_SKIN:
                cls = CallActivity.class;
                break;
            case OLD_SKIN:
                cls = CallActivityT2.class;
                break;
            default:
                cls = CallActivity.class;
        }
        return cls;
    }

    /**
     * Example: DEFAULT_SKIN with chat true gives chat, contacts, dialpad, settings, services,
     * because chat is inserted at index 0. A TEMPLATE matching neither case adds no template
     * icons, so the array is empty or holds only the chat icon.
     */
    public static Integer[] getTabIcons(boolean chat) {
        ArrayList<Integer> icons = new ArrayList<>();

        switch (TEMPLATE) {
            case DEFAULT_SKIN:
                icons.add(R.drawable.contacts_ico);
                icons.add(R.drawable.dialpad_ico);
                icons.add(R.drawable.settings_ico);
                icons.add(R.drawable.services_ico);
                break;
            case OLD_SKIN:
                icons.add(R.drawable.contacts_ico_t1);
                icons.add(R.drawable.dialpad_ico_t1);
				icons.add(R.drawable.gift);
                icons.add(R.drawable.services_ico_t1);
                break;

        }
        if(chat)
            icons.add(0,R.drawable.chat);
        return icons.toArray(new Integer[icons.size()]);
    }
	
	
	/**
	 * SRC_IN keeps the drawable's own alpha and paints every visible pixel in defaultBGColor. The
	 * ImageView must already hold a drawable, or getDrawable returns null and this throws.
	 */
	public static void setColorFilter(ImageView img){
		img.getDrawable().setColorFilter(defaultBGColor, PorterDuff.Mode.SRC_IN);
	}
}
