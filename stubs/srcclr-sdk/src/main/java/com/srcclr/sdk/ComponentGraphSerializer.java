// Stand-in for the component graph SDK's ComponentGraphSerializer, which cannot be had. The file
// format is plain Jackson JSON of the beans in this package.
package com.srcclr.sdk;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ComponentGraphSerializer {
  private static final int CURRENT_GENERATION = 1;
  private static final ObjectMapper MAPPER = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  public static ComponentGraphContainer read(InputStream is) throws IOException {
    return MAPPER.readValue(is, ComponentGraphContainer.class);
  }

  public static void write(ComponentGraphContainer container, OutputStream os) throws IOException {
    MAPPER.writeValue(os, container);
  }

  /** The generation of the graph format that this serializer reads and writes. */
  public static int getCurrentGeneration() {
    return CURRENT_GENERATION;
  }

  private ComponentGraphSerializer() {
  }
}
