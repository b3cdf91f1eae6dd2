// Stand-in for the component graph SDK's ComponentGraphContainer, which cannot be had: a plain
// Jackson bean.
package com.srcclr.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * The graphs of one scan: one per project or module, each rooted at the module itself.
 */
public class ComponentGraphContainer {
  private List<ComponentGraph> graphs = new ArrayList<>();

  public List<ComponentGraph> getGraphs() {
    return graphs;
  }

  public void setGraphs(List<ComponentGraph> graphs) {
    this.graphs = graphs;
  }
}
