#!/usr/bin/env python3
"""Android steps of the Maven build; pom.xml runs it at generate-sources from the project folder.

  python3 scripts/android_res.py JAVA_HOME

Reads target/android/main-aars.txt and test-classpath.txt (maven-dependency-plugin:build-classpath), then
1. unpacks the AARs' classes.jar and libs/*.jar into target/classes (test-only AARs: target/test-classes);
2. builds a small resource package 'android' (target/android/shim.apk) declaring the framework
   resources newer than Debian's framework-res.apk (API 29) that the libraries use: android:lStar and
   @android:color/system_*, with their real ids read from android-all's android.R;
3. copies the libraries' res for aapt v1 (rewriting aapt2-only syntax), declares every referenced id,
   and pins in public.xml the ids that the committed R.java files name;
4. links everything with aapt v1 into target/resources.ap_ and fails when an id in the linked table
   (its R.txt) differs from the committed R.java files;
5. writes each library's R class (the names of the AAR's own R.txt, the ids of the linked table) and
   compiles them into target/classes. The app's R and androidx.recyclerview's R are committed.
   (aapt -m --extra-packages would write every id into each of ~25 R classes: ~10 s more per build.)
"""
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile
from xml.etree import ElementTree as ET

JAVA_HOME = sys.argv[1] if len(sys.argv) > 1 else os.environ.get("JAVA_HOME", "/usr")
T = "target"
A = T + "/android"
APP_PKG = "com.seltanex.app"
APP_RES = "src/main/res"
MANIFEST = "src/main/AndroidManifest.xml"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
COMMITTED_R = ["src/main/java/com/seltanex/app/R.java", "src/main/java/androidx/recyclerview/R.java"]
NOT_EXTRA = {APP_PKG, "androidx.recyclerview"}  # their R classes are committed


def fail(msg):
    sys.exit("android_res.py: ERROR: " + msg)


def run(cmd):
    r = subprocess.run(cmd, capture_output=True, text=True)
    out = (r.stdout + r.stderr).strip()
    if r.returncode != 0:
        fail("%s failed (exit %d):\n%s" % (cmd[0], r.returncode, out))
    return out


def read_paths(name):
    text = open(os.path.join(A, name)).read().strip()
    return [p for p in text.split(os.pathsep) if p]


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write(text)


# ---------- 1. AARs ----------
def unpack_aars(aars, classes_dir, res_root):
    """Class files into classes_dir; res into res_root/<aar>/res. Returns [(res dir, package)]."""
    libs = []
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            for n in names:
                if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                    zipfile.ZipFile(io.BytesIO(z.read(n))).extractall(classes_dir)
            if res_root is None:
                continue
            res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
            rtxt = z.read("R.txt").decode() if "R.txt" in names else ""
            pkg = re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode()
            if res:
                z.extractall(os.path.join(res_root, name), res)
            libs.append((os.path.join(res_root, name, "res") if res else None, pkg, rtxt))
    return libs


def fix_values(text):
    """aapt2 syntax that aapt v1 refuses."""
    text = re.sub(r'<id\s+name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<attr\b[^>]*>",
                  lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)) if 'name="android:' in m.group(0) else m.group(0),
                  text)
    text = re.sub(r'<dimen\s+name="([^"]+)"\s*>([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', text)
    return text


# ---------- 3. what the res dirs define ----------
ID_REF = re.compile(r'@\+?id/([A-Za-z0-9_.]+)')
VALUE_TAGS_SKIP = {"eat-comment", "skip", "public", "java-symbol", "add-resource", "public-group", "overlayable"}


def scan_res(res_dir, defined, id_refs):
    """Adds (type, name) of each resource res_dir defines to `defined`, and referenced ids to id_refs."""
    for sub in sorted(os.listdir(res_dir)):
        path = os.path.join(res_dir, sub)
        if not os.path.isdir(path):
            continue
        rtype = sub.split("-")[0]
        for fname in sorted(os.listdir(path)):
            fpath = os.path.join(path, fname)
            if rtype != "values":
                defined.add((rtype, fname.split(".")[0]))
            if not fname.endswith(".xml"):
                continue
            text = open(fpath, encoding="utf-8").read()
            id_refs.update(ID_REF.findall(text))
            if rtype != "values":
                continue
            try:
                root = ET.fromstring(text.encode("utf-8"))
            except ET.ParseError as e:
                fail("%s: %s" % (fpath, e))
            for el in root:
                tag, name = el.tag, el.get("name")
                if tag in VALUE_TAGS_SKIP or not isinstance(tag, str) or not name:
                    continue
                if tag == "declare-styleable":
                    for a in el.iter("attr"):
                        if not a.get("name", "android:").startswith("android:"):
                            defined.add(("attr", a.get("name")))
                    continue
                if tag == "item":
                    tag = el.get("type")
                elif tag in ("string-array", "integer-array"):
                    tag = "array"
                if tag:
                    defined.add((tag, name))


def parse_rjava(path):
    """{(type, field): int or [int]} of a committed R.java."""
    entries, rtype = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"\bclass (\w+)\s*\{", line)
        if m and m.group(1) != "R":
            rtype = m.group(1)
            continue
        m = re.search(r"static (?:final )?int(\[\])? (\w+) = ([^;]*);", line)
        if m and rtype:
            v = m.group(3).strip()
            entries[(rtype, m.group(2))] = [int(x, 0) for x in v.strip("{} ").split(",") if x.strip()] if m.group(1) else int(v, 0)
    return entries


def field(name):
    return re.sub(r"[.:-]", "_", name)


def public_xml(committed, defined):
    """public.xml pinning every defined resource that R.java names, plus one entry per other type."""
    by_field = {}
    for t, n in defined:
        by_field[(t, field(n))] = n
    lines, type_ids, missing, pinned = [], {}, [], set()
    for (t, f), v in sorted(committed.items()):
        if t == "styleable":
            continue
        if (v >> 24) != 0x7F:
            fail("R.java %s.%s = 0x%08x is not an app id" % (t, f, v))
        if type_ids.setdefault(t, (v >> 16) & 0xFF) != (v >> 16) & 0xFF:
            fail("R.java type %s has two type ids" % t)
        if (t, f) not in by_field:
            missing.append("%s/%s" % (t, f))
            continue
        lines.append('  <public type="%s" name="%s" id="0x%08x"/>' % (t, by_field[(t, f)], v))
        pinned.add(t)
    used = set(type_ids.values())
    free = (i for i in range(2, 0xFF) if i not in used)
    for t in sorted({t for t, _ in defined} - pinned):
        slot = type_ids[t] if t in type_ids else next(free)
        name = min(n for tt, n in defined if tt == t)
        lines.append('  <public type="%s" name="%s" id="0x7f%02x0000"/>' % (t, name, slot))
    return "<resources>\n%s\n</resources>\n" % "\n".join(lines), missing


# ---------- 2. framework shim ----------
def build_shim(android_all):
    out = run([JAVA_HOME + "/bin/javap", "-constants", "-cp", android_all, "android.R$attr", "android.R$color"])
    entries, cls = [], None
    for line in out.splitlines():
        m = re.match(r"public final class android\.R\$(\w+)", line)
        if m:
            cls = m.group(1)
        m = re.search(r"static final int (\w+) = (-?\d+);", line)
        if m and ((cls == "attr" and m.group(1) == "lStar") or (cls == "color" and m.group(1).startswith("system_"))):
            entries.append((cls, m.group(1), int(m.group(2))))
    if not any(c == "attr" for c, _, _ in entries) or len(entries) < 2:
        fail("android.R$attr.lStar or android.R$color.system_* not found in " + android_all)
    body = []
    for cls, name, v in entries:
        body.append('  <attr name="%s" format="float"/>' % name if cls == "attr" else '  <color name="%s">#ff000000</color>' % name)
        body.append('  <public type="%s" name="%s" id="0x%08x"/>' % (cls, name, v))
    d = A + "/shim"
    write(d + "/res/values/values.xml", "<resources>\n%s\n</resources>\n" % "\n".join(body))
    write(d + "/AndroidManifest.xml", '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    run(["aapt", "package", "-f", "-x", "-M", d + "/AndroidManifest.xml", "-S", d + "/res", "-F", A + "/shim.apk"])
    return A + "/shim.apk"


# ---------- 4. check, 5. library R classes ----------
def parse_rtxt(path):
    table = {}
    for line in open(path):
        m = re.match(r"(int(?:\[\])?) (\w+) (\w+) (.*)$", line.strip())
        if m:
            v = m.group(4).strip()
            table[(m.group(2), m.group(3))] = [int(x, 0) for x in v.strip("{} ").split(",") if x.strip()] if m.group(1) == "int[]" else int(v, 0)
    return table


def write_lib_r(libs, table):
    """R.java per library package: the names its R.txt lists, with the linked ids."""
    names = {}
    for _, pkg, rtxt in libs:
        if pkg not in NOT_EXTRA and rtxt.strip():
            names.setdefault(pkg, set()).update(tuple(l.split()[:3]) for l in rtxt.splitlines() if l.strip())
    sources = []
    for pkg, entries in sorted(names.items()):
        classes = {}
        for kind, t, n in sorted(entries):
            if (t, n) not in table:  # e.g. constraintlayout 2.0.1 names appcompat ids gone from 1.6.1
                continue
            v = table[(t, n)]
            v = "{%s}" % ", ".join("0x%08x" % i for i in v) if kind == "int[]" else "0x%08x" % v
            classes.setdefault(t, []).append("    public static %s %s = %s;" % (kind, n, v))
        body = "".join("  public static final class %s {\n%s\n  }\n" % (t, "\n".join(f)) for t, f in sorted(classes.items()))
        path = "%s/r/%s/R.java" % (A, pkg.replace(".", "/"))
        write(path, "package %s;\n\npublic final class R {\n%s}\n" % (pkg, body))
        sources.append(path)
    return sources


def main():
    for f in (MANIFEST, APP_RES, FRAMEWORK):
        if not os.path.exists(f):
            fail("%s is missing" % f)
    main_aars = read_paths("main-aars.txt")
    test_cp = read_paths("test-classpath.txt")
    test_aars = [p for p in test_cp if p.endswith(".aar") and p not in main_aars]
    android_all = [p for p in test_cp if os.path.basename(p).startswith("android-all-")]
    if not android_all:
        fail("org.robolectric:android-all is not on the test class path")
    for d in (A + "/lib", A + "/gen-res", A + "/r", A + "/R.txt", T + "/resources.ap_"):
        shutil.rmtree(d, ignore_errors=True) if os.path.isdir(d) else os.path.exists(d) and os.remove(d)

    libs = unpack_aars(main_aars, T + "/classes", A + "/lib")
    unpack_aars(test_aars, T + "/test-classes", None)
    shim = build_shim(android_all[0])

    defined, id_refs = set(), set()
    scan_res(APP_RES, defined, id_refs)
    lib_res = [d for d, _, _ in libs if d]
    for d in lib_res:
        for dirpath, _, files in os.walk(d):
            for f in files:
                if f.endswith(".xml") and os.path.basename(dirpath).split("-")[0] == "values":
                    p = os.path.join(dirpath, f)
                    text = open(p, encoding="utf-8").read()
                    fixed = fix_values(text)
                    if fixed != text:
                        write(p, fixed)
        scan_res(d, defined, id_refs)
    defined.update(("id", i) for i in id_refs)
    write(A + "/gen-res/values/ids.xml", "<resources>\n%s\n</resources>\n"
          % "\n".join('  <item type="id" name="%s"/>' % i for i in sorted(id_refs)))

    committed = {}
    for path in COMMITTED_R:
        for k, v in parse_rjava(path).items():
            if committed.setdefault(k, v) != v:
                fail("%s/%s has two ids in the committed R.java files" % k)
    pub, missing = public_xml(committed, defined)
    write(A + "/gen-res/values/public.xml", pub)
    if missing:
        print("android_res.py: warning: %d ids of R.java name no resource (left undefined): %s"
              % (len(missing), " ".join(missing)))

    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--non-constant-id", "-M", MANIFEST,
           "-I", FRAMEWORK, "-I", shim, "-S", APP_RES, "-S", A + "/gen-res"]
    for d in lib_res:
        cmd += ["-S", d]
    if os.path.isdir("src/main/assets"):
        cmd += ["-A", "src/main/assets"]
    # aapt writes R.txt only beside an R.java: the app's, which is dropped (the committed one is compiled)
    os.makedirs(A + "/aapt-r", exist_ok=True)
    cmd += ["-m", "-J", A + "/aapt-r", "--output-text-symbols", A, "-F", T + "/resources.ap_"]
    for line in run(cmd).splitlines():  # the shim's 'ResourceType W' lines are expected
        if not line.startswith("ResourceType W"):
            print("aapt: " + line)
    shutil.rmtree(A + "/aapt-r")

    table = parse_rtxt(A + "/R.txt")
    errors, defined_fields = [], {(t, field(n)) for t, n in defined}
    for (t, f), v in sorted(committed.items()):
        got = table.get((t, f))
        if got is None:
            if (t, f) in defined_fields or t == "styleable":
                errors.append("%s.%s is committed but missing from the linked table" % (t, f))
        elif got != v:
            fmt = lambda x: "[%s]" % ", ".join("0x%08x" % i for i in x) if isinstance(x, list) else "0x%08x" % x
            errors.append("%s.%s: R.java has %s, linked table has %s" % (t, f, fmt(v), fmt(got)))
    if errors:
        fail("linked resource ids differ from the committed R.java files:\n  " + "\n  ".join(errors))

    sources = write_lib_r(libs, table)
    if sources:
        write(A + "/r-sources.txt", "\n".join(sources) + "\n")
        run([JAVA_HOME + "/bin/javac", "-nowarn", "-encoding", "UTF-8", "--release", "17", "-implicit:none",
             "-d", T + "/classes", "@" + A + "/r-sources.txt"])
    print("android_res.py: linked %d resource dirs into %s/resources.ap_; %d R classes compiled; ids match R.java"
          % (2 + len(lib_res), T, len(sources)))


if __name__ == "__main__":
    main()
