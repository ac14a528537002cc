// Stand-in der Web-App: zeigt die Geraete-Infos der Bridge an.
window.onload = function () {
    if (window.ZebraBridge) {
        document.getElementById('status').textContent = ZebraBridge.getDeviceInfo();
    }
};
