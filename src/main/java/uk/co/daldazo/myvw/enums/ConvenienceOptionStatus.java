/*
 * Convenience options, each with a label returned by toString that differs from the constant name,
 * e.g. NO_CONVENIENCE_OPTION gives "Waiting Job".
 */
package uk.co.daldazo.myvw.enums;

public enum ConvenienceOptionStatus {

    NO_CONVENIENCE_OPTION("Waiting Job"),

    LOAN_CAR("Loan car"),

    COURTESY_LIFT("Courtesy lift"),

    COLLECT_AND_DELIVER("Collect & Deliver"),

    COLLECT_ONLY("Collection only"),

    DELIVERY_ONLY("Delivery only"),

    LOAN_CAR_SELF_INSURED("Loan car - Self Insured");

    private final String option;

    ConvenienceOptionStatus(String option) {
        this.option = option;
    }

    @Override
    public String toString() {
        return option;
    }

}
