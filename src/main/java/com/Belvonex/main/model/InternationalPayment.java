package com.Belvonex.main.model;

import java.util.List;

/**
 * Top-up or gift-card offer for one destination, read by Gson from the "data" of CHECK_FOR_INTER
 * and GET_CARDS: the networks (or brands) with their tickets, the currencies, the fee and the
 * network to preselect.
 */
public class InternationalPayment {

    /**
     * Gson fills these fields by name, so renaming one without changing the JSON key leaves it
     * null.
     */
    private String destinationCurrency;
    private String denominationCurrency;
    // A percentage such as "2.5%", a fixed amount such as "1.00", or empty for no fee.
    private String transactionFee;
    /**
     * Gson leaves this 0 when the key is absent.
     */
    private int selectedNetworkNum;
    private List<Network> networks;

    public String getDestinationCurrency() {
        return destinationCurrency;
    }

    public String getDenominationCurrency() {
        return denominationCurrency;
    }

    public String getTransactionFee() {
        return transactionFee;
    }

    public int getSelectedNetworkNum() {
        return selectedNetworkNum;
    }

    public List<Network> getNetworks() {
        return networks;
    }

    /**
     * A mobile network or gift-card brand; its name is what the spinners show.
     */
    public static class Network {

        private String id;
        private String name;
        // URL of the network's logo.
        private String logo;
        /**
         * The ticket to preselect; it is 0 when absent, like selectedNetworkNum.
         */
        private int selectedTicketNum;
        private List<Ticket> tickets;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getLogo() {
            return logo;
        }

        public int getSelectedTicketNum() {
            return selectedTicketNum;
        }

        public List<Ticket> getTickets() {
            return tickets;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * One amount on offer: amount is what the destination receives, in the destination
         * currency; denomination is its price, in the denomination currency.
         */
        public static class Ticket {

            /**
             * Held as strings, so amounts are shown exactly as they were received.
             */
            private String amount;
            private String denomination;

            public String getAmount() {
                return amount;
            }

            public String getDenomination() {
                return denomination;
            }

            /**
             * The amount is what a list of tickets shows.
             */
            @Override
            public String toString() {
                return amount;
            }
        }
    }
}
