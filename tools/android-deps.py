#!/usr/bin/env python3
"""Resolve the Android (AAR) dependency closure the way Gradle would and write it, flat and
non-transitive (every module a direct dependency with a '*:*' exclusion), to build/deps-pom.xml,
the parent POM that pom.xml names.  Maven alone cannot: androidx POMs name AARs without
<type>aar</type> and pin siblings with exact ranges like [2.8.3].  Highest requested version wins,
BOM and POM <dependencyManagement> act as constraints, a KMP root and its -android variant move
together, the type comes from each POM's <packaging>.
Input: the '<!-- android-deps spec' comment in pom.xml, lines of
    bom g:a:v | pin g:a:v (forced; also put in <dependencyManagement>) | compile g:a[:v] | test g:a[:v]
Usage: python3 tools/android-deps.py   (does nothing while build/deps-pom.xml is newer than pom.xml)
"""
import os, re, subprocess, sys, tempfile
import xml.etree.ElementTree as ET

os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
POM, OUT = 'pom.xml', 'build/deps-pom.xml'
REPO = os.path.expanduser(os.environ.get('M2_REPO', '~/.m2/repository'))
NS = '{http://maven.apache.org/POM/4.0.0}'


def vkey(v):
    """Rough Maven/Gradle version order: numbers numerically, pre-releases before release."""
    out = []
    for p in re.split(r'[.\-]', v):
        if p.isdigit():
            out.append((2, int(p), ''))
        else:
            m = re.match(r'([a-zA-Z]+)(\d*)', p)
            q, n = (m.group(1).lower(), int(m.group(2) or 0)) if m else (p, 0)
            rank = {'alpha': -3, 'a': -3, 'beta': -2, 'b': -2, 'rc': -1, 'cr': -1}.get(q, 0)
            out.append((1 if rank == 0 else rank, n, q))
    return out


def pom_path(g, a, v):
    return os.path.join(REPO, g.replace('.', '/'), a, v, f'{a}-{v}.pom')


MISSING = set()   # (g, a, v) whose POM the repository does not serve
HOLES = set()     # parents/imported BOMs named by served POMs but not served themselves


def fetch(gavs):
    """Download POMs with Maven.  A run stops at the first POM that is not served (or whose own
    parent/import is not): retry the rest, and when a run makes no progress, the first is missing."""
    todo = sorted(x for x in gavs if not os.path.exists(pom_path(*x)) and x not in MISSING)
    while todo and not _fetch(todo):
        left = [x for x in todo if not os.path.exists(pom_path(*x))]
        if left == todo and not _fetch(left[:1]) and not os.path.exists(pom_path(*left[0])):
            MISSING.add(left.pop(0))
        todo = [x for x in left if not os.path.exists(pom_path(*x))]


def _fetch(gavs):
    items = ''.join(
        f'<artifactItem><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
        f'<type>pom</type></artifactItem>' for g, a, v in gavs)
    with tempfile.TemporaryDirectory() as d:
        with open(os.path.join(d, 'pom.xml'), 'w') as f:
            f.write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                    '<groupId>tmp</groupId><artifactId>tmp</artifactId><version>1</version><packaging>pom</packaging>'
                    '<build><plugins><plugin><groupId>org.apache.maven.plugins</groupId>'
                    '<artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version>'
                    f'<configuration><outputDirectory>{d}/out</outputDirectory><artifactItems>{items}</artifactItems>'
                    '</configuration></plugin></plugins></build></project>')
        r = subprocess.run(['mvn', '-q', '-B', '-f', os.path.join(d, 'pom.xml'), 'dependency:copy'],
                           capture_output=True, text=True)
        return r.returncode == 0


def txt(e, tag):
    x = e.find(NS + tag)
    return x.text.strip() if x is not None and x.text else None


_models = {}


def model(g, a, v):
    """Minimal effective model: packaging, properties, dependencies, dependencyManagement."""
    key = (g, a, v)
    if key in _models:
        return _models[key]
    root = ET.parse(pom_path(g, a, v)).getroot()
    props, dm = {}, {}
    par = root.find(NS + 'parent')
    if par is not None:
        pg, pa, pv = txt(par, 'groupId'), txt(par, 'artifactId'), txt(par, 'version')
        fetch([(pg, pa, pv)])
        if not os.path.exists(pom_path(pg, pa, pv)):
            HOLES.add((pg, pa, pv))
        else:
            pm = model(pg, pa, pv)
            props.update(pm['props'])
            dm.update(pm['dm'])
    props.update({'project.version': v, 'version': v, 'project.groupId': g})
    pe = root.find(NS + 'properties')
    if pe is not None:
        for c in pe:
            props[c.tag.replace(NS, '')] = (c.text or '').strip()

    def sub(s):
        for _ in range(5):
            if not s or '${' not in s:
                break
            s = re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), s)
        return s

    def deps(parent):
        res = []
        if parent is None:
            return res
        for d in parent.findall(NS + 'dependency'):
            excl = {(sub(txt(x, 'groupId')), sub(txt(x, 'artifactId')))
                    for x in d.findall(f'{NS}exclusions/{NS}exclusion')}
            res.append(dict(g=sub(txt(d, 'groupId')), a=sub(txt(d, 'artifactId')), v=sub(txt(d, 'version')),
                            scope=txt(d, 'scope') or 'compile', optional=txt(d, 'optional') == 'true',
                            classifier=txt(d, 'classifier'), excl=excl))
        return res

    for d in deps(root.find(f'{NS}dependencyManagement/{NS}dependencies')):
        if d['scope'] == 'import':
            fetch([(d['g'], d['a'], d['v'])])
            if not os.path.exists(pom_path(d['g'], d['a'], d['v'])):
                HOLES.add((d['g'], d['a'], d['v']))  # e.g. dotsindicator's Compose BOM 2024.09.02
                continue
            for k, iv in model(d['g'], d['a'], d['v'])['dm'].items():
                dm.setdefault(k, iv)
        elif d['v']:
            dm[(d['g'], d['a'])] = d['v']
    m = dict(packaging=txt(root, 'packaging') or 'jar', props=props, dm=dm,
             deps=deps(root.find(NS + 'dependencies')))
    _models[key] = m
    return m


def plain(v):
    """'[1.2.3]' / '[1.2.3,1.2.3]' / '1.2.3' -> '1.2.3'; open ranges -> their lower bound."""
    v = v.strip()
    if v[:1] in '[(':
        v = v[1:-1].split(',')[0].strip()
    return v


def main():
    text = open(POM).read()
    spec = re.search(r'<!-- android-deps spec\n(.*?)-->', text, re.S).group(1)
    bom, roots, bom_constraints, pins = {}, [], {}, {}
    for line in spec.splitlines():
        parts = line.split()
        if not parts or parts[0].startswith('#'):
            continue
        kind, coord = parts[0], parts[1].split(':')
        if kind == 'pin':
            pins[(coord[0], coord[1])] = coord[2]
            continue
        if kind == 'bom':
            fetch([tuple(coord)])
            bom.update(model(*coord)['dm'])
            for ga, v in model(*coord)['dm'].items():
                bom_constraints.setdefault(ga, set()).add(plain(v))
        else:
            g, a = coord[0], coord[1]
            roots.append((kind, g, a, coord[2] if len(coord) > 2 else bom[(g, a)]))

    selected = {}       # (g,a) -> version
    while True:
        requested = {}
        scope_of = {}
        constraints = {}
        queue = [((g, a), v, kind, frozenset()) for kind, g, a, v in roots]
        seen = set()
        for (ga, v, kind, ex) in queue:
            requested.setdefault(ga, set()).add(v)
        while queue:
            nxt = []
            fetch({(ga[0], ga[1], pins.get(ga, selected.get(ga, v))) for ga, v, _, _ in queue})
            for ga, v, kind, ex in queue:
                v = pins.get(ga, selected.get(ga, v))
                if (ga[0], ga[1], v) in MISSING:
                    continue  # resolved on the next pass to a version that is served
                if (ga, v, kind, ex) in seen:
                    continue
                seen.add((ga, v, kind, ex))
                if scope_of.get(ga) != 'compile':
                    scope_of[ga] = kind
                m = model(ga[0], ga[1], v)
                for cga, cv in m['dm'].items():
                    constraints.setdefault(cga, set()).add(plain(cv))
                for d in m['deps']:
                    if d['optional'] or d['scope'] not in ('compile', 'runtime') or d['classifier']:
                        continue
                    dga = (d['g'], d['a'])
                    if dga in ex or (d['g'], '*') in ex or ('*', '*') in ex:
                        continue
                    # no version: its own BOM is not served (dotsindicator's): take the spec BOM's
                    dv = d['v'] or m['dm'].get(dga) or bom.get(dga) or selected.get(dga)
                    if not dv:
                        sys.exit(f'no version for {dga} in {ga}:{v}')
                    dv = plain(dv)
                    requested.setdefault(dga, set()).add(dv)
                    nxt.append((dga, dv, kind, frozenset(ex | d['excl'])))
            queue = nxt
        for ga, cs in bom_constraints.items():
            constraints.setdefault(ga, set()).update(cs)
        new = {}
        for ga, vs in requested.items():
            cands = {pins[ga]} if ga in pins else set(vs) | constraints.get(ga, set())
            # A Kotlin-multiplatform root (g:a) and its variant (g:a-android / g:a-jvm) move together.
            for suffix in ('-android', '-jvm'):
                if ga[1].endswith(suffix):
                    base = (ga[0], ga[1][:-len(suffix)])
                    cands |= requested.get(base, set()) | constraints.get(base, set())
            for c in sorted(cands, key=vkey, reverse=True):
                fetch([(ga[0], ga[1], c)])
                if (ga[0], ga[1], c) not in MISSING:
                    new[ga] = c
                    break
            else:
                sys.exit(f'no POM served for {ga} at any of {sorted(cands)}')
        if new == selected:
            break
        selected = new

    fetch({(g, a, v) for (g, a), v in selected.items()})
    out = []
    for (g, a), v in sorted(selected.items()):
        m = model(g, a, v)
        if m['packaging'] == 'pom':
            continue
        typ = 'aar' if m['packaging'] == 'aar' else 'jar'
        # Kotlin-multiplatform roots (e.g. androidx.compose.ui:ui) only point at their
        # '-android' variant, which is listed itself: skip the root.
        if typ == 'aar' and (g, a + '-android') in selected:
            continue
        scope = '' if scope_of.get((g, a), 'compile') == 'compile' else '<scope>test</scope>'
        t = '<type>aar</type>' if typ == 'aar' else ''
        out.append(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                   f'{t}{scope}<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>'
                   f'</exclusion></exclusions></dependency>')
    dm = ''.join(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version></dependency>\n'
                 for (g, a), v in sorted(pins.items()))
    # Maven must read every listed POM, so it gets an empty stand-in for each hole from build/repo
    repo = os.path.abspath('build/repo')  # always named: ~/.m2 may hold its stand-ins already
    os.makedirs(repo, exist_ok=True)
    for g, a, v in HOLES:
        d = os.path.join(repo, g.replace('.', '/'), a, v)
        os.makedirs(d, exist_ok=True)
        with open(os.path.join(d, f'{a}-{v}.pom'), 'w') as f:
            f.write(f'<project xmlns="{NS[1:-1]}"><modelVersion>4.0.0</modelVersion><groupId>{g}</groupId>'
                    f'<artifactId>{a}</artifactId><version>{v}</version><packaging>pom</packaging></project>\n')
    with open(OUT, 'w') as f:
        f.write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>\n'
                '<groupId>com.norvario</groupId><artifactId>core-deps</artifactId><version>1</version>'
                '<packaging>pom</packaging>\n<!-- generated by tools/android-deps.py from pom.xml: do not edit -->\n'
                f'<repositories><repository><id>android-deps-holes</id><url>file://{repo}</url><releases><checksumPolicy>ignore</checksumPolicy></releases></repository></repositories>\n'
                f'<dependencyManagement><dependencies>\n{dm}</dependencies></dependencyManagement>\n'
                '<dependencies>\n' + '\n'.join(out) + '\n</dependencies></project>\n')
    print(f'{len(out)} modules written to {OUT}', file=sys.stderr)


if os.path.exists(OUT) and os.path.getmtime(OUT) > max(os.path.getmtime(POM), os.path.getmtime(__file__)):
    print(f'{OUT} is up to date', file=sys.stderr)
else:
    main()
