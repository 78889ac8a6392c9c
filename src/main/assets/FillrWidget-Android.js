/* The fill widget the browser SDK injects into each page. It finds the page's form fields, reports
   them to the app through the bridge window.PopNativeInterface and fills the values the app sends
   back. The SDK reads this file with its line breaks removed: no line comments, every statement
   ends with a semicolon. */
(function (w, d) {
    if (w.PopWidgetInterface) {
        return;
    }
    var VERSION = '1.0.0';
    var SKIPPED_TYPES = ['hidden', 'submit', 'button', 'reset', 'image', 'file', 'checkbox', 'radio'];
    var state = { viewId: null, fillId: null, fields: [], observer: null, lastFill: null };

    function bridge() {
        return w.PopNativeInterface;
    }

    function uuid() {
        return 'xxxxxxxx-xxxx-4xxx-yxxx-xxxxxxxxxxxx'.replace(/[xy]/g, function (c) {
            var r = Math.random() * 16 | 0;
            return (c === 'x' ? r : (r & 3 | 8)).toString(16);
        });
    }

    function isFillable(el) {
        var type = (el.type || '').toLowerCase();
        return !el.disabled && !el.readOnly && SKIPPED_TYPES.indexOf(type) < 0;
    }

    function labelOf(el) {
        if (el.labels && el.labels.length > 0) {
            return el.labels[0].textContent.replace(/\s+/g, ' ').trim();
        }
        return el.getAttribute('aria-label') || '';
    }

    function collect() {
        var all = d.querySelectorAll('input, select, textarea');
        state.fields = [];
        for (var i = 0; i < all.length; i++) {
            if (isFillable(all[i])) {
                state.fields.push(all[i]);
            }
        }
        return state.fields;
    }

    function describeField(el, popId) {
        var type = (el.type || el.tagName).toLowerCase();
        return {
            pop_id: popId,
            name: el.name || el.id || '',
            label: labelOf(el),
            placeholder: el.placeholder || '',
            type: type,
            param: type === 'search' ? 'ignore' : (el.getAttribute('autocomplete') || type)
        };
    }

    function describe() {
        var fields = collect().map(describeField);
        var page = {
            fields: fields,
            location: { domain: w.location.hostname, origin: w.location.origin, path: w.location.pathname, referrer: d.referrer },
            fill_id: state.fillId,
            errors: w.top !== w ? ['IFRAME_DETECTED'] : []
        };
        if (state.viewId) {
            page.view_id = state.viewId;
        }
        return page;
    }

    function newFill() {
        state.fillId = uuid();
        return JSON.stringify(describe());
    }

    function fieldOf(target) {
        var index = state.fields.indexOf(target);
        if (index < 0 && target && target.matches && target.matches('input, select, textarea') && isFillable(target)) {
            index = collect().indexOf(target);
        }
        return index < 0 ? null : JSON.stringify({ fields: [describeField(target, index)], view_id: state.viewId });
    }

    function values() {
        var typed = {};
        collect().forEach(function (el, popId) {
            if (el.value) {
                typed[popId] = el.value;
            }
        });
        return JSON.stringify({ is_initial_page_getvalues: false, values: typed });
    }

    function setValue(el, value) {
        if (el.tagName.toLowerCase() === 'select') {
            var wanted = String(value).toLowerCase();
            for (var i = 0; i < el.options.length; i++) {
                var option = el.options[i];
                if (option.value.toLowerCase() === wanted || option.text.trim().toLowerCase() === wanted) {
                    el.selectedIndex = i;
                    break;
                }
            }
        } else {
            el.value = value;
        }
        el.dispatchEvent(new Event('input', { bubbles: true }));
        el.dispatchEvent(new Event('change', { bubbles: true }));
        return !!el.value;
    }

    w.PopWidgetInterface = {
        setViewId: function (viewId) {
            state.viewId = String(viewId);
        },
        version: function () {
            bridge().setWidgetVersion(VERSION);
        },
        setupEvents: function (win) {
            win.document.addEventListener('focusin', function (e) {
                var field = fieldOf(e.target);
                if (field) {
                    bridge().fieldFocussed(field);
                }
            });
            win.document.addEventListener('focusout', function (e) {
                var field = fieldOf(e.target);
                if (field) {
                    bridge().fieldBlurred(field);
                }
            });
            win.document.addEventListener('submit', function () {
                bridge().setValues(JSON.stringify(describe()), values());
            }, true);
        },
        startMonitor: function () {
            if (state.observer || !w.MutationObserver) {
                return;
            }
            var count = collect().length;
            state.observer = new MutationObserver(function () {
                var now = collect().length;
                if (now !== count) {
                    count = now;
                    bridge().formMutation(JSON.stringify({ view_id: state.viewId }));
                }
            });
            state.observer.observe(d.body, { childList: true, subtree: true });
        },
        getFields: function () {
            bridge().setFields(newFill());
        },
        checkFields: function () {
            bridge().checkFields(JSON.stringify(describe()));
        },
        showPrompt: function () {
            var el = d.activeElement;
            if (!el || state.fields.indexOf(el) < 0 || d.getElementById('pop-widget-prompt')) {
                return;
            }
            var chip = d.createElement('button');
            chip.id = 'pop-widget-prompt';
            chip.type = 'button';
            chip.textContent = 'Autofill';
            chip.style.cssText = 'position:absolute;z-index:2147483647;font-size:12px;padding:2px 6px;';
            var box = el.getBoundingClientRect();
            chip.style.left = (w.pageXOffset + box.right - 70) + 'px';
            chip.style.top = (w.pageYOffset + box.top) + 'px';
            chip.addEventListener('mousedown', function (e) {
                e.preventDefault();
                chip.parentNode.removeChild(chip);
                w.PopWidgetInterface.getFields();
            });
            d.body.appendChild(chip);
        },
        populate: function (mappingsText, payloadText) {
            var mappings = JSON.parse(mappingsText);
            var payload = JSON.parse(payloadText);
            var results = [];
            var filled = 0;
            (mappings.fields || []).forEach(function (field) {
                var params = field.params || [];
                var el = state.fields[field.pop_id];
                if (!el || params.length === 0 || params[0] === 'ignore') {
                    return;
                }
                var parts = params.map(function (p) { return payload[p]; }).filter(function (v) { return !!v; });
                var result = { pop_id: field.pop_id, param: params[0] };
                if (parts.length > 0) {
                    result.successfully_filled = setValue(el, parts.join(' '));
                    filled += result.successfully_filled ? 1 : 0;
                } else {
                    result.mapped_but_no_value = true;
                }
                results.push(result);
            });
            var fillId = mappings.fill_id || state.fillId;
            state.lastFill = { fill_id: fillId, autofilled: filled, ignored: state.fields.length - results.length };
            bridge().setFillResult(JSON.stringify({ fields: results, fill_id: fillId, widget_version: VERSION }));
        },
        lastFill: function () {
            return state.lastFill;
        }
    };
})(window, document);
