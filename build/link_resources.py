#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): puts each AAR's classes on the class path, links the
app's resources with every library's in one aapt run, writes the R classes and Robolectric's
test_config.properties.

Usage: link_resources.py PROJECT_DIR FRAMEWORK_RES_APK
"""
import glob, io, os, re, shutil, subprocess, sys, zipfile

base, framework = sys.argv[1], sys.argv[2]
target = os.path.join(base, 'target')
classes, test_classes = os.path.join(target, 'classes'), os.path.join(target, 'test-classes')
gen, lib_res = os.path.join(target, 'generated-sources', 'r'), os.path.join(target, 'aar-res')
manifest = os.path.join(base, 'src', 'main', 'AndroidManifest.xml')
for d in (gen, lib_res):
    shutil.rmtree(d, ignore_errors=True)
    os.makedirs(d)


def unpack_classes(aar, into):
    """Extracts classes.jar and libs/*.jar of an open AAR into a class folder."""
    for name in aar.namelist():
        if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
            with zipfile.ZipFile(io.BytesIO(aar.read(name))) as jar:
                jar.extractall(into, [n for n in jar.namelist() if not n.startswith('META-INF/')])


libraries = []  # (package, R.txt lines)
res_dirs = [os.path.join(base, 'src', 'main', 'res')]
for aar in sorted(glob.glob(os.path.join(target, 'aar', '*.aar'))):
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        unpack_classes(z, classes)
        names = z.namelist()
        package = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
        symbols = z.read('R.txt').decode().splitlines() if 'R.txt' in names else []
        if any(n.startswith('res/') and not n.endswith('/') for n in names):
            z.extractall(os.path.join(lib_res, name), [n for n in names if n.startswith('res/')])
            res_dirs.append(os.path.join(lib_res, name, 'res'))
    if symbols:
        libraries.append((package, symbols))
for aar in sorted(glob.glob(os.path.join(target, 'test-aar', '*.aar'))):
    with zipfile.ZipFile(aar) as z:
        unpack_classes(z, test_classes)

apk = os.path.join(target, 'resources.ap_')
command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest, '-I', framework, '-J', gen, '-F', apk, '--output-text-symbols', target]
for d in res_dirs:
    command += ['-S', d]
subprocess.run(command, check=True)

# Each library package gets an R with the symbols its R.txt lists and the values the app's link gave.
values = {}
for line in open(os.path.join(target, 'R.txt')):
    kind, cls, field, value = line.rstrip('\n').split(' ', 3)
    values[(cls, field)] = (kind, value)
for package, symbols in libraries:
    by_class = {}
    for line in symbols:
        kind, cls, field = line.split(' ', 3)[:3]
        if (cls, field) in values:
            kind, value = values[(cls, field)]
            by_class.setdefault(cls, []).append(f'        public static {kind} {field} = {value};')
    out = os.path.join(gen, *package.split('.'))
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, 'R.java'), 'w') as f:
        f.write(f'package {package};\n\npublic final class R {{\n')
        for cls, fields in by_class.items():
            f.write(f'    public static final class {cls} {{\n' + '\n'.join(fields) + '\n    }\n')
        f.write('}\n')

config = os.path.join(test_classes, 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as f:
    f.write(f'android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n'
            'android_custom_package=galrotix.clipboardeditor\n')
