#!/usr/bin/env python3
"""Resolve Android (AAR) dependencies the way Gradle would (highest version wins,
real packaging read from each POM) and write a flat, fully pinned Maven pom for
the android-libs module. Only needed when the dependency list changes; its
output is committed, so the build itself needs no Python.

usage: tools/lock-android-deps.py android-deps.txt android-libs/pom.xml

android-deps.txt lines:   group:artifact:version      a top-level library
                          pin group:artifact:version  force this version (artifact * = the whole group)
                          drop group:artifact         leave it (and what only it brings) out
"""
import os, re, subprocess, sys, tempfile, xml.etree.ElementTree as ET

M2 = os.path.expanduser(os.environ.get("M2_REPO", "~/.m2/repository"))
NS = {"m": "http://maven.apache.org/POM/4.0.0"}

def vkey(v):
    out = []
    for t in re.split(r"[.\-]", v):
        if t.isdigit(): out.append((2, int(t), ""))
        else:
            q = {"alpha": -4, "a": -4, "beta": -3, "b": -3, "rc": -2, "cr": -2, "snapshot": -5}
            m = re.match(r"([a-zA-Z]+)(\d*)", t)
            if m and m.group(1).lower() in q: out.append((0, q[m.group(1).lower()], m.group(2)))
            else: out.append((1, 0, t))
    return out + [(1.5, 0, "")]   # a release sorts after its pre-releases

def pom_path(g, a, v):
    return os.path.join(M2, g.replace(".", "/"), a, v, f"{a}-{v}.pom")

MISSING = set()

def fetch(coords):
    """Download POMs (and their parents) with Maven itself; remember those the registry lacks."""
    coords = [c for c in coords if c not in MISSING and not os.path.exists(pom_path(*c))]
    while coords:
        deps = "".join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
                       f"<type>pom</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
                       f"</exclusion></exclusions></dependency>" for g, a, v in coords)
        with tempfile.TemporaryDirectory() as d:
            with open(os.path.join(d, "pom.xml"), "w") as f:
                f.write(f'<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                        f'<groupId>lock</groupId><artifactId>lock</artifactId><version>1</version>'
                        f'<packaging>pom</packaging><dependencies>{deps}</dependencies></project>')
            r = subprocess.run(["mvn", "-B", "-Dmaven.repo.local=" + M2, "-f", os.path.join(d, "pom.xml"),
                                "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve"],
                               capture_output=True, text=True)
        if r.returncode == 0: return
        gone = {c for c in coords if f"{c[0]}:{c[1]}:pom:{c[2]}" in r.stdout}
        if not gone: sys.exit("mvn failed fetching POMs:\n" + r.stdout[-4000:])
        MISSING.update(gone)
        coords = [c for c in coords if c not in gone]

class NotServed(Exception):
    pass

class Pom:
    cache = {}
    def __init__(self, g, a, v):
        fetch([(g, a, v)])
        self.root = ET.parse(pom_path(g, a, v)).getroot()
        self.g, self.a, self.v = g, a, v
        p = self.root.find("m:parent", NS)
        self.parent = Pom.get(p.findtext("m:groupId", namespaces=NS), p.findtext("m:artifactId", namespaces=NS),
                              p.findtext("m:version", namespaces=NS)) if p is not None else None
        self.props = dict(self.parent.props) if self.parent else {}
        for e in self.root.findall("m:properties/*", NS):
            self.props[e.tag.split("}")[1]] = (e.text or "").strip()
        self.props.update({"project.version": v, "pom.version": v, "version": v,
                           "project.groupId": g, "project.artifactId": a})
        if self.parent: self.props["project.parent.version"] = self.parent.v
        self.packaging = self.text(self.root, "packaging") or "jar"
        self.managed = dict(self.parent.managed) if self.parent else {}
        self.constraints = {}   # this POM's own <dependencyManagement>: Gradle writes its version constraints there
        for d in self.root.findall("m:dependencyManagement/m:dependencies/m:dependency", NS):
            dg, da, dv = self.text(d, "groupId"), self.text(d, "artifactId"), self.text(d, "version")
            if self.text(d, "scope") == "import":
                try:
                    self.managed.update(Pom.get(dg, da, dv).managed)
                except NotServed:   # a BOM the registry lacks: the pins of the list give those versions
                    pass
            else:
                self.managed[(dg, da)] = dv
                m = re.match(r"^[\[(]([^,\])]*)", dv or "")
                if dv: self.constraints[(dg, da)] = m.group(1) if m else dv
    def text(self, el, tag):
        t = el.findtext("m:" + tag, namespaces=NS)
        if t is None: return None
        t = t.strip()
        for _ in range(5):
            t = re.sub(r"\$\{([^}]+)\}", lambda m: self.props.get(m.group(1), m.group(0)), t)
        return t
    def deps(self):
        for d in self.root.findall("m:dependencies/m:dependency", NS):
            if self.text(d, "optional") == "true": continue
            if (self.text(d, "scope") or "compile") not in ("compile", "runtime"): continue
            g, a = self.text(d, "groupId"), self.text(d, "artifactId")
            v = self.text(d, "version") or self.managed.get((g, a)) or pinned(PINS, (g, a))
            if not v: sys.exit(f"no version for {g}:{a} in {self.g}:{self.a}:{self.v}")
            m = re.match(r"^[\[(]([^,\])]*)", v)   # a range: take its lower bound ([1.2] = 1.2)
            if m: v = m.group(1)
            ex = {(self.text(e, "groupId"), self.text(e, "artifactId")) for e in d.findall("m:exclusions/m:exclusion", NS)}
            yield g, a, v, ex
    @classmethod
    def get(cls, g, a, v):
        if (g, a, v) not in cls.cache:
            fetch([(g, a, v)])
            if (g, a, v) in MISSING: raise NotServed(f"{g}:{a}:{v}")
            cls.cache[(g, a, v)] = Pom(g, a, v)
        return cls.cache[(g, a, v)]

PINS = {}

def pinned(pins, ga):
    return pins.get(ga) or pins.get((ga[0], "*"))

def excluded(ga, ex):
    return any((eg in ("*", ga[0])) and (ea in ("*", ga[1])) for eg, ea in ex)

def main(inp, out):
    roots, pins, drops = [], {}, set()
    for line in open(inp):
        line = line.split("#")[0].strip()
        if not line: continue
        if line.startswith("pin "): g, a, v = line[4:].split(":"); pins[(g, a)] = PINS[(g, a)] = v   # a = * : the whole group
        elif line.startswith("drop "): drops.add(tuple(line[5:].split(":")))
        else: g, a, v = line.split(":"); roots.append((g, a, v))
    want = {}   # group:artifact -> highest version asked for (never goes down)
    while True:
        asked, visited, order, queue = {}, set(), [], [((g, a), v, frozenset()) for g, a, v in roots]
        constrained = {}
        while queue:
            pick = lambda ga, v: pinned(pins, ga) or max([v] + ([want[ga]] if ga in want else []), key=vkey)
            fetch(sorted({(ga[0], ga[1], pick(ga, v)) for ga, v, _ in queue if ga not in drops}))
            nxt = []
            for ga, v, ex in queue:
                if ga in drops: continue
                asked[ga] = max([v] + ([asked[ga]] if ga in asked else []), key=vkey)
                ver = pick(ga, v)
                if (ga, ver) in visited or (ga[0], ga[1], ver) in MISSING: continue
                try:
                    pom = Pom.get(ga[0], ga[1], ver)
                except NotServed:
                    continue
                visited.add((ga, ver))
                if ga not in order: order.append(ga)
                for cga, cv in pom.constraints.items():
                    constrained[cga] = max([cv] + ([constrained[cga]] if cga in constrained else []), key=vkey)
                for g2, a2, v2, ex2 in pom.deps():
                    if not excluded((g2, a2), ex): nxt.append(((g2, a2), v2, ex | ex2))
            queue = nxt
        # a constraint raises the version of a module that is in the graph anyway (Gradle's alignment), adds none
        new = {ga: pinned(pins, ga) or max([v] + ([want[ga]] if ga in want else []) +
                                       ([constrained[ga]] if ga in constrained else []), key=vkey)
               for ga, v in asked.items()}
        if new == want: break
        want = new
    for ga, v in want.items():
        if (ga[0], ga[1], v) in MISSING:
            sys.exit(f"{ga[0]}:{ga[1]}:{v} is not served: add 'pin {ga[0]}:{ga[1]}:<a served version>' to the list")
    sel = want
    reach = order   # in the last round every node was visited at its selected version
    lines = []
    for ga in reach:
        p = Pom.get(ga[0], ga[1], sel[ga])
        typ = "aar" if p.packaging == "aar" else "jar"
        if p.packaging == "pom": continue
        lines.append(f"    <dependency><groupId>{ga[0]}</groupId><artifactId>{ga[1]}</artifactId>"
                     f"<version>{sel[ga]}</version>{'<type>aar</type>' if typ == 'aar' else ''}"
                     f"<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>")
    tmpl = open(out + ".in").read()
    open(out, "w").write(tmpl.replace("<!--LOCKED-DEPENDENCIES-->", "\n".join(lines)))
    print(f"{len(lines)} artifacts ({sum('<type>aar' in l for l in lines)} AARs) -> {out}")

if __name__ == "__main__":
    main(*sys.argv[1:3])
