#!/usr/bin/env python3
"""Finds the files that compile, with all they use, and writes the others into the pom's exclude list.
Run from the project's root after a build's generate-sources (mvn -q -DskipTests compile -P whole-tree)."""
import os, re, subprocess, sys, tempfile

roots = ['src/main/java', 'stubs', 'target/generated-sources/r']
files = sorted(os.path.join(d, f) for r in roots for d, _, fs in os.walk(r) for f in fs if f.endswith('.java'))
subprocess.run(['mvn', '-B', '-q', 'dependency:build-classpath', '-Dmdep.outputFile=target/cp.txt'], check=True,
               stdout=subprocess.DEVNULL)
cp = ':'.join(['target/aar-classes'] + [p for p in open('target/cp.txt').read().strip().split(':') if not p.endswith('.aar')])
keep = set(files)
out = tempfile.mkdtemp()
pat = re.compile(r'^(\S+\.java):\d+: error:')
while True:
    open('target/files.txt', 'w').write('\n'.join(sorted(keep)))
    r = subprocess.run(['javac', '-nowarn', '-Xmaxerrs', '100000', '-encoding', 'UTF-8', '--release', '17',
                        '-XDshould-stop.ifError=FLOW', '-proc:none', '-cp', cp, '-d', out, '@target/files.txt'],
                       capture_output=True, text=True)
    bad = {m.group(1) for l in r.stdout.splitlines() + r.stderr.splitlines() for m in [pat.match(l)] if m}
    bad = {os.path.normpath(b) for b in bad} & keep
    print('%d files compile, %d with errors' % (len(keep) - len(bad), len(bad)), file=sys.stderr)
    if not bad:
        if r.returncode != 0:
            print(r.stderr[-3000:], file=sys.stderr)
        break
    keep -= bad
# An exclude names a path within its source root.
excluded = sorted(f.split('/', 3)[3] if f.startswith('src/') else f.split('/', 1)[1] for f in files
                  if f not in keep and not f.startswith('target/'))
pom = open('pom.xml').read()
lines = ''.join('            <exclude>%s</exclude>\n' % f for f in excluded)
pom = re.sub(r'(<!-- EXCLUDES BEGIN -->\n).*?(<!-- EXCLUDES END -->)', lambda m: m.group(1) + lines + m.group(2), pom, flags=re.S)
open('pom.xml', 'w').write(pom)
print('%d files excluded' % len(excluded), file=sys.stderr)
