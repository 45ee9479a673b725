#!/usr/bin/env python3
"""Android build steps that Maven has no plug-in for, run by the pom before compiling.

- unpacks each AAR's classes.jar and libs/*.jar into the class output folder;
- compiles the AARs' res (after the fixes Debian's aapt2 needs) and src/main/res with aapt2, and links
  them with the manifest and src/main/assets into the resource package Robolectric reads;
- writes R for the app (aapt2 --java) and for each library package (from the AAR's R.txt, with the
  linked ids), compiled straight into the class output folder;
- writes com/android/tools/test_config.properties for Robolectric.

Usage: android_res.py <basedir> <target dir> <stable ids file>
"""
import glob, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "com.ralvolio.haitiancreolebible"

base, target, stable_ids = sys.argv[1:4]
work = os.path.join(target, "android")
classes = os.path.join(target, "classes")
test_classes = os.path.join(target, "test-classes")
manifest = os.path.join(base, "src/main/AndroidManifest.xml")


def run(*cmd):
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.exit("failed: %s\n%s%s" % (" ".join(cmd), r.stdout, r.stderr))


def unpack_jars(aar, zf, out):
    """Puts the classes of one AAR into the class output folder (once per AAR version)."""
    stamp = os.path.join(work, "stamps", os.path.basename(aar))
    if os.path.exists(stamp) and os.path.isdir(out):
        return
    for name in zf.namelist():
        if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
            tmp = os.path.join(work, "jar.tmp")
            with open(tmp, "wb") as f:
                f.write(zf.read(name))
            with zipfile.ZipFile(tmp) as jar:
                for entry in jar.namelist():
                    if not entry.startswith("META-INF/") or entry.startswith("META-INF/services/") or entry.endswith(".kotlin_module"):
                        jar.extract(entry, out)
    os.makedirs(os.path.dirname(stamp), exist_ok=True)
    open(stamp, "w").close()


def fixed_res(name, zf, out):
    """Extracts the AAR's res with what aapt2 2.19 (API 29) can't read taken out or inlined."""
    shutil.rmtree(out, ignore_errors=True)
    files = {}
    macros = {}
    for entry in zf.namelist():
        parts = entry.split("/")
        if parts[0] != "res" or len(parts) != 3 or not parts[2]:
            continue
        v = re.search(r"-v(\d+)$", parts[1])
        if v and int(v.group(1)) >= 30:
            continue
        data = zf.read(entry)
        if parts[1].startswith("values"):
            text = data.decode("utf-8")
            for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                macros[m.group(1)] = m.group(2)
            text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
            text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            data = text
        files[entry] = data
    for entry, data in files.items():
        if isinstance(data, str) or entry.endswith(".xml"):
            text = data if isinstance(data, str) else data.decode("utf-8")
            for _ in range(3):  # macros may name other macros
                text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
            text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
            data = text.encode("utf-8")
        path = os.path.join(out, entry)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as f:
            f.write(data)


def read_r_txt(path):
    entries = []
    with open(path) as f:
        for line in f:
            parts = line.split(" ", 3)
            if len(parts) == 4:
                entries.append((parts[0], parts[1], parts[2], parts[3].strip()))
    return entries


def write_r(package, entries, ids, out_dir):
    """R of one library package: its own names, the linked app's ids (non-final, like a library R)."""
    by_type = {}
    for kind, rtype, name, _ in sorted(set(entries)):
        value = ids.get((rtype, name))
        if value is not None:
            by_type.setdefault(rtype, []).append((kind, name, value))
    lines = ["package %s;" % package, "", "public final class R {"]
    for rtype, fields in sorted(by_type.items()):
        lines.append("  public static final class %s {" % rtype)
        for kind, name, value in fields:
            lines.append("    public static %s %s = %s;" % (kind, name, value.replace("{", "new int[] {") if kind == "int[]" else value))
        lines.append("  }")
    lines.append("}")
    path = os.path.join(out_dir, package.replace(".", "/"), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write("\n".join(lines) + "\n")
    return path


def main():
    os.makedirs(work, exist_ok=True)
    compiled = os.path.join(work, "compiled")
    os.makedirs(compiled, exist_ok=True)
    libs = []  # (package, R.txt entries)
    links = []
    runtime = {os.path.basename(a) for a in glob.glob(os.path.join(target, "aars", "*.aar"))}
    for folder, out in (("aars", classes), ("test-aars", test_classes)):
        for aar in sorted(glob.glob(os.path.join(target, folder, "*.aar"))):
            name = os.path.basename(aar)[:-4]
            if folder != "aars" and name + ".aar" in runtime:
                continue
            with zipfile.ZipFile(aar) as zf:
                unpack_jars(aar, zf, out)
                if folder != "aars":
                    continue
                package = re.search(r'package="([^"]+)"', zf.read("AndroidManifest.xml").decode()).group(1)
                if "R.txt" in zf.namelist():
                    r_txt = os.path.join(work, "r", name + ".txt")
                    os.makedirs(os.path.dirname(r_txt), exist_ok=True)
                    with open(r_txt, "wb") as f:
                        f.write(zf.read("R.txt"))
                    libs.append((package, read_r_txt(r_txt)))
                if any(n.startswith("res/") and not n.endswith("/") for n in zf.namelist()):
                    flat = os.path.join(compiled, name + ".zip")
                    if not os.path.exists(flat):
                        res = os.path.join(work, "res", name)
                        fixed_res(name, zf, res)
                        run("aapt2", "compile", "--dir", os.path.join(res, "res"), "-o", flat)
                    links.append(flat)
    app_flat = os.path.join(compiled, "app.zip")
    run("aapt2", "compile", "--dir", os.path.join(base, "src/main/res"), "-o", app_flat)
    gen = os.path.join(work, "gen")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    r_txt = os.path.join(work, "R.txt")
    apk = os.path.join(target, "resources.ap_")
    cmd = ["aapt2", "link", "-I", FRAMEWORK, "--manifest", manifest, "--auto-add-overlay", "--no-version-vectors",
           "--java", gen, "--output-text-symbols", r_txt, "--stable-ids", stable_ids, "-o", apk]
    for flat in links + [app_flat]:
        cmd += ["-R", flat]
    assets = os.path.join(base, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    run(*cmd)
    ids = {(rtype, name): value for _, rtype, name, value in read_r_txt(r_txt)}
    sources = glob.glob(os.path.join(gen, "**", "R.java"), recursive=True)
    for package in sorted({p for p, _ in libs}):
        if package == PACKAGE:
            continue
        entries = [e for p, es in libs if p == package for e in es]
        sources.append(write_r(package, entries, ids, gen))
    run("javac", "-nowarn", "-encoding", "UTF-8", "-d", classes, *sources)
    props = os.path.join(test_classes, "com/android/tools/test_config.properties")
    os.makedirs(os.path.dirname(props), exist_ok=True)
    with open(props, "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (os.path.abspath(manifest), os.path.abspath(apk), PACKAGE))


main()
