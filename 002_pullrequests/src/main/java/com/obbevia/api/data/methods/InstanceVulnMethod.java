package com.obbevia.api.data.methods;

/**
 * A vulnerable method that the project calls, in the library instance it names.
 */
public class InstanceVulnMethod {
  private final String libraryInstanceRef;

  public InstanceVulnMethod(String libraryInstanceRef) {
    this.libraryInstanceRef = libraryInstanceRef;
  }

  public String getLibraryInstanceRef() {
    return libraryInstanceRef;
  }
}
