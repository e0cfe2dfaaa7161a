// Replacement for PhoneNumberKit's parsed phone number; written from the app's callers, not the real library.
package me.ibrahimsn.lib.api;

public class Phone {
    private final Long nationalNumber;
    private final Integer countryCode;
    private final Integer numberOfLeadingZeros;

    public Phone(Long nationalNumber, Integer countryCode, Integer numberOfLeadingZeros) {
        this.nationalNumber = nationalNumber;
        this.countryCode = countryCode;
        this.numberOfLeadingZeros = numberOfLeadingZeros;
    }

    public Long getNationalNumber() { return nationalNumber; }

    public Integer getCountryCode() { return countryCode; }

    public Integer getNumberOfLeadingZeros() { return numberOfLeadingZeros; }

    @Override
    public String toString() {
        return "Phone(nationalNumber=" + nationalNumber + ", countryCode=" + countryCode
                + ", numberOfLeadingZeros=" + numberOfLeadingZeros + ")";
    }
}
