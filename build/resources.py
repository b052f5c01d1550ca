#!/usr/bin/env python3
"""Resource step of the Maven build (generate-sources), see README.md.

Input: the AARs that maven-dependency-plugin copied to target/aar-files (main) and target/aar-test-files (test).
1. Unzips each AAR to target/aar/<name>/ and its classes.jar + libs/*.jar into target/classes
   (test AARs into target/test-classes).
2. Copies each AAR's res/ to target/res/<name>/ with the rewrites that Debian's aapt (aapt1) needs.
3. Runs aapt over src/main/res plus those res dirs: R.java for the app and every library package
   (target/generated-sources/r) and the resource package target/resources.ap_.
4. Adds ColorStateListItem_android_lStar to each R.java and writes Robolectric's test_config.properties.
"""
import glob, io, os, re, shutil, subprocess, sys, zipfile

APP_PACKAGE = 'ru.mivevan.notepad.lite'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')


def unzip_classes(jar_bytes, dest):
    with zipfile.ZipFile(io.BytesIO(jar_bytes)) as z:
        for n in z.namelist():
            if not n.endswith('/') and not n.startswith('META-INF/'):
                z.extract(n, dest)


def unpack(aar, classes_dir):
    """Unzips one AAR, puts its classes into classes_dir; returns (package, res dir or None)."""
    name = os.path.basename(aar)[:-4]
    out = os.path.join(T, 'aar', name)
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
        for n in z.namelist():
            if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar')):
                unzip_classes(z.read(n), classes_dir)
    manifest = open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8').read()
    package = re.search(r'package="([^"]+)"', manifest).group(1)
    res = os.path.join(out, 'res')
    has_res = os.path.isdir(res) and any(os.scandir(res))
    return package, (res if has_res else None)


MACRO = re.compile(r'<macro name="([^"]+)">([^<]*)</macro>\s*')


def sanitize(src, dest, macros):
    """Copies one res/ dir, rewriting what aapt1 rejects (BUILD.md section 1)."""
    for folder in os.listdir(src):
        os.makedirs(os.path.join(dest, folder))
        values = folder == 'values' or folder.startswith('values-')
        for f in os.listdir(os.path.join(src, folder)):
            s, d = os.path.join(src, folder, f), os.path.join(dest, folder, f)
            if not f.endswith('.xml'):
                shutil.copyfile(s, d)
                continue
            x = open(s, encoding='utf-8').read()
            if values:
                x = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', x)
                x = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', x)
                x = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"\s*/>', r'<attr name="\1"/>', x)
                x = MACRO.sub('', x)
                x = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                           r'<item name="\1" type="dimen" format="fraction">\2</item>', x)
                x = re.sub(r'<attr name="android:lStar"\s*/>', '', x)
            else:
                x = x.replace('"@id/', '"@+id/')
            x = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], x)
            x = re.sub(r'\s+android:lStar="[^"]*"', '', x)
            x = re.sub(r'@android:color/system_\w+', '#ff808080', x)
            open(d, 'w', encoding='utf-8').write(x)


def collect_macros(res_dirs):
    macros = {}
    for res in res_dirs:
        for f in glob.glob(os.path.join(res, 'values*', '*.xml')):
            macros.update(MACRO.findall(open(f, encoding='utf-8').read()))
    for k in macros:  # a macro may name another macro
        while macros[k].startswith('@macro/'):
            macros[k] = macros[macros[k][7:]]
    return macros


def main():
    classes, test_classes = os.path.join(T, 'classes'), os.path.join(T, 'test-classes')
    libs = [unpack(a, classes) for a in sorted(glob.glob(os.path.join(T, 'aar-files', '*.aar')))]
    for a in sorted(glob.glob(os.path.join(T, 'aar-test-files', '*.aar'))):
        unpack(a, test_classes)

    # App res first (first -S wins), then material and Markwon, then the rest.
    libs = [l for l in libs if l[1]]
    libs.sort(key=lambda l: (not l[0].startswith('com.google.android.material'), not l[0].startswith('io.noties')))
    macros = collect_macros([r for _, r in libs])
    shutil.rmtree(os.path.join(T, 'res'), ignore_errors=True)
    res_args = ['-S', os.path.join(ROOT, 'src/main/res')]
    for package, res in libs:
        dest = os.path.join(T, 'res', os.path.basename(os.path.dirname(res)))
        sanitize(res, dest, macros)
        res_args += ['-S', dest]

    gen = os.path.join(T, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    manifest = os.path.join(ROOT, 'src/main/AndroidManifest.xml')
    apk = os.path.join(T, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-I', FRAMEWORK,
           *res_args, '-J', gen, '-F', apk,
           '--extra-packages', ':'.join(sorted({p for p, _ in libs}))]
    if os.path.isdir(os.path.join(ROOT, 'src/main/assets')):
        cmd += ['-A', os.path.join(ROOT, 'src/main/assets')]
    r = subprocess.run(cmd)
    if r.returncode:
        sys.exit('aapt failed')

    for f in glob.glob(os.path.join(gen, '**', 'R.java'), recursive=True):
        x = open(f, encoding='utf-8').read()
        x = re.sub(r'( *)public static final int ColorStateListItem_lStar = (\w+);\n',
                   r'\g<0>\1public static final int ColorStateListItem_android_lStar = \2;\n', x)
        open(f, 'w', encoding='utf-8').write(x)

    props = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(props, exist_ok=True)
    with open(os.path.join(props, 'test_config.properties'), 'w') as f:
        f.write(f'android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n'
                f'android_custom_package={APP_PACKAGE}\n')


main()
