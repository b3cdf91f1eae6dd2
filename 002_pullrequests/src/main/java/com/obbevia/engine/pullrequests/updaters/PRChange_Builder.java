/*
 * Builds immutable PRChange values from three required properties: package manager, coordinates
 * and target version. Each setter stores a non-null value and removes its Property from
 * _unsetProperties, so that set records what is still missing. build() succeeds only when the set
 * is empty and returns a Value. buildPartial() accepts any state and returns a Partial whose
 * getters throw for the missing parts. The from() and mergeFrom() methods copy properties from a
 * finished value or from another builder, and clear() puts the builder back to its fresh state.
 */
package com.obbevia.engine.pullrequests.updaters;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.obbevia.api.data.evidence.Coordinates;
import com.obbevia.engine.pullrequests.PackageManager;

import java.util.EnumSet;
import java.util.Objects;
import java.util.function.UnaryOperator;

/**
 * Builder for {@link PRChange}, the representation of a single (dependency) change that should be made to a file.
 */
abstract class PRChange_Builder {
  /**
   * These hold the pending values. A field only counts as set while its Property is absent from
   * _unsetProperties, because clear() puts them back to null.
   */
  private PackageManager packageManager;
  private Coordinates coordinates;
  private String updateToVersion;

  /**
   * Creates a builder filled with the attribute values of the given {@code PRChange} instance.
   */
  public static PRChange.Builder from(PRChange value) {
    // A fresh builder has every property unset, so mergeFrom copies all three getters of value.
    // Passing a Partial with a missing property throws UnsupportedOperationException from its
    // getter.
    return new PRChange.Builder().mergeFrom(value);
  }

  /**
   * The immutable result of build(). All three fields are non-null because the setters reject null
   * and build() refuses to run while any property is unset.
   */
  private static final class Value extends PRChange {
    private final PackageManager packageManager;
    private final Coordinates coordinates;
    private final String updateToVersion;

    private Value(PRChange_Builder builder) {
      this.packageManager = builder.packageManager;
      this.coordinates = builder.coordinates;
      this.updateToVersion = builder.updateToVersion;
    }

    @Override
    @JsonProperty("packageManager")
    public PackageManager getPackageManager() {
      return packageManager;
    }

    @Override
    @JsonProperty("coordinates")
    public Coordinates getCoordinates() {
      return coordinates;
    }

    @Override
    @JsonProperty("updateToVersion")
    public String getUpdateToVersion() {
      return updateToVersion;
    }

    /**
     * This instance is equal to all instances of {@code Value} that have equal attribute values.
     * @return {@code true} if {@code this} is equal to {@code another} instance
     */
    @Override
    public boolean equals(Object another) {
      if (this == another) return true;
      // The instanceof test means a Value never equals a Partial, even when the attribute values
      // match.
      return another instanceof Value
          && equalTo((Value) another);
    }

    private boolean equalTo(Value another) {
      return Objects.equals(packageManager, another.packageManager)
          && Objects.equals(coordinates, another.coordinates)
          && Objects.equals(updateToVersion, another.updateToVersion);
    }

    /**
     * Computes a hash code from attributes: {@code packageManager}, {@code coordinates}, {@code updateToVersion}.
     * @return hashCode value
     */
    @Override
    public int hashCode() {
      return Objects.hash(packageManager, coordinates, updateToVersion);
    }

    /**
     * Prints the immutable value {@code PRChange} with attribute values.
     * @return A string representation of the value
     */
    @Override
    public String toString() {
      return "PRChange{"
          + "packageManager=" + packageManager
          + ", coordinates=" + coordinates
          + ", updateToVersion=" + updateToVersion
          + "}";
    }
  }

  /**
   * A snapshot of a builder that may be incomplete. Each getter checks the copied unset set first
   * and throws instead of returning an unset field's null.
   */
  private static final class Partial extends PRChange {
    private final PackageManager packageManager;
    private final Coordinates coordinates;
    private final String updateToVersion;
    private final EnumSet<Property> _unsetProperties;

    Partial(PRChange_Builder builder) {
      this.packageManager = builder.packageManager;
      this.coordinates = builder.coordinates;
      this.updateToVersion = builder.updateToVersion;
      // The set is cloned so that later setter calls on the builder cannot change which properties
      // this snapshot treats as unset.
      this._unsetProperties = builder._unsetProperties.clone();
    }

    @Override
    @JsonProperty("packageManager")
    public PackageManager getPackageManager() {
      if (_unsetProperties.contains(Property.PACKAGE_MANAGER)) {
        throw new UnsupportedOperationException("packageManager not set");
      }
      return packageManager;
    }

    @Override
    @JsonProperty("coordinates")
    public Coordinates getCoordinates() {
      if (_unsetProperties.contains(Property.COORDINATES)) {
        throw new UnsupportedOperationException("coordinates not set");
      }
      return coordinates;
    }

    @Override
    @JsonProperty("updateToVersion")
    public String getUpdateToVersion() {
      if (_unsetProperties.contains(Property.UPDATE_TO_VERSION)) {
        throw new UnsupportedOperationException("updateToVersion not set");
      }
      return updateToVersion;
    }

    @Override
    public boolean equals(Object another) {
      if (this == another) return true;
      // Two Partials are equal only when their values match and they have the same properties
      // unset.
      return another instanceof Partial
          && equalTo((Partial) another);
    }

    private boolean equalTo(Partial another) {
      return Objects.equals(packageManager, another.packageManager)
          && Objects.equals(coordinates, another.coordinates)
          && Objects.equals(updateToVersion, another.updateToVersion)
          && Objects.equals(_unsetProperties, another._unsetProperties);
    }

    @Override
    public int hashCode() {
      return Objects.hash(packageManager, coordinates, updateToVersion, _unsetProperties);
    }

    @Override
    public String toString() {
      // Unset properties give null, which the joiner skips. With only the package manager set,
      // this prints "partial PRChange{packageManager=NPM}".
      return "partial PRChange{"
          + COMMA_JOINER.join(
              !_unsetProperties.contains(Property.PACKAGE_MANAGER) ? "packageManager=" + packageManager : null,
              !_unsetProperties.contains(Property.COORDINATES) ? "coordinates=" + coordinates : null,
              !_unsetProperties.contains(Property.UPDATE_TO_VERSION) ? "updateToVersion=" + updateToVersion : null)
          + "}";
    }
  }

  /**
   * skipNulls lets Partial.toString drop each unset property rather than printing a null entry.
   */
  private static final Joiner COMMA_JOINER = Joiner.on(", ").skipNulls();

  /**
   * toString returns the JSON property name, so build() error messages list names such as
   * "coordinates" rather than constant names.
   */
  private enum Property {
    PACKAGE_MANAGER("packageManager"),
    COORDINATES("coordinates"),
    UPDATE_TO_VERSION("updateToVersion");

    private final String name;

    Property(String name) {
      this.name = name;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  /**
   * Starts with all three properties, and each successful setter removes one. For example, after
   * only setPackageManager, build() fails with "Not set: [coordinates, updateToVersion]".
   */
  private final EnumSet<Property> _unsetProperties = EnumSet.allOf(Property.class);

  /**
   * @see PRChange#getPackageManager()
   */
  @JsonProperty("packageManager")
  public PRChange.Builder setPackageManager(PackageManager packageManager) {
    // checkNotNull throws NullPointerException before the unset set changes, so a rejected null
    // leaves the builder as it was.
    this.packageManager = Preconditions.checkNotNull(packageManager);
    this._unsetProperties.remove(Property.PACKAGE_MANAGER);
    return (PRChange.Builder) this;
  }

  /**
   * @see PRChange#getPackageManager()
   */
  public PRChange.Builder mapPackageManager(UnaryOperator<PackageManager> mapper) {
    Preconditions.checkNotNull(mapper);
    // getPackageManager throws IllegalStateException if nothing was set yet. A mapper that returns
    // null makes the setter throw NullPointerException.
    return setPackageManager(mapper.apply(getPackageManager()));
  }

  /**
   * @see PRChange#getPackageManager()
   */
  public PackageManager getPackageManager() {
    Preconditions.checkState(!_unsetProperties.contains(Property.PACKAGE_MANAGER), "packageManager not set");
    return packageManager;
  }

  /**
   * @see PRChange#getCoordinates()
   */
  @JsonProperty("coordinates")
  public PRChange.Builder setCoordinates(Coordinates coordinates) {
    this.coordinates = Preconditions.checkNotNull(coordinates);
    this._unsetProperties.remove(Property.COORDINATES);
    return (PRChange.Builder) this;
  }

  /**
   * @see PRChange#getCoordinates()
   */
  public PRChange.Builder mapCoordinates(UnaryOperator<Coordinates> mapper) {
    Preconditions.checkNotNull(mapper);
    // Same contract as mapPackageManager: the property must already be set and the mapper must not
    // return null.
    return setCoordinates(mapper.apply(getCoordinates()));
  }

  /**
   * @see PRChange#getCoordinates()
   */
  public Coordinates getCoordinates() {
    Preconditions.checkState(!_unsetProperties.contains(Property.COORDINATES), "coordinates not set");
    return coordinates;
  }

  /**
   * @see PRChange#getUpdateToVersion()
   */
  @JsonProperty("updateToVersion")
  public PRChange.Builder setUpdateToVersion(String updateToVersion) {
    this.updateToVersion = Preconditions.checkNotNull(updateToVersion);
    this._unsetProperties.remove(Property.UPDATE_TO_VERSION);
    return (PRChange.Builder) this;
  }

  /**
   * @see PRChange#getUpdateToVersion()
   */
  public PRChange.Builder mapUpdateToVersion(UnaryOperator<String> mapper) {
    Preconditions.checkNotNull(mapper);
    // Needs a version already set. The mapper's result goes through the same null check as
    // setUpdateToVersion.
    return setUpdateToVersion(mapper.apply(getUpdateToVersion()));
  }

  /**
   * @see PRChange#getUpdateToVersion()
   */
  public String getUpdateToVersion() {
    Preconditions.checkState(!_unsetProperties.contains(Property.UPDATE_TO_VERSION), "updateToVersion not set");
    return updateToVersion;
  }

  @SuppressWarnings("Duplicates")
  public PRChange.Builder mergeFrom(PRChange value) {
    PRChange_Builder _defaults = new PRChange.Builder();
    // On a fresh builder the first test is always true, so the equality test is never reached and
    // every property of value is copied.
    if (_defaults._unsetProperties.contains(Property.PACKAGE_MANAGER) || !Objects.equals(value.getPackageManager(), _defaults.getPackageManager())) {
      setPackageManager(value.getPackageManager());
    }
    if (_defaults._unsetProperties.contains(Property.COORDINATES) || !Objects.equals(value.getCoordinates(), _defaults.getCoordinates())) {
      setCoordinates(value.getCoordinates());
    }
    if (_defaults._unsetProperties.contains(Property.UPDATE_TO_VERSION) || !Objects.equals(value.getUpdateToVersion(), _defaults.getUpdateToVersion())) {
      setUpdateToVersion(value.getUpdateToVersion());
    }
    return (PRChange.Builder) this;
  }

  public PRChange.Builder mergeFrom(PRChange.Builder template) {
    PRChange_Builder _template = template;
    PRChange_Builder _defaults = new PRChange.Builder();
    // Properties the template has not set are skipped, so this builder keeps its own value for
    // them. Set ones are copied, with the same always-true defaults test as above.
    if (!_template._unsetProperties.contains(Property.PACKAGE_MANAGER) && (_defaults._unsetProperties.contains(Property.PACKAGE_MANAGER) || !Objects.equals(template.getPackageManager(), _defaults.getPackageManager()))) {
      setPackageManager(template.getPackageManager());
    }
    if (!_template._unsetProperties.contains(Property.COORDINATES) && (_defaults._unsetProperties.contains(Property.COORDINATES) || !Objects.equals(template.getCoordinates(), _defaults.getCoordinates()))) {
      setCoordinates(template.getCoordinates());
    }
    if (!_template._unsetProperties.contains(Property.UPDATE_TO_VERSION) && (_defaults._unsetProperties.contains(Property.UPDATE_TO_VERSION) || !Objects.equals(template.getUpdateToVersion(), _defaults.getUpdateToVersion()))) {
      setUpdateToVersion(template.getUpdateToVersion());
    }
    return (PRChange.Builder) this;
  }

  public PRChange.Builder clear() {
    PRChange_Builder _defaults = new PRChange.Builder();
    // A fresh builder's fields are null and all properties are unset, so this makes build() fail
    // again until every property is set anew.
    this.packageManager = _defaults.packageManager;
    this.coordinates = _defaults.coordinates;
    this.updateToVersion = _defaults.updateToVersion;
    this._unsetProperties.clear();
    this._unsetProperties.addAll(_defaults._unsetProperties);
    return (PRChange.Builder) this;
  }

  public PRChange build() {
    // IllegalStateException names the missing properties, for example "Not set:
    // [updateToVersion]".
    Preconditions.checkState(_unsetProperties.isEmpty(), "Not set: %s", _unsetProperties);
    return new Value(this);
  }

  @VisibleForTesting
  public PRChange buildPartial() {
    // Never validates, so the result may throw UnsupportedOperationException from any getter whose
    // property was not set.
    return new Partial(this);
  }
}
