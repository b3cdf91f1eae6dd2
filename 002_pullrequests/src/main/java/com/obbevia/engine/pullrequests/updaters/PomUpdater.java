/*
 * Applies requested version upgrades to a Maven build made of a root pom and its modules. `update`
 * first reads every pom reachable through module entries and indexes each dependency declaration
 * by groupId and artifactId, and each property by name. It then rewrites either the literal
 * version or the referenced property wherever the current value equals the coordinate's version.
 * Those edits collect in one buffered reader per pom path and are written back only for buffers
 * that changed. Coordinates declared nowhere are appended to the root pom through dom4j unless
 * `directOnly` is set, and the written files are returned with the recorded `PRChange` set.
 */
package com.obbevia.engine.pullrequests.updaters;

import com.google.common.collect.Lists;
import com.obbevia.api.data.evidence.Coordinates;
import com.obbevia.engine.pullrequests.PackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.DependencyManagement;
import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.codehaus.mojo.versions.api.PomHelper;
import org.codehaus.mojo.versions.rewriting.ModifiedPomXMLEventReader;
import org.codehaus.plexus.util.WriterFactory;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.codehaus.stax2.XMLInputFactory2;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.dom4j.tree.ContentListFacade;
import org.dom4j.tree.DefaultElement;
import org.dom4j.tree.DefaultText;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class PomUpdater implements Updater {
    private static final Logger LOGGER = LoggerFactory.getLogger(PomUpdater.class);
    /**
     * Matches text made only of one or more newlines followed by whitespace, such as "\n    ".
     * Such text is taken as an element's indentation, newline included, so it can be inserted
     * unchanged.
     */
    private static final Pattern INDENT_PATTERN = Pattern.compile("^\n+\\s+$");

    /**
     * Pairs a pom file with its parsed model, so that later steps know which file a declaration
     * came from and which file to rewrite.
     */
    private static class PomModel {
        private final File pom;
        private final Model model;

        private PomModel(File pom, Model model) {
            this.pom = pom;
            this.model = model;
        }
    }

    /**
     * One dependency entry from a single pom, taken from either the direct dependencies or
     * dependencyManagement, together with the file that declares it.
     */
    private static class DependencyDeclaration {
        private final Dependency dependency;
        private final Key key;
        private final File pom;

        /**
         * Identity is groupId plus artifactId only; version, scope and type are ignored. A key
         * built from Coordinates (coordinate1, coordinate2) therefore equals the key of any
         * Dependency with the same group and artifact.
         */
        private static class Key {
            private final String groupId;
            private final String artifactId;

            private Key(Dependency dependency) {
                this.groupId = dependency.getGroupId();
                this.artifactId = dependency.getArtifactId();
            }

            private Key(Coordinates coordinates) {
                this.groupId = coordinates.getCoordinate1();
                this.artifactId = coordinates.getCoordinate2();
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || this.getClass() != o.getClass()) return false;

                Key key = (Key) o;
                return Objects.equals(this.groupId, key.groupId) &&
                        Objects.equals(this.artifactId, key.artifactId);
            }

            @Override
            public int hashCode() {
                return Objects.hash(this.groupId, this.artifactId);
            }
        }

        private DependencyDeclaration(Dependency dependency, File pom) {
            this.dependency = dependency;
            this.pom = pom;
            this.key = new Key(dependency);
        }
    }

    /**
     * One property name and value as written in one pom; the same name may be declared in several
     * poms with different values.
     */
    private static class PropertyDeclaration {
        private final String name;
        private final String value;
        private final File pom;

        private PropertyDeclaration(String name, String value, File pom) {
            this.name = name;
            this.value = value;
            this.pom = pom;
        }
    }

    /**
     * This method traverses each module according to the &lt;module&gt; tag in the pom file to form a set of pom files
     * that will be traversed. Note that the XML tree structure is NOT respected as we do NOT parse values in the
     * &lt;module&gt; tags as XPaths.
     *
     * @param pom the pom file traversed
     * @return a set of pom files that are found recursively in the form of Model objects
     * @throws IOException if there is an error reading files
     */
    private static LinkedHashSet<PomModel> collectPomModels(File pom) throws IOException {
        // The traversal is depth-first, and module poms are added before the pom that lists them.
        // For example, a root listing modules a and b yields a's tree, then b's tree, then root.
        Model model = getModelFromPom(pom);
        LinkedHashSet<PomModel> pomModels = new LinkedHashSet<>();

        List<String> children = model.getModules();
        if (children != null) {
            for (String module : children) {
                File modulePomFile;
                // An absolute module path is used as is; otherwise it is resolved against this
                // pom's directory. In both cases "pom.xml" is appended, so a module entry must
                // name a directory.
                if (Paths.get(module).isAbsolute()) {
                    modulePomFile = new File(Paths.get(module, "pom.xml").toString());
                } else {
                    modulePomFile = new File(Paths.get(pom.getParent(), module, "pom.xml").toString());
                }

                pomModels.addAll(collectPomModels(modulePomFile));
            }
        }

        pomModels.add(new PomModel(pom, model));

        return pomModels;
    }

    /**
     * Appends each dependency under its group/artifact key in encounter order, so one artifact
     * declared in several poms or sections ends up as a list with several entries.
     */
    private static void putInMap(File pom, List<Dependency> dependencies, Map<DependencyDeclaration.Key,
                                        List<DependencyDeclaration>> map) {
        for (Dependency dependency : dependencies) {
            DependencyDeclaration dependencyDeclaration = new DependencyDeclaration(dependency, pom);
            DependencyDeclaration.Key key = dependencyDeclaration.key;
            if (map.containsKey(key)) {
                map.get(key).add(dependencyDeclaration);
            } else {
                map.put(key, Lists.newArrayList(dependencyDeclaration));
            }
        }
    }

    /**
     * True only when the whole value is a single reference, e.g. "${guava.version}"; "1.${x}" or
     * "${a}-${b}"-style mixes with surrounding text do not match.
     */
    private static boolean isPomProperty(String string) {
        return string.matches("^\\$\\{.*\\}$");
    }

    /**
     * Strips the leading "${" and trailing "}", e.g. "${guava.version}" becomes "guava.version";
     * only valid after isPomProperty has matched.
     */
    private static String getPropertyName(String string) {
        return string.substring(2, string.length() - 1);
    }

    /**
     * Constructs a {@code ModifiedPomXMLEventReader} for the given input, wrapping any
     * {@code XMLStreamException} in a {@code RuntimeException}
     *
     * @param input the input to construct the object with
     * @return a {@code ModifiedPomXMLEventReader} instance
     */
    private static ModifiedPomXMLEventReader newModifiedPomXER(StringBuilder input) {
        XMLInputFactory inputFactory = XMLInputFactory2.newInstance();
        inputFactory.setProperty("org.codehaus.stax2.preserveLocation", true);
        // Entity references in the pom are not resolved from outside sources while the reader
        // buffers and rewrites the file.
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        ModifiedPomXMLEventReader modifiedPomXMLEventReader;
        try {
            modifiedPomXMLEventReader = new ModifiedPomXMLEventReader(input, inputFactory);
        } catch (XMLStreamException e) {
            throw new RuntimeException("Error constructing ModifiedPomXMLEventReader instance: " + e.getMessage(),
                    e.getCause());
        }

        return modifiedPomXMLEventReader;
    }

    /**
     * MavenXpp3Reader returns the raw model with no parent inheritance or interpolation. Versions
     * therefore still read "${...}", and the properties are only those declared in this file.
     */
    private static Model getModelFromPom(File pom) throws IOException {
        try (FileReader fileReader = new FileReader(pom)) {
            MavenXpp3Reader mavenXpp3Reader = new MavenXpp3Reader();
            return mavenXpp3Reader.read(fileReader);
        } catch (XmlPullParserException e) {
            throw new RuntimeException("Error reading pom file to construct Maven Model: " + e.getMessage(),
                    e.getCause());
        }
    }

    /**
     * Keeps exactly one reader per pom path, so several edits to the same file accumulate in one
     * buffer; a fresh reader per edit would drop earlier edits when the file is written. Keys
     * compare as Path objects, so differently spelled paths to one file get separate readers.
     */
    private static ModifiedPomXMLEventReader getOrCreate(Path key,
                                                         Map<Path, ModifiedPomXMLEventReader> map) throws IOException {
        if (map.containsKey(key)) {
            return map.get(key);
        } else {
            ModifiedPomXMLEventReader modifiedPomXMLEventReader =
                    newModifiedPomXER(PomHelper.readXmlFile(key.toFile()));
            map.put(key, modifiedPomXMLEventReader);
            return modifiedPomXMLEventReader;
        }
    }

    @Nullable
    private static String searchIndentInList(List contents) {
        for (Object object : contents) {
            String text = searchIndentInSingleObject(object);
            if (text != null) {
                return text;
            }
        }

        return null;
    }

    @Nullable
    private static String searchIndentInSingleObject(Object object) {
        // Only DefaultText nodes count; elements, comments and other node types yield null.
        if (!(object instanceof DefaultText)) {
            return null;
        }

        DefaultText defaultText = (DefaultText) object;
        String text = defaultText.getText();
        Matcher matcher = INDENT_PATTERN.matcher(text);
        if (matcher.find()) {
            return text;
        } else {
            return null;
        }
    }

    /**
     * Left is the first indentation text directly inside the dependencies element, used before
     * each dependency. Right is the first indentation found inside a child element, used before
     * groupId, artifactId and version. The loop stops once both are found. When a value is
     * missing, as with an empty dependencies element, the defaults are a newline plus two spaces
     * and a newline plus four spaces.
     */
    private static ImmutablePair<String, String> getNestedIndents(ContentListFacade contents) {
        String dependencyIndent = null;
        String groupIdIndent = null;
        for (Object object : contents) {
            if (dependencyIndent != null && groupIdIndent != null) {
                break;
            }
            if (dependencyIndent == null) {
                dependencyIndent = searchIndentInSingleObject(object);
            }

            if (groupIdIndent == null && object instanceof Element) {
                groupIdIndent = searchIndentInList(((Element) object).content());
            }
        }

        dependencyIndent = dependencyIndent == null ? "\n  " : dependencyIndent;
        groupIdIndent = groupIdIndent == null ? "\n    " : groupIdIndent;

        return ImmutablePair.of(dependencyIndent, groupIdIndent);
    }

    private static void addToSet(Set<PRChange> changes, Coordinates coordinates, String updateToVersion) {
        changes.add(new PRChange.Builder()
                .setPackageManager(PackageManager.MAVEN)
                .setUpdateToVersion(updateToVersion)
                .setCoordinates(coordinates)
                .build());
    }
    /**
     * Writes one dependency element per pair into the given pom and returns true once the file is
     * written; read failures throw instead of returning false.
     */
    private static boolean addDependenciesToPomAndUpdateChangeset(Set<ImmutablePair<Coordinates, String>> newDependencies,
                                                               File pom, Set<PRChange> changes) throws IOException {
        SAXReader reader = new SAXReader();
        try {
            // A parser that rejects any of these features is only logged at debug level, and
            // parsing goes ahead with its defaults.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            LOGGER.debug("could not disable external entities: {}", e.getMessage());
        }
        Document document;
        try {
            document = reader.read(pom);
        } catch (DocumentException e) {
            throw new RuntimeException(String.format("Error reading %s: %s", pom, e.getMessage()), e.getCause());
        }

        // Steps test name() so that unprefixed elements match even when the pom declares the Maven
        // default namespace, which a plain step name would not match.
        Node dependenciesNode =
                document.selectSingleNode("/*[name()='project']/*[name()='dependencies']");
        Node dependenciesManagementDependenciesNode =
                document.selectSingleNode(
                        "/*[name()='project']/*[name()='dependencyManagement']/*[name()='dependencies']");

        // Target order: top-level dependencies, else dependencyManagement/dependencies, else a new
        // dependencies element appended at the end of project.
        Element dependenciesElement;
        if (dependenciesNode != null) {
            dependenciesElement = (Element) dependenciesNode;
        } else if (dependenciesManagementDependenciesNode != null) {
            dependenciesElement = (Element) dependenciesManagementDependenciesNode;
        } else {
            Node projectNode = document.selectSingleNode("/*[name()='project']");
            ((Element) projectNode).addElement("dependencies");
            dependenciesElement = ((Element) projectNode).element("dependencies");
        }

        ContentListFacade dependenciesList = (ContentListFacade) dependenciesElement.content();
        ImmutablePair<String, String> indents = getNestedIndents(dependenciesList);
        String dependencyIndent = indents.getLeft();
        String groupIdIndent = indents.getRight();

        // Inserts before a trailing newline text so that the closing dependencies tag keeps its
        // own indentation. For example, content [indent, dependency, "\n  "] has size 3, so new
        // entries go in at index 2.
        int positionToInsert = dependenciesList.size();
        if (!dependenciesList.isEmpty()) {
            Object object = dependenciesList.get(dependenciesList.size() - 1);
            if (object instanceof DefaultText) {
                String text = ((DefaultText) object).getText();
                if (text != null && text.startsWith("\n")) {
                    positionToInsert = dependenciesList.size() - 1;
                }
            }
        }

        // Each pass inserts an indent text and then the element, advancing the position by 2, so
        // entries appear in the set's iteration order. Because the caller passes a HashSet, that
        // order is not the request order.
        for (ImmutablePair<Coordinates, String> singleChange : newDependencies) {
            Coordinates coordinates = singleChange.getLeft();
            String updateToVersion = singleChange.getRight();

            // The parent's namespace is reused so the new element serialises without an xmlns=""
            // reset.
            Element dependency = new DefaultElement("dependency", dependenciesElement.getNamespace());

            // Builds the entry as groupIdIndent before each of groupId, artifactId and version,
            // then dependencyIndent before the closing tag, e.g. "\n    <groupId>g</groupId>\n
            // <artifactId>a</artifactId>\n    <version>v</version>\n  ".
            dependency.addText(groupIdIndent).addElement("groupId").addText(coordinates.getCoordinate1());
            dependency.addText(groupIdIndent).addElement("artifactId").addText(coordinates.getCoordinate2());
            dependency.addText(groupIdIndent).addElement("version").addText(updateToVersion);
            dependency.addText(dependencyIndent);

            dependenciesList.add(positionToInsert++, new DefaultText(dependencyIndent));
            dependenciesList.add(positionToInsert++, dependency);
            addToSet(changes, coordinates, updateToVersion);
        }

        // XMLWriter serialises the whole document, not just the new elements. Given the stream, it
        // writes the UTF-8 that its XML declaration names.
        try (FileOutputStream outputStream = new FileOutputStream(pom)) {
            XMLWriter writer = new XMLWriter(outputStream);
            writer.write(document);
        }

        return true;
    }

    /** if {@code true}, no new direct dependencies will be added in the main pom file */
    private final boolean directOnly;

    public PomUpdater(boolean directOnly) {
        this.directOnly = directOnly;
    }

    /**
     * If a version specified in the dependency is a property, we need to iterate over all pom files to see which
     * version declarations this dependency has for potential multi module pom files, pom is supplied as the root pom
     * file where the recursion begins
     */
    @Override
    public ImmutablePair<List<File>, Set<PRChange>> update(File rootDependencyFile, List<ImmutablePair<Coordinates, String>>
            dependenciesAndVersionToUpdate) throws IOException {
        LinkedHashSet<PomModel> pomModels = collectPomModels(rootDependencyFile);
        Map<DependencyDeclaration.Key, List<DependencyDeclaration>> dependencyDeclarationMap = new HashMap<>();
        Map<String, List<PropertyDeclaration>> propertyDeclarationMap = new HashMap<>();

        // Indexing pass: direct and managed dependencies from every pom share one map, and each
        // property name maps to all poms that define it.
        for (PomModel pomModel : pomModels) {
            Model model = pomModel.model;
            File pom = pomModel.pom;

            putInMap(pom, model.getDependencies(), dependencyDeclarationMap);

            DependencyManagement dependencyManagement = model.getDependencyManagement();
            if (dependencyManagement != null) {
                putInMap(pom, dependencyManagement.getDependencies(), dependencyDeclarationMap);
            }

            Properties properties = model.getProperties();
            // stringPropertyNames covers only entries whose key and value are both strings.
            for (String propertyName : properties.stringPropertyNames()) {
                PropertyDeclaration propertyDeclaration =
                        new PropertyDeclaration(propertyName, properties.getProperty(propertyName), pom);
                if (propertyDeclarationMap.containsKey(propertyName)) {
                    propertyDeclarationMap.get(propertyName).add(propertyDeclaration);
                } else {
                    propertyDeclarationMap.put(propertyName, Lists.newArrayList(propertyDeclaration));
                }
            }
        }

        Map<Path, ModifiedPomXMLEventReader> modifiedPoms = new HashMap<>();
        Set<PRChange> changes = new HashSet<>();
        Set<ImmutablePair<Coordinates, String>> missing = new HashSet<>();
        try {
            // Editing pass: each request is matched against every declaration of its group and
            // artifact across all poms.
            for (ImmutablePair<Coordinates, String> singleChange : dependenciesAndVersionToUpdate) {
                Coordinates coordinates = singleChange.getLeft();
                String updateToVersion = singleChange.getRight();
                DependencyDeclaration.Key key = new DependencyDeclaration.Key(coordinates);
                List<DependencyDeclaration> dependencyDeclarations = dependencyDeclarationMap.get(key);
                // Only an artifact declared in no pom counts as missing. A declaration whose
                // version does not match is neither edited nor added.
                if (dependencyDeclarations == null) {
                    missing.add(singleChange);
                    continue;
                }

                for (DependencyDeclaration dependencyDeclaration : dependencyDeclarations) {
                    Dependency dependency = dependencyDeclaration.dependency;
                    String version = dependency.getVersion();
                    // A declaration without a version, such as one managed elsewhere, is skipped.
                    if (version == null) {
                        continue;
                    }

                    if (isPomProperty(version)) {
                        String propertyName = getPropertyName(version);
                        List<PropertyDeclaration> propertyDeclarations = propertyDeclarationMap.get(propertyName);
                        if (propertyDeclarations == null) {
                            LOGGER.debug("no value declarations for property '{}'", propertyName);
                            continue;
                        }

                        // Every pom that defines the property with a value equal, ignoring case,
                        // to the current version is rewritten. For example, with a request of 30.0
                        // to 31.1, guava.version=30.0 in root and 29.0 in a module, only root
                        // changes.
                        for (PropertyDeclaration propertyDeclaration : propertyDeclarations) {
                            String value = propertyDeclaration.value;
                            if (!value.equalsIgnoreCase(coordinates.getVersion())) {
                                continue;
                            }

                            ModifiedPomXMLEventReader modifiedPomXMLEventReader = getOrCreate(propertyDeclaration.
                                    pom.toPath(), modifiedPoms);
                            PomHelper.setPropertyVersion(modifiedPomXMLEventReader, null, propertyName,
                                    updateToVersion);
                            addToSet(changes, coordinates, updateToVersion);
                        }
                    } else if (version.equalsIgnoreCase(coordinates.getVersion())) {
                        ModifiedPomXMLEventReader modifiedPomXMLEventReader = getOrCreate(dependencyDeclaration.
                                pom.toPath(), modifiedPoms);
                        PomHelper.setDependencyVersion(modifiedPomXMLEventReader, dependency.getGroupId(),
                                dependency.getArtifactId(), dependency.getVersion(), updateToVersion);
                        addToSet(changes, coordinates, updateToVersion);
                    }
                }
            }
        } catch (XMLStreamException e) {
            throw new RuntimeException("Error modifying modifiedPomXMLEventReader: " + e.getMessage(), e.getCause());
        }

        List<File> filesChanged = new ArrayList<>();
        // A buffer is written only if an edit actually changed it. WriterFactory.newXmlWriter
        // picks the output encoding from the file's XML declaration.
        for (Map.Entry<Path, ModifiedPomXMLEventReader> entry : modifiedPoms.entrySet()) {
            ModifiedPomXMLEventReader modifiedPomXMLEventReader = entry.getValue();
            if ( modifiedPomXMLEventReader.isModified() ) {
                final File modifiedFile = entry.getKey().toFile();

                try ( Writer writer = WriterFactory.newXmlWriter( modifiedFile ) )
                {
                    writer.write( modifiedPomXMLEventReader.asStringBuilder().toString() );
                }

                filesChanged.add(modifiedFile);
            }
        }

        // Additions run after the buffered edits are on disk, so dom4j reads the already-edited
        // root pom and both kinds of change survive. In the reverse order the buffered write would
        // overwrite the added dependencies.
        if (!missing.isEmpty()) {
            if (directOnly) {
                LOGGER.debug("directOnly=true. Not patching the following dependencies: {}", missing);
            } else {
                boolean fileModified = addDependenciesToPomAndUpdateChangeset(missing, rootDependencyFile, changes);
                if (fileModified) {
                    // Keeps the root pom from being listed twice when it also received buffered
                    // edits.
                    if (!filesChanged.contains(rootDependencyFile)) {
                        filesChanged.add(rootDependencyFile);
                    }
                }
            }
        }

        return ImmutablePair.of(filesChanged, changes);
    }
}
