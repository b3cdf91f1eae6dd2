/*
 * Contract for applying upgrades: given a root dependency file and coordinate/target-version
 * pairs, returns the files written and the changes recorded.
 */
package com.obbevia.engine.pullrequests.updaters;

import com.obbevia.api.data.evidence.Coordinates;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;

public interface Updater {
    ImmutablePair<List<File>, Set<PRChange>> update(File rootDependencyFile, List<ImmutablePair<Coordinates, String>>
            dependenciesAndVersionToUpdate) throws IOException;
}
