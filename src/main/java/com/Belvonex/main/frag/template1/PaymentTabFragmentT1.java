/*
 * Payment tab that chooses a network and an amount from two spinners. initNetworks stores the
 * payment's networks in the shared PageFragment.networks, fills the network spinner and starts
 * from the payment's preselected network; picking a network updates currentPage and networkId and
 * rebuilds the amount spinner through initSeeker. initSeeker lists that network's tickets and
 * stores the chosen one in currentTicket. Both methods use the spinner fields that onViewCreated
 * looks up.
 */
package com.Belvonex.main.frag.template1;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.Belvonex.main.R;
import com.Belvonex.main.frag.PageFragment;
import com.Belvonex.main.frag.PaymentTabFragment;
import com.Belvonex.main.model.InternationalPayment;

public class PaymentTabFragmentT1 extends PaymentTabFragment  {
    private Spinner networkSpinner;
    private Spinner amountspinner;

    public PaymentTabFragmentT1() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated once and then cached.
        if (view == null) {
            view = inflater.inflate(R.layout.payment_tab_frag_t1, container, false);
        }
        return view;
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These lookups run after super.onViewCreated; initNetworks and initSeeker both depend on
        // the two fields set here.
        networkSpinner = (Spinner) view.findViewById(R.id.selectNetworkSpinner);
        amountspinner = (Spinner) view.findViewById(R.id.selectAmountSpinner);
    }

    protected void initNetworks(final InternationalPayment internationalPayment){

        networksContainer.setVisibility(View.VISIBLE);
        // The network list goes into a static field on PageFragment, where other code shares it.
        PageFragment.networks = internationalPayment.getNetworks();
        ArrayAdapter<InternationalPayment.Network> networkAdapter = new ArrayAdapter<InternationalPayment.Network>(getActivity(), android.R.layout.simple_spinner_item, PageFragment.networks);
        networkAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        networkSpinner.setAdapter(networkAdapter);
        // Example: if getSelectedNetworkNum returns 1, currentPage becomes 1 and networkId takes
        // the second network's id before the user touches the spinner.
        currentPage = internationalPayment.getSelectedNetworkNum();
        networkId = internationalPayment.getNetworks().get(currentPage).getId();

        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // follow the network the user picked in the spinner
                currentPage = position;
                initSeeker(internationalPayment.getNetworks().get(currentPage));
                networkId = internationalPayment.getNetworks().get(currentPage).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The listener is already attached at this point, so this selection can fire
        // onItemSelected, which builds the amount spinner for the preselected network; false turns
        // off the selection animation.
        networkSpinner.setSelection(currentPage, false);
    }

    protected void initSeeker(final InternationalPayment.Network network) {
        // Each call replaces both the adapter and the listener, so the amount list always belongs
        // to the network passed in.
        ArrayAdapter<InternationalPayment.Network.Ticket> amountAdapter = new ArrayAdapter<InternationalPayment.Network.Ticket>
                (getActivity(), android.R.layout.simple_spinner_item, network.getTickets());
        amountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        amountspinner.setAdapter(amountAdapter);
        amountspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same tickets list that was given to the adapter, so
                // currentTicket follows the spinner.
                currentTicket = network.getTickets().get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Starts on the network's preselected ticket; selecting it lets the listener set
        // currentTicket.
        amountspinner.setSelection(network.getSelectedTicketNum());
    }
}
