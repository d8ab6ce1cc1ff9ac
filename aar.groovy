// Run by gmavenplus-plugin:execute in generate-sources of each Android part (bindings: project, session, log).
//  1. every AAR Maven resolved (any scope) is unpacked to target/aars/ and becomes its classes.jar (plus
//     libs/*.jar) on the class path of its own scope, for kotlinc, javac and surefire;
//  2. aapt v1 compiles the part's res with the res of every AAR and of every part it depends on into the
//     apk Robolectric loads, and writes R.java: ids are non-constant, as an Android library's are, so a
//     part that packs another part's res gives that part's R its own ids at run time;
//  3. com/android/tools/test_config.properties points Robolectric at that apk and manifest.
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.artifact.resolver.filter.ArtifactFilter
import java.util.zip.ZipFile

def prop = { String k, String d -> session.userProperties.getProperty(k) ?: project.properties.getProperty(k, d) }
def out = new File(project.build.directory)
// a library's tests give the host activity and its theme in a test manifest; an app has its own
def manifest = ['src/test', 'src/main'].collect { new File(project.basedir, "$it/AndroidManifest.xml") }.find { it.isFile() }
def genR = new File(out, 'generated-sources/r')
def apk = new File(out, 'robolectric/resources.ap_')
def pkgOf = { File m -> (m.getText('UTF-8') =~ /package\s*=\s*"([^"]+)"/)[0][1] }
def pkg = pkgOf(manifest)

// this mojo was resolved for compile scope only; look at every resolved scope (androidx.test:monitor is test)
project.artifactFilter = { true } as ArtifactFilter
def jarHandler = new DefaultArtifactHandler('jar'); jarHandler.addedToClasspath = true; jarHandler.language = 'java'
def libJars = []
def resDirs = [new File(project.basedir, 'src/main/res')]     // first -S wins: module, then parts and AARs
def aarPkgs = [] as LinkedHashSet
project.artifacts.each { a ->
    def part = session.projects.find { it.groupId == a.groupId && it.artifactId == a.artifactId }
    if (part) {
        resDirs << new File(part.basedir, 'src/main/res')
        if (resDirs[-1].isDirectory()) aarPkgs << pkgOf(new File(part.basedir, 'src/main/AndroidManifest.xml'))
    }
}
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(out, "aars/${a.groupId}_${a.artifactId}_${a.version}")
    def res = new File(dir, 'res')
    if (!new File(dir, 'AndroidManifest.xml').isFile()) {
        new ZipFile(a.file).withCloseable { z ->
            z.entries().findAll { !it.directory && !it.name.contains('..') }.each { e ->
                def f = new File(dir, e.name); f.parentFile.mkdirs()
                f.withOutputStream { o -> o << z.getInputStream(e) }
            }
        }
        // res for API levels above framework-res.apk (29) refers to framework attrs/colours aapt can't resolve
        res.listFiles()?.findAll { it.name ==~ /.*-v(3\d|[4-9]\d)\b.*/ }?.each { it.deleteDir() }
        // aapt2-only syntax, rewritten to the equivalent aapt v1 form
        if (res.isDirectory()) res.eachFileRecurse(groovy.io.FileType.FILES) { x ->
            if (!x.name.endsWith('.xml')) return
            def t = x.getText('UTF-8')
            def n = x.parentFile.name.startsWith('values') ? t
                .replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                .replaceAll(/<attr\s+format="[^"]*"\s+(name="android:[^"]+")/, '<attr $1')
                .replaceAll(/(<attr\s+name="android:[^"]+")\s+format="[^"]*"/, '$1')
                .replaceAll(/<dimen\s+name="([^"]+)">([-0-9.]+%)<\/dimen>/, '<item name="$1" type="dimen" format="fraction">$2</item>')
                : t.replace('="@id/', '="@+id/')       // forward references to ids declared later in the file
            if (n != t) x.setText(n, 'UTF-8')
        }
    }
    // from here on Maven treats the AAR as a plain jar on the class path of its scope
    if (new File(dir, 'classes.jar').isFile()) { a.file = new File(dir, 'classes.jar'); a.artifactHandler = jarHandler }
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { j ->
        def la = new DefaultArtifact(a.groupId, "${a.artifactId}__${j.name - '.jar'}", a.version, a.scope, 'jar', null, jarHandler)
        la.file = j; libJars << la
    }
    resDirs << res
    if (res.isDirectory() || new File(dir, 'R.txt').length() > 0) aarPkgs << pkgOf(new File(dir, 'AndroidManifest.xml'))
}
if (libJars) project.resolvedArtifacts = new LinkedHashSet(project.artifacts + libJars)
aarPkgs.remove(pkg)
resDirs = resDirs.findAll { it.list() }
if (!resDirs) return     // no resources at all: Robolectric's defaults serve

// aapt v1: R.java for the module package + the resource apk
genR.deleteDir(); genR.mkdirs(); apk.parentFile.mkdirs()
def cmd = [prop('aapt', 'aapt'), 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
           '-M', manifest.path,
           '-I', prop('android.framework.res', '/usr/share/android-framework-res/framework-res.apk'),
           '-J', genR.path, '-F', apk.path] + resDirs.collectMany { ['-S', it.path] }
def p = new ProcessBuilder(cmd*.toString()).redirectErrorStream(true).start()
def aaptOut = p.inputStream.getText('UTF-8')
if (p.waitFor() != 0) { log.error(aaptOut); throw new IllegalStateException('aapt failed: ' + cmd.join(' ')) }
log.info("aapt: ${resDirs.size()} res dirs -> ${apk.name}; R for $pkg + ${aarPkgs.size()} other packages")

// Each other package gets a thin R whose nested classes extend the module's: the JVM resolves
// `getstatic P/R$attr.x` through the superclass, so every package shares the one set of ids. The module's
// nested R classes must not be final.
def mainR = new File(genR, pkg.replace('.', '/') + '/R.java')
def rText = mainR.getText('UTF-8').replace('public static final class ', 'public static class ')
mainR.setText(rText, 'UTF-8')
def kinds = (rText =~ /public static class (\w+) /).collect { it[1] }
aarPkgs.each { ap ->
    def f = new File(genR, ap.replace('.', '/') + '/R.java'); f.parentFile.mkdirs()
    f.setText("package $ap;\npublic final class R {\n" +
              kinds.collect { "    public static class $it extends ${pkg}.R.$it {}\n" }.join('') + '}\n', 'UTF-8')
}
project.addCompileSourceRoot(genR.path)

// Robolectric's build-system API (read by org.robolectric.internal.DefaultManifestFactory)
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def props = new Properties()
props.setProperty('android_merged_manifest', manifest.absolutePath)
props.setProperty('android_resource_apk', apk.absolutePath)
props.setProperty('android_custom_package', pkg)
cfg.withOutputStream { props.store(it, 'generated by aar.groovy') }
