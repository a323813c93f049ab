// Stand-in page script: logs what the app pushes, and tells the app that the page is ready.
function log(s) { document.getElementById('log').textContent += s + '\n'; }
window.__ftMidiPorts = p => log('ports ' + p);
window.__ftMidiIn = (id, csv) => log('midi ' + id + ' ' + csv);
window.__ftNativeAudioEvent = e => log('audio ' + e);
window.__ftTransport = a => log('transport ' + a);
window.__ftOpenFile = (name, mime, b64) => log('file ' + name + ' ' + mime + ' ' + b64.length);
if (window.FTNative) { log('version ' + FTNative.appVersion()); FTNative.pageReady(); }
if (window.FTMidi) log('ports ' + FTMidi.listPorts());
