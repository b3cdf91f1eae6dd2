package com.obbevia.engine.pullrequests.updaters;

import com.google.common.collect.ImmutableSet;
import com.obbevia.engine.pullrequests.PackageManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * The representation of all the changes that should be made, grouped by package manager.
 */
public class PRChangeset {

    private static final String HASH_ALGO = "SHA-256";

    /**
     * The sorted map and sets make iteration order independent of insertion order, and so
     * toString() and the digest too. The sets deduplicate by PRChange.compareTo, not equals.
     */
    private final SortedMap<PackageManager, SortedSet<PRChange>> changesMap = new TreeMap<>();

    private final MessageDigest messageDigest;

    public PRChangeset() throws NoSuchAlgorithmException {
        // Every Java platform must provide SHA-256, so the checked exception is not expected here.
        this.messageDigest = MessageDigest.getInstance(HASH_ALGO);
    }

    /**
     * Add a set of changes to a changeset.
     *
     * @param changes The changes to be added. A change is not added again if one with the same package manager,
     *                coordinates and update version is already present.
     */
    public void addChanges(@Nonnull Set<PRChange> changes) {
        // Only non-empty groups create a map key, so an empty input leaves the changeset unchanged
        // and isEmpty() accurate.
        changes.stream()
                .collect(Collectors.groupingBy(PRChange::getPackageManager, Collectors.toSet()))
                .forEach((key, val) ->
                        changesMap.computeIfAbsent(key, k -> new TreeSet<>())
                                .addAll(val)
                );
    }

    /**
     * Checks to see if the changeset is empty.
     *
     * @return True if empty.
     */
    public boolean isEmpty() {
        return changesMap.isEmpty();
    }

    /**
     * Retrieve the subset of changes for a particular package manager.
     *
     * @param packageManager The package manager type.
     * @return An optional of an immutable set of package manager changes.
     * If the package manager does not appear in the changeset, the optional will be empty.
     */
    public Optional<ImmutableSet<PRChange>> getChangesByPackageManager(@Nonnull PackageManager packageManager) {
        Set<PRChange> packageManagerChanges = changesMap.get(packageManager);
        // Because this is a copy, later addChanges calls do not show up in a set already returned.
        return packageManagerChanges == null ? Optional.empty() : Optional.of(ImmutableSet.copyOf(packageManagerChanges));
    }

    /**
     * Get a digest of the contents of this changeset.
     *
     * @return A hex string of the SHA-256 of the changeset contents represented as a string.
     */
    public Optional<String> getChangeDigest() {
        if (isEmpty()) {
            return Optional.empty();
        }

        // digest() also resets the MessageDigest, so repeated calls on unchanged contents return
        // the same string. Bytes use the platform default charset.
        byte[] rawDigest = messageDigest.digest(this.toString().getBytes());
        StringBuilder stringBuilder = new StringBuilder(rawDigest.length);

        for (byte digestChar : rawDigest) {
            // %02x on a byte gives two lowercase hex digits even for negative bytes, so the 32
            // SHA-256 bytes yield 64 characters.
            stringBuilder.append(String.format("%02x", digestChar));
        }
        return Optional.of(stringBuilder.toString());
    }

    @Override
    public String toString() {
        return "PRChangeset{" +
                "changes=" + changesMap +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PRChangeset changeset = (PRChangeset) o;
        return Objects.equals(changesMap, changeset.changesMap);
    }

    @Override
    public int hashCode() {
        return Objects.hash(changesMap);
    }
}
