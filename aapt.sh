#!/usr/bin/env bash
# Run by the Maven build (antrun, generate-sources) in target/: unzips the AARs that Maven copied
# to aar/ and aar-test/, puts their classes into classes/ and test-classes/, and runs aapt once over
# the app's and the libraries' resources: R sources and resources.ap_, which Robolectric reads.
# $1: the project's folder, $2: framework-res.apk
set -e
unpack() {
    for a in $1/*.aar; do
        d=unpacked/$(basename $a .aar)
        mkdir -p $d
        unzip -qo $a -d $d
        for j in $d/classes.jar $d/libs/*.jar; do
            if [ -f $j ]; then unzip -qo $j -d $2 -x 'META-INF/*'; fi
        done
    done
}
mkdir -p classes test-classes/com/android/tools generated-sources/r
unpack aar classes
unpack aar-test test-classes
res=''
pkgs=''
for d in unpacked/*; do
    if [ -d $d/res ]; then res="$res -S $d/res"; fi
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
aapt package -f -m --auto-add-overlay -M $1/src/main/AndroidManifest.xml -I $2 \
    -S $1/src/main/res $res --extra-packages ${pkgs#:} -J generated-sources/r -F resources.ap_
printf "android_resource_apk=$PWD/resources.ap_\nandroid_merged_manifest=$1/src/main/AndroidManifest.xml\n" > test-classes/com/android/tools/test_config.properties
