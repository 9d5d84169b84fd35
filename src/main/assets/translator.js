// 沉浸式对照翻译（页面一侧）：MainActivity 在每次页面加载完成后注入，
// 再调用 window.setTranslationEnabled(enabled, lang)；译文经 window.onTranslationReceived 送回。
(function () {
    if (window.__allnetTranslator) return;
    window.__allnetTranslator = true;

    var BLOCKS = 'p, h1, h2, h3, h4, h5, h6, li, blockquote, dd, dt, td, th, figcaption';
    var BATCH_SIZE = 8;
    var state = { enabled: false, lang: null, nextId: 0, nextCallback: 0 };

    function removeTranslations() {
        document.querySelectorAll('.allnet-translation').forEach(function (node) { node.remove(); });
        document.querySelectorAll('[data-allnet-tid]').forEach(function (el) { el.removeAttribute('data-allnet-tid'); });
    }

    // 取尚未发送的文字块：可见、有文字、且其中不再嵌套别的文字块
    function collectBlocks() {
        var blocks = [];
        document.querySelectorAll(BLOCKS).forEach(function (el) {
            if (el.hasAttribute('data-allnet-tid') || el.closest('.allnet-translation')) return;
            if (el.querySelector(BLOCKS) || el.getClientRects().length === 0) return;
            var text = (el.innerText || el.textContent || '').trim();
            if (text.length < 2) return;
            el.setAttribute('data-allnet-tid', 't' + (state.nextId++));
            blocks.push({ id: el.getAttribute('data-allnet-tid'), text: text });
        });
        return blocks;
    }

    function sendBlocks(blocks) {
        if (!window.AndroidApp || typeof window.AndroidApp.translateBatch !== 'function') return;
        for (var i = 0; i < blocks.length; i += BATCH_SIZE) {
            var callbackId = 'tr' + (state.nextCallback++);
            window.AndroidApp.translateBatch(JSON.stringify(blocks.slice(i, i + BATCH_SIZE)), state.lang, callbackId);
        }
    }

    window.setTranslationEnabled = function (enabled, lang) {
        if (!enabled || lang !== state.lang) removeTranslations();
        state.enabled = !!enabled;
        state.lang = lang;
        if (state.enabled) sendBlocks(collectBlocks());
    };

    window.onTranslationReceived = function (jsonString, callbackId) {
        if (!state.enabled) return;
        var results;
        try { results = JSON.parse(jsonString); } catch (e) { return; }
        results.forEach(function (item) {
            var el = document.querySelector('[data-allnet-tid="' + item.id + '"]');
            if (!el) return;
            var node = el.querySelector(':scope > .allnet-translation');
            if (!node) {
                node = document.createElement('span');
                node.className = 'allnet-translation';
                node.style.cssText = 'display:block;margin-top:4px;color:#888;font-size:0.92em;line-height:1.5;';
                el.appendChild(node);
            }
            node.textContent = item.text;
        });
    };
})();
