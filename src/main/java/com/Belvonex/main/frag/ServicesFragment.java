/*
 * Builds a grid of service tiles from ServicesSettings, including a tile only when its settings
 * report active "1", and turns a tap into either a native screen or the web payment screen.
 * updateData fills items and, once the grid exists, replaces its adapter. onViewCreated calls
 * updateData first and then, only on the first setup of this instance, wires the invite button,
 * the grid and its click handler. The click handler picks the case from the tile's slug and the
 * native-or-web choice from getNativeScreen. The static serviceToStart lets other code queue one
 * tile click for when the grid is built.
 */
package com.Belvonex.main.frag;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.Belvonex.main.Const;
import com.Belvonex.main.R;
import com.Belvonex.main.activities.FNPaymentActivity;
import com.Belvonex.main.activities.FNTabActivity;
import com.Belvonex.main.activities.myAccount.ShareActivity;
import com.Belvonex.main.activities.services.BuyCardActivity;
import com.Belvonex.main.activities.services.BuyNumberActivity;
import com.Belvonex.main.activities.services.BuyPremNumbersActivity;
import com.Belvonex.main.adapters.FNPaymentAdapter;
import com.Belvonex.main.model.Payment;
import com.Belvonex.main.model.ServicesSettings;
import com.Belvonex.main.utils.DBController;
import com.Belvonex.main.utils.FNImageLoader;

import java.util.ArrayList;
import java.util.Arrays;

public class ServicesFragment extends BaseFrag {

    /**
     * Grid position to click automatically once the grid is first built, or -1 for none; it is
     * reset after use so it fires only once. It indexes items after inactive services were
     * skipped, so it must be a valid position in that list.
     */
    public static int serviceToStart = -1;

    protected View view;
    private ArrayList<Payment> items;
    private GridView grid;
    private ImageView headerImg;
    public View topupFragContainer;
    private static ServicesFragment fragment;

    /**
     * Creates a new instance and keeps it in a static field
     */
    public static ServicesFragment newInstance() {
        fragment = new ServicesFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Registers this instance with the tab activity on every view creation, before the cached
        // view is returned.
        FNTabActivity.getInstance().servicesFragment = this;
        // The view is inflated only once, so the listeners attached in the first onViewCreated
        // stay bound to it.
        if (view == null)
            view = inflater.inflate(R.layout.services_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Select the first international top-up tab if none is selected
        if (FNTabActivity.getInstance().internationalTopUp != null
                && FNTabActivity.getInstance().internationalTopUp.currentTab == -1)
            FNTabActivity.getInstance().internationalTopUp.selectTab(0);

        // Shows the cached bitmap for this key right away; applySkin later asks the loader to load
        // the same key into this view.
        headerImg = (ImageView) view.findViewById(R.id.headerImg);
        headerImg.setImageBitmap(FNImageLoader.getInstance().getBitmap("services header-image"));

        // Runs before the grid check so items is filled before the adapter below is built from it;
        // on this first call grid is still null, so updateData does not set an adapter itself.
        updateData();
        // grid is null only on the first onViewCreated of this instance; because the view is
        // reused, later calls refresh the data but keep the listeners already attached.
        if (grid == null) {
            ((FNTabActivity) getActivity()).servicesFragment = this;

            view.findViewById(R.id.inviteFriends).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    startActivity(new Intent(getActivity(), ShareActivity.class));
                }
            });

            topupFragContainer = view.findViewById(R.id.topupFragContainer);
            FNPaymentAdapter paymentAdapter = new FNPaymentAdapter(getActivity(), items);
            grid = (GridView) view.findViewById(R.id.paymentGrid);
            grid.setAdapter(paymentAdapter);
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View arg1, int pos,
                                        long id) {
                    // Every tile needs a network; offline taps show an error and navigate nowhere.
                    if (!Const.isConnectedNetwork()) {
                        Const.showErrorDialog(getActivity(), getString(R.string.youAreOfline));
                        return;
                    }

                    Intent intent;
                    // updateData() skips inactive services, so the tapped tile's slug picks its case.
                    switch (Arrays.asList("payment", "SMSNumber", "GiftCards", "premNumbers").indexOf(items.get(pos).getSlug())) {
                        // indexOf gives the slug's place in this list, for example "GiftCards"
                        // gives 2 and so runs case 2.
                        case 0:
                            // Native top-up pops the top back-stack entry, makes the container
                            // visible, replaces its content with a new InternationalTopup and
                            // records the change on the back stack as "inter".
                            if (items.get(pos).getNativeScreen().equals("1")) {
                                getFragmentManager().popBackStack();
                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                topupFragContainer.setVisibility(View.VISIBLE);
                                ft.replace(R.id.topupFragContainer, new InternationalTopup())
                                        .addToBackStack("inter").commit();
                            } else {
                                // The web link reaches FNPaymentActivity through its static url
                                // field, so it is assigned before the activity is started.
                                intent = new Intent(getActivity(), FNPaymentActivity.class);
                                FNPaymentActivity.url = items.get(pos).getWebLink();
                                getActivity().startActivity(intent);
                            }
                            break;
                        case 1:
                            if (items.get(pos).getNativeScreen().equals("1")) {
                                // Native screens for the other services pop the top back-stack
                                // entry and then start their own activity.
                                getFragmentManager().popBackStack();
                                intent = new Intent(getActivity(), BuyNumberActivity.class);
                                startActivity(intent);
                            } else {
                                intent = new Intent(getActivity(), FNPaymentActivity.class);
                                FNPaymentActivity.url = items.get(pos).getWebLink();
                                getActivity().startActivity(intent);
                            }
                            break;
                        case 2:
                            if (items.get(pos).getNativeScreen().equals("1")) {
                                getFragmentManager().popBackStack();
                                intent = new Intent(getActivity(), BuyCardActivity.class);
                                startActivity(intent);
                            } else {
                                intent = new Intent(getActivity(), FNPaymentActivity.class);
                                FNPaymentActivity.url = items.get(pos).getWebLink();
                                getActivity().startActivity(intent);
                            }
                            break;
                        case 3:
                            if (items.get(pos).getNativeScreen().equals("1")) {
                                getFragmentManager().popBackStack();
                                intent = new Intent(getActivity(), BuyPremNumbersActivity.class);
                                startActivity(intent);
                            } else {
                                intent = new Intent(getActivity(), FNPaymentActivity.class);
                                FNPaymentActivity.url = items.get(pos).getWebLink();
                                getActivity().startActivity(intent);
                            }
                            break;

                        // A slug not in the list gives -1 and lands here, so the tap does nothing.
                        default:
                            break;
                    }
                }
            });
            // performItemClick with a null view still goes through the listener above, so the
            // network check and slug dispatch apply to the queued click.
            if (serviceToStart > -1) {
                grid.performItemClick(null, serviceToStart, 0);
                serviceToStart = -1;
            }
        }
    }

    /**
     * Asks the image loader to load the header image into headerImg and the two logo images with
     * no target view.
     */
    private void applySkin() {
        FNImageLoader.getInstance().loadImage("services header-image", headerImg);
        FNImageLoader.getInstance().loadImage("services voucher-logo-image", null);
        FNImageLoader.getInstance().loadImage("services topup-logo-image", null);
    }

    /**
     * Rebuilds items from scratch from four settings ids in a fixed order; a service is added only
     * when getActive is exactly "1", and null counts as inactive. Positions shift with what is
     * active: if only the first and third settings are active, items holds the "payment" and
     * "GiftCards" tiles at 0 and 1. Only the top-up tile takes getNativeScreen from settings; the
     * others are fixed to "1", and all four share the general "paymentLink" property as their web
     * link.
     */
    @Override
    public void updateData() {
        items = new ArrayList<Payment>();
        // Top up
        Payment payment = new Payment();
        ServicesSettings settings = new ServicesSettings("4");
        if (settings.getActive() != null && settings.getActive().equals("1")) {
            payment.setSlug("payment");
            payment.setIconTitle(settings.getIconTitle());
            payment.setIconDescription(settings.getIconDescription());
            payment.setWebLink(DBController.getInstance().getGeneralProperty("paymentLink"));
            payment.setNativeScreen(settings.getNativeScreen());
            items.add(payment);
        }
        // SMS numbers
        settings = new ServicesSettings("6");
        if (settings.getActive() != null && settings.getActive().equals("1")) {
            payment = new Payment();
            payment.setSlug("SMSNumber");
            payment.setIconTitle(settings.getIconTitle());
            payment.setIconDescription(settings.getIconDescription());
            payment.setWebLink(DBController.getInstance().getGeneralProperty("paymentLink"));
            payment.setNativeScreen("1");
            items.add(payment);
        }
        // Gift cards
        settings = new ServicesSettings("7");
        if (settings.getActive() != null && settings.getActive().equals("1")) {
            payment = new Payment();
            payment.setSlug("GiftCards");
            payment.setIconTitle(settings.getIconTitle());
            payment.setIconDescription(settings.getIconDescription());
            payment.setWebLink(DBController.getInstance().getGeneralProperty("paymentLink"));
            payment.setNativeScreen("1");
            items.add(payment);
        }
        // Premium numbers
        settings = new ServicesSettings("8");
        if (settings.getActive() != null && settings.getActive().equals("1")) {
            payment = new Payment();
            payment.setSlug("premNumbers");
            payment.setIconTitle(settings.getIconTitle());
            payment.setIconDescription(settings.getIconDescription());
            payment.setWebLink(DBController.getInstance().getGeneralProperty("paymentLink"));
            payment.setNativeScreen("1");
            items.add(payment);
        }
        // A new adapter is built on each call but set only when the grid exists, so a call before
        // the first view setup just refills items.
        final FNPaymentAdapter paymentAdapter = new FNPaymentAdapter(getActivity(), items);
        if (grid != null) {
            try {
                grid.setAdapter(paymentAdapter);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * topupFragContainer is assigned in the first onViewCreated, so this must not run before that.
     */
    public void hideInternational() {
        topupFragContainer.setVisibility(View.GONE);
    }

    @Override
    public void updateInterface() {
        applySkin();
    }
}
