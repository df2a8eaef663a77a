#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources): Maven puts no AAR on a class path, so this
# unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their classes into
# target/classes (main) or target/test-classes (test only), and makes R and the resource APK with
# Debian's aapt, linked against Debian's framework-res.apk. Robolectric finds the manifest and the
# resources through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
t=$top/target
res=(-S src/main/res)
pkgs=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
	name=$(basename "$aar" .aar)
	scope=$(basename "$(dirname "$aar")")
	if [ "$scope" = test ] && [ -e "$t/aar/main/$name.aar" ]; then continue; fi
	dir=$t/aar/unpacked/$name
	if [ ! -d "$dir" ]; then
		mkdir -p "$dir"
		(cd "$dir" && jar xf "$aar")
	fi
	classes=$t/classes
	[ "$scope" = test ] && classes=$t/test-classes
	mkdir -p "$classes"
	for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
		if [ -f "$j" ]; then (cd "$classes" && jar xf "$j"); fi
	done
	if [ "$scope" = main ]; then
		[ -d "$dir/res" ] && res+=(-S "$dir/res")
		if [ -s "$dir/R.txt" ]; then
			pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
		fi
	fi
done
rm -rf "$t/classes/META-INF" "$t/test-classes/META-INF"
mkdir -p "$t/generated-sources/r"
aapt package -m -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk \
	--extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
	-J "$t/generated-sources/r" -F "$t/resources.ap_"
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.calvaro.asceticbrowser
PROPS
