/*
 * Immutable holder for a postal address split into eleven string parts, from unit and level
 * through street, quadrant, suburb and administrative area to postal code and PO box. The
 * constructor stores each argument in a final field, and each getter returns that field unchanged.
 * Nothing is validated, combined or formatted, so callers decide which parts are filled and how
 * they are joined for display.
 */
package com.quatalor.userdataaccessor.userdatatypes;

public class UserAddress {
    private final String unitNumber;
    private final String levelNumber;
    private final String buildingName;
    private final String streetNumber;
    private final String streetName;
    private final String streetType;
    private final String quadrant;
    private final String suburb;
    private final String administrativeArea;
    private final String postalCode;
    private final String poBox;

    /**
     * The eleven arguments come in the same order as the fields. Since all are Strings, swapping
     * two of them still compiles, so check the order at every call site. Null and empty values are
     * kept exactly as given.
     */
    public UserAddress(String unitNumber, String levelNumber, String buildingName, String streetNumber,
                       String streetName, String streetType, String quadrant, String suburb,
                       String administrativeArea, String postalCode, String poBox) {
        this.unitNumber = unitNumber;
        this.levelNumber = levelNumber;
        this.buildingName = buildingName;
        this.streetNumber = streetNumber;
        this.streetName = streetName;
        this.streetType = streetType;
        this.quadrant = quadrant;
        this.suburb = suburb;
        this.administrativeArea = administrativeArea;
        this.postalCode = postalCode;
        this.poBox = poBox;
    }

    public String getUnitNumber() {
        return unitNumber;
    }

    public String getLevelNumber() {
        return levelNumber;
    }

    public String getBuildingName() {
        return buildingName;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public String getStreetName() {
        return streetName;
    }

    public String getStreetType() {
        return streetType;
    }

    public String getQuadrant() {
        return quadrant;
    }

    public String getSuburb() {
        return suburb;
    }

    public String getAdministrativeArea() {
        return administrativeArea;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getPoBox() {
        return poBox;
    }
}
