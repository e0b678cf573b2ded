#!/usr/bin/env python3
"""Maven's generate-sources step: fetches the artifacts deps.lock pins (a nested Maven run), unpacks
their classes (an AAR's classes.jar and libs/*.jar) into target/classes, where kotlinc, javac and
Surefire see them, and packages src/main/res with every AAR's res/ through Debian's aapt into
target/resources.ap_ (what Robolectric loads), compiling the AARs' R classes. The app's own R is
the hand-written R.java, whose ids res/values/public.xml pins. Usage: android.py <android-all jar>
"""
import glob, hashlib, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
WORK = "target/lock"
lock_text = open("deps.lock").read()
digest = hashlib.sha1(lock_text.encode()).hexdigest()
locked = [line.split(":") for line in lock_text.split()]


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb" if isinstance(data, bytes) else "w") as f:
        f.write(data)


def run(*cmd):
    subprocess.run(cmd, check=True)


if not os.path.exists(f"{WORK}/stamp") or open(f"{WORK}/stamp").read() != digest:
    shutil.rmtree(WORK, ignore_errors=True)
    deps = "".join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{t}"
                   "</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion>"
                   "</exclusions></dependency>" for g, a, v, t, _ in locked)
    write(f"{WORK}/pom.xml", '<project><modelVersion>4.0.0</modelVersion><groupId>lock</groupId><artifactId>lock'
          f'</artifactId><version>1</version><packaging>pom</packaging><dependencies>{deps}</dependencies></project>')
    run("mvn", "-B", "-q", "-f", f"{WORK}/pom.xml", "dependency:copy-dependencies", "-DoutputDirectory=files")
    services = {}

    def unpack_jar(z, out):
        for n in z.namelist():
            if n.endswith("/") or n.endswith("module-info.class") or re.match(r"META-INF/[^/]+\.(SF|RSA|DSA|MF)$", n):
                continue
            if n.startswith("META-INF/services/"):
                services.setdefault(f"{out}/{n}", []).append(z.read(n).strip())
            else:
                write(f"{out}/{n}", z.read(n))

    for g, a, v, t, scope in locked:
        out = "target/classes" if scope == "compile" else "target/test-classes"
        z = zipfile.ZipFile(f"{WORK}/files/{a}-{v}.{t}")
        if t != "aar":
            unpack_jar(z, out)
            continue
        for n in z.namelist():
            if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                unpack_jar(zipfile.ZipFile(z.open(n)), out)
        if "R.txt" in z.namelist() and z.read("R.txt").strip():
            pkg = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode())[1]
            os.makedirs(f"{WORK}/res/{pkg}/res", exist_ok=True)
            for n in z.namelist():
                if n.startswith("res/") and not n.endswith("/"):
                    # aapt v1 does not know the <id name="x"/> shorthand.
                    write(f"{WORK}/res/{pkg}/{n}", re.sub(rb'<id name="([^"]+)"\s*/>', rb'<item name="\1" type="id"/>', z.read(n)))
    for path, parts in services.items():
        write(path, b"\n".join(parts) + b"\n")
    write(f"{WORK}/stamp", digest)

# Framework attributes newer than Debian's framework-res.apk (API 29), at their real ids.
libs = sorted(os.listdir(f"{WORK}/res"))
used = set()
for path in glob.glob(f"{WORK}/res/*/res/**/*.xml", recursive=True):
    used.update(re.findall(r"android:(\w+)", open(path, encoding="utf-8", errors="replace").read()))
ids = dict(re.findall(r"int (\w+) = (\d+);", subprocess.run(
    ["javap", "-constants", "-cp", sys.argv[1], "android.R$attr"], capture_output=True, text=True, check=True).stdout))
known = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
write(f"{WORK}/fw/AndroidManifest.xml", '<manifest package="android"/>')
write(f"{WORK}/fw/res/values/attrs.xml", "<resources>" + "".join(
    f'<attr name="{a}" format="float|reference|string|integer|boolean"/><public type="attr" name="{a}" '
    f'id="0x{int(ids[a]):08x}"/>' for a in sorted(used) if a in ids and f":attr/{a}:" not in known) + "</resources>")
run("aapt", "package", "-f", "-x", "-M", f"{WORK}/fw/AndroidManifest.xml", "-S", f"{WORK}/fw/res", "-I", FRAMEWORK,
    "-F", f"{WORK}/fw/fw.apk")

shutil.rmtree(f"{WORK}/gen", ignore_errors=True)
os.makedirs(f"{WORK}/gen")
os.makedirs("target/assets", exist_ok=True)
run("aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK,
    "-I", f"{WORK}/fw/fw.apk", "-S", "src/main/res", *[x for p in libs for x in ("-S", f"{WORK}/res/{p}/res")],
    "-A", "target/assets", "-F", "target/resources.ap_", "-J", f"{WORK}/gen", "--extra-packages", ":".join(libs))
os.remove(f"{WORK}/gen/com/cyvaren/headend/R.java")
run("javac", "-nowarn", "-d", "target/classes", *glob.glob(f"{WORK}/gen/**/*.java", recursive=True))
