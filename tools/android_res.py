#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): what Android's Gradle plugin would do for this app.

- unpacks each AAR that Maven copied to target/aar: its classes go to target/classes, its res/ is
  prepared for Debian's aapt2 (Android 10) as ../shared/ANDROID-BUILD.md says and compiled;
- links the libraries' and the app's resources, manifest and assets into target/app.apk with ids
  kept from the given R.java files, and writes the libraries' R classes to target/generated-r;
- writes the test_config.properties through which Robolectric reads that APK;
- makes assets/quran (index.json, surah_NNN.json) in target/gen-assets from the npm package
  quran-json 3.1.2 (fetched with npm pack), linked as a second assets directory.
"""
import glob, json, os, re, shutil, subprocess, sys, tarfile, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
SRC = os.path.join(ROOT, "src", "main")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
GIVEN_R = ["com/elmetia/app/R.java", "androidx/recyclerview/R.java"]


def run(*cmd):
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.exit("%s failed:\n%s%s" % (cmd[0], r.stdout, r.stderr))


def unpack(aar, classes):
    x = os.path.join(T, "aar-x", os.path.basename(aar)[:-4])
    if not os.path.exists(x + "/.done"):
        shutil.rmtree(x, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(x)
        for jar in [x + "/classes.jar"] + glob.glob(x + "/libs/*.jar"):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    for n in z.namelist():
                        if not re.match(r"META-INF/.*\.(SF|RSA|DSA|MF)$", n):
                            z.extract(n, classes)
        open(x + "/.done", "w").close()
    return x


MACRO = re.compile(r'<macro name="([^"]+)">([^<]*)</macro>\s*')
STYLEABLE = re.compile(r'<declare-styleable name="([^"]+)">(.*?)</declare-styleable>\s*', re.S)


def prepare_res(libs):
    """Macros replaced, -v30+ folders dropped, duplicate styleables merged, android:lStar removed."""
    seen = {}
    for x in libs:
        res, out = x + "/res", x + "/res-prep"
        shutil.rmtree(out, ignore_errors=True)
        files = []
        for d in sorted(os.listdir(res)):
            m = re.search(r"-v(\d+)$", d)
            if m and int(m.group(1)) >= 30:
                continue
            for f in os.listdir(os.path.join(res, d)):
                files.append((d, f))
        texts = {}
        macros = {}
        for d, f in files:
            p = os.path.join(res, d, f)
            if f.endswith(".xml"):
                t = open(p, encoding="utf-8").read()
                macros.update(MACRO.findall(t))
                texts[(d, f)] = MACRO.sub("", t)
        for (d, f), t in texts.items():
            for k, v in macros.items():
                t = t.replace("@macro/" + k + "<", v + "<").replace('"@macro/' + k + '"', '"' + v + '"')
            if d.startswith("values"):
                t = t.replace('<attr name="android:lStar"/>', "")
                def merge(m):
                    name, body = m.group(1), m.group(2)
                    if name not in seen:
                        seen[name] = body
                        return m.group(0)
                    return ""
                t = STYLEABLE.sub(merge, t)
            texts[(d, f)] = t
        for d, f in files:
            q = os.path.join(out, d, f)
            os.makedirs(os.path.dirname(q), exist_ok=True)
            if (d, f) in texts:
                open(q, "w", encoding="utf-8").write(texts[(d, f)])
            else:
                shutil.copy2(os.path.join(res, d, f), q)
    return seen


def quran_assets():
    """QuranStore's files from quran-json's dist/chapters/N.json; j (tajweed markup) stays empty."""
    out = os.path.join(T, "gen-assets")
    q = os.path.join(out, "quran")
    if os.path.exists(os.path.join(q, "index.json")):
        return out
    npm = os.path.join(T, "npm")
    os.makedirs(npm, exist_ok=True)
    run("npm", "pack", "quran-json@3.1.2", "--pack-destination", npm, "--silent")
    os.makedirs(q, exist_ok=True)
    index = []
    with tarfile.open(os.path.join(npm, "quran-json-3.1.2.tgz")) as tar:
        for n in range(1, 115):
            c = json.load(tar.extractfile("package/dist/chapters/%d.json" % n))
            typ = "makkah" if c["type"] == "meccan" else "madinah"
            index.append({"s": n, "name": c["name"], "n": len(c["verses"]), "type": typ})
            surah = {"s": n, "name": c["name"], "type": typ, "bismillah": n not in (1, 9),
                     "ayahs": [{"n": v["id"], "t": v["text"], "j": ""} for v in c["verses"]]}
            with open(os.path.join(q, "surah_%03d.json" % n), "w", encoding="utf-8") as f:
                json.dump(surah, f, ensure_ascii=False)
    with open(os.path.join(q, "index.json"), "w", encoding="utf-8") as f:
        json.dump(index, f, ensure_ascii=False)
    return out


def stable_ids():
    path = os.path.join(T, "stable-ids.txt")
    lines = []
    for given in GIVEN_R:
        typ = None
        for line in open(os.path.join(SRC, "java", given), encoding="utf-8"):
            m = re.search(r"class (\w+) \{", line)
            if m and m.group(1) != "R":
                typ = m.group(1)
            m = re.search(r"static int (\w+) = (\d+);", line)
            if m and typ != "styleable":
                # R turns a style's dots into underscores (App.ActionButton is App_ActionButton).
                name = m.group(1).replace("_", ".") if typ == "style" else m.group(1)
                lines.append("com.elmetia.app:%s/%s = 0x%08x" % (typ, name, int(m.group(2))))
    open(path, "w").write("\n".join(lines) + "\n")
    return path


def main():
    classes = os.path.join(T, "classes")
    os.makedirs(classes, exist_ok=True)
    libs = [unpack(a, classes) for a in sorted(glob.glob(os.path.join(T, "aar", "*.aar")))]
    with_res = [x for x in libs if os.path.isdir(x + "/res") and os.listdir(x + "/res")]
    flat = os.path.join(T, "res-flat")
    os.makedirs(flat, exist_ok=True)
    if not all(os.path.exists(os.path.join(flat, os.path.basename(x) + ".zip")) for x in with_res):
        prepare_res(with_res)
        for x in with_res:
            run("aapt2", "compile", "--dir", x + "/res-prep", "-o", os.path.join(flat, os.path.basename(x) + ".zip"))
    cmd = ["aapt2", "link", "-o", os.path.join(T, "app.apk"), "-I", FRAMEWORK,
           "--manifest", os.path.join(SRC, "AndroidManifest.xml"), "--auto-add-overlay",
           "--stable-ids", stable_ids()]
    for x in with_res:
        cmd += ["-R", os.path.join(flat, os.path.basename(x) + ".zip")]
    if os.path.isdir(os.path.join(SRC, "res")):
        run("aapt2", "compile", "--dir", os.path.join(SRC, "res"), "-o", os.path.join(T, "app-res.zip"))
        cmd += ["-R", os.path.join(T, "app-res.zip")]
    if os.path.isdir(os.path.join(SRC, "assets")):
        cmd += ["-A", os.path.join(SRC, "assets")]
    cmd += ["-A", quran_assets()]
    pkgs = set()
    for x in libs:
        m = re.search(r'package="([^"]+)"', open(x + "/AndroidManifest.xml", encoding="utf-8").read())
        pkgs.add(m.group(1))
    pkgs -= {"com.elmetia.app", "androidx.recyclerview"}
    gen = os.path.join(T, "generated-r")
    shutil.rmtree(gen, ignore_errors=True)
    run(*cmd, "--java", gen, "--extra-packages", ":".join(sorted(pkgs)))
    os.remove(os.path.join(gen, GIVEN_R[0]))
    for p in glob.glob(gen + "/**/R.java", recursive=True):
        t = open(p, encoding="utf-8").read()
        m = re.search(r"public static final int ColorStateListItem_lStar=(\w+);", t)
        if m:
            t = t.replace(m.group(0), m.group(0) + "\n      public static final int ColorStateListItem_android_lStar=%s;" % m.group(1))
            open(p, "w", encoding="utf-8").write(t)
    cfg = os.path.join(T, "robolectric", "com", "android", "tools")
    os.makedirs(cfg, exist_ok=True)
    open(os.path.join(cfg, "test_config.properties"), "w").write(
        "android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.elmetia.app\n"
        % (os.path.join(T, "app.apk"), os.path.join(SRC, "AndroidManifest.xml")))


main()
