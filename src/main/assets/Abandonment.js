/* Reports once per page, when the user submits a form or leaves the page, how far the forms were
   filled: through the bridge window.fillrAbandonmentJNI. */
(function (w, d) {
    if (w.__popAbandonment) {
        return;
    }
    w.__popAbandonment = true;
    var VERSION = '1.0.0';
    var started = Date.now();
    var reported = false;
    var changed = [];
    var changedBeforeFill = 0;
    var changedAfterFill = 0;
    var id = String(started) + '-' + Math.floor(Math.random() * 1e9);

    function lastFill() {
        var widget = w.PopWidgetInterface;
        return widget && widget.lastFill ? widget.lastFill() : null;
    }

    function fields() {
        var all = d.querySelectorAll('input, select, textarea');
        var list = [];
        for (var i = 0; i < all.length; i++) {
            var type = (all[i].type || '').toLowerCase();
            if (['hidden', 'submit', 'button', 'reset', 'image', 'file'].indexOf(type) < 0) {
                list.push(all[i]);
            }
        }
        return list;
    }

    d.addEventListener('change', function (e) {
        if (e.isTrusted === false) {
            return;
        }
        if (changed.indexOf(e.target) < 0) {
            changed.push(e.target);
        }
        if (lastFill()) {
            changedAfterFill++;
        } else {
            changedBeforeFill++;
        }
    }, true);

    function report(type) {
        if (reported || !w.fillrAbandonmentJNI) {
            return;
        }
        reported = true;
        var fill = lastFill();
        var list = fields();
        var passwords = 0;
        var cards = 0;
        list.forEach(function (el) {
            var autocomplete = (el.getAttribute('autocomplete') || '').toLowerCase();
            if ((el.type || '').toLowerCase() === 'password') {
                passwords++;
            } else if (autocomplete.indexOf('cc-number') === 0) {
                cards++;
            }
        });
        w.fillrAbandonmentJNI.report(JSON.stringify({
            type: type,
            timeOnPage: Math.round((Date.now() - started) / 1000),
            version: VERSION,
            domain: w.location.hostname,
            path: w.location.pathname,
            href: w.location.href,
            autofillUsed: !!fill,
            total: list.length,
            autofilled: fill ? fill.autofilled : 0,
            ignored: fill ? fill.ignored : 0,
            fill_id: fill ? fill.fill_id : null,
            passwords: passwords,
            cards: cards,
            id: id,
            changedCount: changed.length,
            changedAfterFill: changedAfterFill,
            changedBeforeFill: changedBeforeFill
        }));
    }

    d.addEventListener('submit', function () {
        report('submit');
    }, true);
    w.addEventListener('pagehide', function () {
        report('abandon');
    });
})(window, document);
