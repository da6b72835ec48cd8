/*
 * Runs after Maven reads the projects and, for each project whose aar.classpath property is
 * exactly true, replaces its declared dependencies with jars of system scope. rewrite first builds
 * version pins from dependencyManagement and the declared dependencies. collect then walks the POM
 * descriptors breadth-first and keeps the highest version per group:artifact, and a lift loop pins
 * androidx artifacts and walks again until nothing changes. Each chosen artifact is then resolved
 * as an AAR, whose classes.jar and res/ are unpacked under the output directory, or else as a jar.
 * The descriptor cache is an instance field, so every project rewritten in the session shares it.
 */
package com.quadafen.build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.MavenExecutionException;
import org.apache.maven.artifact.versioning.ComparableVersion;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.Exclusion;
import org.apache.maven.project.MavenProject;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.resolution.ArtifactDescriptorRequest;
import org.eclipse.aether.resolution.ArtifactDescriptorResult;
import org.eclipse.aether.resolution.ArtifactRequest;

/**
 * Replaces the dependencies of a project that sets the property aar.classpath=true with plain jars
 * of system scope: every jar, and the classes.jar of every Android library (AAR), of the whole
 * dependency graph, one version per group:artifact. Maven itself puts no AAR on a class path, and
 * the androidx POMs name their AARs without a type and with exact ranges that conflict.
 *
 * The resources of the AARs are unpacked for aapt; the property aar.aaptArgs holds the -S and
 * --extra-packages arguments that package them with the app's own resources.
 */
public class AarClasspathParticipant extends AbstractMavenLifecycleParticipant {
    /**
     * Captures the value of the manifest's package attribute; unpackAar uses only the first match,
     * so package="androidx.core" yields androidx.core.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    /**
     * collect does not follow edges of these scopes, so a POM's test, provided and system
     * dependencies never enter the graph; optional ones are dropped there as well.
     */
    private static final Set<String> SKIPPED_SCOPES = Set.of("test", "provided", "system");

    /**
     * Every descriptor read and artifact resolution goes through this, so it must be set before
     * afterProjectsRead runs.
     */
    private RepositorySystem repositorySystem;
    /**
     * Keyed by group:artifact:version, and failed reads are stored as null too, so a missing POM
     * is requested only once across rounds and projects.
     */
    private final Map<String, ArtifactDescriptorResult> descriptors = new HashMap<>();

    /**
     * An IOException from unpacking aborts the build with a message prefixed by "AAR class path:",
     * and the cause is kept.
     */
    @Override
    public void afterProjectsRead(MavenSession session) throws MavenExecutionException {
        for (MavenProject project : session.getProjects()) {
            // Only the literal value true enables the rewrite; a missing or any other value leaves
            // the project as it is.
            if (!"true".equals(project.getProperties().getProperty("aar.classpath"))) continue;
            try {
                rewrite(session.getRepositorySession(), project);
            } catch (IOException e) {
                throw new MavenExecutionException("AAR class path: " + e.getMessage(), e);
            }
        }
    }

    /**
     * The steps run in a fixed order: pins, graph walk, androidx lift (which adds pins and walks
     * again), then resolution. The dependencies and aar.aaptArgs are replaced only at the very
     * end.
     */
    private void rewrite(RepositorySystemSession session, MavenProject project) throws IOException {
        List<RemoteRepository> repositories = project.getRemoteProjectRepositories();
        // Without aar.outputDirectory, jars and resources go to <basedir>/.aar, resolved against
        // the project base directory.
        Path out = project.getBasedir().toPath().resolve(
            project.getProperties().getProperty("aar.outputDirectory", ".aar"));

        // Declared versions and dependencyManagement win over what the graph asks for.
        Map<String, String> pinned = new HashMap<>();
        // Managed versions go in first, so a version declared on the dependency itself overwrites
        // them below.
        if (project.getDependencyManagement() != null) {
            for (Dependency d : project.getDependencyManagement().getDependencies()) {
                pinned.put(d.getGroupId() + ":" + d.getArtifactId(), d.getVersion());
            }
        }
        Set<String> excluded = new HashSet<>();
        List<String> roots = new ArrayList<>();
        for (Dependency d : project.getDependencies()) {
            String ga = d.getGroupId() + ":" + d.getArtifactId();
            // A dependency without its own version keeps its managed pin, if it has one. Every
            // declared dependency becomes a root, whatever its scope.
            if (d.getVersion() != null) pinned.put(ga, d.getVersion());
            roots.add(ga);
            // Exclusions from any declared dependency apply to the whole walk, not just beneath
            // that dependency. An artifact id of * turns into group:*, which collect checks
            // separately.
            for (Exclusion e : d.getExclusions()) excluded.add(e.getGroupId() + ":" + e.getArtifactId());
        }

        // This is the first walk. The loop below runs at most ten rounds, and each round that adds
        // a pin walks again, because new versions can bring new dependencies and new group maxima.
        Map<String, String> best = collect(session, repositories, roots, pinned, excluded);
        // An androidx artifact is lifted to the highest version of its group where that version
        // exists, so that split artifacts (collection beside collection-jvm) stay in step.
        for (int round = 0; round < 10; round++) {
            // For example, androidx.collection:collection at 1.4.0 beside
            // androidx.collection:collection-jvm at 1.1.0 gives a group maximum of 1.4.0.
            // collection-jvm is then pinned to 1.4.0 if a POM exists at that version.
            Map<String, String> groupMax = new HashMap<>();
            for (Map.Entry<String, String> e : best.entrySet()) {
                String group = e.getKey().substring(0, e.getKey().indexOf(':'));
                // Only groups starting with androidx. take part, and on a tie max keeps the
                // version already merged.
                if (group.startsWith("androidx.")) groupMax.merge(group, e.getValue(), this::max);
            }
            boolean lifted = false;
            for (Map.Entry<String, String> e : best.entrySet()) {
                String ga = e.getKey();
                String top = groupMax.get(ga.substring(0, ga.indexOf(':')));
                // An artifact is skipped when its group has no maximum, when it is already pinned
                // (declared, managed or lifted earlier), or when it is already at or above the
                // maximum.
                if (top == null || pinned.containsKey(ga) || compare(e.getValue(), top) >= 0) continue;
                String[] parts = ga.split(":");
                // Resolving the POM checks that the artifact is published at that version; if it
                // is not, the artifact stays at its version.
                if (resolve(session, repositories, parts[0], parts[1], top, "pom") != null) {
                    pinned.put(ga, top);
                    lifted = true;
                }
            }
            // No pin changed in this round, so another walk would produce the same map.
            if (!lifted) break;
            best = collect(session, repositories, roots, pinned, excluded);
        }

        List<Dependency> jars = new ArrayList<>();
        Set<String> resDirs = new LinkedHashSet<>();
        Set<String> packages = new LinkedHashSet<>();
        // best is a TreeMap, so artifacts are handled in group:artifact order, and that order also
        // sets the order of the -S and --extra-packages values.
        for (Map.Entry<String, String> e : best.entrySet()) {
            String[] parts = e.getKey().split(":");
            // A name such as androidx.core-core-1.12.0 names both the copied jar and the resource
            // folder, so each version gets its own files.
            String name = parts[0] + "-" + parts[1] + "-" + e.getValue();
            File jar;
            // The AAR is tried first, and the jar is looked up only when no AAR resolves. An AAR
            // without classes.jar is therefore skipped, not replaced by a jar.
            File aar = resolve(session, repositories, parts[0], parts[1], e.getValue(), "aar");
            if (aar != null) {
                jar = unpackAar(aar, out, name, resDirs, packages);
            } else {
                jar = resolve(session, repositories, parts[0], parts[1], e.getValue(), "jar");
            }
            if (jar == null) {
                // An artifact with neither classes.jar nor a jar is logged and left off the class
                // path.
                System.out.println("[aar-classpath] no classes in " + name);
                continue;
            }
            Dependency d = new Dependency();
            d.setGroupId(parts[0]);
            d.setArtifactId(parts[1]);
            d.setVersion(e.getValue());
            // With system scope and an absolute systemPath, Maven uses the file as given instead
            // of resolving it from a repository.
            d.setScope("system");
            d.setSystemPath(jar.getAbsolutePath());
            jars.add(d);
        }
        // The declared list, test-scope entries included, is replaced wholesale by the resolved
        // jars.
        project.setDependencies(jars);

        StringBuilder args = new StringBuilder();
        for (String dir : resDirs) args.append(" -S ").append(dir);
        // With two resource AARs the value is " -S dir1 -S dir2 --extra-packages p1:p2", with a
        // leading space; with no resources it is empty.
        if (!packages.isEmpty()) args.append(" --extra-packages ").append(String.join(":", packages));
        project.getProperties().setProperty("aar.aaptArgs", args.toString());
    }

    /**
     * Walks the graph breadth-first from the roots, using group:artifact:version strings, and
     * keeps the highest version seen per group:artifact through max. A pin replaces whatever a POM
     * asks for, so one pin holds throughout the graph, and an edge whose version plain cannot read
     * is dropped.
     */
    private Map<String, String> collect(RepositorySystemSession session, List<RemoteRepository> repositories,
                                        List<String> roots, Map<String, String> pinned, Set<String> excluded) {
        Map<String, String> best = new TreeMap<>();
        Set<String> seen = new HashSet<>();
        Deque<String> queue = new ArrayDeque<>();
        for (String ga : roots) queue.add(ga + ":" + pinned.get(ga));
        while (!queue.isEmpty()) {
            String gav = queue.poll();
            // Each exact coordinate is expanded only once. Two versions of one artifact are both
            // expanded, so the dependencies of a version that later loses can still enter the map.
            if (!seen.add(gav)) continue;
            String[] parts = gav.split(":");
            String ga = parts[0] + ":" + parts[1];
            best.merge(ga, parts[2], this::max);
            ArtifactDescriptorResult result = descriptor(session, repositories, parts[0], parts[1], parts[2]);
            // A POM that cannot be read still counts in best; only its children are lost.
            if (result == null) continue;
            for (org.eclipse.aether.graph.Dependency d : result.getDependencies()) {
                String childGa = d.getArtifact().getGroupId() + ":" + d.getArtifact().getArtifactId();
                if (d.isOptional() || SKIPPED_SCOPES.contains(d.getScope())) continue;
                if (excluded.contains(childGa) || excluded.contains(d.getArtifact().getGroupId() + ":*")) continue;
                String version = pinned.containsKey(childGa) ? pinned.get(childGa) : plain(d.getArtifact().getVersion());
                if (version != null) queue.add(childGa + ":" + version);
            }
        }
        return best;
    }

    /** An exact range "[1.8.2]" is taken as its version, another range as its lower bound. */
    private static String plain(String version) {
        // Null, or a value that does not start with a digit after trimming (such as a property
        // reference), gives null. Traces: "[1.8.2]" gives 1.8.2, "[1.0,2.0)" gives 1.0, and
        // "(,2.0]" has an empty first bound, so 2.0 is taken.
        if (version == null) return null;
        String v = version.trim();
        if (v.startsWith("[") || v.startsWith("(")) {
            String inner = v.substring(1, v.length() - 1);
            String[] bounds = inner.split(",", -1);
            v = bounds[0].isEmpty() && bounds.length > 1 ? bounds[1] : bounds[0];
        }
        v = v.trim();
        return !v.isEmpty() && Character.isDigit(v.charAt(0)) ? v : null;
    }

    /**
     * Reads the POM's dependency list through the repository system and caches the result by
     * coordinate. Any exception, or a result without an artifact, is stored and returned as null.
     */
    private ArtifactDescriptorResult descriptor(RepositorySystemSession session, List<RemoteRepository> repositories,
                                                String group, String artifact, String version) {
        String key = group + ":" + artifact + ":" + version;
        // The check uses containsKey, not get != null, so a cached failure is not retried.
        if (descriptors.containsKey(key)) return descriptors.get(key);
        ArtifactDescriptorResult result;
        try {
            result = repositorySystem.readArtifactDescriptor(session, new ArtifactDescriptorRequest(
                new DefaultArtifact(group, artifact, "pom", version), repositories, null));
            if (result.getArtifact() == null) result = null;
        } catch (Exception e) {
            result = null;
        }
        descriptors.put(key, result);
        return result;
    }

    /**
     * Returns the local file of the artifact with the given extension, fetched through the
     * repositories if needed. Any failure returns null, which callers take to mean the artifact is
     * not there.
     */
    private File resolve(RepositorySystemSession session, List<RemoteRepository> repositories,
                         String group, String artifact, String version, String extension) {
        try {
            return repositorySystem.resolveArtifact(session, new ArtifactRequest(
                new DefaultArtifact(group, artifact, extension, version), repositories, null))
                .getArtifact().getFile();
        } catch (Exception e) {
            return null;
        }
    }

    /** Copies the AAR's classes.jar out and unpacks its res/ (mended for aapt v1); null without classes. */
    private File unpackAar(File aar, Path out, String name, Set<String> resDirs, Set<String> packages)
            throws IOException {
        // Both paths depend only on name, so output from an earlier build is reused: the jar is
        // copied, and the res tree unpacked, only when they are absent.
        Path jar = out.resolve("jars").resolve(name + ".jar");
        Path res = out.resolve("res").resolve(name);
        try (ZipFile zip = new ZipFile(aar)) {
            ZipEntry classes = zip.getEntry("classes.jar");
            if (classes != null && !Files.exists(jar)) {
                Files.createDirectories(jar.getParent());
                try (InputStream in = zip.getInputStream(classes)) {
                    Files.copy(in, jar, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // Resources count only when the AAR has at least one file under res/ and a manifest
            // whose package attribute matches PACKAGE; otherwise the AAR contributes classes
            // alone.
            boolean hasRes = zip.stream().anyMatch(e -> e.getName().startsWith("res/") && !e.isDirectory());
            ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
            if (hasRes && manifest != null) {
                String text = new String(zip.getInputStream(manifest).readAllBytes(), StandardCharsets.UTF_8);
                Matcher m = PACKAGE.matcher(text);
                if (m.find()) {
                    if (!Files.exists(res)) unpackRes(zip, res);
                    // The folder and package are recorded even when the folder already existed, so
                    // aapt gets them on every run; the sets drop duplicates.
                    resDirs.add(res.toString());
                    packages.add(m.group(1));
                }
            }
            return classes != null ? jar.toFile() : null;
        }
    }

    /**
     * Writes each file under res/ to the same relative path below res, so res/values/values.xml
     * goes to <res>/values/values.xml. Entries whose normalized path would leave res are skipped.
     */
    private static void unpackRes(ZipFile zip, Path res) throws IOException {
        for (ZipEntry e : zip.stream().toList()) {
            if (!e.getName().startsWith("res/") || e.isDirectory()) continue;
            Path target = res.resolve(e.getName().substring(4)).normalize();
            if (!target.startsWith(res)) continue;
            Files.createDirectories(target.getParent());
            byte[] data = zip.getInputStream(e).readAllBytes();
            // For example, <id name="x"/> becomes <item type="id" name="x"/>, and each whole line
            // that declares the lStar attribute is removed along with its line break.
            if (e.getName().startsWith("res/values") && e.getName().endsWith(".xml")) {
                // aapt v1 takes no <id name="…"/>, and Debian's framework-res lacks android:lStar.
                String text = new String(data, StandardCharsets.UTF_8)
                    .replaceAll("<id name=(\"[^\"]*\")\\s*/>", "<item type=\"id\" name=$1/>")
                    .replaceAll("(?m)^.*<attr name=\"android:lStar\"\\s*/>.*\\R", "");
                data = text.getBytes(StandardCharsets.UTF_8);
            }
            Files.write(target, data);
        }
    }

    /**
     * On a tie this returns a, the version already held, so merge leaves the map unchanged for
     * equal versions.
     */
    private String max(String a, String b) {
        return compare(a, b) >= 0 ? a : b;
    }

    /**
     * ComparableVersion follows Maven's ordering, so 1.10.0 ranks above 1.9.0 and 1.0-alpha01
     * below 1.0, unlike plain string order.
     */
    private static int compare(String a, String b) {
        return new ComparableVersion(a).compareTo(new ComparableVersion(b));
    }
}
