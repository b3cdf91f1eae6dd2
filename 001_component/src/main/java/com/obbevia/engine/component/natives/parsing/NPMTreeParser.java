/*
 * Turns a JSON dependency tree in npm's nested name/version/dependencies shape into a
 * DependencyGraph. parse reads the root object with a shared Jackson mapper and makes each
 * top-level entry a direct dependency. buildComponent then recurses through nested dependencies,
 * making each child a direct dependency of its parent component.
 */
package com.obbevia.engine.component.natives.parsing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;
import com.obbevia.api.data.evidence.CollectionErrorType;
import com.obbevia.api.data.evidence.CoordinateType;
import com.obbevia.api.data.evidence.Coordinates;
import com.obbevia.engine.common.Component;
import com.obbevia.engine.common.DependencyGraph;
import com.obbevia.engine.component.CollectionException;

import java.util.Map;

public final class NPMTreeParser {

    /**
     * Unknown JSON fields are ignored. A node with no dependencies key keeps the empty map and so
     * becomes a leaf.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class NPMDependency {
        @JsonProperty
        private String name;
        
        @JsonProperty
        private String version;
        
        @JsonProperty
        private Map<String, NPMDependency> dependencies = Maps.newHashMap();

    }
    
    private static final ObjectMapper MAPPER = new ObjectMapper();
    
    /**
     * The root object's own name and version are not turned into a component; only its
     * dependencies are. Any failure becomes a CollectionException carrying the raw JSON. Such
     * failures include malformed JSON or a "dependencies": null value anywhere in the tree, which
     * makes iteration hit a null map.
     */
    public static DependencyGraph parse(final String filename, final String jsonTree) 
            throws CollectionException {
        
        final DependencyGraph.Builder builder = new DependencyGraph.Builder();
        
        try {
            final NPMDependency root =
                MAPPER.readValue(jsonTree, NPMDependency.class);
            
            for (Map.Entry<String, NPMDependency> entry : root.dependencies.entrySet()) {
                builder.withDirect(buildComponent(filename, entry.getKey(), entry.getValue()));
            }
        } catch (Exception ex) {
            throw new CollectionException(CollectionErrorType.PACKAGE_MANAGER, "Invalid NPM dependency tree", jsonTree);
        }
        
        return builder.build();
    }
    
    private static Component buildComponent(String filename, String currentName, NPMDependency current) {
        
        Component.Builder builder = new Component.Builder(new Coordinates.Builder()
                .withCoordinateType(CoordinateType.NPM)
                .withCoordinate1(currentName)
                .withVersion(current.version)
                .build()).withFilename(filename);
        
        for (Map.Entry<String, NPMDependency> entry : current.dependencies.entrySet()) {
            builder.withDirect(buildComponent(filename, entry.getKey(), entry.getValue()));
        }
        
        return builder.build();
    }

    private NPMTreeParser() {}
}
