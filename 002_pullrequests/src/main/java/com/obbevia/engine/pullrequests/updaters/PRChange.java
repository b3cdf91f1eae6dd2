package com.obbevia.engine.pullrequests.updaters;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.ComparisonChain;
import com.obbevia.api.data.evidence.Coordinates;
import com.obbevia.engine.pullrequests.PackageManager;

import org.apache.commons.lang3.StringUtils;

/**
 * Jackson builds instances through Builder, so JSON input gets the same non-null and completeness
 * checks as code that uses the builder directly.
 */
@JsonDeserialize(builder = PRChange.Builder.class)
public abstract class PRChange implements Comparable<PRChange> {

    public static class Builder extends PRChange_Builder {

    }

    public abstract PackageManager getPackageManager();

    public abstract Coordinates getCoordinates();

    /**
     * The version to which we're updating the vuln dependency to.
     *
     * @return the version to update the vuln dependency to.
     */
    public abstract String getUpdateToVersion();

    /**
     * Converts the coordinates into a hashable string.
     *
     * @param coordinates the coordinates object to be hashed.
     * @return compact colon-delimited string of the coordinates fields.
     */
    private static String toCoordsHash(Coordinates coordinates) {
        // Null coordinate2, platform and scope become empty, so null and "" compare equal. For
        // example, coordinate1 "lodash" and version "4.17.4" with the other fields null give
        // "<type>:lodash::4.17.4::".
        return String.format("%s:%s:%s:%s:%s:%s",
                coordinates.getCoordinateType(),
                coordinates.getCoordinate1(),
                StringUtils.trimToEmpty(coordinates.getCoordinate2()),
                coordinates.getVersion(),
                StringUtils.trimToEmpty(coordinates.getPlatform()),
                StringUtils.trimToEmpty(coordinates.getScope())
        );
    }

    /**
     * Compares two {@link PRChange} objects by their package manager, coordinate details and update version.
     *
     * @param o the other object to compare to.
     * @return -1 if first object is less than the second, 0 if they are equal, and 1 if first is greater than the second object.
     */
    @Override
    public int compareTo(PRChange o) {
        // All fields compare as strings, so versions order lexically ("10" sorts before "9"). A
        // TreeSet uses this ordering as identity and keeps one of two changes that compare equal
        // here.
        return ComparisonChain.start().compare(
                getPackageManager(),
                o.getPackageManager()
        ).compare(
                //the coords hash string converts the Coordinate objects to a string representation,
                //although this may not be the most efficient to do, it's providing a way for easy
                //and meaningful comparison.
                toCoordsHash(getCoordinates()),
                toCoordsHash(o.getCoordinates())
        ).compare(
                getUpdateToVersion(),
                o.getUpdateToVersion()

        ).result();
    }
}
