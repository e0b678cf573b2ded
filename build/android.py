#!/usr/bin/env python3
"""Maven's generate-sources step: fetches the artifacts deps.lock pins (a nested Maven run), unpacks
their classes (an AAR's classes.jar and libs/*.jar) into target/classes, where kotlinc, javac and
Surefire see them, and packages src/main/res with every AAR's res/ through Debian's aapt into
target/resources.ap_ (what Robolectric loads), compiling the AARs' R classes. The app's own R is
the hand-written R.java, whose ids res/values/public.xml pins. Usage: android.py <android-all jar>
"""
import glob, hashlib, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
android_all = sys.argv[1]
lock_text = open("deps.lock").read()
work = "target/lock"
stamp = os.path.join(work, "stamp")
digest = hashlib.sha1(lock_text.encode()).hexdigest()
locked = [l.split(":") for l in lock_text.split() if l]
files = {f"{a}-{v}.{t}": scope for g, a, v, t, scope in locked}

if not os.path.exists(stamp) or open(stamp).read() != digest:
    shutil.rmtree(work, ignore_errors=True)
    os.makedirs(work)
    exclude = "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>"
    deps = "".join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
                   f"<type>{t}</type>{exclude}</dependency>" for g, a, v, t, _ in locked)
    with open(os.path.join(work, "pom.xml"), "w") as f:
        f.write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                '<groupId>lock</groupId><artifactId>lock</artifactId><version>1</version><packaging>pom</packaging>'
                f'<dependencies>{deps}</dependencies></project>')
    subprocess.run(["mvn", "-B", "-q", "-f", os.path.join(work, "pom.xml"), "dependency:copy-dependencies",
                    "-DoutputDirectory=files"], check=True)
    services = {}

    def unpack_jar(z, out):
        for n in z.namelist():
            if n.endswith("/") or n.endswith("module-info.class") or re.match(r"META-INF/[^/]+\.(SF|RSA|DSA|MF)$", n):
                continue
            data = z.read(n)
            if n.startswith("META-INF/services/"):
                services.setdefault((out, n), []).append(data)
                continue
            os.makedirs(os.path.join(out, os.path.dirname(n)), exist_ok=True)
            with open(os.path.join(out, n), "wb") as f:
                f.write(data)

    for name, scope in files.items():
        out = "target/classes" if scope == "compile" else "target/test-classes"
        z = zipfile.ZipFile(os.path.join(work, "files", name))
        if not name.endswith(".aar"):
            unpack_jar(z, out)
            continue
        for n in z.namelist():
            if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                z.extract(n, os.path.join(work, "jar"))
                unpack_jar(zipfile.ZipFile(os.path.join(work, "jar", n)), out)
        if "R.txt" not in z.namelist() or not z.read("R.txt").strip():
            continue
        pkg = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
        dest = os.path.join(work, "res", pkg)
        os.makedirs(os.path.join(dest, "res"), exist_ok=True)
        res = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
        for n in res:
            data = z.read(n)
            if n.startswith("res/values"):
                # aapt v1 does not know the <id name="x"/> shorthand.
                data = re.sub(rb'<id name="([^"]+)"\s*/>', rb'<item name="\1" type="id"/>', data)
            os.makedirs(os.path.join(dest, os.path.dirname(n)), exist_ok=True)
            with open(os.path.join(dest, n), "wb") as f:
                f.write(data)
    for (out, n), parts in services.items():
        os.makedirs(os.path.join(out, "META-INF/services"), exist_ok=True)
        with open(os.path.join(out, n), "wb") as f:
            f.write(b"\n".join(p.rstrip(b"\n") for p in parts) + b"\n")
    with open(stamp, "w") as f:
        f.write(digest)

# Framework attributes newer than Debian's framework-res.apk (API 29), at their real ids.
libres = sorted(glob.glob(os.path.join(work, "res", "*")))
used = set()
for path in glob.glob(os.path.join(work, "res", "*", "res", "**", "*.xml"), recursive=True):
    used.update(re.findall(r"android:(\w+)", open(path, encoding="utf-8", errors="replace").read()))
consts = subprocess.run(["javap", "-constants", "-cp", android_all, "android.R$attr"],
                        capture_output=True, text=True, check=True).stdout
ids = dict(re.findall(r"int (\w+) = (\d+);", consts))
known = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
newer = sorted(a for a in used if a in ids and f":attr/{a}:" not in known)
fw = os.path.join(work, "fw")
os.makedirs(os.path.join(fw, "res", "values"), exist_ok=True)
with open(os.path.join(fw, "AndroidManifest.xml"), "w") as f:
    f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>')
with open(os.path.join(fw, "res", "values", "attrs.xml"), "w") as f:
    f.write("<resources>" + "".join(f'<attr name="{a}" format="float|reference|string|integer|boolean"/>'
                                    f'<public type="attr" name="{a}" id="0x{int(ids[a]):08x}"/>' for a in newer)
            + "</resources>")
subprocess.run(["aapt", "package", "-f", "-x", "-M", os.path.join(fw, "AndroidManifest.xml"), "-S",
                os.path.join(fw, "res"), "-I", FRAMEWORK, "-F", os.path.join(fw, "fw.apk")], check=True)

gen = os.path.join(work, "gen")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
os.makedirs("target/assets", exist_ok=True)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
       "-I", FRAMEWORK, "-I", os.path.join(fw, "fw.apk"), "-S", "src/main/res"]
for d in libres:
    cmd += ["-S", os.path.join(d, "res")]
cmd += ["-A", "target/assets", "-F", "target/resources.ap_", "-J", gen, "--output-text-symbols", work,
        "--extra-packages", ":".join(os.path.basename(d) for d in libres)]
subprocess.run(cmd, check=True)
os.remove(os.path.join(gen, "com", "cyvaren", "headend", "R.java"))
subprocess.run(["javac", "-nowarn", "-d", "target/classes"]
               + glob.glob(os.path.join(gen, "**", "*.java"), recursive=True), check=True)
