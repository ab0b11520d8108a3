#!/usr/bin/env python3
"""The Android step of the Maven build, run before the compilers (see pom.xml).

Maven puts no AAR on a class path, and Debian's aapt (aapt1) rejects the libraries' res folders as
they ship. This step:
  1. unpacks each AAR's classes.jar and libs/*.jar into target/classes (test AARs: test-classes);
  2. copies the libraries' res folders, rewritten into a form that aapt1 accepts;
  3. packages src/main/res, the manifest and the library res into target/app.ap_ and compiles the
     libraries' R classes into target/classes (the app's own R.java files are the committed ones);
  4. tells Robolectric where the packaged resources are.

Usage: prepare_android.py <Maven's target directory>
"""
import glob
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
APP_RES = os.path.join(ROOT, "src", "main", "res")
# Libraries whose R class is committed, so aapt writes none for them; the app's own R.java, which
# aapt always writes, is dropped after packaging.
COMMITTED_PACKAGES = {"androidx.cardview"}


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as archive:
        for name in archive.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                zipfile.ZipFile(io.BytesIO(archive.read(name))).extractall(dest)


def framework_attrs():
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK],
                          capture_output=True, text=True, check=True).stdout
    return set(re.findall(r"android:attr/(\w+):", dump))


def without_unknown_android_attrs(text, known):
    """Drops XML attributes and style items that set framework attrs newer than the framework."""
    text = re.sub(r'\s+android:(\w+)="[^"]*"',
                  lambda m: m.group(0) if m.group(1) in known else "", text)
    return re.sub(r'\s*<item name="android:(\w+)"[^>]*?(/>|>.*?</item>)',
                  lambda m: m.group(0) if m.group(1) in known else "", text, flags=re.S)


def rewrite_styleable(match, known):
    seen = set()

    def attr(m):
        name = re.search(r'name="([^"]+)"', m.group(1)).group(1)
        if name in seen:
            return ""
        seen.add(name)
        if not name.startswith("android:"):
            return m.group(0)
        if name[len("android:"):] in known:
            return '<attr name="%s"/>' % name
        # A private attr keeps the R field name (Styleable_android_name) that the library reads.
        return '<attr name="android_%s" format="float"/>' % name[len("android:"):]

    body = re.sub(r'<attr\b([^>]*?)(?:/>|>.*?</attr>)', attr, match.group(2), flags=re.S)
    return match.group(1) + body + "</declare-styleable>"


def rewrite_values(text, known):
    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)
    text = re.sub(r'<id name="([^"]+)"\s*(?:/>|>\s*</id>)', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = re.sub(r'(<declare-styleable[^>]*>)(.*?)</declare-styleable>',
                  lambda m: rewrite_styleable(m, known), text, flags=re.S)
    return without_unknown_android_attrs(text, known)


def copy_library_res(src, dest, known):
    """Copies one library's res, rewritten for aapt1; returns the ids that its files refer to."""
    macros = {}
    for path in glob.glob(os.path.join(src, "values*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read()))
    ids = set()
    for folder in os.listdir(src):
        version = re.search(r"-v(\d+)", folder)
        if version and int(version.group(1)) >= 30:
            continue
        os.makedirs(os.path.join(dest, folder))
        for name in os.listdir(os.path.join(src, folder)):
            source, target = os.path.join(src, folder, name), os.path.join(dest, folder, name)
            if not name.endswith(".xml"):
                shutil.copyfile(source, target)
                continue
            with open(source, encoding="utf-8") as f:
                text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], f.read())
            ids.update(re.findall(r"@id/([\w.]+)", text))
            if folder.startswith("values"):
                text = rewrite_values(text, known)
            else:
                text = without_unknown_android_attrs(text, known)
            with open(target, "w", encoding="utf-8") as f:
                f.write(text)
    return ids


def package_resources(target, aars):
    lib_res = os.path.join(target, "lib-res")
    gen = os.path.join(target, "generated-sources", "r")
    for folder in (lib_res, gen):
        shutil.rmtree(folder, ignore_errors=True)
        os.makedirs(folder)
    known = framework_attrs()
    packages, res_dirs, ids = [], [], set()
    for aar in aars:
        name = os.path.basename(aar)[:-len(".aar")]
        with zipfile.ZipFile(aar) as archive:
            manifest = archive.read("AndroidManifest.xml").decode("utf-8")
            archive.extractall(os.path.join(lib_res, "aar", name), [
                n for n in archive.namelist() if n.startswith("res/")])
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        if package not in COMMITTED_PACKAGES:
            packages.append(package)
        src = os.path.join(lib_res, "aar", name, "res")
        if os.path.isdir(src):
            res_dirs.append(os.path.join(lib_res, name))
            ids |= copy_library_res(src, res_dirs[-1], known)
    # Library layouts refer to ids that only another library, or none, declares.
    ids_dir = os.path.join(lib_res, "ids", "values")
    os.makedirs(ids_dir)
    with open(os.path.join(ids_dir, "ids.xml"), "w", encoding="utf-8") as f:
        f.write("<resources>\n%s</resources>\n" % "".join(
            '  <item type="id" name="%s"/>\n' % i for i in sorted(ids)))
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", MANIFEST, "-S", APP_RES]
    for res in res_dirs + [os.path.dirname(ids_dir)]:
        command += ["-S", res]
    command += ["-I", FRAMEWORK, "--extra-packages", ":".join(packages),
                "-J", gen, "-F", os.path.join(target, "app.ap_.part")]
    subprocess.run(command, check=True)
    shutil.rmtree(os.path.join(gen, "com", "dalnelin", "android"))
    sources = glob.glob(os.path.join(gen, "**", "R.java"), recursive=True)
    subprocess.run(["javac", "-nowarn", "-encoding", "UTF-8", "-d", os.path.join(target, "classes")]
                   + sources, check=True)
    # Only now is the package complete, so a failed step is run again next time.
    os.replace(os.path.join(target, "app.ap_.part"), os.path.join(target, "app.ap_"))


def newest(paths):
    return max((os.path.getmtime(p) for p in paths), default=0)


def main():
    target = os.path.abspath(sys.argv[1])
    aars = sorted(glob.glob(os.path.join(target, "aars", "main", "*.aar")))
    for aar in aars:
        unpack_classes(aar, os.path.join(target, "classes"))
    for aar in glob.glob(os.path.join(target, "aars", "test", "*.aar")):
        unpack_classes(aar, os.path.join(target, "test-classes"))
    inputs = aars + [MANIFEST, os.path.abspath(__file__)] + glob.glob(
        os.path.join(APP_RES, "**"), recursive=True)
    apk = os.path.join(target, "app.ap_")
    if not os.path.exists(apk) or newest(inputs) > os.path.getmtime(apk):
        package_resources(target, aars)
    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\n"
                "android_custom_package=com.dalnelin.android\n" % (apk, MANIFEST))


if __name__ == "__main__":
    main()
