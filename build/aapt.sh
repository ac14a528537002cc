#!/usr/bin/env bash
# Build-Schritt (von pom.xml aufgerufen): entpackt die AARs aus target/aar, legt ihre Klassen in
# target/classes bzw. target/test-classes und linkt App- und Bibliotheks-Ressourcen mit aapt zu
# target/app.ap_ (fuer Robolectric). Die R-Klassen der Bibliotheken kommen nach
# target/generated-sources/r; die R.java von com.welvitro.zebrabridge und androidx.viewpager
# stehen in src/main/java und werden nicht ersetzt.
set -euo pipefail
T=target
X=$T/aar-x
GEN=$T/generated-sources/r
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$X" "$GEN"
mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes"

entpacke() { # $1 = AAR, $2 = Zielordner der Klassen
    local name ziel
    name=$(basename "$1" .aar)
    ziel=$X/$name
    mkdir -p "$ziel"
    unzip -q -o "$1" -d "$ziel"
    if [ -f "$ziel/classes.jar" ]; then unzip -qq -o "$ziel/classes.jar" -d "$2"; fi
    for jar in "$ziel"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -d "$2"
    done
    return 0
}

for aar in "$T"/aar/main/*.aar; do entpacke "$aar" "$T/classes"; done
for aar in "$T"/aar/test/*.aar; do
    [ -f "$T/aar/main/$(basename "$aar")" ] || entpacke "$aar" "$T/test-classes"
done

res_args=()
pakete=()
for aar in "$T"/aar/main/*.aar; do
    ziel=$X/$(basename "$aar" .aar)
    paket=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$ziel/AndroidManifest.xml" | head -n1)
    [ -n "$paket" ] && [ "$paket" != com.welvitro.zebrabridge ] && pakete+=("$paket")
    [ -d "$ziel/res" ] || continue
    # aapt 1 kennt keine Ordner ab API 30
    find "$ziel/res" -maxdepth 1 -type d -name '*-v3[0-9]*' -exec rm -rf {} +
    # aapt2-Schreibweise <id name="x"/> in die von aapt 1
    find "$ziel/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"( */>|></id>)#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"( */>|></attr>)#<attr name="android_lStar" format="float"/>#g' {} +
    res_args+=(-S "$ziel/res")
done

# Assets: die der App, dazu fuer diesen Robolectric-Build das Wurzelzertifikat des
# Adyen-Stand-ins (stubs/adyen/root.pem); src/main/assets selbst enthaelt keins.
rm -rf "$T/assets"
mkdir -p "$T/assets/adyen"
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"
cp stubs/adyen/root.pem "$T/assets/adyen/adyen_terminal_root.pem"
assets=(-A "$T/assets")
extra=$(printf '%s\n' "${pakete[@]}" | sort -u | paste -sd:)

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res "${res_args[@]}" "${assets[@]}" \
    --extra-packages "$extra" -J "$GEN" -F "$T/app.ap_"

rm -f "$GEN/com/welvitro/zebrabridge/R.java" "$GEN/androidx/viewpager/R.java"
