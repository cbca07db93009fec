// Run by gmavenplus at initialize: Maven puts no AAR on a class path, so each AAR dependency is unzipped
// under target/aar, its classes.jar becomes the artifact's file, and aapt makes R from the app's res and
// every non-test AAR's res.
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = project.build.directory
def resDirs = [], packages = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}-${a.artifactId}-${a.version}")
    def res = new File(dir, 'res')
    if (!dir.exists()) {
        ant.unzip(src: a.file, dest: dir)
        // aapt1 rejects some newer res forms: rewrite them
        if (res.exists()) res.eachFileRecurse { f ->
            if (!f.name.endsWith('.xml')) return
            def text = f.getText('UTF-8')
            if (f.parentFile.name.startsWith('values')) {
                text = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                        .replaceAll(/<attr [^>]*name="android:[^>]*>/) { it.replaceAll(/\s*format="[^"]*"/, '') }
            } else {
                text = text.replace('"@id/', '"@+id/')
            }
            f.write(text, 'UTF-8')
        }
    }
    a.file = new File(dir, 'classes.jar')
    def handler = new DefaultArtifactHandler('aar')
    handler.addedToClasspath = true
    handler.extension = 'jar'
    handler.language = 'java'
    a.artifactHandler = handler
    if (a.scope != 'test') {
        if (res.exists()) resDirs << res.path
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
}

def rDir = new File(target, 'generated-sources/r')
rDir.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '--no-crunch',
           '-M', "${project.basedir}/src/main/AndroidManifest.xml", '-S', "${project.basedir}/src/main/res"]
resDirs.each { cmd += ['-S', it] }
cmd += ['-I', project.properties['framework.res'], '-J', rDir.path,
        '--extra-packages', packages.join(':'), '-F', "${target}/resources.ap_"]
def proc = cmd*.toString().execute()
def err = new StringBuilder()
proc.consumeProcessOutput(System.out, err)
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n" + err)
project.addCompileSourceRoot(rDir.path)
