#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see ../shared/ANDROID-BUILD.md).

Unpacks the AARs that copy-dependencies put in target/aars, puts their classes on the class
path, fixes their resources for Debian's aapt v1, runs aapt twice to make the resource apk and
the R classes, and writes Robolectric's test_config.properties.
"""
import glob, os, re, shutil, subprocess, zipfile
from xml.dom import minidom

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
WORK = os.path.join(TARGET, "aar-unpacked")
R_DIR = os.path.join(TARGET, "generated-sources", "r")
APP_PACKAGE = "com.nodemtech.radiobrasil"
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
API_LEVEL = re.compile(r"-v(\d+)(-|$)")
ID_REF = re.compile(r"@\+?id/([A-Za-z0-9_.]+)")


def unpack(aar):
    out = os.path.join(WORK, os.path.basename(aar)[:-4])
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    return out


def add_classes(folder, dest, overwrite):
    jars = [os.path.join(folder, "classes.jar")] + glob.glob(os.path.join(folder, "libs", "*.jar"))
    for jar in jars:
        if os.path.exists(jar):
            subprocess.run(["unzip", "-q", "-o" if overwrite else "-n", jar, "-d", dest],
                           check=True)


def strip_attr(attr):
    """Makes an attr a bare reference: no format, no enum or flag values."""
    if attr.hasAttribute("format"):
        attr.removeAttribute("format")
    for child in list(attr.childNodes):
        attr.removeChild(child)


def fix_values(path, defined_before, defined_here):
    doc = minidom.parse(path)
    changed = False
    root = doc.documentElement
    for node in list(root.childNodes):
        if node.nodeType != node.ELEMENT_NODE:
            continue
        name = node.getAttribute("name")
        if node.tagName == "id":
            item = doc.createElement("item")
            item.setAttribute("type", "id")
            item.setAttribute("name", name)
            root.replaceChild(item, node)
            changed = True
        elif node.tagName == "dimen" and node.firstChild and node.firstChild.data.strip().endswith("%"):
            item = doc.createElement("item")
            item.setAttribute("type", "dimen")
            item.setAttribute("format", "fraction")
            item.setAttribute("name", name)
            item.appendChild(doc.createTextNode(node.firstChild.data.strip()))
            root.replaceChild(item, node)
            changed = True
        elif node.tagName == "attr":
            if name in defined_before:
                root.removeChild(node)
                changed = True
            elif node.hasAttribute("format") or node.getElementsByTagName("*"):
                defined_here.add(name)
        elif node.tagName == "declare-styleable":
            seen = set()
            for attr in [a for a in node.childNodes if a.nodeType == a.ELEMENT_NODE and a.tagName == "attr"]:
                attr_name = attr.getAttribute("name")
                if attr_name in seen:
                    node.removeChild(attr)
                    changed = True
                    continue
                seen.add(attr_name)
                if attr_name.startswith("android:") or attr_name in defined_before:
                    if attr.hasAttribute("format") or attr.childNodes:
                        strip_attr(attr)
                        changed = True
                elif attr.hasAttribute("format") or attr.getElementsByTagName("*"):
                    defined_here.add(attr_name)
    if changed:
        with open(path, "wb") as f:
            f.write(doc.toxml(encoding="utf-8"))


def fix_resources(res, support, defined_before):
    """Rewrites one AAR's res folder for aapt v1; returns the attrs it defines and the layouts it renamed."""
    for folder in glob.glob(os.path.join(res, "*")):
        level = API_LEVEL.search(os.path.basename(folder))
        if level and int(level.group(1)) >= 30:
            shutil.rmtree(folder)
    renamed = set()
    if support:
        for layout in glob.glob(os.path.join(res, "layout*", "*.xml")):
            name = os.path.basename(layout)
            renamed.add(name[:-4])
            os.rename(layout, os.path.join(os.path.dirname(layout), "sv_" + name))
    defined_here, declared, used = set(), set(), set()
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        text = open(path, encoding="utf-8").read()
        if renamed:
            new = re.sub(r"@layout/([A-Za-z0-9_]+)",
                         lambda m: "@layout/sv_" + m.group(1) if m.group(1) in renamed else m.group(0), text)
            if new != text:
                open(path, "w", encoding="utf-8").write(new)
        if os.path.basename(os.path.dirname(path)).startswith("values"):
            fix_values(path, defined_before, defined_here)
            values = open(path, encoding="utf-8").read()
            declared.update(re.findall(r'<item[^>]*type="id"[^>]*name="([^"]+)"', values))
            declared.update(re.findall(r'<item[^>]*name="([^"]+)"[^>]*type="id"', values))
        else:
            used.update(ID_REF.findall(text))
    missing = sorted(used - declared)
    if missing:
        os.makedirs(os.path.join(res, "values"), exist_ok=True)
        with open(os.path.join(res, "values", "zz_layout_ids.xml"), "w") as f:
            f.write("<resources>\n" + "".join(f'<item type="id" name="{i}"/>\n' for i in missing) + "</resources>\n")
    return defined_here, renamed


def package_of(folder):
    return re.search(r'package="([^"]+)"', open(os.path.join(folder, "AndroidManifest.xml")).read()).group(1)


def aapt(res_folders, *extra):
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", MANIFEST, "-I", FRAMEWORK]
    for res in res_folders:
        cmd += ["-S", res]
    result = subprocess.run(cmd + list(extra), capture_output=True, text=True)
    if result.returncode != 0:
        raise SystemExit(result.stdout + result.stderr)


def point_layouts_at_renamed(r_file, renamed):
    text = open(r_file).read()
    start = text.find("public static final class layout {")
    if start < 0:
        return
    end = text.find("}", start)
    block = text[start:end]
    values = dict(re.findall(r"int (\w+)=(0x[0-9a-f]+);", block))
    block = re.sub(r"int (\w+)=(0x[0-9a-f]+);",
                   lambda m: f"int {m.group(1)}={values.get('sv_' + m.group(1), m.group(2))};"
                   if m.group(1) in renamed else m.group(0), block)
    open(r_file, "w").write(text[:start] + block + text[end:])


def main():
    shutil.rmtree(WORK, ignore_errors=True)
    shutil.rmtree(R_DIR, ignore_errors=True)
    classes = os.path.join(TARGET, "classes")
    test_classes = os.path.join(TARGET, "test-classes")
    for d in (WORK, R_DIR, classes, test_classes):
        os.makedirs(d, exist_ok=True)

    # com.android.support AARs come last: their classes must not replace androidx's copies, and
    # attrs that androidx already defines become bare references in their res.
    aars = sorted(glob.glob(os.path.join(TARGET, "aars", "main", "*.aar")),
                  key=lambda p: (os.path.basename(p).startswith("com.android.support"), p))
    res_folders, packages, renamed = [os.path.join(ROOT, "src", "main", "res")], [], set()
    defined = set()
    for aar in aars:
        folder = unpack(aar)
        support = os.path.basename(aar).startswith("com.android.support")
        add_classes(folder, classes, overwrite=not support)
        res = os.path.join(folder, "res")
        if os.path.isdir(res):
            defined_here, renamed_here = fix_resources(res, support, defined)
            defined |= defined_here
            renamed |= renamed_here
            res_folders.append(res)
        r_txt = os.path.join(folder, "R.txt")
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0 and package_of(folder) != APP_PACKAGE:
            packages.append(package_of(folder))
    for aar in glob.glob(os.path.join(TARGET, "aars", "test", "*.aar")):
        add_classes(unpack(aar), test_classes, overwrite=True)

    apk = os.path.join(TARGET, "resources.ap_")
    aapt(res_folders, "-J", R_DIR, "-F", apk)
    scratch = os.path.join(WORK, "r-libraries")
    os.makedirs(scratch)
    aapt(res_folders, "-J", scratch, "--non-constant-id", "--extra-packages", ":".join(sorted(set(packages))))
    for r_file in glob.glob(os.path.join(scratch, "**", "R.java"), recursive=True):
        package = os.path.relpath(os.path.dirname(r_file), scratch).replace(os.sep, ".")
        if package == APP_PACKAGE:
            continue
        if package.startswith("android.support."):
            point_layouts_at_renamed(r_file, renamed)
        dest = os.path.join(R_DIR, os.path.relpath(r_file, scratch))
        os.makedirs(os.path.dirname(dest), exist_ok=True)
        shutil.copy(r_file, dest)

    config = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={MANIFEST}\nandroid_resource_apk={apk}\n"
                f"android_custom_package={APP_PACKAGE}\n")


if __name__ == "__main__":
    main()
