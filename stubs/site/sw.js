// Service worker of the stand-in site: AppShell.warm reads its version and file list.
const CACHE_VERSION = 'stand-in-1';
const APP_SHELL_FILES = ['./', './index.html', './app.js', './app.css'];
self.addEventListener('install', e => e.waitUntil(caches.open(CACHE_VERSION).then(c => c.addAll(APP_SHELL_FILES))));
