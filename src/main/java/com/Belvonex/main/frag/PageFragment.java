package com.Belvonex.main.frag;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.Belvonex.main.R;
import com.Belvonex.main.model.InternationalPayment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One page of the networks pager (top-up networks, gift-card brands): the network's logo and
 * name. The pages read the networks from the static list, which the host sets before creating
 * them, and leave their roots in views by position so the host can scale them.
 */
public class PageFragment extends Fragment {

    /**
     * Must be set before any page is created or recreated; each page reads its network by
     * position.
     */
    public static List<InternationalPayment.Network> networks;
    /**
     * Keyed by position, so a recreated page replaces its entry. This class never removes entries.
     */
    public static Map<Integer, View> views = new HashMap<Integer, View>();

    private static final String ARG_POSITION = "position";

    public PageFragment() {
    }

    /**
     * The position is kept in the arguments, so it survives the fragment being recreated.
     */
    public static Fragment create(int position) {
        PageFragment fragment = new PageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int position = getArguments().getInt(ARG_POSITION);
        InternationalPayment.Network network = networks.get(position);

        View rootView = inflater.inflate(R.layout.network_page, container, false);
        ((TextView) rootView.findViewById(R.id.networkName)).setText(network.getName());
        ImageView logo = (ImageView) rootView.findViewById(R.id.networkLogo);
        // A missing or empty logo leaves the image view as the layout sets it.
        if (network.getLogo() != null && !network.getLogo().isEmpty()) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            // The loader is initialised before displayImage is called.
            imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
            imageLoader.displayImage(network.getLogo(), logo);
        }

        // Pages start small; the host enlarges the selected one.
        rootView.setScaleX(0.7f);
        rootView.setScaleY(0.7f);
        views.put(position, rootView);
        return rootView;
    }
}
