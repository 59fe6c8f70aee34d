// Puts AndroidX on the class paths, which Maven alone can't: AndroidX POMs name AARs without their type,
// siblings pin clashing exact versions and Maven puts no AAR on a class path. This collects the graph of
// the dependencies that carry a *:* exclusion, keeps BOM versions and otherwise the highest seen (as Gradle
// does), takes one version for androidx.lifecycle and androidx.core each, unpacks each AAR's classes.jar and
// writes an R class per AAR package from its R.txt (made-up unique ids: the AARs' resources are not merged).
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import org.apache.maven.artifact.versioning.ComparableVersion
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def system = session.container.lookup(RepositorySystem)
def repoSession = session.repositorySession
def repos = project.remoteProjectRepositories
def newer = { String a, String b -> new ComparableVersion(a) > new ComparableVersion(b) }

def present = project.artifacts.findAll { it.type != "aar" }.collect { "${it.groupId}:${it.artifactId}".toString() } as Set
def managed = [:]
project.dependencyManagement?.dependencies?.each { managed["${it.groupId}:${it.artifactId}".toString()] = it.version }
def pinnedGroups = ['androidx.lifecycle', 'androidx.core']
def groupVersion = [:]
def version = [:], scope = [:]
def queue = new ArrayDeque<String>()

def offer
offer = { String g, String a, String v, String sc ->
    String ga = "$g:$a"
    if (ga in present) return
    v = v.replaceAll(/^[\[\(]\s*([^,\]\)]*).*$/, '$1').trim()   // a range: its lower bound
    if (managed[ga]) v = managed[ga]
    if (g in pinnedGroups) {
        if (!groupVersion[g] || newer(v, groupVersion[g])) {
            groupVersion[g] = v
            version.keySet().findAll { it.startsWith(g + ':') }.each { version[it] = v; queue << it }
        }
        v = groupVersion[g]
    }
    boolean changed = false
    if (!version[ga] || (!managed[ga] && newer(v, version[ga]))) { version[ga] = v; changed = true }
    if (scope[ga] != 'compile' && (sc == 'compile' || !scope[ga])) { scope[ga] = sc; changed = true }
    if (changed) queue << ga
}

project.dependencies.findAll { d -> d.exclusions.any { it.groupId == '*' && it.artifactId == '*' } }.each {
    offer(it.groupId, it.artifactId, it.version, it.scope == 'test' ? 'test' : 'compile')
}
while (queue) {
    String ga = queue.poll()
    def (g, a) = ga.split(':')
    def request = new ArtifactDescriptorRequest(new DefaultArtifact(g, a, 'pom', version[ga]), repos, null)
    system.readArtifactDescriptor(repoSession, request).dependencies.each { d ->
        if (d.optional || d.scope in ['test', 'provided', 'system']) return
        offer(d.artifact.groupId, d.artifact.artifactId, d.artifact.version, scope[ga])
    }
}

File out = new File(project.build.directory, 'androidx')
File rSources = new File(project.build.directory, 'generated-sources/androidx-r')
out.mkdirs()
def handler = new DefaultArtifactHandler('jar')
handler.addedToClasspath = true
def added = [] as LinkedHashSet
def rClasses = [:]   // package -> type -> name -> declaration
int nextId = 0x7e000001

version.each { ga, v ->
    def (g, a) = ga.split(':')
    File file = null
    boolean aar = false
    for (ext in ['jar', 'aar']) {
        try {
            file = system.resolveArtifact(repoSession, new ArtifactRequest(new DefaultArtifact(g, a, ext, v), repos, null)).artifact.file
            aar = ext == 'aar'
            break
        } catch (ignored) { }
    }
    if (file == null) { log.warn("androidx: no jar or aar for $ga:$v"); return }
    new ZipFile(file).withCloseable { zip ->
        if (aar) {
            def classes = zip.getEntry('classes.jar')
            if (classes) {
                File target = new File(out, "$g-$a-${v}.jar")
                target.bytes = zip.getInputStream(classes).bytes
                file = target
            } else file = null
            def manifest = zip.getEntry('AndroidManifest.xml'), symbols = zip.getEntry('R.txt')
            if (manifest && symbols) {
                String pkg = (zip.getInputStream(manifest).text =~ /package="([^"]+)"/).with { it.find() ? it.group(1) : null }
                if (pkg) {
                    def types = rClasses.computeIfAbsent(pkg) { [:] }
                    zip.getInputStream(symbols).eachLine { line ->
                        def m = line =~ /^(int\[\]|int) (\w+) (\w+) (.*)$/
                        if (!m.matches()) return
                        String kind = m.group(1), type = m.group(2), name = m.group(3), value = m.group(4)
                        def fields = types.computeIfAbsent(type) { [:] }
                        if (fields.containsKey(name)) return
                        if (kind == 'int[]') {
                            int n = value.replaceAll(/[{}\s]/, '').split(',').findAll { it }.size()
                            fields[name] = "public static int[] $name = { ${(0..<n).collect { String.format('0x%08x', nextId++) }.join(', ')} };"
                        } else if (type == 'styleable') {
                            fields[name] = "public static int $name = $value;"   // an index into its array
                        } else {
                            fields[name] = "public static int $name = ${String.format('0x%08x', nextId++)};"
                        }
                    }
                }
            }
        } else if (!zip.entries().any { it.name.endsWith('.class') }) file = null
    }
    if (file == null) return
    def artifact = new org.apache.maven.artifact.DefaultArtifact(g, a, v, scope[ga], 'jar', null, handler)
    artifact.file = file
    added << artifact
}

rClasses.each { pkg, types ->
    File source = new File(rSources, pkg.replace('.', '/') + '/R.java')
    source.parentFile.mkdirs()
    source.text = "package $pkg;\n\npublic final class R {\n" + types.collect { type, fields ->
        "    public static final class $type {\n" + fields.values().collect { "        $it\n" }.join('') + "    }\n"
    }.join('') + "}\n"
}
project.addCompileSourceRoot(rSources.path)
project.resolvedArtifacts = (project.artifacts + added) as LinkedHashSet
log.info("androidx: ${added.size()} class path entries, ${added.count { it.file.path.startsWith(out.path) }} from AARs, ${rClasses.size()} R classes")
