#!/bin/sh
# Run by Maven (generate-sources) after copy-dependencies has put every AAR in target/aar:
# unpacks them, puts their classes in target/classes, and links the app's and their resources
# with Debian's aapt into target/app.ap_ and one R class per package in target/generated-sources/r.
set -e
cd "$(dirname "$0")"
out=target/aar-unpacked
rm -rf $out target/generated-sources/r
mkdir -p $out target/classes target/generated-sources/r
for f in target/aar/*.aar; do
    d=$out/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d target/classes -x 'META-INF/*'
done

# The support library's resources come before AndroidX's: in aapt the first -S wins.
dirs="$(ls -d $out/com.android.support.*) $(ls -d $out/* | grep -v '/com\.android\.support\.')"

args="" packages="" values=""
for d in $dirs; do
    [ ! -d "$d/res" ] || args="$args -S $d/res"
    [ ! -f "$d/res/values/values.xml" ] || values="$values $d/res/values/values.xml"
    [ ! -d "$d/assets" ] || args="$args -A $d/assets"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done

# Support 28 and AndroidX define the same enum and flag attributes; aapt refuses a second full
# definition, so each later one becomes a bare reference.
perl -0pi -e 's{<attr\b[^>]*\bname="([^"]+)"[^>]*(?<!/)>.*?</attr>}{$seen{$1}++ ? qq(<attr name="$1"/>) : $&}gse' $values

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res $args \
    -J target/generated-sources/r -F target/app.ap_ \
    --extra-packages "${packages#:}"
