"""Makes an AAR's resources readable by Debian's aapt (v1): <id> tags become <item type="id">, an attribute named
twice in one declare-styleable is kept once, the platform's attributes lose the format they may not restate, and an
@id/ that a file uses before it declares it becomes @+id/. Usage: python3 aar_res.py RES_DIR"""
import glob
import re
import sys

for path in glob.glob(sys.argv[1] + '/layout*/*.xml'):
    with open(path, encoding='utf-8') as f:
        text = f.read()
    fixed = text.replace('"@id/', '"@+id/')
    if fixed != text:
        with open(path, 'w', encoding='utf-8') as f:
            f.write(fixed)

for path in glob.glob(sys.argv[1] + '/values*/*.xml'):
    with open(path, encoding='utf-8') as f:
        text = f.read()
    fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)

    def dedupe(m):
        seen = set()

        def one(a):
            name = a.group(1)
            if name in seen:
                return ''
            seen.add(name)
            return a.group(0)
        return re.sub(r'<attr name="([^"]+)"(?:\s*/>|[^/]*?>.*?</attr>)', one, m.group(0), flags=re.S)
    fixed = re.sub(r'<declare-styleable\b.*?</declare-styleable>', dedupe, fixed, flags=re.S)
    fixed = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', fixed)
    if fixed != text:
        with open(path, 'w', encoding='utf-8') as f:
            f.write(fixed)
